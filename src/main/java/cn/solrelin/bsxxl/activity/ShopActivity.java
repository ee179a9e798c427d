/*
 * Runs an in-game shop screen with two tabs: a list of seven coin packages bought through a
 * payment dialog, and a list of props paid for from the player's coin balance. initData builds the
 * coin and prop entries from resource arrays. initView then binds them to two ListViews whose
 * adapters read those lists, and ClickCoin and ClickProp swap which list is visible and record the
 * tab in iCurView. A single click listener serves the tab buttons and every row's buy button,
 * telling them apart by view tag and, for rows, by the current tab. Payment results arrive through
 * paySuccess and are forwarded via mHandler, which credits coins or props through the shared
 * XiaoApp and refreshes the balance labels.
 */
package cn.solrelin.bsxxl.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.bsxxl.entity.CoinEntity;
import cn.solrelin.bsxxl.entity.PropEntity;
import cn.solrelin.bsxxl.pay.PayInterface;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.PayUtil;
import cn.solrelin.bsxxl.utils.ShowAchieve;
import cn.solrelin.bsxxl.utils.SoundManager;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

import java.util.ArrayList;

/**
 * Implements PayInterface so the payment flow can report results back through paySuccess and
 * payFailed.
 */
public class ShopActivity extends Activity implements PayInterface{

	private final static int TAG_LV_COIN = 0x0D2;
	private final static int TAG_LV_PROP = 0x0DC;

	/**
	 * Tab button tags are 110 and 120, above every row position from 0 to 6, so onClick can treat
	 * any tag at or above TAG_BTN_COIN as a tab button.
	 */
	private final static int TAG_BTN_COIN = 0x06E;
	private final static int TAG_BTN_PROP = 0x078;

	/**
	 * Row tags equal adapter positions; coin rows use all seven, while the prop branch of onClick
	 * acts only on 0 through 4.
	 */
	private static final int TAG_POSITION0 = 0x000;
	private static final int TAG_POSITION1 = 0x001;
	private static final int TAG_POSITION2 = 0x002;
	private static final int TAG_POSITION3 = 0x003;
	private static final int TAG_POSITION4 = 0x004;
	private static final int TAG_POSITION5 = 0x005;
	private static final int TAG_POSITION6 = 0x006;
	
	/**
	 * Static, so the one-second toast throttle in showToast is shared by every instance of this
	 * activity.
	 */
	private static long lastTime;

	XiaoApp app;

	Button btn_coin, btn_props, btn_coinbg, btn_propsbg;

	ImageView img_btnbg, img_bg, imgtitle,imgbottombg;
	
	TextView tv_coincount, tv_coincountbg;

	/**
	 * Loaded once in initView and reused by both adapters for each row they inflate.
	 */
	Typeface type;

	/**
	 * Holds whichever TextView paint was styled last; each assignment sets a stroke style so the
	 * "bg" label draws an outline under the filled copy laid exactly over it.
	 */
	Paint paint;

	int iBuyCoinCount;

	// 金币列表
	ArrayList<CoinEntity> coinList;

	ListView lv_coin, lv_props;

	CoinAdapter coinAdapter;

	PropsAdapter propAdapter;

	// 道具列表
	ArrayList<PropEntity> propList;

	/**
	 * Taken from the "game" intent extra: 1 opens on the prop tab, and any other value (0 when
	 * absent) opens on the coin tab.
	 */
	int state;

	// ListView当前显示状态，1：金币 2：道具
	int iCurView = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		app = (XiaoApp)this.getApplicationContext();

