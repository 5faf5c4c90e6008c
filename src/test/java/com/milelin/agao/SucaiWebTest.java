/*
 * Drives the material (sucai) screens under Robolectric. Each test starts SucaiWebActivity with a
 * type extra, plays the page's part by calling the "wsapp" JavaScript bridge directly, and then
 * steps the main looper until the WebView has been sent the expected javascript: URLs. run()
 * appends each newly loaded URL to the shared js list, so tests can check both what the app told
 * the page and in what order. Material files live in per-type folders under AgaoConfig.sucaiDir,
 * named id_width_height.png with a .thumb.png beside them. Later tests follow the own-picture flow
 * through the picker and crop activities, and check the sectioned native list.
 */
package com.milelin.agao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.StaggeredGridLayoutManager.LayoutParams;
import android.view.ViewGroup;
import android.widget.*;

import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.agao.crop.CropActivity;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.base.dialog.SucaiDownloadDlg;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.webview.WsWebViewLayout;
import com.milelin.stubs.picker.ImagePickerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;
import java.util.concurrent.Callable;

public class SucaiWebTest extends AppTest {
    Context ctx = RuntimeEnvironment.getApplication();
    /**
     * URLs in the order run() saw them loaded; JUnit builds a new instance for each test method,
     * so the list starts empty in every test.
     */
    List<String> js = new ArrayList<>();

    /**
     * These are the extras the activities read: the material type and its subtype. open() always
     * passes an empty subtype, while the native-list test passes "51".
     */
    static Intent in(String type, String sub) { return new Intent().putExtra("IntentParam_SucaiType", type).putExtra("IntentParam_SucaiSubType", sub); }
    SucaiWebActivity open(String type) { return start(SucaiWebActivity.class, in(type, "")); }
    /**
     * The web layout wraps the WebView in a pull-to-refresh view. The WebView's shadow exposes the
     * last loaded URL and the objects registered as JavaScript interfaces.
     */
    ShadowWebView web(WebActivity a) { return shadowOf(a.weblayout.webview.getRefreshableView()); }
    String right(WebActivity a) { return a.titleFrag.titleRightTextView.getText().toString(); }
    File f(String p) { return new File(AgaoConfig.sucaiDir(ctx), p); }

    // the bridge call of the reslist page: [subcat,id,url,thumb,uname,name,mark,yoffset]
    void click(WebActivity a, String sub, String id, String url, String mark) {
        // Values are pasted between quotes without escaping, so none may hold a quote or
        // backslash. For example, click(a,"51","501","/img/sc/501.png","need") sends
        // ["51","501","/img/sc/501.png","/img/sc/501_t.png", the fixed uploader name,
        // "sc501","need","0"].
        call(a, "sucaiClick", "[\"" + sub + "\",\"" + id + "\",\"" + url + "\",\"/img/sc/" + id + "_t.png\",\"小明\",\"sc" + id + "\",\"" + mark + "\",\"0\"]");
    }

    /**
     * Calls the bridge object on the test thread, just as the page's wsapp.call(method, json)
     * would.
     */
    void call(WebActivity a, String m, String args) { ((WsWebViewLayout.JsBridge) web(a).getJavascriptInterface("wsapp")).call(m, args); }

    // runs looper tasks one by one, logging the page's loaded urls
    void run(WebActivity a, Callable<Boolean> c) throws Exception {
        String last = null;
        // The wait is bounded. Each of the 3000 rounds runs one queued main-looper task, or sleeps
        // 5 ms when the queue is idle so background threads can post their results; an idle queue
        // alone gives up after about 15 s.
        for (int i = 0; i < 3000; i++) {
            // Logging comes before the check, so the URL that satisfies the condition is already
            // in js when run() returns.
            if (web(a).getLastLoadedUrl() != last) js.add(last = web(a).getLastLoadedUrl());
            if (c.call()) return;
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5); else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        fail();
    }

