package com.milelin.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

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
		File file = new File(path);
		try {
			MediaStore.Images.Media.insertImage(ctx.getContentResolver(), path, file.getName(), null);
		} catch (Exception e) {
			WsUtil.err("saveToLibrary insertImage " + e);
		}
		ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		return true;
	}

	static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		FileOutputStream out = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			return bitmap.compress(format, 95, out);
		} catch (Exception e) {
			WsUtil.err("saveBitmap " + e);
			return false;
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
	}
}
