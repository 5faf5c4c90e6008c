/*
 * Static helpers shared by the screens: they copy bundled sucai assets to storage, open web pages
 * in WebActivity (including the login page and a dialog that leads to it), report sucai downloads
 * to the server, build camera and share intents, and record login changes. Most of them only build
 * and start an intent, while network and storage work goes through WsNetInterface and AgaoConfig.
 */
package com.milelin.agao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.milelin.base.BaseActivity;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AgaoHelper {
	// copies assets/sucai/<type>/<file> into the sucai dir when missing
	public static void initCopyAssetsResources(Context ctx) {
		AssetManager am = ctx.getAssets();
		try {
			for (String type : am.list("sucai")) {
				for (String name : am.list("sucai/" + type)) {
					File dst = new File(new File(AgaoConfig.sucaiDir(ctx), type), name);
					// Files already present are kept, so calling this at every start copies only
					// new assets.
					if (dst.exists())
						continue;
					dst.getParentFile().mkdirs();
					InputStream in = am.open("sucai/" + type + "/" + name);
					OutputStream out = new FileOutputStream(dst);
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0; )
						out.write(buf, 0, n);
					in.close();
					out.close();
				}
			}
		} catch (IOException e) {
			// One I/O failure ends the whole copy for this call.
			WsUtil.err("initCopyAssetsResources " + e);
		}
	}

	public static void openWebpage(String title, String url, Activity activity) {
		Intent intent = new Intent(activity, WebActivity.class);
		intent.putExtra("IntentParam_WebTitle", title);
		intent.putExtra("IntentParam_WebUrl", url);
		activity.startActivity(intent);
	}

	public static void openLoginPage(Activity activity) {
		openWebpage("登录", WsNetInterface.fixRelativeUrl("/mobile/login"), activity);
	}

	public static void opengologindlg(final Activity activity) {
		new MiddleConfirmDialog(activity, "请先登录", "登录", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLoginPage(activity);
			}
		}).show();
	}

	public static int[] getDeviceScreenSize(Activity activity) {
		DisplayMetrics m = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(m);
		return new int[]{m.widthPixels, m.heightPixels};
	}

	public static void sliderJump(Activity activity, String target, String name) {
		openWebpage(name, WsNetInterface.fixRelativeUrl(target), activity);
	}

	public static void addSucaiDownloadCount(Context ctx, String uuid) {
		// No request is sent for a missing uuid, and the server's answer is only logged, never
		// used.
		if (TextUtils.isEmpty(uuid))
			return;
		WsNetInterface.get_req(ctx, "/api/sucaidownload", new RequestParams("uuid", uuid),
				new WsNetInterface.AsyncStringHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String content) {
						WsUtil.err("sucaidownload " + content);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
						WsUtil.err("sucaidownload failed " + statusCode);
					}
				});
	}

	// camera intent writing to file through the manifest's FileProvider (file:// Uris throw on targetSdk 24+)
	public static Intent cameraIntent(Context ctx, File file) {
		// The authority is the package name plus ".fileprovider", so it must match the provider
		// declared in the manifest or getUriForFile fails.
		Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// The grants let the camera app write the photo through the content Uri.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	public static void opensharePage(Activity activity, String file, String event) {
		// The analytics event is logged before the share screen opens.
		MobclickAgent.onEvent(activity, event);
		Intent intent = new Intent(activity, NewShareActivity.class);
		intent.putExtra(NewShareActivity.IntentParam_NewShareFile, file);
		activity.startActivity(intent);
	}

	// json: the server's login answer, null on logout
	public static void loginChange(Activity activity, String json) {
		// Saved before the broadcast so receivers that reread AgaoConfig see the new login state;
		// null is stored as an empty string.
		AgaoConfig.saveAppdata(activity, json);
		BaseActivity.sendDataChange(activity, "DataReceiver_LoginChange");
	}
}
