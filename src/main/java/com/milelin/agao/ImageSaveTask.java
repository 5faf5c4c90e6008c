/*
 * Runs the downloads one after another on the background thread. download streams each one into a
 * .part file and renames it into place, and progress publishes an overall percent only when it
 * changes. urls and files are paired by index, so files must be at least as long as urls.
 */
package com.milelin.agao;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// downloads urls[i] to files[i]; result files[0], or null on any failure (the files it wrote removed)
public class ImageSaveTask extends AsyncTask<Integer, Integer, String> {
	protected Context context;
	String[] urls, files;
	int lastPercent = -1;

	public ImageSaveTask(Context context, String[] urls, String[] files) {
		this.context = context;
		this.urls = urls;
		this.files = files;
	}

	@Override
	protected String doInBackground(Integer... params) {
		int n = urls.length;
		for (int i = 0; i < n; i++) {
			if (!download(WsNetInterface.fixRelativeUrl(urls[i]), new File(files[i]), i, n)) {
				// The failing file needs no cleanup here, because download has already removed its
				// .part file.
				for (int j = 0; j < i; j++)
					new File(files[j]).delete();
				return null;
			}
		}
		return n > 0 ? files[0] : null;
	}

	boolean download(String url, File file, int idx, int count) {
		if (TextUtils.isEmpty(url))
			return false;
		// Writing to .part keeps an earlier copy of the file intact until the new one is complete.
		File tmp = new File(file.getPath() + ".part");
		HttpURLConnection conn = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() / 100 != 2)
				return false;
			long total = conn.getContentLength(), done = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			try {
				for (int r; (r = in.read(buf)) > 0; ) {
					out.write(buf, 0, r);
					done += r;
					// Overall percent: with 2 files and the second half done, (100 + 50) / 2 = 75;
					// an unknown length (-1) skips these intermediate steps.
					if (total > 0)
						progress((int) (idx * 100 + done * 100 / total) / count);
				}
			} finally {
				in.close();
				out.close();
			}
			progress((idx + 1) * 100 / count);
			file.delete();
			return tmp.renameTo(file);
		} catch (Exception e) {
			WsUtil.err("ImageSaveTask " + url + " " + e);
			return false;
		} finally {
			// After a successful rename the .part file no longer exists, so this delete only
			// matters on failure.
			tmp.delete();
			if (conn != null)
				conn.disconnect();
		}
	}

	void progress(int percent) {
		if (percent != lastPercent) {
			lastPercent = percent;
			publishProgress(percent);
		}
	}
}
