/*
 * Builds one shared ImageLoaderConfiguration, initializes the ImageLoader singleton with it, finds
 * memory-cached bitmaps by URL, and builds display options with placeholder resources. The
 * configuration caches on disk and in memory and decodes full-quality ARGB_8888 bitmaps.
 * displayImageAvoidTwinkle picks placeholder options only when the view is empty. An image already
 * on screen then stays visible while a reload runs, with no placeholder flash.
 */
package com.milelin.base.mem;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.milelin.base.WsUtil;

public class ImgLoaderUtil {
	
	/**
	 * Built once by createDefaultImageLoader, then returned to every later caller whatever Context
	 * they pass.
	 */
	static ImageLoaderConfiguration localconfig;
	
	public static ImageLoaderConfiguration createDefaultImageLoader(Context context) {
		// Only the first call's context goes into the configuration.
		if(localconfig != null)
			return localconfig;
		
		DisplayImageOptions localoption = new DisplayImageOptions.Builder()
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.NONE)
		.bitmapConfig(Bitmap.Config.ARGB_8888)			//图片的高质量
		.build();
		
		
				
		ImageLoaderConfiguration.Builder builder =new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(localoption)
				.memoryCache(new LruMemoryCache(10 * 1024 * 1024))
				.diskCacheSize(500 * 1024 * 1024);
		
		localconfig = builder.build();
			
		return localconfig;
	}
	
	public static ImageLoader getImageLoader(Context context)
	{
		
		ImageLoaderConfiguration config =  createDefaultImageLoader(context);
		// getInstance returns a process-wide singleton, so every caller shares the same loader and
		// caches.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		return imageLoader;
	}
	
	public static Bitmap getMemCachedBitmap(ImageLoader loader, String url){
		Bitmap imgMemCached = null;
		for (String key : loader.getMemoryCache().keys()) {
			// Memory cache keys hold the url plus a "_WxH" size suffix, so match the url and that
			// separator; the first hit wins, and null means nothing cached.
			if(key.startsWith(url+"_")){
				imgMemCached = loader.getMemoryCache().get(key);
				break;
			}
		}
		return imgMemCached;
	}
	
	/**
	 * One resource id serves the empty-URI, failure and loading states alike.
	 */
	public static DisplayImageOptions getImgDisplayOption(int defaultResId) {
		int emptyUriImgId = defaultResId;
		int onfailImgId = defaultResId;
		int onloadingImgId = defaultResId;
		return getImgDisplayOption(emptyUriImgId,onfailImgId,onloadingImgId);
		
	}
	
	public static DisplayImageOptions getImgDisplayOption(int emptyUriImgId, int onfailImgId, int onloadingImgId){
		// Disk caching isn't set on this builder, so it keeps the builder default; the log below
		// records that flag.
		DisplayImageOptions avoidTwinkle = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.showImageForEmptyUri(emptyUriImgId)
		.showImageOnFail(onfailImgId)	
		.showImageOnLoading(onloadingImgId)
		.build();
		WsUtil.err("getImgDisplayOption isCacheOnDisk: "+avoidTwinkle.isCacheOnDisk());
		return avoidTwinkle;
	}
	//避免在缓存中取不到图片时闪断
	public static void displayImageAvoidTwinkle(ImageLoader loader,String uri, ImageView imgView, int emptyUriImgId, int onfailImgId) {
		
	      // For an empty view, the empty-URI id doubles as the loading placeholder. If the view
	      // already shows a bitmap, or the id is 0, the plain options keep the current drawable
	      // until the new image replaces it.
	      if(imgView.getDrawable() == null&&emptyUriImgId!=0){
	         loader.displayImage(uri,imgView,
	    		 ImgLoaderUtil.getImgDisplayOption(emptyUriImgId,onfailImgId,emptyUriImgId));
	      }else{
	    	  loader.displayImage(uri,imgView,
	    			  new DisplayImageOptions.Builder().cacheInMemory(true).build());
	      }
	   
	}
	
	public static void displayImageAvoidTwinkle(ImageLoader loader,String uri, ImageView imgView, int emptyUriImgId) {
		// Uses the same id for the failure image as for the empty-URI and loading images.
		displayImageAvoidTwinkle(loader,  uri,  imgView,  emptyUriImgId,  emptyUriImgId);
	}
}
