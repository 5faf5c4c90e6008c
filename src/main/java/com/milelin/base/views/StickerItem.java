/*
 * Holds one bitmap and the matrix that places it. Moves, scales and turns are post-applied, so
 * each acts in view coordinates after the earlier ones. Scale and rotation pivot on the bitmap's
 * current centre, so the item grows and turns in place. Missing or recycled bitmaps are not drawn.
 */
package com.milelin.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/** A bitmap placed on a StickerView by its matrix. */
public class StickerItem {
	public Matrix matrix = new Matrix();
	public Paint bitmappaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	Bitmap bitmap;

	public StickerItem(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getShowBitmap() {
		return bitmap;
	}

	public void setShowBitmap(Bitmap b) {
		bitmap = b;
	}

	public void updatePos(float dx, float dy) {
		matrix.postTranslate(dx, dy);
	}

	public void updateByScale(float s) {
		float[] c = center();
		matrix.postScale(s, s, c[0], c[1]);
	}

	public void updateByAngle(float degrees) {
		float[] c = center();
		matrix.postRotate(degrees, c[0], c[1]);
	}

	/** The bitmap's centre on the view. */
	float[] center() {
		float[] c = {0, 0};
		if (bitmap != null) {
			c[0] = bitmap.getWidth() / 2f;
			c[1] = bitmap.getHeight() / 2f;
		}
		// A 100x80 bitmap scaled by 2 and then moved by (10, 20) has its centre (50, 40) mapped to
		// (110, 100).
		matrix.mapPoints(c);
		return c;
	}

	public void draw(Canvas canvas, Context ctx) {
		if (bitmap != null && !bitmap.isRecycled())
			canvas.drawBitmap(bitmap, matrix, bitmappaint);
	}

	public void recycle() {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
		bitmap = null;
	}
}
