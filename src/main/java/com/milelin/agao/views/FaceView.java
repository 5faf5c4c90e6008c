/*
 * A Matrix maps the photo into the view: fit sets it to show the whole photo, and touches pan and
 * pinch-zoom it. getZoomBitmap renders the photo through that matrix into a view-sized bitmap. An
 * oval widthRatio of the view width across, 1.3 times as tall and centred, is darkened around when
 * needOverlay is set. getFaceBitmap cuts that oval out of a bitmap in view coordinates, such as
 * getZoomBitmap's result. Failures record text in errmsg for faceErrmsgWhileGenerate.
 */
package com.milelin.agao.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// The photo under the face-shape overlay: one finger moves it, two fingers zoom it.
public class FaceView extends View {
	public boolean needOverlay = true;
	public float widthRatio = 0.4f;
	Bitmap photo;
	final Matrix matrix = new Matrix();
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Last failure text: cleared by setPhoto and set by the two bitmap builders.
	 */
	String errmsg;
	/**
	 * The previous event's focus point (one finger, or the midpoint of the first two), finger
	 * distance and finger count.
	 */
	float lastX, lastY, lastDist;
	int lastN;

	public FaceView(Context context) {
		this(context, null);
	}

	public FaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskPaint.setColor(0x99000000);
		linePaint.setColor(0xffffffff);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(3);
	}

	public void setPhoto(Bitmap b) {
		photo = b;
		// Clearing the message stops an old failure from being reported for the new photo.
		errmsg = null;
		fit();
		invalidate();
	}

	public boolean hasPhoto() {
		return photo != null;
	}

	// Shows the whole photo, centred.
	void fit() {
		matrix.reset();
		int w = getWidth(), h = getHeight();
		// Before layout the size is 0 and the matrix stays identity; onSizeChanged calls fit again
		// once the view has a size.
		if (photo == null || w <= 0 || h <= 0) return;
		// E.g. a 2000x1000 photo in a 1080x1080 view gives s 0.54, drawn 1080x540 and moved down
		// 270.
		float s = Math.min((float) w / photo.getWidth(), (float) h / photo.getHeight());
		matrix.setScale(s, s);
		matrix.postTranslate((w - photo.getWidth() * s) / 2, (h - photo.getHeight() * s) / 2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	public RectF getShapeRect() {
		// E.g. a 1080-wide view with ratio 0.4 gives an oval 432 wide and 561.6 tall, centred.
		float w = widthRatio * getWidth(), h = w * 1.3f;
		return new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (photo != null) canvas.drawBitmap(photo, matrix, paint);
		if (needOverlay && getWidth() > 0) {
			RectF r = getShapeRect();
			Path p = new Path();
			// EVEN_ODD makes the oval a hole in the full-view rectangle, so only the area outside
			// it is darkened.
			p.setFillType(Path.FillType.EVEN_ODD);
			p.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			p.addOval(r, Path.Direction.CW);
			canvas.drawPath(p, maskPaint);
			canvas.drawOval(r, linePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (photo == null) return true;
		int n = e.getPointerCount();
		// With two or more fingers, the midpoint of the first two is the focus and their distance
		// drives the zoom.
		float x = e.getX(0), y = e.getY(0), d = 0;
		if (n >= 2) {
			x = (x + e.getX(1)) / 2;
			y = (y + e.getY(1)) / 2;
			d = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
		}
		int action = e.getActionMasked();
		// Apply only when the finger count is unchanged since the last event, so nothing jumps.
		if (action == MotionEvent.ACTION_MOVE && n == lastN) {
			matrix.postTranslate(x - lastX, y - lastY);
			// Zoom scales by the ratio of distances about the focus, e.g. 200 to 300 scales by
			// 1.5. Distances of 10 or less are skipped, since a tiny denominator would give huge
			// jumps.
			if (n >= 2 && lastDist > 10 && d > 10) matrix.postScale(d / lastDist, d / lastDist, x, y);
			invalidate();
		}
		lastX = x;
		lastY = y;
		lastDist = d;
		// On a finger lifting, the event still counts that finger, so -1 makes the next move only
		// record positions rather than pan from the old midpoint.
		lastN = action == MotionEvent.ACTION_POINTER_UP ? -1 : n;
		return true;
	}

	// The photo as currently shown, in a view-sized bitmap.
	public Bitmap getZoomBitmap() {
		if (photo == null || getWidth() <= 0 || getHeight() <= 0) return null;
		try {
			// The bitmap is view-sized, so its pixels match the screen and getShapeRect's
			// coordinates.
			Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			new Canvas(b).drawBitmap(photo, matrix, paint);
			return b;
		} catch (OutOfMemoryError e) {
			errmsg = "内存不足,请重试";
			return null;
		}
	}

	// The face-shape oval cut out of zoom, transparent outside the oval.
	public Bitmap getFaceBitmap(Bitmap zoom) {
		if (zoom == null || getWidth() <= 0 || getHeight() <= 0) {
			// An earlier out-of-memory message is kept rather than overwritten.
			if (errmsg == null) errmsg = "头像生成失败,请重试";
			return null;
		}
		try {
			RectF r = getShapeRect();
			// Each side is at least 1 so createBitmap never gets a zero size.
			Bitmap out = Bitmap.createBitmap(Math.max(1, Math.round(r.width())), Math.max(1, Math.round(r.height())), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(out);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			// The opaque oval is drawn first; SRC_IN then keeps zoom's pixels only where the oval
			// is, leaving the rest transparent.
			c.drawOval(new RectF(0, 0, out.getWidth(), out.getHeight()), p);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// Offsetting by the oval's top-left puts that area of zoom at 0,0 in the output.
			c.drawBitmap(zoom, -r.left, -r.top, p);
			return out;
		} catch (OutOfMemoryError e) {
			errmsg = "内存不足,请重试";
			return null;
		}
	}

	public String faceErrmsgWhileGenerate() {
		// A missing photo takes precedence over any stored message.
		return photo == null ? "请先选择照片" : errmsg;
	}
}
