/*
 * Holds shared helpers: logging under one tag, toasts, a network check, file copy and MD5,
 * clipboard, a millisecond timestamp and bitmap decoding. The file and bitmap helpers log their
 * errors through err and return false or null instead of throwing. onOutOfMemory is the common
 * response to running out of memory: it clears the image loader's memory cache, then asks for a
 * garbage collection.
 */
package com.milelin.base;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.milelin.base.webview.WsWebViewLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WsUtil {
	public static final String TAG = "agao";

	public static void err(String msg) {
		// String.valueOf makes a null message log as the text "null".
		Log.e(TAG, String.valueOf(msg));
	}

	public static void toastUser(Context ctx, String msg) {
		if (ctx != null)
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isNetConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void webviewLoadUrl(WsWebViewLayout layout, String url, Context ctx) {
		err("webviewLoadUrl " + url);
		// Loads the url into the WebView inside the pull-to-refresh wrapper, after logging it.
		layout.webview.getRefreshableView().loadUrl(url);
	}

	/** Copies src over dst (parent dirs made); false on failure. */
	public static boolean copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			if (dst.getParentFile() != null)
				dst.getParentFile().mkdirs();
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			// The copy goes in 8 KB chunks, so a large file is never held whole in memory.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		} catch (Exception e) {
			err("copyFile " + e);
			return false;
		} finally {
			try { if (in != null) in.close(); if (out != null) out.close(); } catch (Exception e) { }
		}
	}

	public static void copyToClipBoard(Context ctx, String text) {
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public static String currentMillionSecondToString() {
		// The result is 17 digits; a time of 15:04:05.006 ends in 150405006. Locale.US keeps the
		// digits ASCII whatever the device language.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
	}

	/** Lowercase hex MD5 of the file, or null when it cannot be read. */
	public static String getFileMD5(File file) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
			// With signum 1, BigInteger reads the 16 digest bytes as a positive number, and %032x
			// pads with leading zeros. A digest whose first byte is 0x0a still gives 32
			// characters, beginning "0a".
			return String.format("%032x", new BigInteger(1, md.digest()));
		} catch (Exception e) {
			err("getFileMD5 " + e);
			return null;
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) { }
		}
	}

	public static Bitmap loadHighQuelityBitmap(String path, Context ctx, boolean retryOnOOM) {
		return loadHighQuelityBitmap(path, ctx, retryOnOOM, false);
	}

	/** ARGB_8888 decode of a file; null when it fails. retryOnOOM frees the caches and tries once more. */
	public static Bitmap loadHighQuelityBitmap(String path, Context ctx, boolean retryOnOOM, boolean mutable) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		// ARGB_8888 keeps full colour and alpha at 4 bytes a pixel, so a 1000x1000 image needs
		// about 4 MB.
		op.inPreferredConfig = Bitmap.Config.ARGB_8888;
		op.inMutable = mutable;
		Bitmap b;
		try {
			b = BitmapFactory.decodeFile(path, op);
		} catch (OutOfMemoryError e) {
			onOutOfMemory();
			if (!retryOnOOM)
				return null;
			try {
				b = BitmapFactory.decodeFile(path, op);
			} catch (OutOfMemoryError e2) {
				return null;
			}
		}
		// If the decoder returns an immutable bitmap although a mutable one was asked for, a
		// mutable copy replaces it and the original is recycled to free its memory.
		if (b != null && mutable && !b.isMutable()) {
			Bitmap copy = b.copy(Bitmap.Config.ARGB_8888, true);
			b.recycle();
			b = copy;
		}
		return b;
	}

	public static void onOutOfMemory() {
		// The check skips the image loader when it was never initialised.
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().clearMemoryCache();
		System.gc();
	}
}
