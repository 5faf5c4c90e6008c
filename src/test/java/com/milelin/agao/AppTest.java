/*
 * Starts a fresh server for each test, with port 0, and points WsNetInterface.serverUrl at the
 * port it reports, so every app request in the test reaches that server. The server stops after
 * the test. HTTP answers arrive through the main looper, so waitFor keeps idling the looper
 * between short sleeps until a condition holds. start, next and login drive activities and sign a
 * user in through the same server.
 */
package com.milelin.agao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.milelin.base.net.WsNetInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import agaoserver.AgaoServer;

/** Base of the app's tests: a fresh stand-in server in-process for each test, and helpers to wait on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static AgaoServer server;

    @Before
    public void startServer() {
        server = AgaoServer.start(0);
        WsNetInterface.serverUrl = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds with at least 20 ms of sleep give the 10 s limit. Each round idles the looper
        // first, so a condition met once pending tasks run passes without sleeping.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    public static void waitToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity that the given one started last. */
    public static Intent next(Activity a) {
        // Each call consumes the intent it returns and gives null once none remain.
        return shadowOf(a).getNextStartedActivity();
    }

    public static void login(String name) throws Exception {
        final String[] ans = new String[1];
        WsNetInterface.get_req(RuntimeEnvironment.getApplication(), "/api/login?name=" + name, null,
                new WsNetInterface.AsyncStringHandler() {
                    public void onSuccess(int s, org.apache.http.Header[] h, String c) { ans[0] = c; }
                    public void onFailure(int s, org.apache.http.Header[] h, String c, Throwable e) { ans[0] = ""; }
                });
        // A failed request stores an empty answer, so the wait still ends and saveAppdata gets an
        // empty string.
        waitFor(() -> ans[0] != null);
        AgaoConfig.saveAppdata(RuntimeEnvironment.getApplication(), ans[0]);
    }
}