    /**
     * Writes a real 40x30 PNG, creating parent folders, and returns the same File. Any size
     * written in the file name has nothing to do with the bitmap's size.
     */
    static File png(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o); }
        return f;
    }

    @Test // job 1
    public void subcatMenuLoadsChosenList() throws Exception {
        var a = open("hair");
        // The dropdown exists only once the subcategory list for "hair" has loaded; the first
        // subcategory then becomes the title's right text.
        waitFor(() -> a.droppyMenu != null);
        assertEquals("短发", right(a));
        assertNotNull(AgaoConfig.getLocalSubcatList(ctx, "hair", true));
        a.titleFrag.titleRightTextView.performClick();
        assertNotNull(a.droppyMenu.getMenuView());
        // Item 1 is the second subcategory. Choosing it retitles the screen and loads the reslist
        // page for its id, "52".
        a.menuItemViews.get(1).performClick();
        assertEquals("长发", right(a));
        assertEquals(WsNetInterface.mobileReslistLink("hair", "52", a), web(a).getLastLoadedUrl());
    }

    @Test // fresh cache first, stale refetched online, any cache offline, else ask for the net
    public void subcatCacheRules() throws Exception {
        // One cached subcategory whose name differs from the server's, so the title shows which
        // source won.
        Runnable save = () -> AgaoConfig.saveSubcatList(ctx, "hair", new SucaiCatList("{\"success\":true,\"subcats\":[{\"id\":\"9\",\"name\":\"缓存\"}]}"));
        // A saved time of 0 makes the cached list as old as possible, so it counts as stale.
        Runnable stale = () -> ctx.getSharedPreferences("agao", 0).edit().putLong("subcat_hair_time", 0).commit();
        save.run();
        // With a fresh cache, the title holds the cached name right after start, with no waiting.
        assertEquals("缓存", right(open("hair")));
        stale.run();
        var b = open("hair");
        waitFor(() -> "短发".equals(right(b)));
        save.run();
        stale.run();
        // With no active network, a stale cache is still used.
        shadowOf((ConnectivityManager) ctx.getSystemService("connectivity")).setActiveNetworkInfo(null);
        assertEquals("缓存", right(open("hair")));
        // Clearing the prefs removes the cache. Offline with nothing cached, no menu is built and
        // a toast asks for a connection.
        ctx.getSharedPreferences("agao", 0).edit().clear().commit();
        assertNull(open("hair").droppyMenu);
        waitToast("请连接网络");
    }

    @Test // job 2: hair downloads at once, progress to the page, then local
    public void needDownloadsAtOnce() throws Exception {
        var a = open("hair");
        click(a, "51", "501", "/img/sc/501.png", "need");
        run(a, () -> js.contains("javascript:setMark('501','downloaded')"));
        // click() itself sends the downloading mark, which is why it is the first URL run() logs.
        assertEquals("javascript:setMark('501','downloading')", js.get(0));
        assertTrue(js.contains("javascript:setDownloadProgress('501','100')"));
        assertTrue(f("hair/501_0_0.png").length() > 0 && f("hair/501_0_0.thumb.png").exists());
        assertEquals("501", Sucai.localFileSucaiList(a, "hair", "").get(0).id);
    }

    @Test // other types ask first; a failed download marks "need" again with the toast
    public void promptThenDownloadAndFailure() throws Exception {
        var a = open("shape");
        click(a, "11", "101", "/img/sc/101.png", "need");
        // The confirm dialog is added under the empty tag, and nothing is on disk before its
        // button is pressed.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("") instanceof SucaiDownloadDlg);
        assertFalse(f("shape/101_0_0.png").exists());
        ((SucaiDownloadDlg) a.getFragmentManager().findFragmentByTag("")).downloadbt.performClick();
        run(a, f("shape/101_0_0.png")::exists);
        var b = open("hair");
        // nope.png is not on the server, so this download fails and no file is left behind.
        click(b, "51", "509", "/img/sc/nope.png", "need");
        run(b, () -> js.contains("javascript:setMark('509','need')"));
        waitToast("图片下载失败，请重试");
        assertFalse(f("hair/509_0_0.png").exists());
    }

    @Test // job 3: a local material is returned; a path outside the type's files is refused
    public void downloadedReturnsMaterial() throws Exception {
        // The bitmap is 40x30, so the width 120 expected in the result can only come from the 120
        // in the name 501_120_160.
        File own = png(f("hair/501_120_160.png"));
        png(f("bg/601_0_0.png"));
        var b = open("hair");
        // The WsLocalIMG prefix marks a local path. This one climbs with /../ from the hair folder
        // into bg, so it is refused and the screen stays open.
        click(b, "0", "601", "WsLocalIMG" + own.getParent() + "/../bg/601_0_0.png", "downloaded");
        assertFalse(b.isFinishing());
        var a = open("hair");
        click(a, "0", "501", "WsLocalIMG" + own, "downloaded");
        assertTrue(a.isFinishing());
        // -1 is Activity.RESULT_OK; the result intent carries the chosen material.
        assertEquals(-1, shadowOf(a).getResultCode());
        var s = Sucai.fromIntent(shadowOf(a).getResultIntent());
        // Path, type and width are checked in one string: the absolute path followed by "hair" and
        // "120".
        assertEquals(own.getAbsolutePath() + "hair120", s.localpath + s.sucaitype + s.width);
    }

    @Test // job 3: delete asks, removes the chosen files, tells the page
    public void deleteLocalSucaisAsksAndDeletes() throws Exception {
        File f = png(f("hair/501_0_0.png")), t = png(f("hair/501_0_0.thumb.png")), keep = png(f("hair/502_0_0.png"));
        var a = open("hair");
        // Ids arrive as one comma-joined string inside a JSON array, in the same form as the
        // page's del() sends them.
        call(a, "deleteLocalSucais", "[\"501\"]");
        var d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof MiddleConfirmDialog && d.isShowing() && f.exists());
        d.findViewById(R.id.mconfirm_dlg_confirm_bt).performClick();
        // Both the image and its .thumb.png are removed, while files of other ids stay.
        assertFalse(f.exists() || t.exists());
        assertTrue(keep.exists());
        assertEquals("javascript:deleteSucaiSucc('501')", web(a).getLastLoadedUrl());
    }

    @Test // job 4: picker -> crop -> result; camera -> crop
    public void ownPictureIsCroppedAndReturned() throws Exception {
        // The picker lists images of the external files dir newest first, so this fresh photo sits
        // at row 0.
        File photo = png(new File(ctx.getExternalFilesDir(null), "photo.png"));
        var a = open("hair");
        call(a, "pickImage", "[]");
        var r = shadowOf(a).getNextStartedActivityForResult();
        // 10001 is the request code for the picker; 10002 below is the camera's.
        assertEquals(10001, r.requestCode);
        // The picker's only content view is its list, and a tap on row 0 returns that photo's
        // path.
        var p = start(ImagePickerActivity.class, r.intent);
        ((ListView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        shadowOf(a).receiveResult(r.intent, -1, shadowOf(p).getResultIntent());
        var c = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(photo.getAbsolutePath(), c.intent.getStringExtra("photo_path"));
        // The crop screen's title right button writes the cropped picture and returns its path as
        // "pic_result".
        var crop = start(CropActivity.class, c.intent);
        ((TitleFrag) crop.getFragmentManager().findFragmentById(R.id.title_frag)).titleRightTextView.performClick();
        var out = shadowOf(crop).getResultIntent().getStringExtra("pic_result");
        assertTrue(new File(out).length() > 0);
        shadowOf(a).receiveResult(c.intent, -1, shadowOf(crop).getResultIntent());
        assertEquals(out, Sucai.fromIntent(shadowOf(a).getResultIntent()).localpath);
        var b = open("hair");
        call(b, "takePhoto", "[]");
        var cam = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(10002, cam.requestCode);
        // The camera returns no data, so the screen crops the file path its web view client
        // prepared for the photo.
        shadowOf(b).receiveResult(cam.intent, -1, null);
        assertEquals(b.weblayout.webview.wsWebViewClient.filePath, shadowOf(b).getNextStartedActivityForResult().intent.getStringExtra("photo_path"));
    }

    @Test // job 5: sections of /api/subandsucai, titles spanning the row
    public void scNativeShowsTitledSections() throws Exception {
        var a = start(ScNativeActivity.class, in("hair", "51"));
        var rv = a.recyclerView;
        // Six items make two sections, each a title plus two materials, so titles (view type 1)
        // sit at positions 0 and 3.
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        for (int i = 0; i < 6; i++) assertEquals(i % 3 == 0 ? 1 : 0, rv.getAdapter().getItemViewType(i));
        // 1 << 30 is MeasureSpec.EXACTLY, so the list is measured at exactly 1080x1920 and laid
        // out; findViewByPosition needs that before it returns views.
        rv.measure(1080 | 1 << 30, 1920 | 1 << 30);
        rv.layout(0, 0, 1080, 1920);
        var t = (TextView) rv.getLayoutManager().findViewByPosition(3);
        assertEquals("长发", t.getText().toString());
        // Titles span every column of the staggered grid, while material cells take one column.
        assertTrue(((LayoutParams) t.getLayoutParams()).isFullSpan());
        assertFalse(((LayoutParams) rv.getLayoutManager().findViewByPosition(4).getLayoutParams()).isFullSpan());
    }

    @Test // job 6
    public void testActivityOpens() {
        assertFalse(start(TestActivity.class, null).isFinishing());
    }
}
