// Stand-in for the billing SDK's pay dialog (the SDK can't be had here). It shows the item and its
// price; its pay button answers unpaid, since no billing service can take the payment.
package cn.solrelin.android.pay.mmbilling;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrelin.android.pay.common.OnPayFinishListener;

public class EMMMPayDialog extends Dialog {
	/** Result code reported when the payment can't be made. */
	public static final int RESULT_UNPAID = 2;

	public TextView tvMessage;
	public Button btnYes;
	public Button btnNo;
	private final OnPayFinishListener listener;

	public EMMMPayDialog(Context context, int proId, int price, int count, String name,
			String payCode, String userData, OnPayFinishListener listener) {
		super(context);
		this.listener = listener;
		RelativeLayout root = new RelativeLayout(context);
		tvMessage = new TextView(context);
		tvMessage.setText(name + "  " + price / 100 + "." + String.format("%02d", price % 100) + "元");
		root.addView(tvMessage);
		LinearLayout buttons = new LinearLayout(context);
		btnYes = new Button(context);
		btnYes.setText("支付");
		btnNo = new Button(context);
		btnNo.setText("取消");
		buttons.addView(btnYes);
		buttons.addView(btnNo);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.topMargin = (int) (90 * context.getResources().getDisplayMetrics().density);
		root.addView(buttons, params);
		setContentView(root);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				EMMMPayDialog.this.listener.onPayFinish(RESULT_UNPAID);
			}
		});
	}
}
