// Stand-in for the billing SDK's result callback (the SDK can't be had here).
package cn.solrelin.android.pay.common;

public interface OnPayFinishListener {

	/** Result 1 or 4 means paid; any other code means the payment did not go through. */
	void onPayFinish(int result);
}
