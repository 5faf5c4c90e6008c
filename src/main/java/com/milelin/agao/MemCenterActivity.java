/*
 * Shows the member centre page and handles the page's login and logout calls. Each call records
 * the change through AgaoHelper.loginChange on the UI thread and then closes the screen.
 */
package com.milelin.agao;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.milelin.agao.fragments.MemcenterFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.base.BaseActivity;

import org.json.JSONArray;

/** The member centre: the title bar over MemcenterFrag's web page. */
public class MemCenterActivity extends BaseActivity {
	TitleFrag titleFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memcenter_layout);
		titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
		titleFrag.titleTextView.setText("我的");
		setContentFrag(new MemcenterFrag(), R.id.memcenter_content, "memcenterFrag");
	}

	// args: [the server's login answer]
	@JavascriptInterface
	public void login(final JSONArray params) {
		// Bridge calls arrive off the UI thread, so the change and finish are posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// optString gives an empty string when no argument is passed, which is stored
				// exactly as logout's null is.
				AgaoHelper.loginChange(MemCenterActivity.this, params.optString(0));
				finish();
			}
		});
	}

	@JavascriptInterface
	public void logout(JSONArray params) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AgaoHelper.loginChange(MemCenterActivity.this, null);
				finish();
			}
		});
	}
}
