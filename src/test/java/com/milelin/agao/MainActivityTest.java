/*
 * Robolectric tests of the home screen. Each test starts MainActivity and checks its grid rows and
 * slider pages against the home list that api() and list() fetch straight from the server. The
 * grid adapter holds two positions before the first picture, so count() and row() shift indices by
 * two. pull() triggers refreshes by calling the widget's private listener rather than simulating a
 * drag. failuresToastAndStop changes the static WsNetInterface.serverUrl that all requests share,
 * and puts it back before its last step.
 */
package com.milelin.agao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.milelin.agao.beans.UserPicSlideList;
import com.milelin.base.net.WsNetInterface;

import org.apache.http.Header;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

public class MainActivityTest extends AppTest {
	/**
	 * Blocks until the GET finishes. The one-slot array lets the anonymous callback hand back its
	 * result. On failure "" + c turns even a null body into the text "null", so r[0] is never left
	 * null and the wait always ends.
	 */
	static String api(String path) throws Exception {
		var r = new String[1];
		WsNetInterface.get_req(RuntimeEnvironment.getApplication(), path, null, new WsNetInterface.AsyncStringHandler() {
			public void onSuccess(int s, Header[] h, String c) { r[0] = c; }
			public void onFailure(int s, Header[] h, String c, Throwable e) { r[0] = "" + c; }
		});
		waitFor(() -> r[0] != null);
		return r[0];
	}

	static String srv(String p) { return WsNetInterface.fixRelativeUrl(p); }
	static UserPicSlideList list(int page) throws Exception { return new UserPicSlideList(api("/api/homelist?page=" + page)); }
	static PullToRefreshBase ptr(MainActivity a) { return (PullToRefreshBase) a.findViewById(R.id.home_listview); }
	static GridView grid(MainActivity a) { return (GridView) ptr(a).getRefreshableView(); }
	/**
	 * Adapter count minus the two leading positions, e.g. an adapter count of 12 means 10
	 * pictures.
	 */
	static int count(MainActivity a) { return grid(a).getAdapter().getCount() - 2; }
	/**
	 * Picture index i sits at adapter position i + 2. A fresh row is built each call because the
	 * convertView is null.
	 */
	static View row(MainActivity a, int i) { return grid(a).getAdapter().getView(i + 2, null, grid(a)); }
	static String favText(View r) { return ((TextView) r.findViewById(R.id.homeitem_favortext)).getText().toString(); }
	/**
	 * Resource id the favour icon's drawable was created from, read through its Robolectric
	 * shadow.
	 */
	static int icon(View r) { return shadowOf(((ImageView) r.findViewById(R.id.homeitem_favor)).getDrawable()).getCreatedFromResId(); }
	static String url(View r) { return (String) r.findViewById(R.id.homeitem_img).getTag(); }
	static String title(MainActivity a) { return a.titleFrag.titleTextView.getText().toString(); }
	static String cls(Intent i) { return i.getComponent().getClassName(); }
	static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
	static MainActivity home() throws Exception { return home(Robolectric.buildActivity(MainActivity.class)); }

	static MainActivity home(ActivityController<MainActivity> c) throws Exception {
		var a = c.setup().get();
		// Waits until the feed has pictures and the grid has laid out more than its two leading
		// children, so getChildAt(2) is a real picture row.
		waitFor(() -> count(a) > 0 && grid(a).getChildCount() > 2);
		return a;
	}

	static void pull(PullToRefreshBase p, boolean down) throws Exception {
		// In this library the boolean is the scroll flag, so the widget enters the refreshing
		// state without animating. The wait below then ends only once the app's handler stops the
		// refresh.
		p.setRefreshing(false);
		// The two-way refresh listener is private, so it is read by reflection and called
		// directly.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		var l = (PullToRefreshBase.OnRefreshListener2) f.get(p);
		if (down) l.onPullDownToRefresh(p); else l.onPullUpToRefresh(p);
		waitFor(() -> !p.isRefreshing());
	}

