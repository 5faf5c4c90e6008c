/*
 * Callback for one image load, giving the URI and target view with either the bitmap or a failure
 * reason.
 */
package com.milelin.agao.imageloader;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadAdapterListener {
	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingFailed(String imageUri, View view, String failReason);
}
