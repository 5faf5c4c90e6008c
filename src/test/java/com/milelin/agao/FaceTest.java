/*
 * Drives the face flows end to end against the per-test server. The tests take a photo in
 * BianshenActivity by camera or gallery, step through the guide screens, edit in one-tap mode with
 * a random onekey material, and check that Bianshen2Activity composes a given material. Helpers
 * read private fields by reflection, write PNG images, advance the main looper by set times and
 * press save to collect the exported file. The static one-tap material list is cleared before each
 * test, so a list cached by one test never hides another test's fetch.
 */
package com.milelin.agao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.onetap.FaceGuideActivity;
import com.milelin.agao.onetap.OnetapEditActivity;
import com.milelin.agao.onetap.OnetapGuideActivity;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.views.StickerItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

public class FaceTest extends AppTest {
    @Before
    public void reset() { OnetapEditActivity.onetapSucais = null; }

    static Object f(Object o, String name) throws Exception {
        // Searches from the object's class up through its superclasses. A misspelt name runs the
        // search past Object and fails the test with an exception.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            try { Field fd = c.getDeclaredField(name); fd.setAccessible(true); return fd.get(o); } catch (NoSuchFieldException e) { }
    }

    /**
     * Makes a 300x400 image that is fully transparent, since band 0 colours no pixel.
     */
    static File png(File file) throws Exception { return img(file, 300, 400, 0, 0); }

    /**
     * Writes the image under the app's external files directory, as the file a gallery result
     * points to.
     */
    static File png(Context a, String name) throws Exception { return png(new File(a.getExternalFilesDir(null), name)); }

    /**
     * Asserts that the intent targets c and returns it, so the check and the use share one
     * expression.
     */
    static Intent is(Class<?> c, Intent i) { assertEquals(c.getName(), i.getComponent().getClassName()); return i; }