	@Test // job 1
	public void startShowsHomeFeed() throws Exception {
		var a = home();
		var s = list(0);
		assertEquals(a.tabbarFrag.cellTitles[0], title(a));
		assertEquals(0, a.tabbarFrag.getCurrentSelectIdx());
		assertEquals(2, grid(a).getNumColumns());
		assertEquals(s.pics.size(), count(a));
		for (int i = 0; i < s.pics.size(); i++) {
			assertEquals(s.pics.get(i).favorcount + "  赞过", favText(row(a, i)));
			assertEquals(srv(s.pics.get(i).picurl), url(row(a, i)));
		}
		var vp = (ViewPager) a.findViewById(R.id.home_viewPager);
		assertEquals(s.sliders.size(), vp.getAdapter().getCount());
		// The slider's grandparent must be the grid's first child, so the ViewPager is part of the
		// grid's header.
		assertSame(grid(a).getChildAt(0), ((View) vp.getParent()).getParent());
		assertNull(next(a));
	}

	@Test // job 2
	public void pullDownReplacesPullUpAppendsPages() throws Exception {
		var a = home();
		var all = new ArrayList<String>();
		int pages = 0;
		// Fetches pages 0, 1, … until one comes back empty, so pages ends as the number of
		// non-empty pages.
		for (UserPicSlideList l; (l = list(pages)).pics.size() > 0; pages++)
			for (int i = 0; i < l.pics.size(); i++) all.add(srv(l.pics.get(i).picurl));
		// Page 0 is already shown, so pages pulls ask for pages 1 to pages, and the last of these
		// is empty. For example, with 3 filled pages it asks for 1, 2 and 3. That empty reply is
		// what leaves only pull-from-start enabled.
		for (int i = 1; i <= pages; i++) pull(ptr(a), false);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr(a).getMode());
		assertEquals(all.size(), count(a));
		for (int i = 0; i < all.size(); i++) assertEquals(all.get(i), url(row(a, i)));
		pull(ptr(a), true);
		assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
		// Pull-down reloads page 0 and replaces the appended rows, and pull-up is enabled again.
		assertEquals(list(0).pics.size(), count(a));
		assertEquals(PullToRefreshBase.Mode.BOTH, ptr(a).getMode());
	}

	@Test // failed requests toast and stop the indicator; a stale session gets the server's tip
	public void failuresToastAndStop() throws Exception {
		var a = home();
		int n = count(a);
		String ok = WsNetInterface.serverUrl;
		// A path the server does not answer makes every request fail until it is restored below.
		WsNetInterface.serverUrl = ok + "/none";
		pull(ptr(a), true);
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		pull(ptr(a), false);
		// The pull-up toast is awaited rather than read at once.
		waitToast("网络连接失败");
		assertEquals(n, count(a));
		WsNetInterface.serverUrl = ok;
		// A session the server rejects: the favour request reaches the server, and its tip is
		// toasted while the count and icon stay as they were.
		AgaoConfig.saveAppdata(a, "{\"success\":true,\"user\":{\"name\":\"x\",\"session\":\"stale\"}}");
		// Children 0 and 1 are the leading views, so child 2 is the first picture.
		var r = grid(a).getChildAt(2);
		String t = favText(r);
		r.findViewById(R.id.homeitem_favor).performClick();
		waitToast("请先登录");
		assertEquals(t, favText(r));
		assertEquals(R.drawable.favor, icon(r));
	}

	@Test // job 3
	public void favourAsksGuestToLoginAndTogglesForUser() throws Exception {
		var a = home();
		var r = grid(a).getChildAt(2);
		r.findViewById(R.id.homeitem_favor).performClick();
		var d = (MiddleConfirmDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.mconfirm_dlg_confirm_bt).performClick();
		assertEquals(srv("/mobile/login"), next(a).getStringExtra("IntentParam_WebUrl"));
		login("t34fav");
		String session = AgaoConfig.getAppdata(a).user.session;
		// The count is read after login, from the same first picture that row r shows.
		int n = list(0).pics.get(0).favorcount;
		r.findViewById(R.id.homeitem_favor).performClick();
		waitFor(() -> favText(r).equals((n + 1) + "  赞过"));
		assertEquals(R.drawable.favored, icon(r));
		// The home list requested with this session reports the first picture as favoured.
		assertEquals(1, new UserPicSlideList(api("/api/homelist?session=" + session)).pics.get(0).favored);
		r.findViewById(R.id.homeitem_favor).performClick();
		waitFor(() -> favText(r).equals(n + "  赞过"));
		assertEquals(R.drawable.favor, icon(r));
	}

	@Test // job 4
	public void tapPictureAndSlide() throws Exception {
		var a = home();
		var s = list(0);
		grid(a).getChildAt(2).findViewById(R.id.homeitem_img).performClick();
		var u = start(UserpicActivity.class, next(a));
		assertEquals(srv("/mobile/userpic?uuid=" + s.pics.get(0).uuid), shadowOf(u.weblayout.webview.getRefreshableView()).getLastLoadedUrl());
		// Slider pages are tagged with their index, so tag 1 is the second slider.
		a.findViewById(R.id.home_viewPager).findViewWithTag(1).performClick();
		var i = next(a);
		assertEquals(WebActivity.class.getName(), cls(i));
		assertEquals(s.sliders.get(1).name, i.getStringExtra("IntentParam_WebTitle"));
		assertEquals(srv(s.sliders.get(1).targeturl), i.getStringExtra("IntentParam_WebUrl"));
		var vp = (ViewPager) a.findViewById(R.id.home_viewPager);
		// Moving one page at a time without animation lets the pager drop pages beyond its
		// offscreen limit.
		vp.setCurrentItem(1, false);
		vp.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, vp.getChildCount()); // the first page, past the offscreen limit, is gone
	}

	@Test // job 5
	public void tabsStartScreensAndBackTwiceExits() throws Exception {
		var a = home();
		a.findViewById(R.id.tabbar_cell3).performClick();
		assertEquals("com.milelin.agao.onetap.OnetapGuideActivity", cls(next(a)));
		a.findViewById(R.id.tabbar_cell4).performClick();
		var i = next(a);
		assertEquals(GuzhuangSucaiSelectActivity.class.getName(), cls(i));
		assertTrue(i.getBooleanExtra("IntentParam_PreviewWithoutHead", false));
		a.findViewById(R.id.tabbar_cell5).performClick();
		i = next(a);
		assertEquals(ShapeSucaiSelectActivity.class.getName(), cls(i));
		assertTrue(i.getBooleanExtra("IntentParam_FromTabbar", false));
		// Tabs 3 to 5 only open other screens, so the selection stays on the home tab.
		assertEquals(0, a.tabbarFrag.getCurrentSelectIdx());
		a.onBackPressed();
		assertEquals("再按一次返回退出应用", ShadowToast.getTextOfLatestToast());
		// After more than 3000 ms the next press counts as a first press again and does not exit.
		idle(3001);
		a.onBackPressed();
		assertFalse(a.isFinishing());
		// A press within 2900 ms of the previous one finishes the activity.
		idle(2900);
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test // job 6
	public void newIntentSelectsTabOpensMemCenterRefreshes() throws Exception {
		var c = Robolectric.buildActivity(MainActivity.class);
		MainActivity a = home(c);
		int n = count(a);
		// Loads a second page so that the refresh below has something to undo.
		pull(ptr(a), false);
		assertTrue(count(a) > n);
		// Selecting tab 0 with the refresh flag reloads the first page only, bringing the count
		// back to n.
		c.newIntent(new Intent().putExtra("IntentParam_SelectTabIdx", 0).putExtra("IntentParam_RefreshTabWebView", true));
		waitFor(() -> count(a) == n);
		c.newIntent(new Intent().putExtra("IntentParam_SelectTabIdx", 1));
		assertEquals(1, a.tabbarFrag.getCurrentSelectIdx());
		assertEquals("推荐", title(a));
		// Index 5 does not change the selection, which stays at 1. The member-centre flag alone
		// opens the login page, because no user is logged in.
		c.newIntent(new Intent().putExtra("IntentParam_SelectTabIdx", 5).putExtra("IntentParam_OpenMemCenter", true));
		assertEquals(1, a.tabbarFrag.getCurrentSelectIdx());
		assertEquals(srv("/mobile/login"), next(a).getStringExtra("IntentParam_WebUrl"));
	}
}
