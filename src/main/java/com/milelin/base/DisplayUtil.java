package com.milelin.base;

import android.content.Context;

public class DisplayUtil {
	public static int getDisplayWidthPixels(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayWidthColumnPixels(Context ctx, int columns) {
		return getDisplayWidthPixels(ctx) / columns;
	}
}
