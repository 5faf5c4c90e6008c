/*
 * Keeps the width from normal measuring and sets the height so the picture's aspect ratio holds.
 * With no picture, or one without an intrinsic size, the normal measurement stands.
 */
package com.milelin.base.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView as wide as it is laid out, as tall as its picture's ratio asks. */
public class AdaptiveImageView extends ImageView {
	public AdaptiveImageView(Context context) {
		super(context);
	}

	public AdaptiveImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
		// The long product avoids int overflow. A width of 1080 with a 600x800 drawable gives
		// 1080*800/600 = 1440.
		setMeasuredDimension(w, (int) ((long) w * d.getIntrinsicHeight() / d.getIntrinsicWidth()));
	}
}
