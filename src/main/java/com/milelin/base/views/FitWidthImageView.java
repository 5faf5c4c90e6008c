package com.milelin.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** ImageView that scales its picture to its own width, top aligned, and takes the picture's height at that width. */
public class FitWidthImageView extends ImageView {
	final Matrix fit = new Matrix();

	public FitWidthImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	// measured to the picture: the export reads the measured size as the picture's on screen
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(w, w * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
