/*
 * Level map for the current game mode. onCreate picks the layout for MODE_GUANQIA or for the other
 * mode and reads the passed-level count from XiaoApp. updateView then lays out background images,
 * one button per level, flag labels and an animated marker on the next level, all from 480x800
 * design coordinates scaled to the Const screen size, and posts a delayed message so mHandler
 * scrolls near the next level. Clicking an unlocked button stores the level in Level and XiaoApp,
 * starts the game, a guide or an activation screen, then finishes.
 */
package cn.solrelin.bsxxl.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.ModeManager;
import cn.solrelin.bsxxl.utils.SoundManager;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

public class LevelActivity extends Activity{

	/**
	 * The only message kind mHandler handles; arg1 carries the target scroll Y in pixels.
	 */
	private static final int MSG_SCROLL_TO = 0;
	ImageView imgv1,imgv2,imgv3,imgv4;
	/**
	 * Number of levels passed in the current mode, read once in onCreate. Buttons up to this
	 * number count as passed, and the next one is playable.
	 */
	int iCurPassedLv;
	/**
	 * Scaled Y of the next level's position, set by initView or initXunBao. It keeps its earlier
	 * value, 0 at first, when every level is passed.
	 */
	int iCurPosY = 0;
	/**
	 * Container that receives all buttons, flags and markers. initView or initXunBao sets it
	 * before any init_ helper runs.
	 */
	RelativeLayout rl;
	private ScrollView sv;
	Typeface type;
	XiaoApp app;
	
