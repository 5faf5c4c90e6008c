// Stand-in for the outside analytics service of this package: it only logs.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	static final String TAG = "MobclickAgent";

	/**
	 * Only logs, unlike Umeng's agent, which records the event for upload.
	 */
	public static void onEvent(Context ctx, String event) {
		Log.i(TAG, "onEvent " + event);
	}

	public static void onEvent(Context ctx, String event, String label) {
		Log.i(TAG, "onEvent " + event + " " + label);
	}

	public static void onResume(Context ctx) {
		Log.i(TAG, "onResume " + ctx);
	}

	public static void onPause(Context ctx) {
		Log.i(TAG, "onPause " + ctx);
	}

	public static void setCatchUncaughtExceptions(boolean enable) {
		Log.i(TAG, "setCatchUncaughtExceptions " + enable);
	}
}
