// Stand-in for the outside feedback service of this package: it only logs.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
	public FeedbackAgent(Context ctx) {
	}

	public void sync() {
		Log.i("FeedbackAgent", "sync");
	}
}
