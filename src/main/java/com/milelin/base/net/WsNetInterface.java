/*
 * Builds every request and page link on serverUrl, a mutable static that the tests point at their
 * own server. One shared AsyncHttpClient runs the get and post requests and delivers text bodies
 * to an AsyncStringHandler, whose subclasses must write both the success and the failure method.
 * Page links pass their query values through encode, which turns null into an empty string and
 * percent-encodes the rest as UTF-8.
 */
package com.milelin.base.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.beans.AppData;

import org.apache.http.Header;

import java.net.URLEncoder;

/** The app's server: its address, requests and page links. */
public class WsNetInterface {
	/** The one server-address setting. */
	public static String serverUrl = "http://127.0.0.1:8765";

	static AsyncHttpClient client = new AsyncHttpClient();

	public static abstract class AsyncStringHandler extends TextHttpResponseHandler {
		@Override
		public abstract void onSuccess(int statusCode, Header[] headers, String content);

		@Override
		public abstract void onFailure(int statusCode, Header[] headers, String content, Throwable e);
	}

	public static void get_req(Context ctx, String path, RequestParams params, AsyncStringHandler handler) {
		// path is appended as given, so it must begin with "/": "/api/favorpic" gives serverUrl +
		// "/api/favorpic", and the params form the query string.
		client.get(ctx, serverUrl + path, params, handler);
	}

	public static void post_req(Context ctx, String path, RequestParams params, AsyncStringHandler handler) {
		client.post(ctx, serverUrl + path, params, handler);
	}

	/** "/x" gets the server address in front; null and absolute urls stay as they are. */
	public static String fixRelativeUrl(String url) {
		// "/img/a.png" becomes serverUrl + "/img/a.png", while an absolute http url or "img/a.png"
		// comes back unchanged.
		if (url != null && url.startsWith("/"))
			return serverUrl + url;
		return url;
	}

	/** The logged-in user's session, or null for a guest. */
	public static String getSession(Context ctx) {
		AppData data = AgaoConfig.getAppdata(ctx);
		// A guest, or missing app data, gives null; links later turn it into an empty session
		// value.
		return data != null && data.isUserLogin() ? data.user.session : null;
	}

	public static String mobileHomepageLink(Context ctx) {
		return fixRelativeUrl("/mobile/memcenter?session=" + encode(getSession(ctx)));
	}

	public static String mobileReslistLink(String type, String catid, Context ctx) {
		return fixRelativeUrl("/mobile/reslist?type=" + encode(type) + "&catid=" + encode(catid));
	}

	static String encode(String v) {
		try {
			// "a b&c" becomes "a+b%26c".
			return v == null ? "" : URLEncoder.encode(v, "UTF-8");
		} catch (Exception e) {
			return v;
		}
	}
}
