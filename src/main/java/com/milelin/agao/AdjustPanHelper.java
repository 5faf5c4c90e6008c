/*
 * Turns the three bars of the adjust panel into one color matrix and a paint carrying it as a
 * filter. Each bar change rebuilds the matrix from all three bars and then tells the listener,
 * which draws with mFacePaint.
 */
package com.milelin.agao;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.widget.SeekBar;

// The beautify panel: brightness, contrast and saturation bars (0..200, 100 = unchanged).
public class AdjustPanHelper implements SeekBar.OnSeekBarChangeListener {
	public interface AdjustPanListener {
		void adjustChange(AdjustPanHelper helper);
	}

	public View scaleLayout;
	public ColorMatrix mColorMatrix = new ColorMatrix();
	public Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	AdjustPanListener listener;
	SeekBar bright, contrast, saturation;

	public AdjustPanHelper(Activity activity, AdjustPanListener listener) {
		this.listener = listener;
		scaleLayout = activity.findViewById(R.id.onetap_adjust_panel);
		scaleLayout.setVisibility(View.INVISIBLE);
		bright = bar(R.id.adjust_bright);
		contrast = bar(R.id.adjust_contrast);
		saturation = bar(R.id.adjust_saturation);
		// The matrix starts as identity, so drawing before any bar moves leaves colors unchanged.
		mFacePaint.setColorFilter(new ColorMatrixColorFilter(mColorMatrix));
	}

	SeekBar bar(int id) {
		SeekBar s = (SeekBar) scaleLayout.findViewById(id);
		s.setOnSeekBarChangeListener(this);
		return s;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		float c = 0.5f + contrast.getProgress() / 200f;
		// The offset keeps mid-gray fixed: contrast 200 gives c 1.5 and t -64, and 128 x 1.5 - 64
		// is 128 again.
		float t = 128 * (1 - c) + (bright.getProgress() - 100);
		// setSaturation resets the whole matrix, so nothing from earlier changes piles up and the
		// order of bar moves does not matter.
		mColorMatrix.setSaturation(saturation.getProgress() / 100f);
		mColorMatrix.postConcat(new ColorMatrix(new float[] {
				c, 0, 0, 0, t,
				0, c, 0, 0, t,
				0, 0, c, 0, t,
				0, 0, 0, 1, 0 }));
		mFacePaint.setColorFilter(new ColorMatrixColorFilter(mColorMatrix));
		if (listener != null) listener.adjustChange(this);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
