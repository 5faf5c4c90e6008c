package com.milelin.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** ImageView that scales its picture to its own width, top aligned. */
public class FitWidthImageView extends ImageView {
	final Matrix fit = new Matrix();

	public FitWidthImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0) {
			float s = (float) getWidth() / d.getIntrinsicWidth();
			fit.setScale(s, s);
			setImageMatrix(fit);
		}
		super.onDraw(canvas);
	}
}
