/*
 * Checks the base layer. Beans parsed from JSON strings must handle lenient JSON (single quotes,
 * unquoted keys), numbers given as text and nested lists, and must fail softly on bad input.
 * WsNetInterface GET and POST requests must reach the server and call back on the main looper.
 * send() issues a request and waits until either callback has run.
 */
package com.milelin.base;

import static org.junit.Assert.*;

import android.os.Looper;

import com.loopj.android.http.RequestParams;
import com.milelin.agao.AppTest;
import com.milelin.agao.TestActivity;
import com.milelin.agao.beans.*;
import com.milelin.base.net.WsNetInterface;

import org.apache.http.Header;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

public class BaseLayerTest extends AppTest {
    static class H extends WsNetInterface.AsyncStringHandler {
        String ok, err;
        /**
         * main starts true and is ANDed on every callback, so one callback off the main looper
         * leaves it false.
         */
        boolean main = true;
        public void onSuccess(int s, Header[] h, String c) { main &= Looper.myLooper() == Looper.getMainLooper(); ok = c; }
        /**
         * "" + e turns even a null throwable into the text "null", so err is set on every failure
         * and send()'s wait ends.
         */
        public void onFailure(int s, Header[] h, String c, Throwable e) { main &= Looper.myLooper() == Looper.getMainLooper(); err = "" + e; }
    }

    H send(boolean post, String path, RequestParams p) throws Exception {
        final H h = new H();
        if (post) WsNetInterface.post_req(RuntimeEnvironment.getApplication(), path, p, h);
        else WsNetInterface.get_req(RuntimeEnvironment.getApplication(), path, p, h);
        waitFor(() -> h.ok != null || h.err != null);
        assertTrue(h.main);
        return h;
    }

    @Test // nested bean, lists of beans with lists inside, numbers (also as text) into int and String, booleans
    public void beanFillsNestedBeansAndLists() {
        // favorcount '7' is text yet lands in an int. The second pic has no favored field, and the
        // null element stays null in the list.
        UserPicSlideList l = new UserPicSlideList("{success:'true',tip:'t',pics:[{uuid:'a',favorcount:3,favored:1},"
                + "{uuid:'b',favorcount:'7'},null],sliders:[{name:'s',targeturl:'/x'}]}");
        assertTrue(l.isResultSuccess());
        assertEquals("t", l.getShowTip());
        assertEquals(3, l.pics.size());
        assertEquals("a", l.pics.get(0).uuid);
        assertEquals(3, l.pics.get(0).favorcount);
        assertTrue(l.pics.get(0).isFavored());
        assertEquals(7, l.pics.get(1).favorcount);
        assertFalse(l.pics.get(1).isFavored());
        assertNull(l.pics.get(2));
        assertEquals("/x", l.sliders.get(0).targeturl);
        AppData d = new AppData("{\"success\":true,\"user\":{\"name\":\"n\",\"session\":\"s1\"}}");
        assertEquals("n", d.user.name);
        assertTrue(d.isUserLogin());
        assertNull(d.launchlink);
        // The numeric id 12 becomes the String "12", and success:false still fills the list.
        SucaiAndCatList c = new SucaiAndCatList("{success:false,list:[{name:'c',sucais:[{id:12,width:120}]}]}");
        assertFalse(c.isResultSuccess());
        Sucai s = c.list.get(0).sucais.get(0);
        assertEquals("12", s.id);
        assertEquals(120, s.width);
    }

    @Test // empty, null, bad or wrongly shaped json: not a success, never a throw
    public void beanFailsSoftly() {
        // The inputs are empty, null, broken JSON, a top-level array and HTML. None of them
        // throws, and each leaves success false, tip "" and pics null.
        for (String j : new String[]{"", null, "{bad", "[1]", "<html>"}) {
            UserPicSlideList l = new UserPicSlideList(j);
            assertFalse(l.isResultSuccess());
            assertEquals("", l.getShowTip());
            assertNull(l.pics);
        }
        // A user given as a string is dropped, so the result succeeds but nobody is logged in.
        AppData d = new AppData("{success:true,user:'x'}");
        assertTrue(d.isResultSuccess());
        assertNull(d.user);
        assertFalse(d.isUserLogin());
        UserPicSlideList l = new UserPicSlideList("{success:true,pics:{},sliders:['x']}");
        assertNull(l.pics);
        assertFalse(l.sliders.get(0).isResultSuccess());
        // A width that is not a number does not abort the item, and the absent uuid stays null.
        assertNull(new SucaiList("{success:true,sucais:[{width:'wide'}]}").sucais.get(0).uuid);
    }

    @Test // GET with params and POST reach the stand-in server; answers arrive on the main looper
    public void getAndPostReachServer() throws Exception {
        RequestParams p = new RequestParams();
        // The server pages four pics at a time, so page 1 skips the first four. Its first pic is
        // the fifth, p5, and two remain.
        p.put("page", "1");
        UserPicSlideList l = new UserPicSlideList(send(false, "/api/homelist", p).ok);
        assertTrue(l.isResultSuccess());
        assertEquals(2, l.pics.size());
        assertEquals("p5", l.pics.get(0).uuid);
        TestActivity.TestBean t = new TestActivity.TestBean(send(true, "/api/posttest", null).ok);
        assertTrue(t.isResultSuccess());
        assertEquals("测试一", t.items.get(0).name);
        assertEquals("第二条", t.items.get(1).desc);
    }

    @Test // server down: onFailure on the main looper, no success
    public void serverDownFails() throws Exception {
        // Binding port 0 picks a free port, and closing it at once leaves a port with no listener,
        // so the request fails.
        ServerSocket ss = new ServerSocket(0);
        WsNetInterface.serverUrl = "http://127.0.0.1:" + ss.getLocalPort();
        ss.close();
        assertNull(send(false, "/api/homelist", null).ok);
    }
}
