/*
 * Shows a three-page swipeable help screen. onCreate builds a ScrollLayout holding three inflated
 * help pages sized to the screen, then overlays a separate tag layout with three page-indicator
 * images, which initView looks up. mHandler highlights one indicator for each message whose what
 * is 1, 2 or 3. On its first message it also unlocks achievement 0, if that achievement was still
 * locked at creation. Background sound 0 plays while the activity is resumed and is paused in
 * onPause.
 */
package cn.solrelin.bsxxl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.ShowAchieve;
import cn.solrelin.bsxxl.utils.SoundManager;
import cn.solrelin.bsxxl.utils.XiaoApp;
import cn.solrelin.bsxxl.view.ScrollLayout;

import com.callavex.game.gajxb.R;

public class HelpActivity extends Activity{
	
	XiaoApp app;
	/**
	 * The inflated indicator overlay. initView searches it for the three tag images, so it must be
	 * assigned before initView runs.
	 */
	View view;
	ImageView imgv_tag1,imgv_tag2,imgv_tag3;
	/**
	 * Achievement gate: it stays 1 unless onCreate finds achievement 0 locked and sets it to 0.
	 * The handler then sets it back to 1, so the save happens at most once per activity instance.
	 */
	int iCount = 1;

	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// The first page switch unlocks the help achievement
			if (iCount == 0) {
				iCount = 1;
				app.saveAchieveState(0, app.ACHIEVE_STATE_ABLE);
			}
			// The indicator matching msg.what gets help_page2 and the other two get help_page1;
			// any other what changes nothing. The image fields must already have been set by
			// initView.
			switch (msg.what) {
			case 1:
				imgv_tag1.setBackgroundResource(R.drawable.help_page2);
				imgv_tag2.setBackgroundResource(R.drawable.help_page1);
				imgv_tag3.setBackgroundResource(R.drawable.help_page1);
				break;
			case 2:
		        imgv_tag1.setBackgroundResource(R.drawable.help_page1);
				imgv_tag2.setBackgroundResource(R.drawable.help_page2);
				imgv_tag3.setBackgroundResource(R.drawable.help_page1);
				break;
			case 3:
				imgv_tag1.setBackgroundResource(R.drawable.help_page1);
				imgv_tag2.setBackgroundResource(R.drawable.help_page1);
				imgv_tag3.setBackgroundResource(R.drawable.help_page2);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_help);
		
		app = (XiaoApp) getApplicationContext();
		if (app.getAchieveState(0) == app.ACHIEVE_STATE_UNABLE) {
			iCount = 0;
		}
		ScrollLayout scroll = new ScrollLayout(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		// This local shadows the field view; the field is assigned the tag overlay later in
		// onCreate.
		View view = inflater.inflate(R.layout.help_page1, null);
		// One params object, sized from an 800-unit-high design frame, is shared by all three page
		// roots. An 800 px tall screen gives 742 px height with a 30 px top margin; a 1280 px
		// screen gives 1187 and 48.
		LayoutParams params = new LayoutParams(Const.iScreenWidth,(int)(Const.iScreenHeight*742/800.0f));
		params.topMargin = (int)(Const.iScreenHeight*30/800.0f);
		View rl = view.findViewById(R.id.rlhp1);
		rl.setLayoutParams(params);
		scroll.addView(view);
		
		view = inflater.inflate(R.layout.help_page2, null);
		rl = view.findViewById(R.id.rlhp2);
		rl.setLayoutParams(params);
		scroll.addView(view);
		
		view = inflater.inflate(R.layout.help_page3, null);
		rl = view.findViewById(R.id.rlhp3);
		rl.setLayoutParams(params);
		scroll.addView(view);
		
		LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		addContentView(scroll, params2);
		
		this.view = inflater.inflate(R.layout.help_tag, null);
		
		// Added after the scroll of pages, so the indicator overlay is drawn above them.
		addContentView(this.view, params2);
		
		// Must follow the overlay inflation, because initView reads this.view.
		initView();
	}
	
	private void initView(){
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Only the first indicator gets explicit margins. At 480x800 they are 120 and 690 px; on
		// 720x1280 they scale to 180 and 1104.
		params.leftMargin = (int) (Const.iScreenWidth*120/480.0f);
		params.topMargin = (int) (Const.iScreenHeight*690/800.0f);
		imgv_tag1 = (ImageView) view.findViewById(R.id.img_help_page_tag1);
		imgv_tag1.setLayoutParams(params);
		imgv_tag2 = (ImageView) view.findViewById(R.id.img_help_page_tag2);
		imgv_tag3 = (ImageView) view.findViewById(R.id.img_help_page_tag3);
	}
	
	@Override
	protected void onPause() {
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
	public void onBackPressed() {
		super.onBackPressed();
	}

}
