// Stand-in for the outside update service of this package: it only logs.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
	public static void update(Context ctx) {
		Log.i("UmengUpdateAgent", "update");
	}
}
