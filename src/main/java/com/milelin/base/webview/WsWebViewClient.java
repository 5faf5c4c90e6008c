package com.milelin.base.webview;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.RequestParams;
import com.milelin.base.net.WsNetInterface;

public class WsWebViewClient extends WebViewClient {
	/** Told once when a page with a url other than the last finished one has loaded. */
	public interface PageListener {
		void onPageNotDumplicateFinished(WebView view, String url);
	}

	Activity host;
	String lastFinishedUrl;
	/** The camera's output file (request 10002), set by the host. */
	public String filePath;

	public WsWebViewClient(Activity host) {
		this.host = host;
	}

	public static void triggerpicfavor(android.content.Context ctx, String uuid, String session, WsNetInterface.AsyncStringHandler handler) {
		RequestParams params = new RequestParams();
		params.put("uuid", uuid);
		params.put("session", session);
		WsNetInterface.get_req(ctx, "/api/favorpic", params, handler);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (TextUtils.equals(url, lastFinishedUrl))
			return;
		lastFinishedUrl = url;
		if (host instanceof PageListener)
			((PageListener) host).onPageNotDumplicateFinished(view, url);
	}
}
