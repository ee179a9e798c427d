// Stand-in for the second billing SDK (it can't be had here): no payment can be made, so every
// request answers unpaid.
package cn.solrelin.android.pay.sohu;

import android.content.Context;

import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.mmbilling.EMMMPayDialog;

public class EMSohuPayManager {

	public static void pay(Context context, int proId, int price, String payCode, boolean showDialog,
			String userData, OnPayFinishListener listener) {
		listener.onPayFinish(EMMMPayDialog.RESULT_UNPAID);
	}
}
