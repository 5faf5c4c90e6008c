package com.milelin.base.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;

/** Pull-to-refresh WebView that can run page JavaScript. */
public class PullToRefreshWsWebView extends PullToRefreshWebView {
	public WsWebViewClient wsWebViewClient;

	public PullToRefreshWsWebView(Context context) {
		super(context);
	}

	/** Runs js in the page, on the UI thread. */
	public void runJscode(final String js) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				getRefreshableView().loadUrl("javascript:" + js);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}
}
