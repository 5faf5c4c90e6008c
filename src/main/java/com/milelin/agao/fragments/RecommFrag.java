/*
 * Keeps one inflated root view across onCreateView calls, so the page loads only on the first
 * creation and later calls return the same view. loadUrl turns the relative recommend path into a
 * full URL through WsNetInterface and hands it to WsUtil for loading. The hosting activity uses
 * setCustomTitleView to put this tab's title into a shared TitleFrag.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.milelin.agao.R;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.webview.WsWebViewLayout;

/** Tab 1: the recommend web page; pull-down reloads it. */
public class RecommFrag extends Fragment {
	View rootView;
	public WsWebViewLayout weblayout;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null root, which the lint suppression covers, gives the view no parent
		// layout params.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.homepage_layout, null);
			weblayout = (WsWebViewLayout) rootView.findViewById(R.id.homepage_weblayout);
			// Only pulling down from the top triggers a refresh.
			weblayout.webview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			loadUrl();
		}
		return rootView;
	}

	void loadUrl() {
		WsUtil.webviewLoadUrl(weblayout, WsNetInterface.fixRelativeUrl("/mobile/recommend"), weblayout.getContext());
	}

	public void setCustomTitleView(TitleFrag titleFrag, Activity activity) {
		titleFrag.titleTextView.setText("推荐");
		titleFrag.showTitleTextView();
		// Both right-side controls are hidden because this tab has no right action.
		titleFrag.titleRightTextView.setVisibility(View.GONE);
		titleFrag.titleRightImageView.setVisibility(View.GONE);
	}

	// reload true loads the page afresh, false reloads the current page; nothing before the view exists
	public void refreshAction(boolean reload) {
		if (weblayout == null)
			return;
		if (reload)
			loadUrl();
		else
			weblayout.webview.getRefreshableView().reload();
	}
}
