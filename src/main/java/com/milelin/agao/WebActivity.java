/*
 * Shows one page in a pull-to-refresh web view below the title bar; the url and title come from
 * intent extras, and without a title the loaded page's own title is used. Its bridge methods run
 * on the UI thread. login stores the answer and closes, logout stores the change and stays, and
 * pickImage and takePhoto start other activities for results 10001 and 10002.
 */
package com.milelin.agao;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.base.BaseActivity;
import com.milelin.base.WsUtil;
import com.milelin.base.webview.WsWebViewClient;
import com.milelin.base.webview.WsWebViewLayout;
import com.milelin.stubs.picker.ImagePickerActivity;

import org.json.JSONArray;

import java.io.File;

/** A web page under the title bar; hosts the pages' bridge calls (login, logout, pickImage, takePhoto). */
public class WebActivity extends BaseActivity implements WsWebViewClient.PageListener {
	protected TitleFrag titleFrag;
	public WsWebViewLayout weblayout;
	String webTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);
		titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
		weblayout = (WsWebViewLayout) findViewById(R.id.homepage_weblayout);
		// Only pulling from the start edge refreshes the page.
		weblayout.webview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		webTitle = getIntent().getStringExtra("IntentParam_WebTitle");
		if (!TextUtils.isEmpty(webTitle))
			titleFrag.titleTextView.setText(webTitle);
		String url = getIntent().getStringExtra("IntentParam_WebUrl");
		if (!TextUtils.isEmpty(url))
			WsUtil.webviewLoadUrl(weblayout, url, this);
	}

	@Override
	public void onPageNotDumplicateFinished(WebView view, String url) {
		// A title from the intent always wins, and the page title fills in only when none was
		// given.
		if (TextUtils.isEmpty(webTitle) && !TextUtils.isEmpty(view.getTitle()))
			titleFrag.titleTextView.setText(view.getTitle());
	}

	// args: [the server's login answer]
	@JavascriptInterface
	public void login(final JSONArray params) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty string is stored when the page passes no argument.
				AgaoHelper.loginChange(WebActivity.this, params.optString(0));
				finish();
			}
		});
	}

	@JavascriptInterface
	public void logout(JSONArray params) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AgaoHelper.loginChange(WebActivity.this, null);
			}
		});
	}

	@JavascriptInterface
	public void pickImage(JSONArray params) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivityForResult(new Intent(WebActivity.this, ImagePickerActivity.class), 10001);
			}
		});
	}

	// the photo goes to a new file kept in wsWebViewClient.filePath (result 10002)
	@JavascriptInterface
	public void takePhoto(JSONArray params) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				File dir = getExternalFilesDir(null);
				// A time-based name gives each shot its own file.
				File file = new File(dir != null ? dir : getFilesDir(), "camera_" + WsUtil.currentMillionSecondToString() + ".jpg");
				// Recorded before the camera starts, so the path is in place when result 10002
				// comes back.
				weblayout.webview.wsWebViewClient.filePath = file.getAbsolutePath();
				try {
					startActivityForResult(AgaoHelper.cameraIntent(WebActivity.this, file), 10002);
				} catch (ActivityNotFoundException | SecurityException e) {
					WsUtil.toastUser(WebActivity.this, "无法打开相机");
				}
			}
		});
	}
}
