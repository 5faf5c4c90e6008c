/*
 * Builds a pull-to-refresh WebView that fills this layout. JavaScript is on, a WsWebViewClient
 * receives page events, and a JsBridge is exposed to pages as "wsapp". Both the client and the
 * bridge get the context as host when it is an Activity, and null otherwise. Scripts reach the
 * host only through JsBridge.call, which runs a public host method taking one JSONArray, and only
 * when that method itself carries @JavascriptInterface.
 */
package com.milelin.base.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.milelin.base.WsUtil;

import org.json.JSONArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** The app's web page view: a pull-to-refresh WebView with the "wsapp" bridge to the host activity. */
public class WsWebViewLayout extends FrameLayout {
	public PullToRefreshWsWebView webview;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public WsWebViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Activity host = context instanceof Activity ? (Activity) context : null;
		webview = new PullToRefreshWsWebView(context);
		webview.wsWebViewClient = new WsWebViewClient(host);
		WebView wv = webview.getRefreshableView();
		wv.setWebViewClient(webview.wsWebViewClient);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.addJavascriptInterface(new JsBridge(host), "wsapp");
		addView(webview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Pages call wsapp.call('name', '[args]'): runs the host's @JavascriptInterface method name(JSONArray). */
	public static class JsBridge {
		final Object host;

		public JsBridge(Object host) {
			this.host = host;
		}

		/**
		 * Calls from the page arrive on a WebView background thread, so the host method runs there
		 * and not on the UI thread.
		 */
		@JavascriptInterface
		public void call(String method, String jsonArrayArgs) {
			try {
				// getMethod finds public methods only, inherited ones included. A missing name, or
				// a null host, throws here, and the call is only logged.
				Method m = host.getClass().getMethod(method, JSONArray.class);
				if (!m.isAnnotationPresent(JavascriptInterface.class)) {
					WsUtil.err("wsapp.call not allowed: " + method);
					return;
				}
				// Null or empty args become an empty array, so wsapp.call('refresh', '') reaches
				// refresh(JSONArray) with no elements.
				JSONArray args = jsonArrayArgs == null || jsonArrayArgs.length() == 0 ? new JSONArray() : new JSONArray(jsonArrayArgs);
				m.invoke(host, args);
			} catch (InvocationTargetException e) {
				WsUtil.err("wsapp.call " + method + " failed: " + e.getCause());
			} catch (Exception e) {
				WsUtil.err("wsapp.call " + method + ": " + e);
			}
		}
	}
}
