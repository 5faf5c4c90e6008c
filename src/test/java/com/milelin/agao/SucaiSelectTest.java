/*
 * Robolectric tests of the sucai selection screens: grid paging and caching, the preview dialog,
 * download counting, routing to the Bianshen screens, the title icon, and the inner-rect math in
 * Sucai. Server state is read and changed by reflection on private fields of the shared AgaoServer
 * instance, such as its downloads map and sucais list. Helpers chain together: fromTab opens a
 * screen from the home tab bar, tap waits for the grid and opens a preview, and use presses its
 * download button and checks both the route and the server's download count.
 */
package com.milelin.agao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.milelin.agao.beans.Sucai;
import com.milelin.base.dialog.ShapePreviewDlg;
import com.milelin.base.net.WsNetInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import agaoserver.AgaoServer;

public class SucaiSelectTest extends AppTest {
    /**
     * Reads a private field of the shared server object by reflection.
     */
    static Object srv(String f) throws Exception {
        Field x = AgaoServer.class.getDeclaredField(f);
        x.setAccessible(true);
        return x.get(server);
    }

    static int downloads(String id) throws Exception {
        // An id that was never downloaded counts as 0.
        return ((Map<String, Integer>) srv("downloads")).getOrDefault(id, 0);
    }

    static GridView loaded(AbsSucaiSelectActivity a, int n) throws Exception {
        GridView g = a.gridView.getRefreshableView();
        waitFor(() -> {
            // Advances the main looper by 20 ms on each poll, so posted UI work runs between
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return g.getAdapter().getCount() == n && g.getChildCount() > 0;
        });
        return g;
    }

    static <T extends AbsSucaiSelectActivity> T fromTab(int i, Class<T> c) {
        MainActivity m = start(MainActivity.class, null);
        m.tabbarFrag.cellViews[i].performClick();
        return start(c, goes(next(m), c));
    }

    static Intent goes(Intent i, Class<?> c) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static File saveHead(String type) throws Exception {
        File f = AgaoConfig.userDefaultCutHeadTypeSaveFile(RuntimeEnvironment.getApplication(), type);
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return f;
    }

    static ShapePreviewDlg tap(AbsSucaiSelectActivity a, int n, int pos, int group) throws Exception {
        loaded(a, n).performItemClick(null, pos, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShapePreviewDlg d = (ShapePreviewDlg) a.getFragmentManager().findFragmentByTag("");
        // group is the expected visibility of the dialog's info area, VISIBLE or GONE.
        assertEquals(group, d.getView().findViewById(R.id.down_dlg_info_layout).getVisibility());
        return d;
    }

    static Intent use(AbsSucaiSelectActivity a, ShapePreviewDlg d, String uuid, Class<?> c) throws Exception {
        // The count is taken before the click, and the wait below requires exactly one more
        // download.
        int n = downloads(uuid);
        d.downloadbt.performClick();
        Intent i = goes(next(a), c);
        assertEquals(uuid, Sucai.fromIntent(i).uuid);
        waitFor(() -> downloads(uuid) == n + 1);
        return i;
    }

    /**
     * Builds one touch gesture at x = 100. The first point is ACTION_DOWN (0), the last is
     * ACTION_UP (1), any between are ACTION_MOVE (2), and the event time is the point's index.
     */
    static void pull(View v, float... ys) {
        for (int i = 0; i < ys.length; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? 0 : i == ys.length - 1 ? 1 : 2, 100, ys[i], 0));
    }

