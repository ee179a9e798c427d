// Stand-in for the analytics SDK (it can't be had here): it writes each call to the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Records, reports and configures nothing, unlike the real analytics SDK; calls leave no state
 * behind.
 */
public class MobclickAgent {
	private static final String TAG = "analytics";

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "debug mode " + debug);
	}

	public static void openActivityDurationTrack(boolean track) {
		Log.i(TAG, "activity duration track " + track);
	}

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "online config");
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void onPageStart(String page) {
		Log.i(TAG, "page start " + page);
	}

	public static void onPageEnd(String page) {
		Log.i(TAG, "page end " + page);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getSimpleName());
	}
}
