/*
 * Implements the loader with Universal Image Loader, using the ImageLoader from ImgLoaderUtil both
 * to display images and to remove one URL from its disk or memory cache.
 */
package com.milelin.agao.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.milelin.base.mem.ImgLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class UILAdapter extends AbsImageLoaderAdapter {
	public static ImageLoader getImageLoader(Context context) {
		return ImgLoaderUtil.getImageLoader(context);
	}

	@Override
	public void displayImage(Context context, ImageView imageView, String url, int columns) {
		// A columns value below 1 counts as 1; e.g. a 1080-pixel-wide screen with 3 columns asks
		// for a 360x360 target.
		int side = context.getResources().getDisplayMetrics().widthPixels / Math.max(columns, 1);
		// Images are cached in memory and on disk and decoded as ARGB_8888, keeping full colour
		// and alpha.
		DisplayImageOptions op = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		// Both listeners are null, so callers get no completion or failure callback.
		getImageLoader(context).displayImage(url, new ImageViewAware(imageView), op, new ImageSize(side, side), null, null);
	}

	@Override
	public void removeFromDiskCache(Context context, String url) {
		// Only the disk copy is removed; a memory-cached copy stays until removeFromMemCache is
		// called.
		DiskCacheUtils.removeFromCache(url, getImageLoader(context).getDiskCache());
	}

	@Override
	public void removeFromMemCache(Context context, String url) {
		MemoryCacheUtils.removeFromCache(url, getImageLoader(context).getMemoryCache());
	}
}
