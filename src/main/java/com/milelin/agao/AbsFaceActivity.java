/*
 * Base of the face-picking screens: the title's right icon opens the camera and the gallery button
 * opens a picker. The chosen image comes back through onActivityResult, is decoded down to at most
 * 1280 px a side and placed in faceEditFrag's face view. The confirm button hands over to the
 * subclass's doneSelectHeadContent only once that view holds a photo; otherwise it toasts the text
 * from faceErrmsgWhileGenerate. On the first resume, a file path from the intent extra is loaded
 * the same way. Subclasses set titleFrag and faceEditFrag, and every use checks faceEditFrag and
 * its view for null.
 */
package com.milelin.agao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.milelin.agao.fragments.FaceShapeEditFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.base.BaseActivity;
import com.milelin.base.WsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class AbsFaceActivity extends BaseActivity implements View.OnClickListener {
	protected TitleFrag titleFrag;
	protected FaceShapeEditFrag faceEditFrag;
	/**
	 * Cleared on the first onResume so the intent's photo is loaded once, not again after
	 * returning from the camera or gallery.
	 */
	boolean firstResume = true;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_right_iv) {
			selectImage(0);
		} else if (id == R.id.face_edit_gallery) {
			selectImage(1);
		} else if (id == R.id.face_edit_confirm && faceEditFrag != null && faceEditFrag.faceView != null) {
			if (faceEditFrag.faceView.hasPhoto()) {
				doneSelectHeadContent();
			} else {
				WsUtil.toastUser(this, faceEditFrag.faceView.faceErrmsgWhileGenerate());
			}
		}
	}

	/**
	 * Every camera shot goes to this one fixed file, so request 1 can read it back without any
	 * data in the result; internal storage is used when external storage is unavailable.
	 */
	File cameraFile() {
		File dir = getExternalFilesDir(null);
		return new File(dir != null ? dir : getFilesDir(), "face_camera.jpg");
	}

	// 0 = camera (request 1), 1 = gallery (request 2).
	public void selectImage(int type) {
		Intent intent;
		if (type == 0) {
			intent = AgaoHelper.cameraIntent(this, cameraFile());
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		}
		try {
			startActivityForResult(intent, type == 0 ? 1 : 2);
		} catch (RuntimeException e) {
			WsUtil.toastUser(this, type == 0 ? "无法打开相机" : "无法打开相册");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) return;
		if (requestCode == 1) {
			// The camera result carries no Uri here; the photo is read from the file given in the
			// intent.
			loadPhoto(Uri.fromFile(cameraFile()));
		} else if (requestCode == 2 && data != null && data.getData() != null) {
			loadPhoto(data.getData());
		}
	}

	void loadPhoto(Uri uri) {
		Bitmap b = decode(uri, 1280);
		if (b == null) {
			WsUtil.toastUser(this, "图片加载失败");
		} else if (faceEditFrag != null && faceEditFrag.faceView != null) {
			faceEditFrag.faceView.setPhoto(b);
		}
	}

	InputStream open(Uri uri) throws Exception {
		return "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri);
	}

	// Decodes with a power-of-two sample so neither side exceeds max.
	Bitmap decode(Uri uri, int max) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream in = open(uri);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			if (o.outWidth <= 0 || o.outHeight <= 0) return null;
			// Example: 4000 x 3000 with max 1280 gives sample 4, since 2000 is still too wide, so
			// about 1000 x 750 is decoded.
			o.inSampleSize = 1;
			while (o.outWidth / o.inSampleSize > max || o.outHeight / o.inSampleSize > max) o.inSampleSize *= 2;
			// The second pass decodes pixels, and the stream is reopened because the bounds pass
			// has consumed the first one.
			o.inJustDecodeBounds = false;
			in = open(uri);
			Bitmap b = BitmapFactory.decodeStream(in, null, o);
			in.close();
			return b;
		} catch (Exception | OutOfMemoryError e) {
			WsUtil.err("AbsFaceActivity decode " + uri + " " + e);
			return null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!firstResume) return;
		firstResume = false;
		String path = getIntent().getStringExtra("IntentParam_BitmapPath");
		if (path == null || !new File(path).exists()) return;
		final Uri uri = Uri.fromFile(new File(path));
		if (faceEditFrag != null && faceEditFrag.faceView != null) {
			loadPhoto(uri);
		} else {
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					loadPhoto(uri);
				}
			});
		}
	}

	protected abstract void doneSelectHeadContent();
}
