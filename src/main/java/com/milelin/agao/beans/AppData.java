/*
 * Holds the stored login answer: the user's name and session, plus an optional launch page link
 * and title, with defaults used when the server sends none.
 */
package com.milelin.agao.beans;

import android.text.TextUtils;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;
import com.milelin.base.net.WsNetInterface;

public class AppData extends BaseBean {
	@JsonColumn public User user;
	@JsonColumn public String launchlink;
	@JsonColumn public String launchtitle;

	public AppData(String json) {
		super(json);
	}

	public static class User extends BaseBean {
		@JsonColumn public String name;
		@JsonColumn public String session;

		public User(String json) {
			super(json);
		}
	}

	public boolean isUserLogin() {
		// A user object without a session counts as logged out.
		return user != null && !TextUtils.isEmpty(user.session);
	}

	public String getLaunchLink() {
		return WsNetInterface.fixRelativeUrl(TextUtils.isEmpty(launchlink) ? "/mobile/recommend" : launchlink);
	}

	public String getLaunchTitle() {
		return TextUtils.isEmpty(launchtitle) ? "推荐" : launchtitle;
	}
}
