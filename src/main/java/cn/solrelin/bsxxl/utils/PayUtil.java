/*
 * Opens the purchase dialog for one product index and routes the outcome back to the calling
 * context. That context must implement PayInterface, because both the pay listener and the cancel
 * button cast it. The product's id, price and pay code come from the aligned Const arrays, and its
 * name from the daoju string array at the same index.
 */
package cn.solrelin.bsxxl.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.mmbilling.EMMMPayDialog;
import cn.solrelin.bsxxl.pay.PayInterface;

import com.callavex.game.gajxb.R;

public class PayUtil {
	
	private static EMMMPayDialog payDialog;
	
	/**
	 * 
	 * @函数名: showPayDialog
	 * @功能描述: 显示支付对话框
	 * @参数描述：@param mContext 实现PayInterface的Context
	 * @参数描述：@param mIndex 道具序号
	 */
	public static void showPayDialog(final Context mContext, final int mIndex) {
		payDialog = new EMMMPayDialog(mContext, Const.PRO_ID[mIndex], Const.PRO_RMB[mIndex], 0, mContext.getResources().getStringArray(R.array.daoju)[mIndex], Const.PAY_CODE[mIndex], null, new OnPayFinishListener() {
			
			@Override
			public void onPayFinish(int arg0) {
				// Result codes 1 and 4 both count as success; every other code reports failure
				// with a toast.
				if(arg0 == 1 || arg0 == 4) {
					((PayInterface)mContext).paySuccess(mIndex);
					Toast.makeText(mContext, "支付成功", Toast.LENGTH_SHORT).show();	
				} else {
					((PayInterface)mContext).payFailed(mIndex);
					Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The message text is laid out 380 dp wide, centred horizontally, 45 dp from the top, at
		// 16 sp.
		float fDensity = mContext.getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams paramsTv = new RelativeLayout.LayoutParams(
				(int)(380 * fDensity), RelativeLayout.LayoutParams.WRAP_CONTENT);//字体居中  
		paramsTv.addRule(RelativeLayout.CENTER_HORIZONTAL);  
		paramsTv.topMargin = (int)(45 * fDensity);		
		if(!payDialog.isShowing() && payDialog != null) {
			payDialog.tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			payDialog.tvMessage.setLayoutParams(paramsTv);
			payDialog.show();
		}
		// The cancel button reports failure for the same index before dismissing.
		payDialog.btnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((PayInterface)mContext).payFailed(mIndex);
				payDialog.dismiss();
			}
		});
	}
}