    @Test // job 1: first page cached, pull up appends, the load-more button reaches the end
    public void gridPagesAndCaches() throws Exception {
        // Appends three copies of item 6 with uuids x0 to x2, under the server's lock. The finally
        // block removes them again.
        List<Map<String, Object>> all = (List<Map<String, Object>>) srv("sucais"), extra = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            extra.add(new HashMap<>(all.get(6)));
            extra.get(i).put("uuid", "x" + i);
        }
        synchronized (server) { all.addAll(extra); }
        try {
            YingshiSucaiSelectActivity a = start(YingshiSucaiSelectActivity.class, new Intent());
            GridView g = loaded(a, 4);
            // The first page of four is cached under the "yingshi" type.
            assertEquals(4, AgaoConfig.getRecommResList(a, "yingshi", false).sucais.size());
            // Down at 300, moves to 280, 270 and 0, then up at 0: an upward drag that triggers
            // pull-up.
            pull(a.gridView, 300, 280, 270, 0, 0);
            loaded(a, 5);
            assertEquals("x2", a.gridItems.sucais.get(4).uuid);
            // The next request returns nothing, so the button shows a toast and hides itself while
            // the grid keeps its five items.
            a.loadmoreView.performClick();
            waitToast("没有更多数据");
            assertEquals(View.GONE, a.loadmoreView.getVisibility());
            assertEquals(5, g.getAdapter().getCount());
        } finally {
            synchronized (server) { all.removeAll(extra); }
        }
    }

    @Test // job 2: tap shows the preview (head composited when saved), 使用 counts the download and routes
    public void previewUseRoutes() throws Exception {
        ShapeSucaiSelectActivity s = fromTab(4, ShapeSucaiSelectActivity.class);
        use(s, tap(s, 3, 0, View.VISIBLE), "sc101", BianshenActivity.class);
        File head = saveHead("guzhuang");
        GuzhuangSucaiSelectActivity z = fromTab(3, GuzhuangSucaiSelectActivity.class);
        ShapePreviewDlg d = tap(z, 3, 1, View.GONE);
        waitFor(() -> d.imgView.getDrawable() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) d.imgView.getDrawable()).getBitmap();
        // The composited preview is half the screen wide, with a 120:160 ratio. For example, a 480
        // px wide screen gives 240 x 320.
        int w = s.getResources().getDisplayMetrics().widthPixels / 2;
        assertEquals(w, b.getWidth());
        assertEquals(w * 160 / 120, b.getHeight());
        Intent i = use(z, d, "sc202", Bianshen2Activity.class);
        assertEquals(head.getAbsolutePath(), i.getStringExtra("IntentParam_BitmapPath"));
        saveHead("yingshi");
        YingshiSucaiSelectActivity y = start(YingshiSucaiSelectActivity.class, new Intent());
        // A saved yingshi head does not add a bitmap path to the intent.
        assertNull(use(y, tap(y, 2, 0, View.GONE), "sc301", BianshenActivity.class).getStringExtra("IntentParam_BitmapPath"));
    }

    @Test // job 3: title icon follows the saved head and opens BianshenActivity to change the face
    public void titleIconChangesFace() throws Exception {
        Intent in = new Intent().putExtra("IntentParam_PreviewWithoutHead", true);
        ActivityController<GuzhuangSucaiSelectActivity> c = Robolectric.buildActivity(GuzhuangSucaiSelectActivity.class, in).setup();
        GuzhuangSucaiSelectActivity a = c.get();
        assertEquals(R.drawable.setface, shadowOf(a.titleFrag.titleRightImageView.getDrawable()).getCreatedFromResId());
        saveHead("guzhuang");
        // Pause and resume make the screen re-check the saved head and switch its title icon.
        c.pause().resume();
        assertEquals(R.drawable.changeface, shadowOf(a.titleFrag.titleRightImageView.getDrawable()).getCreatedFromResId());
        a.titleFrag.titleRightImageView.performClick();
        Intent i = goes(next(a), BianshenActivity.class);
        assertTrue(i.getBooleanExtra("IntentParam_JustChangeFace", false));
        assertEquals("guzhuang", i.getStringExtra("IntentParam_FaceUsingType"));
    }

    @Test // angle, per-axis scales and centre of a rotated inner rect (40x30 turned by atan(3/4))
    public void innerRectMath() {
        // The eight numbers are the corners (10,0), (50,30), (32,54) and (-8,24). The sides are
        // (40,30), of length 50, and (-18,24), of length 30.
        Sucai s = new Sucai("{\"innerrect\":\"10,0,50,30,32,54,-8,24\",\"xoffset\":7,\"yoffset\":9}");
        float[] r = s.getRotateScaleAndTransFromInnerRect(Bitmap.createBitmap(25, 10, Bitmap.Config.ARGB_8888), 2);
        // Angle atan2(30,40). Scales: 50 * 2 / 25 = 4 and 30 * 2 / 10 = 6, from the bitmap's 25 x
        // 10 size.
        assertArrayEquals(new float[]{(float) Math.atan2(3, 4), 4, 6}, r, 1e-4f);
        PointF p = s.getInnerRectCenter(2);
        // These values match the midpoint of opposite corners (10,0) and (32,54), which is
        // (21,27), times 2.
        assertEquals(42, p.x, 1e-4);
        assertEquals(54, p.y, 1e-4);
        s.innerrect = "1,2,3";
        assertNull(s.getRotateScaleAndTransFromInnerRect(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888), 2));
        // With fewer than eight numbers the transform is null, and the centre's x falls back to
        // xoffset 7 times 2 = 14.
        assertEquals(14, s.getInnerRectCenter(2).x, 1e-4);
    }

    @Test // a failed request shows the type's cached first page, or the network error without one
    public void failureFallsBackToCache() throws Exception {
        // The first, successful start caches the guzhuang page before the server path is broken.
        loaded(start(GuzhuangSucaiSelectActivity.class, new Intent()), 3);
        WsNetInterface.serverUrl += "/down";
        GuzhuangSucaiSelectActivity a = start(GuzhuangSucaiSelectActivity.class, new Intent());
        loaded(a, 3);
        assertEquals("sc203", a.gridItems.sucais.get(2).uuid);
        ShadowToast.reset();
        YingshiSucaiSelectActivity y = start(YingshiSucaiSelectActivity.class, new Intent());
        // The yingshi screen has no cached page here, so it shows the network error and an empty
        // grid.
        waitToast("网络连接失败,请检查您的网络");
        assertEquals(0, y.gridView.getRefreshableView().getAdapter().getCount());
    }
}