    static void galleryConfirm(BianshenActivity a) throws Exception {
        a.findViewById(R.id.face_edit_gallery).performClick();
        Intent g = next(a);
        assertEquals(Intent.ACTION_GET_CONTENT, g.getAction());
        // The gallery result carries a file uri to a freshly written PNG as the chosen picture.
        shadowOf(a).receiveResult(g, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(a, "g.png"))));
        assertTrue(a.faceEditFrag.faceView.hasPhoto());
        a.findViewById(R.id.face_edit_confirm).performClick();
        // The helper returns only once confirming has finished the activity.
        waitFor(() -> a.isFinishing());
    }

    /**
     * idleFor advances the main looper's clock by ms and runs the tasks that fall due, so delayed
     * posts fire without real waiting.
     */
    static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * The timings pin the edit screen's startup: no material may be in use after 2.4 s, and the
     * head sticker must appear once 2.6 s have passed.
     */
    static StickerItem head(Activity a) throws Exception {
        idle(2400);
        assertNull(f(a, "usingsucai"));
        idle(200);
        waitFor(() -> f(a, "bottomStickerItem") != null);
        return (StickerItem) f(a, "bottomStickerItem");
    }

    static File save(Activity a) throws Exception {
        while (next(a) != null);
        a.findViewById(R.id.onetap_edit_saveshare).performClick();
        // The share screen may start some time after the click, so the test waits for it instead
        // of reading it at once.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The share screen's extra names the exported file; a non-empty file shows that the export
        // was written.
        File out = new File(is(NewShareActivity.class, next(a)).getStringExtra("IntentParam_ShareFile"));
        assertTrue(out.length() > 0);
        return out;
    }

    @Test // guide once, help again, camera via FileProvider; confirm saves cut head + type default, opens Bianshen2
    public void bianshenCameraConfirm() throws Exception {
        Intent in = new Intent().putExtra("IntentParam_FaceUsingType", "guzhuang");
        BianshenActivity a = start(BianshenActivity.class, in);
        // The first start opens the face guide, because its shown flag is not set yet.
        is(FaceGuideActivity.class, next(a));
        FaceGuideActivity g = start(FaceGuideActivity.class, null);
        g.findViewById(R.id.faceguide_button).performClick();
        // The guide button closes the guide and sets face_guide_showed, so a second
        // BianshenActivity starts no guide.
        assertTrue(g.isFinishing() && PreferenceManager.getDefaultSharedPreferences(g).getBoolean("face_guide_showed", false));
        assertNull(next(start(BianshenActivity.class, in)));
        // The help button opens the guide again even after it was marked as shown.
        a.findViewById(R.id.bianshen_help).performClick();
        is(FaceGuideActivity.class, next(a));
        a.findViewById(R.id.title_right_iv).performClick();
        Intent cam = next(a);
        Uri uri = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content uri from a FileProvider, not a file uri.
        assertEquals("content", uri.getScheme());
        // The photo is written to the file behind the provider path before the camera result is
        // delivered.
        png(new File(uri.getPath().substring(5)));
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        assertTrue(a.faceEditFrag.faceView.hasPhoto());
        a.findViewById(R.id.face_edit_confirm).performClick();
        waitFor(() -> a.isFinishing());
        Intent n = is(Bianshen2Activity.class, next(a));
        assertEquals("guzhuang", n.getStringExtra("IntentParam_FaceUsingType"));
        File head = AgaoConfig.getEdtingFile(a);
        assertEquals(head.getAbsolutePath(), n.getStringExtra("IntentParam_BitmapPath"));
        // The saved head is 0.4 of the face view's width, so a 1080-pixel face view gives a
        // 432-pixel head.
        assertEquals(Math.round(0.4f * a.faceEditFrag.faceView.getWidth()), BitmapFactory.decodeFile(head.getPath()).getWidth());
        // Equal lengths show that the same head was also saved as the default head for the
        // "guzhuang" type.
        assertEquals(head.length(), AgaoConfig.userDefaultCutHeadTypeSaveFile(a, "guzhuang").length());
    }

    @Test // no photo: face view's message; cancelled camera: none; just-change: saves, no default head, finishes
    public void bianshenNoPhotoAndJustChange() throws Exception {
        BianshenActivity a = start(BianshenActivity.class, new Intent().putExtra("IntentParam_JustChangeFace", true));
        // Discards the intent started on creation, which is the face guide on a first run.
        next(a);
        a.findViewById(R.id.face_edit_confirm).performClick();
        // Confirming without a photo shows the face view's message and does nothing else.
        assertEquals("请先选择照片", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.title_right_iv).performClick();
        shadowOf(a).receiveResult(next(a), Activity.RESULT_CANCELED, null);
        // A cancelled camera result leaves the face view without a photo.
        assertFalse(a.faceEditFrag.faceView.hasPhoto());
        galleryConfirm(a);
        // In just-change mode, confirming starts no further screen.
        assertNull(next(a));
        assertTrue(AgaoConfig.getEdtingFile(a).length() > 0);
        // Only the editing file is saved; the head directory stays empty, so no default head was
        // written.
        assertEquals(0, AgaoConfig.headSaveDir(a).list().length);
    }

    @Test // tab 2: guide -> face(onetap) -> random onekey, head in inner rect, change, beautify, save, home
    public void onetapChain() throws Exception {
        OnetapGuideActivity g = start(OnetapGuideActivity.class, null);
        g.findViewById(R.id.onetap_guide_button).performClick();
        // The guide button's intent opens the face screen in its one-tap mode.
        BianshenActivity b = start(BianshenActivity.class, next(g));
        galleryConfirm(b);
        // The test starts OnetapEditActivity with the very intent that the face screen started
        // after confirming.
        OnetapEditActivity a = start(OnetapEditActivity.class, is(OnetapEditActivity.class, next(b)));
        StickerItem item = head(a);
        Sucai s = (Sucai) f(a, "usingsucai");
        // The first material is a onekey one, already stored at its localpath.
        assertEquals("onekey", s.sucaitype);
        assertTrue(new File(s.localpath).exists());
        // The scale is the container width over 120; a 360-pixel container gives 3.
        float scale = a.findViewById(R.id.onetap_imgContainer).getWidth() / 120f;
        PointF c = s.getInnerRectCenter(scale);
        // The head bitmap's centre, mapped through its matrix, must land within half a pixel of
        // the inner rect's centre.
        float[] p = {item.getShowBitmap().getWidth() / 2, item.getShowBitmap().getHeight() / 2};
        item.matrix.mapPoints(p);
        assertEquals(c.x, p[0], 0.5f);
        assertEquals(c.y, p[1], 0.5f);
        Field cf = WsNetInterface.class.getDeclaredField("client");
        cf.setAccessible(true);
        // The shared client's thread pool counts every request submitted, so an unchanged task
        // count shows the second screen sent none.
        var pool = (ThreadPoolExecutor) ((AsyncHttpClient) cf.get(null)).getThreadPool();
        long sent = pool.getTaskCount();
        // A second screen opened with the same intent reuses the static material list.
        head(start(OnetapEditActivity.class, new Intent(a.getIntent()))); // opened again: the cached list, no fetch
        assertEquals(sent, pool.getTaskCount());
        a.findViewById(R.id.onetap_edit_change).performClick();
        // Change swaps in a new head item and a material with a different uuid.
        waitFor(() -> f(a, "bottomStickerItem") != item);
        assertNotEquals(s.uuid, ((Sucai) f(a, "usingsucai")).uuid);
        a.findViewById(R.id.onetap_edit_beautify).performClick();
        assertTrue(a.findViewById(R.id.onetap_adjust_panel).isShown());
        ((SeekBar) a.findViewById(R.id.adjust_bright)).setProgress(150);
        ColorMatrix m = new ColorMatrix();
        ((ColorMatrixColorFilter) ((StickerItem) f(a, "bottomStickerItem")).bitmappaint.getColorFilter()).getColorMatrix(m);
        assertEquals(50f, m.getArray()[4], 0.01f);
        File out = save(a);
        // One-tap exports go to the output directory, and the latest toast is the save message.
        assertEquals(AgaoConfig.outFileDir(a), out.getParentFile());
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // The title's right button leads home to MainActivity.
        a.findViewById(R.id.title_right_iv).performClick();
        is(MainActivity.class, next(a));
    }

    /**
     * Pixels within band of any edge get color, and the rest stay 0, which is fully transparent in
     * TYPE_INT_ARGB. A 100x100 image with band 50 is coloured throughout, since each pixel lies
     * within 50 of some edge.
     */
    static File img(File f, int w, int h, int band, int color) throws Exception { // color inside a band, clear within
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                if (x < band || y < band || x >= w - band || y >= h - band) b.setRGB(x, y, color);
        // Parent directories are made so callers can write into a fresh files or material
        // directory.
        f.getParentFile().mkdirs();
        ImageIO.write(b, "png", f);
        return f;
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // the given material composed and saved, head on its inner rect; none: message, closes
    public void bianshen2ComposesGivenSucai() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The head is a solid green 100x100 image.
        Intent in = new Intent().putExtra("IntentParam_BitmapPath", img(new File(app.getFilesDir(), "h.png"), 100, 100, 50, 0xff00ff00).getPath());
        Bianshen2Activity e = start(Bianshen2Activity.class, new Intent(in));
        idle(2600);
        // With no material in the intent, the screen shows its empty-material message after the
        // startup delay and finishes.
        assertEquals("素材为空", ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());
        // 3:4 material, 120x180 rect; 4:3 material, 100x60 rect turned 30 degrees: the head (100x100) fills it by its longer side
        String[] rect = {"120,150,240,150,240,330,120,330", "171.70,99.02,258.30,149.02,228.30,200.98,141.70,150.98"};
        // Each row holds the material width and height, the inner rect's centre x and y, and the
        // expected head area. The first rect spans 120..240 by 150..330, with centre (180, 240),
        // and the head fills 180x180. The second rect's corners average to (200, 150), and its
        // sides are 100 and 60, so the head stays 100x100.
        int[][] m = {{360, 480, 180, 240, 180 * 180}, {400, 300, 200, 150, 100 * 100}};
        for (int k = 0; k < 2; k++) {
            Sucai s = new Sucai("{\"uuid\":\"sc10" + k + "\",\"id\":\"10" + k + "\",\"url\":\"/img/sc/10" + k + ".png\",\"sucaitype\":\"shape\","
                    + "\"width\":" + m[k][0] + ",\"height\":" + m[k][1] + ",\"innerrect\":\"" + rect[k] + "\"}");
            // The material has a red frame 20 pixels wide and is clear inside, so (5, 5) reads red
            // and the inner rect's centre reads the head's green.
            img(s.getSucaiFileWithUrl(app), m[k][0], m[k][1], 20, 0xffff0000);
            s.settoIntent(in);
            Bianshen2Activity a = start(Bianshen2Activity.class, in.putExtra("IntentParam_TitleName", "T"));
            assertEquals("T", ((TextView) a.findViewById(R.id.title_tv)).getText().toString());
            // With a given material, the change button is hidden.
            assertFalse(a.findViewById(R.id.onetap_edit_change).isShown());
            head(a);
            File out = save(a);
            // Bianshen2 exports go to the head directory, unlike one-tap exports.
            assertEquals(AgaoConfig.headSaveDir(a), out.getParentFile());
            Bitmap b = BitmapFactory.decodeFile(out.getPath());
            assertEquals(Color.RED, b.getPixel(5, 5));
            assertEquals(Color.GREEN, b.getPixel(m[k][2], m[k][3]));
            long n = 0, sx = 0, sy = 0;
            for (int x = 0; x < b.getWidth(); x++)
                for (int y = 0; y < b.getHeight(); y++)
                    if (Color.green(b.getPixel(x, y)) > 127 && Color.red(b.getPixel(x, y)) < 128) { n++; sx += x; sy += y; }
            // The head pixels' mean must lie within 2 of the inner rect's centre, and their count
            // within 3% of the expected area, so 10000 give or take 300 for the turned rect.
            assertEquals(m[k][2], sx / (float) n, 2);
            assertEquals(m[k][3], sy / (float) n, 2);
            assertEquals(m[k][4], n, m[k][4] * 0.03);
        }
    }
}
