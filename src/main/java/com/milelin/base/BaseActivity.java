/*
 * Gives the app's screens an in-process data-change channel. sendDataChange posts a local
 * broadcast carrying a type string, and each activity's receiver hands that type to onDataChange,
 * which subclasses override. The receiver is registered in onCreate and removed in onDestroy, so
 * an activity hears changes for its whole lifetime, even while paused. setContentFrag swaps a
 * fragment into a container.
 */
package com.milelin.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the app's screens: hosts fragments and hears the app's data-change broadcasts.
 */
public class BaseActivity extends Activity {
	public static final String ACTION_DATA_CHANGE = "com.milelin.agao.DATA_CHANGE";

	BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// sendDataChange always puts the "type" extra, but its value may itself be null.
			onDataChange(intent.getStringExtra("type"));
		}
	};

	public static void sendDataChange(Context ctx, String type) {
		Intent intent = new Intent(ACTION_DATA_CHANGE);
		intent.putExtra("type", type);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, new IntentFilter(ACTION_DATA_CHANGE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
		super.onDestroy();
	}

	public void onDataChange(String type) {
	}

	public void setContentFrag(Fragment f, int containerId, String tag) {
		// commitAllowingStateLoss lets the swap run even after the activity's state was saved; the
		// change is then lost if the activity is restored.
		getFragmentManager().beginTransaction().replace(containerId, f, tag).commitAllowingStateLoss();
	}
}