	View.OnClickListener mClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only unlocked levels (passed ones and the next) can be started
			if((Integer)v.getTag() <= app.getCurPassedLv(ModeManager.getInstance().getMode())+1){
				SoundManager.getInstance().playGameSound(LevelActivity.this, SoundManager.SND_BTN_CLICK);
				// The tag is the 1-based level number set in init_btns.
				int lv = (Integer)v.getTag();
				Level.getInstance().setLv(lv);
				app.setCurLv(Level.getInstance().getLv());
				Intent it = new Intent(LevelActivity.this, GameViewActivity.class);
				if(1 == ModeManager.getInstance().getMode()){
					// In mode 1, level 4 opens AchievateActivity instead of the game while the app
					// is not activated.
					if (!app.isLvActivate() && lv == 4) {
						it = new Intent(LevelActivity.this, AchievateActivity.class);
						it.putExtra("achievate", 1);
					} else {
						// Levels 1, 2, 3, 7, 11, 12 and 15 open guide pages 0 to 6 in that order.
						// Any other level keeps the GameViewActivity intent.
						switch (lv) {
						case 1:
							it = new Intent(LevelActivity.this, GuideActivity.class);
							it.putExtra("guide", 0);
							break;
						case 2:
							it = new Intent(LevelActivity.this, GuideActivity.class);
							it.putExtra("guide", 1);
							break;
						case 3:
							it = new Intent(LevelActivity.this, GuideActivity.class);
							it.putExtra("guide", 2);
							break;
						case 7:
							it = new Intent(LevelActivity.this, GuideActivity.class);
							it.putExtra("guide", 3);
							break;
						case 11:
							it = new Intent(LevelActivity.this, GuideActivity.class);
							it.putExtra("guide", 4);
							break;
						case 12:
							it = new Intent(LevelActivity.this, GuideActivity.class);
							it.putExtra("guide", 5);
							break;
						case 15:
							it = new Intent(LevelActivity.this, GuideActivity.class);
							it.putExtra("guide", 6);
							break;
						default:
							break;
						}
					}
				} else {
					// In any other mode only level 1 has a guide, page 7.
					if (lv == 1) {
						it = new Intent(LevelActivity.this, GuideActivity.class);
						it.putExtra("guide", 7);
					}
				}
				startActivity(it);
				finish();
			}
		}
	};

	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SCROLL_TO:
				// Leaves 100 px above the target where possible: arg1 850 scrolls to 750, while
				// 100 or less scrolls to arg1 unchanged.
				if(msg.arg1 > 100){
					msg.arg1 -=100;
				}
				sv.scrollTo(0, msg.arg1);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The mode decides both the layout and which ScrollView id to look up; updateView makes
		// the same choice again.
		if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()){
			setContentView(R.layout.activity_level);
			sv = (ScrollView) findViewById(R.id.scrollview);
		} else {
			setContentView(R.layout.activity_level_xunbao);
			sv = (ScrollView) findViewById(R.id.scrollview_xunbao);
		}
		// Shared by every level label created in initLvIndex.
		type=Typeface.createFromAsset(getAssets(), "fonts/Chalkboard.ttc");
		app = (XiaoApp) getApplicationContext();
		iCurPassedLv = app.getCurPassedLv(ModeManager.getInstance().getMode());
		updateView();
	}
	
	private void updateView(){
		if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()){
			initView();
		} else {
			initXunBao();
		}
		// The scroll is sent through mHandler and runs 100 ms later on the main thread, instead of
		// calling scrollTo here.
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_SCROLL_TO;
		msg.arg1 = iCurPosY;
		mHandler.sendMessageDelayed(msg, 100);
	}

	@Override
	protected void onResume() {
		// onResume also runs after onCreate, so updateView runs again each time the activity
		// resumes.
		updateView();
		SoundManager.getInstance().playBgSound(this, ModeManager.getInstance().getMode());
		super.onResume();
	}

	private void initView(){
		rl = (RelativeLayout) findViewById(R.id.relativelayout);
		// Background heights in units of 800 per screen height: 960, then 904 at 959, 960 at 1862
		// and 520 at 2821. Each image starts one unit before the previous one ends, making the map
		// 3341 units tall, which is 3341 px on an 800 px screen.
		LayoutParams params = new LayoutParams(Const.iScreenWidth,(int)(960*Const.iScreenHeight/800.0f));
		imgv1 = (ImageView) findViewById(R.id.imgv_1);
		imgv1.setLayoutParams(params);
		
		params = new LayoutParams(Const.iScreenWidth,(int)(904*Const.iScreenHeight/800.0f));
		params.topMargin = (int)(959*Const.iScreenHeight/800.0f);
		imgv2 = (ImageView) findViewById(R.id.imgv_2);
		imgv2.setLayoutParams(params);
		
		params = new LayoutParams(Const.iScreenWidth,(int)(960*Const.iScreenHeight/800.0f));
		params.topMargin = (int)(1862*Const.iScreenHeight/800.0f);
		imgv3 = (ImageView) findViewById(R.id.imgv_3);
		imgv3.setLayoutParams(params);
		
		params = new LayoutParams(Const.iScreenWidth,(int)(520*Const.iScreenHeight/800.0f));
		params.topMargin = (int)(2821*Const.iScreenHeight/800.0f);
		imgv4 = (ImageView) findViewById(R.id.imgv_4);
		imgv4.setLayoutParams(params);
		
		// levelpos holds "x,y" pairs separated by ";" in 480x800 units, one per level in order, so
		// entry i-1 belongs to level i.
		String[] sPos = getResources().getString(R.string.levelpos).split(";");
		for(int i = 1, len = sPos.length;i<= len;i++){
			String[] pos = sPos[i-1].split(",");
			if(i == iCurPassedLv+1){
				// Example: y 1500 on a 1280 px tall screen gives 2400 px.
				iCurPosY = (int)(Integer.valueOf(pos[1])*Const.iScreenHeight/800.0f);
			}
			init_btns(Integer.valueOf(pos[0]), Integer.valueOf(pos[1]), i);
		}
		
		// Flag i labels level 1 when i is 0 and level 5*i otherwise, as computed in initLvIndex.
		String[] sFlagPos = getResources().getString(R.string.levelflagpos).split(";");
		for(int i = 0, len = sFlagPos.length;i< len;i++){
			String[] pos = sFlagPos[i].split(",");
			initFlags(Integer.valueOf(pos[0]), Integer.valueOf(pos[1]), i);
		}
		
		// Entry iCurPassedLv belongs to the next level. No arrow is drawn once every level is
		// passed, which also keeps the index in range.
		if(iCurPassedLv < sPos.length){
			String[] pos = sPos[iCurPassedLv].split(",");
			init_arrow(Integer.valueOf(pos[0]), Integer.valueOf(pos[1]), iCurPassedLv+1);
		}
	}
	
	private void initXunBao(){
		rl = (RelativeLayout) findViewById(R.id.relativelayout_xunbao);
		// Treasure-mode backgrounds are 960, then 425 at 960, 960 at 1385 and 520 at 2343 design
		// units. The third and fourth images overlap by two units, for a total of 2863.
		LayoutParams params = new LayoutParams(Const.iScreenWidth,(int)(960*Const.iScreenHeight/800.0f));
		imgv1 = (ImageView) findViewById(R.id.imgv_1_xunbao);
		imgv1.setLayoutParams(params);
		
		params = new LayoutParams(Const.iScreenWidth,(int)(425*Const.iScreenHeight/800.0f));
		params.topMargin = (int)(960*Const.iScreenHeight/800.0f);
		imgv2 = (ImageView) findViewById(R.id.imgv_2_xunbao);
		imgv2.setLayoutParams(params);
		
		params = new LayoutParams(Const.iScreenWidth,(int)(960*Const.iScreenHeight/800.0f));
		params.topMargin = (int)(1385*Const.iScreenHeight/800.0f);
		imgv3 = (ImageView) findViewById(R.id.imgv_3_xunbao);
		imgv3.setLayoutParams(params);
		
		params = new LayoutParams(Const.iScreenWidth,(int)(520*Const.iScreenHeight/800.0f));
		params.topMargin = (int)(2343*Const.iScreenHeight/800.0f);
		imgv4 = (ImageView) findViewById(R.id.imgv_4_xunbao);
		imgv4.setLayoutParams(params);
		
		String[] sPos = getResources().getString(R.string.xunbaopos).split(";");
		// Positions are listed in reverse level order in this mode
		for(int i = 1, len = sPos.length;i<= len;i++){
			// Level i reads entry len-i: with 20 entries, level 1 uses the last entry and level 20
			// the first.
			String[] pos = sPos[len - i].split(",");
			if(i == iCurPassedLv + 1){
				iCurPosY = (int)(Integer.valueOf(pos[1])*Const.iScreenHeight/800.0f);
			}
			init_btns(Integer.valueOf(pos[0]), Integer.valueOf(pos[1]), i);
		}
		
		String[] sFlagPos = getResources().getString(R.string.xunbaoflagpos).split(";");
		for(int i = 0, len = sFlagPos.length;i< len;i++){
			String[] pos = sFlagPos[i].split(",");
			initFlags(Integer.valueOf(pos[0]), Integer.valueOf(pos[1]), i);
		}
		
		if(iCurPassedLv < sPos.length){
			// Index len-1-passed is the same entry the loop used for level passed+1.
			String[] pos = sPos[sPos.length-1 - iCurPassedLv].split(",");
			init_arrow(Integer.valueOf(pos[0]), Integer.valueOf(pos[1]), iCurPassedLv+1);
		}
	}
	
	private void init_arrow(int iX, int iY, int lv){
		// Uses the same scaling and size-dependent offset as init_btns, so the marker lines up
		// with the next level's button.
		int screenX = (int)(Const.iScreenWidth*iX/480.0f);
		int screenY = (int)(Const.iScreenHeight*iY/800.0f);
		if(lv%5 == 0){
			screenX -= 25 * Const.fDensity;
			screenY -= 20 * Const.fDensity;
		} else {
			screenX -= 20 * Const.fDensity;
			screenY -= 15 * Const.fDensity;
		}
		ImageView img = new ImageView(this);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (screenX + 5 * Const.fDensity);
		// The king image sits 46 dp above the button's shifted corner; the looping animation sits
		// 13 dp right of it and 5 dp above.
		params.topMargin = (int) (screenY - 46 * Const.fDensity);
		
		ImageView img2 = new ImageView(this);
		LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.leftMargin = (int) (screenX + 13 * Const.fDensity);
		params2.topMargin = (int) (screenY -  5 * Const.fDensity);
		
		img.setBackgroundResource(R.drawable.king);
		img2.setBackgroundResource(R.anim.anim_curlvbtn);
		AnimationDrawable ad = (AnimationDrawable) img2.getBackground();
		ad.setOneShot(false);
		ad.start();
		// img2 is added first, so the king image is drawn over the animation.
		rl.addView(img2, params2);
		rl.addView(img, params);
	}
	
	private void initFlags(int iX, int iY, int index){
		ImageView img = new ImageView(this);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int screenX = (int)(Const.iScreenWidth*iX/480.0f);
		int screenY = (int)(Const.iScreenHeight*iY/800.0f);
		params.leftMargin = screenX;
		params.topMargin = screenY;
		img.setBackgroundResource(R.drawable.lv_flagback);
		rl.addView(img, params);
		
		// The label receives the already scaled position, not design units.
		initLvIndex(screenX, screenY, index);
	}
	
	private void initLvIndex(int iX, int iY, int index){
		// Outlined black text underneath, white text on top
		TextView tvback = new TextView(this);
		// Both labels share this 54x40 dp box at the same spot, 3 dp below the flag's top.
		LayoutParams params = new LayoutParams((int)(Const.fDensity*54),(int)(Const.fDensity*40));
		params.leftMargin = iX;
		params.topMargin = (int)(iY+3*Const.fDensity);
		tvback.setTextColor(Color.BLACK);
		Paint tp = tvback.getPaint(); 
		tp.setStyle(Style.STROKE);
		// Stroke width is in pixels and is not scaled by density.
		tp.setStrokeWidth(4);
		tvback.setTypeface(type);
		tvback.setGravity(Gravity.CENTER);
		tvback.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		// Index 0 labels level 1 and index k labels level 5k; for example, index 3 shows 15.
		int lvNumber = 1;
		if(index > 0){
			lvNumber = index*5;
		} else {
			lvNumber = 1;
		}
		tvback.setText(String.valueOf(lvNumber));
		rl.addView(tvback, params);
		
		TextView tv = new TextView(this);
		LayoutParams paramsText = new LayoutParams((int)(Const.fDensity*54),(int)(Const.fDensity*40));
		paramsText.leftMargin = iX;
		paramsText.topMargin = (int)(iY+3*Const.fDensity);
		tv.setTextColor(getResources().getColor(R.color.txtwhite));
		tv.setTypeface(type);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		tv.setText(String.valueOf(lvNumber));
		rl.addView(tv, paramsText);
	}
	
	private void init_btns(int iX, int iY, int iTag){
		Button btn = new Button(this);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int screenX = (int)(Const.iScreenWidth*iX/480.0f);
		int screenY = (int)(Const.iScreenHeight*iY/800.0f);
		// Every fifth level uses the big drawables and moves 25/20 dp up-left instead of 20/15 dp.
		// Example: x 240 on a 720 px wide screen is 360 px, and for level 10 at density 2 the left
		// margin becomes 310.
		if(iTag%5 == 0){
			screenX -= 25 * Const.fDensity;
			screenY -= 20 * Const.fDensity;
		} else {
			screenX -= 20 * Const.fDensity;
			screenY -= 15 * Const.fDensity;
		}
		params.leftMargin = screenX;
		params.topMargin = screenY;
		
		// Green marks passed levels, pink the next playable one and gray locked ones; mClick
		// applies the same unlock rule.
		if(iTag <= iCurPassedLv){
			if(iTag%5==0){
				btn.setBackgroundResource(R.drawable.big_green);
			} else {
				btn.setBackgroundResource(R.drawable.little_green);
			}
		} else if(iTag == iCurPassedLv+1){
			if(iTag%5 == 0){
				btn.setBackgroundResource(R.drawable.big_pink);
			} else {
				btn.setBackgroundResource(R.drawable.little_pink);
			}
		} else {
			if(iTag%5 == 0){
				btn.setBackgroundResource(R.drawable.big_gray);
			} else {
				btn.setBackgroundResource(R.drawable.little_gray);
			}
		}
		rl.addView(btn, params);
		// mClick reads this Integer back as the level number.
		btn.setTag(iTag);
		btn.setOnClickListener(mClick);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The key still goes on to super after finish(), and super's result is returned.
			finish();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		SoundManager.getInstance().pauseBgSound(ModeManager.getInstance().getMode());
		super.onPause();
	}
}
