/*
 * Requests images through the Universal Image Loader with itself as the listener, logging failed
 * and cancelled loads through WsUtil.err. The start and complete callbacks do nothing here, so
 * subclasses may override them to act on each loaded bitmap.
 */
package com.milelin.base;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public abstract class AbsListViewBatchLoader implements ImageLoadingListener{
	public void addTobeLoadingUrl(final ImageLoader  loader,final String url){
		// No view is passed, so the result arrives asynchronously through this object's callbacks,
		// keyed only by the URL.
		loader.loadImage(url, this);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		WsUtil.err("BatchLoader onLoadingFailed "+ imageUri);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		WsUtil.err("BatchLoader onLoadingCancelled "+ imageUri);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
	}
}
