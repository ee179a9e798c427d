/*
 * Shows a dialog with a close button and a buy button. Buying starts a payment for the item at
 * index 9 of the Const tables. When the result code counts as success, it sends message 100001 to
 * the Handler that the owner passed in. The dialog stays open after either outcome, and only the
 * back key or the close button cancels it.
 */
package cn.solrelin.bsxxl.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.sohu.EMSohuPayManager;
import cn.solrelin.bsxxl.utils.Const;

import com.callavex.game.gajxb.R;

public class GiftDialog extends Dialog implements View.OnClickListener{
	private Button buy, close;
	private Context context;
	private Handler mHandler;
	private final int MSG_BUY_SOMETHING = 100001;
	
	public GiftDialog(Context context) {
		super(context);
	}
	
	/**
	 * Only this constructor sets context and mHandler, and the buy path uses both.
	 */
	public GiftDialog(Context context, int theme, Handler mHandler) {
		super(context, theme);
		this.context = context;
		this.mHandler = mHandler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_gift);
		
		initViews();
	}
	
	private void initViews(){
		close = (Button) findViewById(R.id.btn_dialog_close);
		close.setOnClickListener(this);
		buy = (Button) findViewById(R.id.btn_buy);
		buy.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dialog_close:
			this.cancel();
			break;

		case R.id.btn_buy:
			// The same index 9 is read from PRO_ID, PRO_RMB and PAY_CODE, so these three arrays
			// must line up entry by entry.
			EMSohuPayManager.pay(context, Const.PRO_ID[9], Const.PRO_RMB[9],
					Const.PAY_CODE[9], true, null, new OnPayFinishListener() {
						@Override
						public void onPayFinish(int payPoint) {
							// 1 和 4 视为支付成功
							switch (payPoint) {
							case 1:
							case 4:
								// The receiving Handler decides what the purchase grants; this
								// dialog only reports it.
								Message msg = mHandler.obtainMessage();
								msg.what = MSG_BUY_SOMETHING;
								mHandler.sendMessage(msg);
								
								Toast.makeText(context, "购买成功", Toast.LENGTH_SHORT).show();
								break;
							default:
								Log.e("pay", "------>" + payPoint);
								Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
								break;
							}
						}
					});
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true to consume the back key, so the default handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
