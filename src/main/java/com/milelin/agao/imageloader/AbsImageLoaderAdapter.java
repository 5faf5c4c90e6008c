/*
 * Abstract image-loading front: createLoaderAdapter ignores its context and always returns a
 * UILAdapter, and fileWrap turns a local path into a file URI that displayImage can load.
 */
package com.milelin.agao.imageloader;

import android.content.Context;
import android.widget.ImageView;

public abstract class AbsImageLoaderAdapter {
	public static AbsImageLoaderAdapter createLoaderAdapter(Context context) {
		return new UILAdapter();
	}

	public static String fileWrap(String path) {
		return "file://" + path;
	}

	// columns: how many images share the screen width (sizes the decode)
	public abstract void displayImage(Context context, ImageView imageView, String url, int columns);

	public abstract void removeFromDiskCache(Context context, String url);

	public abstract void removeFromMemCache(Context context, String url);
}
