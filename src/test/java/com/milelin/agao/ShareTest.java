/*
 * Robolectric tests of NewShareActivity, each opened on a freshly written 6x4 PNG in the app's
 * files directory. They cover publishing to the server's home list, the login checks, ACTION_SEND
 * shares to fake installed apps, the toasts when apps are missing, and how onResp maps result
 * codes to toasts. click() re-enables butterknife's static debounce flag before each click. Server
 * state is checked by reading raw bytes straight from WsNetInterface.serverUrl with java.net.URL.
 */
package com.milelin.agao;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelin.base.net.WsNetInterface;
import com.tencent.mm.sdk.openapi.BaseResp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import javax.imageio.ImageIO;

public class ShareTest extends AppTest {
    /**
     * Writes a blank image to the same path on every call, replacing the earlier file.
     */
    File png() throws Exception {
        File f = new File(getApplication().getFilesDir(), "share.png");
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    NewShareActivity open() throws Exception {
        return start(NewShareActivity.class, new Intent().putExtra("IntentParam_ShareFile", png().getPath()));
    }

    /**
     * Checks an intent back to MainActivity on tab 0, with the member-centre flag equal to mem.
     */
    static void home(Intent i, boolean mem) {
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(0, i.getIntExtra("IntentParam_SelectTabIdx", -1));
        assertEquals(mem, i.getBooleanExtra("IntentParam_OpenMemCenter", false));
    }

    static void click(View v) throws Exception { // re-arms butterknife's debounce, lost in test resets
        // The flag is a private static field, so it is set by reflection for all views at once.
        Field f = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        f.setAccessible(true);
        f.set(null, true);
        v.performClick();
    }

    static byte[] get(String p) throws Exception {
        // Reads the bytes over plain java.net, bypassing the app's own networking, so the check
        // sees exactly what the server stores.
        return new URL(WsNetInterface.serverUrl + p).openStream().readAllBytes();
    }

    @Test // picture shown; no file: error toast and close
    public void showsPictureOrCloses() throws Exception {
        ImageView iv = open().imageView;
        waitFor(() -> iv.getDrawable() != null);
        NewShareActivity a = start(NewShareActivity.class, new Intent());
        waitToast("内部错误");
        assertTrue(a.isFinishing());
    }

    @Test // upload passes the MD5 check, heads the home list; back home to member centre
    public void publishJoinsHomeList() throws Exception {
        login("t7");
        NewShareActivity a = open();
        click(a.publishView);
        waitToast("成功发布到美梦相机");
        home(next(a), true);
        // The first entry of the server's home list must be the upload that was just made.
        JSONObject p = new JSONObject(new String(get("/api/homelist"))).getJSONArray("pics").getJSONObject(0);
        assertEquals("t7", p.getString("uname"));
        // The stored picture's bytes must equal the file that was uploaded.
        assertArrayEquals(Files.readAllBytes(png().toPath()), get(p.getString("picurl")));
    }

    @Test // guest: login prompt; bad session: the server's tip, stays
    public void publishRefused() throws Exception {
        AgaoConfig.saveAppdata(getApplication(), "");
        NewShareActivity a = open();
        click(a.publishView);
        // A guest gets a confirm dialog titled 请先登录 instead of an upload.
        assertEquals("请先登录", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mconfirm_dlg_title_tv)).getText().toString());
        AgaoConfig.saveAppdata(a, "{\"success\":true,\"user\":{\"name\":\"t7\",\"session\":\"bad\"}}");
        click(a.publishView);
        waitToast("请先登录");
        // Neither refusal starts another screen.
        assertNull(next(a));
    }

    static void install(ComponentName c) throws Exception {
        IntentFilter f = IntentFilter.create(Intent.ACTION_SEND, "image/*");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test // each installed app gets an ACTION_SEND of the picture; WeChat's friend and moments screens by class
    public void sharesToApps() throws Exception {
        String[] pk = {"com.tencent.mm", "com.tencent.mm", "com.tencent.mobileqq", "com.qzone", "com.sina.weibo"};
        String[] cl = {"com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI", null, null, null};
        // The two WeChat entries get their exact screen classes. The others get the package name
        // plus ".Share".
        for (int k = 0; k < 5; k++) install(new ComponentName(pk[k], k < 2 ? cl[k] : pk[k] + ".Share"));
        NewShareActivity a = open();
        View[] v = {a.wxFriendShareView, a.wxPublicShareView, a.qqShareView, a.qzoneShareView, a.weiboShareView};
        for (int k = 0; k < 5; k++) {
            click(v[k]);
            Intent i = next(a);
            assertEquals(Intent.ACTION_SEND, i.getAction());
            assertEquals(pk[k], i.getPackage());
            // For QQ, Qzone and Weibo the expected class is null, so the intent may name only the
            // package and carry no component.
            assertEquals(cl[k], i.getComponent() == null ? null : i.getComponent().getClassName());
            // The picture goes out as a content URI, and its bytes are read back through the
            // activity's resolver.
            Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", u.getScheme());
            InputStream in = a.getContentResolver().openInputStream(u);
            assertArrayEquals(Files.readAllBytes(png().toPath()), in.readAllBytes()); // unclosed: close() fails here
        }
        waitToast("发送成功");
    }

    @Test // not installed: toasts / QQ's code; onResp maps the codes
    public void notInstalledAndCodes() throws Exception {
        NewShareActivity a = open();
        click(a.wxFriendShareView);
        waitToast("未安装微信");
        click(a.weiboShareView);
        waitToast("未安装微博");
        click(a.qzoneShareView);
        // No app is registered in this test. Qzone's missing app shows up as the refused-send
        // toast.
        waitToast("发送被拒绝");
        assertNull(next(a));
        // Pairs of result code and expected toast, read two at a time. The unlisted code -3 falls
        // through to a message that includes the code and errStr "x".
        String[] m = {"0", "发送成功", "-2", "发送取消", "-4", "发送被拒绝", "-3", "发送返回 -3,x"};
        for (int k = 0; k < 8; k += 2) {
            BaseResp r = new BaseResp();
            r.errCode = Integer.parseInt(m[k]);
            r.errStr = "x";
            a.onResp(r);
            waitToast(m[k + 1]);
        }
    }

    @Test // title's right button: back to the home tab
    public void titleRightGoesHome() throws Exception {
        NewShareActivity a = open();
        click(a.findViewById(R.id.title_right_bt));
        home(next(a), false);
    }
}