		state = getIntent().getIntExtra("game", 0);
		// initData must run before initView, because the adapters attached there read coinList and
		// propList as soon as the lists lay out; setCoinCount needs the labels found by initView.
		initData();
		initView();
		setCoinCount();
		if(state==1){
			ClickProp();
		}else{
			ClickCoin();
		}
	}

	private void initView() {
		type = Typeface.createFromAsset(getAssets(), "fonts/Chalkboard.ttc");
		img_btnbg = (ImageView) findViewById(R.id.img_shop_btnbg);
		imgtitle=(ImageView) findViewById(R.id.img_shop_title);
		
		// Sizes follow a 480 by 800 reference layout scaled to the real screen; on a screen 1600
		// pixels tall the title gets 1600*134/800 = 268 pixels.
		int width = Const.iScreenWidth;
		int height = (int) ((float)Const.iScreenHeight * 134 / 800);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);
		imgtitle.setLayoutParams(params1);
		
		height = (int) ((float)Const.iScreenHeight * 77 / 800);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
		// The tab strip starts right below the title, so its top margin reuses the 134/800 title
		// height.
		int top = (int) ((float)Const.iScreenHeight * 134 / 800);
		params.topMargin = top;
		img_btnbg.setLayoutParams(params);
		img_bg = (ImageView) findViewById(R.id.img_shop_bg);
		btn_coin = (Button) findViewById(R.id.btn_coin);
		btn_props = (Button) findViewById(R.id.btn_prop);
		// Each tab button is 165/480 of the screen wide, and the props button's left margin is
		// screen width minus that width so it sits flush right; on a 1080-wide screen that is 1080
		// - 371 = 709.
		width = (int) ((float)Const.iScreenWidth * 165 / 480);
		params = new RelativeLayout.LayoutParams(width, height);
		params.topMargin = top;
		btn_coin.setLayoutParams(params);
		params = new RelativeLayout.LayoutParams(width, height);
		params.topMargin = top;
		params.leftMargin = Const.iScreenWidth-width;
		btn_props.setLayoutParams(params);
		tv_coincountbg = (TextView) findViewById(R.id.tv_coinbg);
		tv_coincount = (TextView) findViewById(R.id.tv_coin);
		btn_coin.setTag(Integer.valueOf(TAG_BTN_COIN));
		btn_props.setTag(Integer.valueOf(TAG_BTN_PROP));

		lv_coin = (ListView) findViewById(R.id.lv_coin);
		lv_coin.setTag(Integer.valueOf(TAG_LV_COIN));
		lv_props = (ListView) findViewById(R.id.lv_prop);
		lv_props.setTag(Integer.valueOf(TAG_LV_PROP));
		btn_coin.setOnClickListener(onClick);
		btn_props.setOnClickListener(onClick);
		CoinAdapter coinAdapter=new CoinAdapter();
		lv_coin.setAdapter(coinAdapter);
		lv_coin.setDividerHeight((int)(Const.fDensity * 15));
		// Both lists share this size: 290 dp wide via the density, centred horizontally, with
		// their top at 240/800 of the height.
		width = (int)(290.0f * Const.fDensity);
		height = (int) ((float)Const.iScreenHeight * 470 / 800);
		params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin=(Const.iScreenWidth - width)/2;
		params.topMargin = (int) ((float)Const.iScreenHeight * 240 / 800);
		lv_coin.setLayoutParams(params);
		
		propAdapter = new PropsAdapter();
		lv_props.setAdapter(propAdapter);
		params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin=(Const.iScreenWidth - width)/2;
		params.topMargin =  (int) ((float)Const.iScreenHeight * 240 / 800);
		lv_props.setLayoutParams(params);
		lv_props.setDividerHeight((int)(Const.fDensity * 15));
		imgbottombg=(ImageView) findViewById(R.id.img_shop_bottom_frame);

		width = (int) ((float)Const.iScreenWidth * 454 / 480);
		height = (int) ((float)Const.iScreenHeight * 61 / 800);
		params = new RelativeLayout.LayoutParams(width,height);
		// left and top are kept because the coin count labels below are positioned relative to
		// this bottom frame.
		int left = (Const.iScreenWidth-width)/2;
		top = (int) ((float)Const.iScreenHeight * 728 / 800);
		params.leftMargin = left;
		params.topMargin = top;
		imgbottombg.setLayoutParams(params);
		
		width = (int) ((float)Const.iScreenWidth * 165 / 480);
		height = (int) ((float)Const.iScreenHeight * 50 / 800);
		params = new RelativeLayout.LayoutParams(width, height);
		// Both count labels get identical bounds, so the stroked background text sits exactly
		// under the filled text.
		params.leftMargin = (int) (left+ (float)Const.iScreenWidth * 144 / 480);
		params.topMargin = (int)(top+ (float)Const.iScreenHeight * 6 / 800);
		tv_coincountbg.setLayoutParams(params);
		params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = (int) (left+(float)Const.iScreenWidth * 144 / 480);
		params.topMargin = (int) (top+(float)Const.iScreenHeight * 6 / 800);
		tv_coincount.setLayoutParams(params);
		
		tv_coincountbg.setTypeface(type);
		// Switching this Paint to stroke gives the background label an outline, while the
		// foreground label keeps its default fill.
		paint = tv_coincountbg.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3.0f);

		tv_coincount.setTypeface(type);
	}

	private void setCoinCount() {
		// Both labels must carry the same text for the outline to line up; two trailing spaces are
		// appended to the total.
		tv_coincountbg.setText(String.valueOf(app.getTotalCoin() + "  "));
		tv_coincount.setText(String.valueOf(app.getTotalCoin() + "  "));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes the activity, and the event is still passed to super afterwards.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Pauses the background track while the shop is hidden; onResume restarts it and registers
		// this activity with ShowAchieve.
		SoundManager.getInstance().pauseBgSound(0);
		super.onPause();
	}

	@Override
	protected void onResume() {
		SoundManager.getInstance().playBgSound(this, 0);
		ShowAchieve.getInstance(getApplicationContext()).setAct(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
	}

	private void initData() {
		coinList = new ArrayList<CoinEntity>();
		propList = new ArrayList<PropEntity>();

		Resources res = getResources();
		// Builds seven coin packages for i from 1 to 7, and packages 5 to 7 reuse the coin4
		// drawable. The coinName, coinControduce and coinPrice arrays need at least seven entries,
		// or the i - 1 lookup throws.
		for (int i = 1; i < 8; i++) {
			String sName;
			if(i >= 5){
				sName = String.format("coin%01d", 4);
			}else{
				sName = String.format("coin%01d", i);
			}
			
			// getIdentifier returns 0 if no drawable with that name exists in the package.
			int iImgId = res.getIdentifier(sName, "drawable", getPackageName());

			CoinEntity coin = new CoinEntity(iImgId,
					res.getStringArray(R.array.coinName)[i - 1],
					res.getStringArray(R.array.coinControduce)[i - 1],
					res.getStringArray(R.array.coinPrice)[i - 1]);
			coinList.add(coin);
		}

		// The number of props comes from propName's length, so propCount, propControduce and
		// propPrice must be at least as long; each array is re-read from resources for every item.
		for (int i = 1; i <= res.getStringArray(R.array.propName).length; i++) {
			String sName = String.format("prop%01d", i);
			int iImgId = res.getIdentifier(sName, "drawable", getPackageName());

			PropEntity prop = new PropEntity(iImgId, res
					.getIntArray(R.array.propCount)[i - 1],
					res.getStringArray(R.array.propName)[i - 1],
					res.getStringArray(R.array.propControduce)[i - 1], res
							.getIntArray(R.array.propPrice)[i - 1]);
			propList.add(prop);
		}
	}

	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SoundManager.getInstance().playGameSound(ShopActivity.this, SoundManager.SND_BTN_CLICK);
		
				// Tags at or above 110 are tab buttons; anything lower is a row position set by an
				// adapter.
				if ((Integer) v.getTag() >= TAG_BTN_COIN) {
					
					switch ((Integer) v.getTag()) {
					// 切换显示金币
					case TAG_BTN_COIN:
						SoundManager.getInstance().playGameSound(ShopActivity.this, SoundManager.SND_BTN_CLICK);
						ClickCoin();
						break;
					// 切换显示道具
					case TAG_BTN_PROP:
						SoundManager.getInstance().playGameSound(ShopActivity.this, SoundManager.SND_BTN_CLICK);
						ClickProp();
						break;

					default:
						break;
					}
				} else {
					// In the coin tab, a row position from 0 to 6 opens payment for package id +
					// 1. This branch changes no balance itself; coins are credited later in
					// buyCoin, when mHandler receives MSG_BUY_SUCCESS.
					if (iCurView == 1) {
						int id = (Integer)v.getTag();
						if(id >= TAG_POSITION0 && id <= TAG_POSITION6){
							ChargeCoin(id);
						}
					} else {
						// In the prop tab, positions 0 to 4 are bought with coins: the price is
						// deducted first and the prop is added only if that succeeded, then the
						// adapter refreshes so the owned count updates.
						switch ((Integer) v.getTag()) {
						case TAG_POSITION0:
						case TAG_POSITION1:
						case TAG_POSITION2:
						case TAG_POSITION3:
						case TAG_POSITION4:
							// 扣除金币
							if(decreaseCoin(propList.get((Integer) v.getTag()).getPrice())){
								app.addProp((Integer) v.getTag());
								propAdapter.notifyDataSetChanged();
								showToast(R.string.shop_buy_succes);
							}else{
								showToast(R.string.shop_buy_fail);
							}
							break;

						default:
							break;
						}
					}
			}
		}
	};

	private void showToast(int resId){
		long time = System.currentTimeMillis();
		// Calls within one second of the previous call show no toast, and lastTime updates even
		// then, so a steady stream of calls under a second apart shows only the first.
		if((time - lastTime) > 1000){
			Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
		}
		lastTime = time;
	}
	
	/**
	 * ClickProp and ClickCoin mirror each other; iCurView decides how row clicks are handled, so
	 * it must match the visible list.
	 */
	protected void ClickProp() {
		lv_coin.setVisibility(View.GONE);
		lv_props.setVisibility(View.VISIBLE);
		btn_coin.setTextColor(Color.GRAY);
		btn_props
				.setTextColor(getResources().getColor(R.color.txtcolor));
		img_btnbg.setImageResource(R.drawable.img_shop_btnbg2);
		img_bg.setImageResource(R.drawable.bg_prop);
		iCurView = 2;
	}

	protected void ClickCoin() {
		lv_coin.setVisibility(View.VISIBLE);
		lv_props.setVisibility(View.GONE);
		btn_coin.setTextColor(getResources().getColor(R.color.txtcolor));
		btn_props.setTextColor(Color.GRAY);
		img_btnbg.setImageResource(R.drawable.img_shop_btnbg1);
		img_bg.setImageResource(R.drawable.bg_coin);
		iCurView = 1;
	}

	/**
	 * Binds propList rows to the owned count read from app and wires the buy button when the prop
	 * is available.
	 */
	private class PropsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return propList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than an entity.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PropViewHolder holder;
			// Views are inflated and styled only when first created; recycled views reuse the
			// holder stored in their tag, so only the image, texts and button state below are
			// rebound.
			if (convertView == null) {
				holder = new PropViewHolder();
				convertView = LayoutInflater.from(ShopActivity.this).inflate(
						R.layout.prop_item, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.img_prop);
				holder.tv_pricebg = (TextView) convertView
						.findViewById(R.id.tv_prop_pricebg);
				holder.tv_price = (TextView) convertView
						.findViewById(R.id.tv_prop_price);
				holder.tv_pricebg.setTypeface(type);
				paint = holder.tv_pricebg.getPaint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2.0f);

				holder.tv_price.setTypeface(type);

				holder.tv_controducebg = (TextView) convertView
						.findViewById(R.id.tv_prop_introducebg);
				holder.tv_controduce = (TextView) convertView
						.findViewById(R.id.tv_prop_introduce);
				
				holder.tv_propnumbg = (TextView)convertView.findViewById(R.id.tvshoppropnumbg);
				holder.tv_propnum = (TextView)convertView.findViewById(R.id.tvshoppropnum);
				holder.tv_propnumbg.setTypeface(type);
				paint = holder.tv_propnumbg.getPaint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2.0f);
				holder.tv_propnum.setTypeface(type);

				holder.btn = (Button) convertView
						.findViewById(R.id.btn_buy_prop);
				convertView.setTag(holder);

			} else {
				holder = (PropViewHolder) convertView.getTag();
			}
			holder.img.setImageResource(propList.get(position).getImgId());
			holder.tv_pricebg.setText(String.valueOf(propList.get(position)
					.getPrice()));
			holder.tv_price.setText(String.valueOf(propList.get(position)
					.getPrice()));
			holder.tv_controduce.setText(propList.get(position)
					.getControduceId());
			holder.tv_controducebg.setText(propList.get(position)
					.getControduceId());
			// The owned count is read live from app by position, so notifyDataSetChanged after a
			// purchase shows the new total.
			holder.tv_propnumbg.setText(String.valueOf(app.getPropCount(position)));
			holder.tv_propnum.setText(String.valueOf(app.getPropCount(position)));
			
			// Buying is enabled for every prop once mode 1 or 2 is unlocked. Otherwise only props
			// whose 1-based number is unlocked get the active background, tag and listener, and
			// the rest show the locked background.
			if(app.isModeUnlocked(1) || app.isModeUnlocked(2)){
				holder.btn.setBackgroundResource(R.drawable.btn_buyprop_selector);
				holder.btn.setTag(position);
				holder.btn.setOnClickListener(onClick);
			}else{
				if(!app.isPropUnlocked(position+1)){
					holder.btn.setBackgroundResource(R.drawable.btn_buy_prop2);
				}else{
					holder.btn.setBackgroundResource(R.drawable.btn_buyprop_selector);
					holder.btn.setTag(position);
					holder.btn.setOnClickListener(onClick);
				}
			}
			
			return convertView;
		}
	}

	/**
	 * Coin rows carry their position as the button tag, which onClick turns into a payment
	 * request.
	 */
	private class CoinAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return coinList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CoinViewHolder holder;
			if (convertView == null) {
				holder = new CoinViewHolder();
				convertView = LayoutInflater.from(ShopActivity.this).inflate(
						R.layout.coin_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img_coin);
				holder.tv_pricebg = (TextView) convertView
						.findViewById(R.id.tv_coin_pricebg);
				holder.tv_price = (TextView) convertView
						.findViewById(R.id.tv_coin_price);
				holder.tv_pricebg.setTypeface(type);
				paint = holder.tv_pricebg.getPaint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2.0f);

				holder.tv_price.setTypeface(type);

				holder.tv_introducebg = (TextView) convertView
						.findViewById(R.id.tv_coin_introducebg);
				holder.tv_controduce = (TextView) convertView
						.findViewById(R.id.tv_coin_introduce);
				holder.btn = (Button) convertView
						.findViewById(R.id.btn_buy_coin);
				convertView.setTag(holder);

			} else {
				holder = (CoinViewHolder) convertView.getTag();
			}
			holder.img.setImageResource(coinList.get(position).getImgId());
			holder.tv_pricebg.setText(String.valueOf(coinList.get(position)
					.getPrice()));
			holder.tv_price.setText(String.valueOf(coinList.get(position)
					.getPrice()));
			holder.tv_introducebg.setText(coinList.get(position)
					.getControduceId());
			holder.tv_controduce.setText(coinList.get(position).getControduceId());
			holder.btn.setTag(position);
			holder.btn.setOnClickListener(onClick);

			return convertView;
		}
	}

	/**
	 * Caches a prop row's views so getView skips findViewById for recycled rows; each shown text
	 * has a stroked "bg" twin.
	 */
	private class PropViewHolder {
		ImageView img;
		TextView tv_pricebg, tv_price, tv_controducebg, tv_controduce, tv_propnumbg,tv_propnum;
		Button btn;
	}

	private class CoinViewHolder {
		ImageView img;
		TextView tv_pricebg, tv_price, tv_introducebg, tv_controduce;
		Button btn;
	}

	@Override
	public void paySuccess(int index) {
		// Results go to mHandler rather than being applied here. Index 7 comes from the last coin
		// row (position 6 plus one) and grants props; indexes 1 to 6 look up their coin amount at
		// index - 1, so index 3 credits COINS[2].
		if(index==7){
			
			Message msg=mHandler.obtainMessage();
			msg.what=MSG_BUY_PROP;
			mHandler.sendMessage(msg);
		}else{
			Message msg=mHandler.obtainMessage();
			msg.what=MSG_BUY_SUCCESS;
			msg.arg1=Const.COINS[index-1];
			mHandler.sendMessage(msg);
		}
		
	}
	

	@Override
	public void payFailed(int index) {
	}

	private final int MSG_BUY_PROP=0x067;
	private final int MSG_BUY_SUCCESS=0x066;
	
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it handles
	 * messages on that thread's looper, where touching views is allowed.
	 */
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(MSG_BUY_SUCCESS == msg.what){
				buyCoin(msg.arg1);
			}else if(MSG_BUY_PROP == msg.what){
				Toast.makeText(ShopActivity.this, "购买成功", Toast.LENGTH_SHORT).show();
				// A prop pack adds 8 of each prop numbered 1 to 4, then refreshes the list if its
				// adapter exists.
				for(int i = 1; i <=4; i++){
					app.addProp(i, 8);
				}
				if(propAdapter!=null){
					propAdapter.notifyDataSetChanged();
				}
			}
		}
		
	};

	/**
	 * 充值金币
	 */
	public void buyCoin(int count) {
		// Credits count coins through app, refreshes both balance labels and shows a throttled
		// toast.
		app.buyCoin(count);
		setCoinCount();
		showToast(R.string.shop_charge_success);
	}

	private void ChargeCoin(int id){
		// Row positions 0 to 6 map to payment ids 1 to 7.
		PayUtil.showPayDialog(this, id + 1);
	}
	
	/**
	 * 减少金币
	 * 
	 * @return boolean
	 */
	public boolean decreaseCoin(int cast) {
		// castCoin reports whether the balance covered cast; the labels refresh only on success,
		// so a failed purchase leaves the display unchanged.
		if(app.castCoin(cast)){
			setCoinCount();
			return true;
		}else{
			return false;
		}
	}
}
