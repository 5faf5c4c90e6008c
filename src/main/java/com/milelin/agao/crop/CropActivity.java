/*
 * Decodes the photo named in the intent and shows it in a CropView with a square frame the user
 * drags. The title bar's right button cuts that square out of the full-size bitmap, saves it as a
 * PNG and returns its path. CropView keeps the frame in bitmap pixels, so the rectangle from
 * cropRect goes straight to Bitmap.createBitmap. The bitmap field is shared: onCreate decodes it,
 * CropView draws it and confirm crops it.
 */
package com.milelin.agao.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.milelin.agao.AgaoConfig;
import com.milelin.agao.R;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.base.BaseActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WsUtil;

import java.io.File;

/** 裁剪: "photo_path" in, a square the user drags over the photo, saved crop path out as "pic_result". */
public class CropActivity extends BaseActivity {
    Bitmap bitmap;
    CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("photo_path");
        // A missing extra or an undecodable file both leave bitmap null; no result is set, so the
        // caller gets the default cancelled result.
        bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            WsUtil.toastUser(this, "图片加载失败");
            finish();
            // finish does not stop onCreate, so the return keeps the layout and CropView from
            // being built without a bitmap.
            return;
        }
        setContentView(R.layout.crop_layout);
        // The cast needs crop_layout to hold a TitleFrag under title_frag.
        TitleFrag titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
        titleFrag.titleTextView.setText("裁剪");
        titleFrag.setRightText("确定");
        titleFrag.titleRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        cropView = new CropView(this, bitmap);
        ((FrameLayout) findViewById(R.id.crop_container)).addView(cropView);
    }

    void confirm() {
        Rect r = cropView.cropRect();
        // cropRect is clamped inside the bitmap by CropView's touch handling, so this region stays
        // within bounds.
        Bitmap out = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        // The timestamp gives each confirm a new file; mkdirs creates the directory if it is
        // missing.
        File file = new File(AgaoConfig.headSaveDir(this), "crop_" + System.currentTimeMillis() + ".png");
        file.getParentFile().mkdirs();
        // On a failed save the activity stays open so the user can try again.
        if (!BitmapUtil.saveBitmap(out, file.getAbsolutePath())) {
            WsUtil.toastUser(this, "保存失败");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("pic_result", file.getAbsolutePath()));
        finish();
    }

    /** Shows the bitmap fitted in the view; the frame is kept in bitmap pixels, drags are divided by the shown scale. */
    static class CropView extends View {
        final Bitmap bm;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * fx, fy and fsize are the frame in bitmap pixels; scale, ox and oy fit and centre the
         * bitmap in the view; lastX and lastY are the previous touch in view pixels.
         */
        float fx, fy, fsize, scale = 1, ox, oy, lastX, lastY;

        CropView(Context context, Bitmap bm) {
            super(context);
            this.bm = bm;
            // The frame starts at 80% of the shorter side, centred; e.g. a 1000x600 bitmap gives
            // fsize 480 at (260, 60).
            fsize = Math.min(bm.getWidth(), bm.getHeight()) * 0.8f;
            fx = (bm.getWidth() - fsize) / 2;
            fy = (bm.getHeight() - fsize) / 2;
        }

        Rect cropRect() {
            // Coordinates are truncated to ints, and the size is at least 1 so the crop never has
            // zero width.
            int size = Math.max(1, (int) fsize);
            return new Rect((int) fx, (int) fy, (int) fx + size, (int) fy + size);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Fit-inside scale is the smaller ratio; e.g. a 1080x1500 view with a 1000x600 bitmap
            // gives 1.08, ox 0 and oy (1500 - 648) / 2 = 426.
            scale = Math.min((float) w / bm.getWidth(), (float) h / bm.getHeight());
            ox = (w - bm.getWidth() * scale) / 2;
            oy = (h - bm.getHeight() * scale) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int bw = bm.getWidth(), bh = bm.getHeight();
            canvas.save();
            // After translate and scale the canvas works in bitmap pixels, so the frame fields are
            // drawn as they are.
            canvas.translate(ox, oy);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bm, 0, 0, paint);
            // Four rectangles darken everything outside the frame: above it, below it, to its left
            // and to its right.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            canvas.drawRect(0, 0, bw, fy, paint);
            canvas.drawRect(0, fy + fsize, bw, bh, paint);
            canvas.drawRect(0, fy, fx, fy + fsize, paint);
            canvas.drawRect(fx + fsize, fy, bw, fy + fsize, paint);
            paint.setStyle(Paint.Style.STROKE);
            // Dividing by scale keeps the border about 2 screen pixels wide at any zoom.
            paint.setStrokeWidth(2 / scale);
            paint.setColor(0xffffffff);
            canvas.drawRect(fx, fy, fx + fsize, fy + fsize, paint);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Only moves shift the frame; the down event just records lastX and lastY below,
            // giving the first move a start point. The view-pixel delta is divided by scale to get
            // bitmap pixels and clamped to 0 through size minus fsize. The scale check avoids
            // dividing by zero.
            if (e.getAction() == MotionEvent.ACTION_MOVE && scale > 0) {
                fx = Math.max(0, Math.min(bm.getWidth() - fsize, fx + (e.getX() - lastX) / scale));
                fy = Math.max(0, Math.min(bm.getHeight() - fsize, fy + (e.getY() - lastY) / scale));
                invalidate();
            }
            lastX = e.getX();
            lastY = e.getY();
            // Returning true keeps the later events of the gesture coming to this view.
            return true;
        }
    }
}
