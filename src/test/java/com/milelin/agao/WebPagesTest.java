/*
 * Checks the web pages inside the app under Robolectric. Tests start MainActivity, WebActivity or
 * MemCenterActivity, read the URL each WebView last loaded through its shadow, and invoke the
 * "wsapp" bridge's login and logout as a page would. Outcomes are read from the app data saved by
 * AgaoConfig, the tab bar selection and the home list. Server answers come from the imported api()
 * helper, and URLs are built by srv().
 */
package com.milelin.agao;

import static com.milelin.agao.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.fragments.HomeFrag;
import com.milelin.base.webview.WsWebViewLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class WebPagesTest extends AppTest {
	static WebView wv(WsWebViewLayout l) { return l.webview.getRefreshableView(); }
	static String loaded(WsWebViewLayout l) { return shadowOf(wv(l)).getLastLoadedUrl(); }
	/**
	 * Each web layout registers its bridge under the name "wsapp"; tests call it directly on the
	 * test thread.
	 */
	static WsWebViewLayout.JsBridge bridge(WsWebViewLayout l) { return (WsWebViewLayout.JsBridge) shadowOf(wv(l)).getJavascriptInterface("wsapp"); }
	static String text(WebActivity w) { return w.titleFrag.titleTextView.getText().toString(); }

	@Test // job 1
	public void guestLogsInThroughTheBridge() throws Exception {
		var a = home();
		// For a guest, the title's left icon opens the login page; next(a) takes the intent the
		// activity started.
		a.titleFrag.titleLeftImageView.performClick();
		var w = start(WebActivity.class, next(a));
		assertEquals(srv("/mobile/login"), loaded(w.weblayout));
		assertEquals("登录", text(w));
		String ans = api("/api/login?name=t34in");
		String uuid = list(0).pics.get(0).uuid;
		// Picture 0 is favoured on the server for this session before the bridge login, so the
		// home list shows it as favoured once logged in.
		api("/api/favorpic?uuid=" + uuid + "&session=" + new AppData(ans).user.session);
		// login takes a JSON array holding the server's login answer. It saves the user and closes
		// the page.
		bridge(w.weblayout).call("login", "[" + ans + "]");
		assertTrue(w.isFinishing());
		AppData d = AgaoConfig.getAppdata(a);
		assertTrue(d.isUserLogin());
		assertEquals("t34in", d.user.name);
		waitFor(() -> icon(row(a, 0)) == R.drawable.favored);
		var r = grid(a).getChildAt(2);
		// Child 2 of the grid is picture 0's row, as the server check below shows. The server
		// toggles favours, so this tap removes the favour.
		r.findViewById(R.id.homeitem_favor).performClick();
		waitFor(() -> icon(r) == R.drawable.favor);
		assertEquals(0, new com.milelin.agao.beans.UserPicSlideList(api("/api/homelist?session=" + d.user.session)).pics.get(0).favored);
	}

	@Test // job 2
	public void memberCentreAndLogoutFromTab4() throws Exception {
		login("t34mem");
		var a = home();
		a.titleFrag.titleLeftImageView.performClick();
		var i = next(a);
		assertEquals(MemCenterActivity.class.getName(), cls(i));
		var m = start(MemCenterActivity.class, i);
		// The member centre adds its web layout later, so the test looks it up only after it
		// exists.
		waitFor(() -> m.findViewById(R.id.homepage_weblayout) != null);
		var l = (WsWebViewLayout) m.findViewById(R.id.homepage_weblayout);
		assertEquals(srv("/mobile/memcenter?session=" + AgaoConfig.getAppdata(a).user.session), loaded(l));
		a.tabbarFrag.setSelectedIdx(4);
		bridge(l).call("logout", "[]");
		assertTrue(m.isFinishing());
		assertFalse(AgaoConfig.getAppdata(a).isUserLogin());
		waitFor(() -> a.tabbarFrag.getCurrentSelectIdx() == 0);
		assertEquals("首页", title(a));
		// The bridge still acts after its activity has finished: this login replaces the stored
		// user.
		bridge(l).call("login", "[" + api("/api/login?name=t34mem2") + "]");
		assertEquals("t34mem2", AgaoConfig.getAppdata(a).user.name);
	}

	@Test // the bridge ignores unknown methods and bad arguments; a logout on tab 1 keeps it and reloads its page
	public void bridgeRulesAndLogoutOnTab1() throws Exception {
		login("t34out");
		var a = home();
		a.findViewById(R.id.tabbar_cell2).performClick();
		waitFor(() -> a.recommFrag.weblayout != null);
		WsWebViewLayout l = a.recommFrag.weblayout;
		// Loading another page first makes the later reload of /mobile/recommend visible in the
		// last loaded URL.
		wv(l).loadUrl(srv("/mobile/userpic?uuid=p1"));
		var w = start(WebActivity.class, new Intent().putExtra("IntentParam_WebUrl", srv("/mobile/login")));
		bridge(w.weblayout).call("finish", "[]");
		bridge(w.weblayout).call("login", "{bad");
		assertFalse(w.isFinishing());
		assertEquals("t34out", AgaoConfig.getAppdata(a).user.name);
		bridge(w.weblayout).call("logout", "[]");
		waitFor(() -> srv("/mobile/recommend").equals(loaded(l)));
		assertEquals(1, a.tabbarFrag.getCurrentSelectIdx());
		assertFalse(AgaoConfig.getAppdata(a).isUserLogin());
	}

	@Test // job 3
	public void recommendTabAndItsRefresh() throws Exception {
		var c = Robolectric.buildActivity(MainActivity.class);
		var a = home(c);
		a.findViewById(R.id.tabbar_cell2).performClick();
		waitFor(() -> a.recommFrag.weblayout != null);
		assertEquals(1, a.tabbarFrag.getCurrentSelectIdx());
		assertEquals("推荐", title(a));
		WsWebViewLayout l = a.recommFrag.weblayout;
		assertEquals(srv("/mobile/recommend"), loaded(l));
		wv(l).loadUrl(srv("/mobile/userpic?uuid=p1"));
		// A new intent that selects tab 1 with the refresh flag reloads the tab's page at once,
		// without waiting.
		c.newIntent(new Intent().putExtra("IntentParam_SelectTabIdx", 1).putExtra("IntentParam_RefreshTabWebView", true));
		assertEquals(srv("/mobile/recommend"), loaded(l));
	}

	@Test // job 4
	public void initOpenLinkOpensLaunchLinkOverHome() throws Exception {
		// The login answer's launch link is rewritten to picture p2 before saving, so the page
		// opened at start can be told apart from the recommend tab.
		AgaoConfig.saveAppdata(org.robolectric.RuntimeEnvironment.getApplication(),
				api("/api/login?name=t34l").replace("/mobile/recommend", "/mobile/userpic?uuid=p2"));
		var a = start(MainActivity.class, new Intent().putExtra("IntentParam_InitOpenLink", true));
		assertEquals(0, a.tabbarFrag.getCurrentSelectIdx());
		waitFor(() -> a.getFragmentManager().findFragmentById(R.id.content_layout) instanceof HomeFrag);
		// With the init-open-link flag, the home tab stays selected and the saved launch link
		// opens over it, titled with the saved launch title.
		var w = start(WebActivity.class, next(a));
		assertEquals(srv("/mobile/userpic?uuid=p2"), loaded(w.weblayout));
		assertEquals("推荐", text(w));
	}

	@Test // job 5
	public void openWebpageShowsPageAndPullDownReloads() throws Exception {
		var a = start(MainActivity.class, null);
		AgaoHelper.openWebpage("作品", srv("/mobile/userpic?uuid=p3"), a);
		var w = start(WebActivity.class, next(a));
		assertEquals("作品", text(w));
		assertEquals(srv("/mobile/userpic?uuid=p3"), loaded(w.weblayout));
		PullToRefreshBase p = w.weblayout.webview;
		// The pull-down listener is private in PullToRefreshBase, so the test reads it by
		// reflection and calls onRefresh to act as a pull-down gesture.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) f.get(p)).onRefresh(p);
		assertEquals(1, shadowOf(wv(w.weblayout)).getReloadInvocations());
	}
}
