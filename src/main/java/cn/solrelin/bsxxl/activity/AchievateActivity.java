/*
 * Runs a pay-to-activate screen. Its one button opens a pay dialog, and the paySuccess or
 * payFailed callback routes the result through a Handler to a success or a failure step. The
 * intent extra read in onCreate decides where each outcome leads: with tag 1 another activity is
 * started, with tag 2 only Const.GAME_STATE is set, and every path ends with finish.
 */
package cn.solrelin.bsxxl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.solrelin.bsxxl.pay.PayInterface;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.PayUtil;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

public class AchievateActivity extends Activity implements PayInterface {

	private XiaoApp app;
	private final int TAG_BTN_ACHIEVATE = 1 ;
	private final int MSG_PAY_SUCCESS = 1001;
	private final int MSG_PAY_FAIL = 1002;
	
	private int tag;// 为1时代表当前在选择关卡界面,为2时代表当前正在游戏

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate);
		app = (XiaoApp) getApplicationContext();
		Button btn = (Button) findViewById(R.id.btn_activate);
		// The click listener switches on this view tag, so the value must stay equal to
		// TAG_BTN_ACHIEVATE.
		btn.setTag(TAG_BTN_ACHIEVATE);
		btn.setOnClickListener(onClick);
		
		// Defaults to 1 when the extra is missing.
		tag = getIntent().getIntExtra("achievate", 1);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the button's own tag, which shadows the tag field that holds the intent extra.
			int tag = (Integer) v.getTag();
			switch (tag) {
			case TAG_BTN_ACHIEVATE:
				payAchievate();
				break;
			}
		}
	};
	
	private void payAchievate() {
		PayUtil.showPayDialog(this, 0);
	}
	
	private void achievateSucces() {
		Toast.makeText(this, R.string.activate_succes, Toast.LENGTH_SHORT).show();
		app.ActivateLvSucces();
		// Any value other than 1 sets 201 here, whereas the failure path acts only on exactly 1 or
		// 2.
		if(tag == 1){
			Intent intent = new Intent(this , GameViewActivity.class); 
			startActivity(intent);
		}else{
			Const.GAME_STATE = 201;
		}
		finish();
	}
	
	private void achievateFailed() {
		Toast.makeText(this, R.string.activate_fail, Toast.LENGTH_SHORT).show();
		if(tag == 1){
			Intent intent = new Intent(this , LevelActivity.class); 
			startActivity(intent);
		}
		if(tag == 2){
			Const.GAME_STATE = 202;
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		if(tag == 1){
			Intent intent = new Intent(this , LevelActivity.class); 
			startActivity(intent);
		}
		if(tag == 2){
			Const.GAME_STATE = 202;
		}
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void paySuccess(int payPoint) {
		// Posts a message instead of acting directly, so the toast, activity start and finish run
		// on the thread that created mHandler.
		mHandler.sendEmptyMessage(MSG_PAY_SUCCESS);
	}

	@Override
	public void payFailed(int payPoint) {
		mHandler.sendEmptyMessage(MSG_PAY_FAIL);
	}
	
	/**
	 * Created during activity construction without a looper argument, so it binds to the main
	 * thread's looper.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_PAY_SUCCESS:
				achievateSucces();
				break;

			case MSG_PAY_FAIL:
				achievateFailed();
				break;
			}
		}
	};
}
