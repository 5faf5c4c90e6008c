package com.milelin.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** View drawing a stack of StickerItems; with touch enabled one finger drags the current item. */
public class StickerView extends View {
	protected List<StickerItem> items = new ArrayList<StickerItem>();
	protected StickerItem currentItem;
	boolean enableTouch = true;
	float lastX, lastY;

	public StickerView(Context context) {
		super(context);
	}

	/** Adds bitmap scaled by scale with its top-left at left/top; it becomes the current item (clickByPixel: no hit testing here). */
	public StickerItem addBitImage(Bitmap bitmap, float scale, int left, int top, boolean clickByPixel) {
		StickerItem item = new StickerItem(bitmap);
		item.matrix.postScale(scale, scale);
		item.matrix.postTranslate(left, top);
		items.add(item);
		currentItem = item;
		invalidate();
		return item;
	}

	public void cancelCurrentItem() {
		currentItem = null;
		invalidate();
	}

	public void removeItem(StickerItem item) {
		items.remove(item);
		if (currentItem == item)
			currentItem = null;
		invalidate();
	}

	public void setEnableTouch(boolean enable) {
		enableTouch = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!enableTouch || currentItem == null)
			return super.onTouchEvent(e);
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1) {
			currentItem.updatePos(e.getX() - lastX, e.getY() - lastY);
			invalidate();
		}
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (StickerItem item : items)
			item.draw(canvas, getContext());
	}
}
