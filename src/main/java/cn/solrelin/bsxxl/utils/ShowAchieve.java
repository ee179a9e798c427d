/*
 * Shows achievement banners over the bound activity one after another. setAchieve queues a handler
 * message whose what is the achievement index. The handler then inflates the banner, adds it to
 * the activity and animates it: it drops in over 800 ms and lifts out from 2000 ms. Each banner
 * therefore takes 2800 ms, and the 3000 ms spacing keeps banners apart. iCount counts queued or
 * visible banners and falls as each finishes. Resources come from the context given to the first
 * getInstance, and views from the bound activity.
 */
package cn.solrelin.bsxxl.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callavex.game.gajxb.R;

public class ShowAchieve {
	private View convertView;
	private AnimationSet animSet;
	private float left;
	ImageView imgicon;
	TextView tvintroduce_bg;
	TextView tvintroduce;
	TextView tvcoin_bg;
	TextView tvcoin;
	private static Context mContext;
	private static Activity act;
	private static int iCount = 0;
	
	/**
	 * Binding restarts the delay count at zero, so the next request shows at once even if earlier
	 * ones are still pending.
	 */
	public void setAct(Activity activity) {
		act = null;
		act = activity;
		iCount = 0;
	}
	
	public void releaseAct() {
		act = null;
		iCount = 0;
	}
	
	private static ShowAchieve instance;
	private ShowAchieve() {}
	public static ShowAchieve getInstance(Context context) {
		if(instance == null) {
			instance = new ShowAchieve();
			mContext = context;
		}
		return instance;
	}
	
	/**
	 * Requests with no bound activity are dropped, and so is a pending banner whose time comes
	 * while none is bound. Each pending banner delays the next by 3000 ms, so a third request
	 * while two are pending waits 6000 ms.
	 */
	public void setAchieve(int index) {
		if(act != null) {
			mHandler.sendEmptyMessageDelayed(index, iCount * 3000);
			iCount++;
		}
	}
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the singleton, so the
	 * first getInstance must run on a thread with a Looper, such as the UI thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (act == null)
				return;
			initView(msg.what);
			convertView.startAnimation(animSet);
			// Drops any other still-queued request for the same index, so duplicate requests for
			// one achievement appear once.
			mHandler.removeMessages(msg.what);
		}
	};		
	
	private void initView(int index) {	
		// 实例化
		animSet = new AnimationSet(false);
		
		// Indices 18 to 20 get a fixed banner 420/480 of the screen wide, shifted right. On a 480
		// px screen, left is (480 − 450) / 2 = 15 px. Other indices span the full width from 0.
		if (index >= 18 && index <= 20) {
			left = (Const.iScreenWidth - 450.0F * Const.iScreenWidth / 480.0F) / 2.0F;
		} else {
			left = 0;
		}
		// 从上向下移动到原位
		TranslateAnimation ta1 = new TranslateAnimation(left, left, -43 * Const.fDensity, 0);
		ta1.setDuration(800);
		ta1.setFillAfter(true);

		// 从下向上移动50
		TranslateAnimation ta2 = new TranslateAnimation(left, left, 0, -50 * Const.fDensity);
		ta2.setDuration(800);
		ta2.setFillAfter(true);
		
		// 添加第一个Animation ta1：滑到指定位置
		ta1.setStartOffset(0);
		animSet.addAnimation(ta1);

		// 两秒后开始向上滑出
		ta2.setStartOffset(2000);
		ta2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 动画结束后最后需要还原位置以备下次开始时再飞下来
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = (int) (-64 * Const.fDensity);
				convertView.setLayoutParams(params);
				// 设置视图消失
				convertView.setVisibility(View.GONE);
				// Each banner is inflated anew, so the spent one leaves the activity.
				if (convertView.getParent() != null)
					((ViewGroup) convertView.getParent()).removeView(convertView);
				// Frees a slot, so later requests wait less.
				iCount--;
			}
		});
		animSet.addAnimation(ta2);
		
		Resources res = mContext.getResources();
		// 初始化视图
		convertView = LayoutInflater.from(act).inflate(
				R.layout.view_achieve, null);
		// 实例化View
		imgicon = (ImageView) convertView.findViewById(R.id.img_showachieveicon);
		tvintroduce_bg = (TextView) convertView.findViewById(R.id.tv_showachieve_introducebg);
		tvintroduce = (TextView) convertView.findViewById(R.id.tv_showachieve_introduce);
		tvcoin_bg = (TextView) convertView.findViewById(R.id.tv_showachieve_coinbg);
		tvcoin = (TextView) convertView.findViewById(R.id.tv_showachieve_coin);
		// 实例化布局params
		RelativeLayout.LayoutParams params;
		if (index >= 18 && index <= 20) {
			int width = (int) (420.0F * Const.iScreenWidth / 480.0F);
			int height = (int) (90.0F * Const.iScreenHeight / 800.0F);
			params = new RelativeLayout.LayoutParams(width, height);
		} else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		
		// 添加到顶层控件
		act.addContentView(convertView, params);
		// 将成就显示提到最前面
		convertView.bringToFront();
		// 填充控件
		String imgid = String.format("achieve_icon_able%d", index + 1);
		// Icons are found by name with a 1-based suffix, so index 0 uses achieve_icon_able1.
		// getIdentifier returns 0 when no such drawable exists.
		imgicon.setBackgroundResource(res.getIdentifier(imgid, "drawable", mContext.getPackageName()));
		// Each text goes into a background view and a front view. achieveInfo and achieve_coin
		// need an entry at every index used.
		tvintroduce_bg.setText(res.getStringArray(R.array.achieveInfo)[index]);
		tvintroduce.setText(res.getStringArray(R.array.achieveInfo)[index]);
		tvcoin_bg.setText(String.valueOf(res.getIntArray(R.array.achieve_coin)[index]));
		tvcoin.setText(String.valueOf(res.getIntArray(R.array.achieve_coin)[index]));
	}
	
}
