/*
 * Writes bitmaps to files at quality 95, as PNG for plain saves and as JPEG for gallery saves.
 * saveToLibrary then asks the media scanner to index the file. Failures are logged through
 * WsUtil.err and reported as false rather than thrown.
 */
package com.milelin.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		return save(bitmap, path, Bitmap.CompressFormat.PNG);
	}

	/** Saves a JPEG to path and puts it into the media library. */
	public static boolean saveToLibrary(Context ctx, Bitmap bitmap, String path) {
		if (!save(bitmap, path, Bitmap.CompressFormat.JPEG))
			return false;
		ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
		return true;
	}

	static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		FileOutputStream out = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			// PNG is lossless and ignores the 95; only the JPEG path uses it.
			return bitmap.compress(format, 95, out);
		} catch (Exception e) {
			WsUtil.err("saveBitmap " + e);
			return false;
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
	}
}
