/*
 * Shows a list of achievements built from resource arrays and lets the player claim coins for
 * those in the claimable state. The row look for each position comes from the state held by the
 * app object. A click on a claimable row adds its coins to the total, stores the claimed state,
 * and refreshes both the coin header and the list. Layout sizes are scaled from a 480 by 800
 * reference to the screen size held in Const.
 */
package cn.solrelin.bsxxl.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrelin.bsxxl.entity.AchievementEntity;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.SoundManager;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

import java.util.ArrayList;

public class AchievementActivity extends Activity {
	ListView listView;

	TextView  tvcoincount,tvcoincountbg;
	ImageView imgtitle, imgbottombg, imgcoincount;

	Typeface type;
	Paint paint;

	XiaoApp app;

	ArrayList<AchievementEntity> list;

	/**
	 * Per-achievement states as returned by app.getAchieveState: 0 draws the greyed row, 1 makes
	 * the button claimable, and 2 or any other value shows the already-claimed button.
	 */
	static final int ACHIEVE_STATE_UNABLE = 0;
	static final int ACHIEVE_STATE_ABLE = 1;
	static final int ACHIEVE_STATE_GOT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_achievement);
		app = (XiaoApp) getApplicationContext();

		// initData must run first, because initView sets the adapter and its getCount reads list.
		initData();
		initView();
	}

	// 全角字符转半角
	public static String ToDBC(String input) {
		// Maps the ideographic space (12288) to an ASCII space and shifts each fullwidth form from
		// 65281 to 65374 down by 65248 onto ASCII 33 to 126; for example fullwidth A, 65313,
		// becomes 65, 'A'. Other characters are unchanged.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	private void initView() {
		type = Typeface.createFromAsset(getAssets(),
				"fonts/Chalkboard.ttc");
		
		listView = (ListView) findViewById(R.id.lv_achieve);
		int width = (int)(Const.iScreenWidth*448/480f);
		// Each size is the screen size times a reference value over 480 or 800; on a 720 by 1280
		// screen the list gets height 1280*550/800 = 880 and top margin 1280*170/800 = 272.
		int height = (int)(Const.iScreenHeight*550/800f);
		RelativeLayout.LayoutParams rl0 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height);
		rl0.topMargin = (int) (Const.iScreenHeight * 170 / 800f);
		listView.setLayoutParams(rl0);
		listView.setAdapter(mAdapter);

		imgtitle = (ImageView) findViewById(R.id.imgv_achievve_title);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				Const.iScreenWidth, (int) (Const.iScreenHeight * 134/ 800f));
		imgtitle.setLayoutParams(rl);
		imgbottombg = (ImageView) findViewById(R.id.imgv_bottom_frame);
		width = (int)(Const.iScreenWidth*454/480f);
		height = (int)(Const.iScreenHeight*61/800f);
		RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(
				width, height);
		int left = 0;
		// Centres the frame: on a 720-pixel-wide screen the width is 720*454/480 = 681, so left is
		// (720-681)/2 = 19.
		left = (Const.iScreenWidth - width) / 2;
		int top = 0;
		top = (int) (Const.iScreenHeight * 728 / 800f);
		rl1.leftMargin = left;
		rl1.topMargin = top;
		imgbottombg.setLayoutParams(rl1);
		imgcoincount = (ImageView) findViewById(R.id.imgv_coin_countbg);
		width = (int) (Const.iScreenWidth * 165/480f);
		height = (int) (Const.iScreenHeight * 50/800f);
		RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(
				width, height);
		// Placed relative to the bottom frame's left and top so it moves with it; with left 19 on
		// a 720-wide screen this gives 19 + 216 = 235.
		rl2.leftMargin = (int) (left + Const.iScreenWidth * 144/480f);
		rl2.topMargin = (int) (top + Const.iScreenHeight * 6/800f);
		imgcoincount.setLayoutParams(rl2);

		tvcoincountbg = (TextView) findViewById(R.id.tv_coin_countbg);
		 // updateView puts the same coin total in both text views, and this one draws with a
		 // 3-pixel stroke, so its digits render as outlines.
		 paint=tvcoincountbg.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		tvcoincount = (TextView) findViewById(R.id.tv_coin_count);

		tvcoincount.setTypeface(type);
		tvcoincountbg.setTypeface(type);
		
		// Needs both coin text views bound, which is why it runs last.
		updateView();
	}

	@Override
	protected void onPause(){
		// Background sound is paused here and restarted in onResume, so it plays only while this
		// screen is in front.
		SoundManager.getInstance().pauseBgSound(0) ;
		super.onPause();
	};

	@Override
	protected void onResume() {
		SoundManager.getInstance().playBgSound(this,0) ;

		super.onResume();
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	private void updateView() {
		tvcoincountbg.setText(String.valueOf(app.getTotalCoin()));
		tvcoincount.setText(String.valueOf(app.getTotalCoin()));
	}

	private void initData() {
		
		list = new ArrayList<AchievementEntity>();
		Resources res = getResources();
		// Builds one entity per title, so achieveInfo and achieve_coin must each hold at least as
		// many items or the indexing throws.
		int length = res.getStringArray(R.array.achieveTitle).length;
		String str;
		for (int i = 0; i < length; i++) {
			str = ToDBC(res.getStringArray(R.array.achieveInfo)[i]);
			// The display state is read per position from app.getAchieveState in getView, not from
			// this entity.
			AchievementEntity entity = new AchievementEntity(
					res.getStringArray(R.array.achieveTitle)[i],
					res.getIntArray(R.array.achieve_coin)[i], 0, str);
			list.add(entity);
		}
	}

	private BaseAdapter mAdapter = new BaseAdapter() {
		// Shared across getView calls and reassigned on each one, so it only refers to the row
		// currently being bound.
		ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its ViewHolder as its tag, so the views are looked up
			// only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(AchievementActivity.this)
						.inflate(R.layout.view_achieve, null);
				holder.img_item_frame = (ImageView) convertView
						.findViewById(R.id.img_showachieve_frame);
				holder.img_icon = (ImageView) convertView
						.findViewById(R.id.img_showachieveicon);
				holder.img_coin = (ImageView) convertView
						.findViewById(R.id.imgv_showachieve_coinbg);
				holder.tv_infobg = (TextView) convertView
						.findViewById(R.id.tv_showachieve_introducebg);
				holder.tv_info = (TextView) convertView
						.findViewById(R.id.tv_showachieve_introduce);
				holder.tv_coinbg = (TextView) convertView
						.findViewById(R.id.tv_showachieve_coinbg);
				holder.tv_coin = (TextView) convertView
						.findViewById(R.id.tv_showachieve_coin);
				holder.tv_coinbg.setTypeface(type);
				 // Reuses the activity's paint field, which then refers to this row's paint; the
				 // 2-pixel stroke outlines the coin text like the header.
				 paint=holder.tv_coinbg.getPaint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				holder.tv_coin.setTypeface(type);
				holder.btn = (Button) convertView
						.findViewById(R.id.btn_showachieve);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String icon_picture_name = "";
			if (app.getAchieveState(position) == ACHIEVE_STATE_UNABLE) {
				// Both branches give the unpadded number, since %01d and %02d pad nothing from 10
				// up; position 0 gives achieve_icon_unable1 and position 11 gives
				// achieve_icon_unable12.
				if (position + 1 < 10) {
					icon_picture_name = String.format("achieve_icon_unable%01d",
							position + 1);
				} else {
					icon_picture_name = String.format("achieve_icon_unable%02d",
							position + 1);
				}
				holder.btn.setBackgroundResource(R.drawable.btn_achieve_unable);
				holder.img_item_frame
						.setImageResource(R.drawable.achieve_item_frame2);
				holder.img_coin.setBackgroundResource(R.drawable.achieve_item_coin_unable);
				holder.tv_infobg
						.setBackgroundResource(R.drawable.achieve_item_text_bg_unable);
			} else {
				if (position + 1 < 10) {
					icon_picture_name = String.format("achieve_icon_able%01d",
							position + 1);
				} else {
					icon_picture_name = String.format("achieve_icon_able%02d",
							position + 1);
				}
				// Reached for every state except UNABLE, so any value other than ABLE shows the
				// already-claimed button.
				if (ACHIEVE_STATE_ABLE == app.getAchieveState(position)) {
					holder.btn
							.setBackgroundResource(R.drawable.achieve_btn_selector);
				} else {
					holder.btn
							.setBackgroundResource(R.drawable.btn_achieve_alreadyget);
				}
				holder.img_item_frame
						.setImageResource(R.drawable.achieve_item_frame1);
				holder.img_coin.setBackgroundResource(R.drawable.achieve_item_coin_able);
				holder.tv_infobg
						.setBackgroundResource(R.drawable.achieve_item_text_bg_able);
			}
			// Resolves the icon by name at run time; getIdentifier returns 0 when no drawable has
			// that name.
			int res_id = getResources().getIdentifier(icon_picture_name,
					"drawable", getPackageName());
			holder.img_icon.setImageResource(res_id);
			holder.tv_infobg
					.setText(list.get(position).getsAchieveInfo());
			holder.tv_info
					.setText(list.get(position).getsAchieveInfo());
			holder.tv_coinbg.setText(String.valueOf(list.get(position)
					.getiAchieveCoin()));
			holder.tv_coin.setText(String.valueOf(list.get(position)
					.getiAchieveCoin()));
			// The tag and listener are set on every bind because recycled rows move to new
			// positions, and the click listener reads this tag to find the entry.
			holder.btn.setTag(position);
			holder.btn.setOnClickListener(onClick);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return list.size();
		}

	};

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			// Clicks on rows in any other state do nothing, not even the click sound, so the coins
			// of a row cannot be claimed twice.
			if (ACHIEVE_STATE_ABLE == app.getAchieveState(position)) {
				SoundManager.getInstance().playGameSound(AchievementActivity.this, SoundManager.SND_BTN_CLICK);
				app.addToTotalCoin(list.get(position).getiAchieveCoin());
				app.saveAchieveState(position, ACHIEVE_STATE_GOT);

				updateView();
				// Rebinds the visible rows so the claimed row switches to the already-claimed
				// button.
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	private class ViewHolder {
		ImageView img_icon, img_coin, img_item_frame;
		TextView tv_infobg, tv_info, tv_coin, tv_coinbg;
		Button btn;
	}
}
