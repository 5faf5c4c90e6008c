/*
 * Reads the screen width in pixels from the context's display metrics.
 */
package com.milelin.base;

import android.content.Context;

public class DisplayUtil {
	public static int getDisplayWidthPixels(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}
}
