// Stand-in for the billing SDK's manager (the SDK can't be had here).
package cn.solrelin.android.pay.mmbilling;

import android.content.Context;
import android.util.Log;

public class EMMMBillingManager {
	private static EMMMBillingManager instance;

	public static EMMMBillingManager getInstance() {
		if (instance == null) {
			instance = new EMMMBillingManager();
		}
		return instance;
	}

	public void init(Context context) {
		Log.i("billing", "billing stand-in: no billing service, every payment answers unpaid");
	}
}
