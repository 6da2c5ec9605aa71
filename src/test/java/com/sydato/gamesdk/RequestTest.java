package com.sydato.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private final List<Object> mGot = new ArrayList<Object>();

    /** Keeps each reply's errno, or the error, and hands the response back. */
    private final Request.Callback mCall = new Request.Callback() {
        public void onRequestOpen(Request req) {}
        public void onResponse(Response res) {
            mGot.add(res.getErrno());
            // cycle returns the response to the pool that Response.obtain draws from, as
            // responsesArePooledByCycle shows.
            res.cycle();
        }
        public void onRequestError(Exception ex) {
            mGot.add(ex);
        }
    };

    private Map<String, String> last(int calls) throws InterruptedException {
        // Waiting on both counts means the server has the call and its callback has run before the
        // params are read.
        Phone.waitFor(() -> Phone.server.calls().size() == calls && mGot.size() == calls);
        return Phone.server.calls().get(calls - 1).params;
    }

    @Test
    public void getAndPostCarryTheirParamsAndTheConstantOnes() throws Exception {
        Phone.start(null);
        Request.addConstParam("k", "v");
        // The template fills a with the URL-encoded 'x y&z' and b with "" for null, and the server
        // decodes both back. _v arrives without being passed, as does the constant k.
        Request.rpcGet("device", "save", mCall, "a=?&b=?", "x y&z", null);
        Map<String, String> p = last(1);
        assertEquals("x y&z", p.get("a"));
        assertEquals("", p.get("b"));
        assertEquals("1", p.get("_v"));
        assertEquals("v", p.get("k"));

        // Setting a constant param to null drops it from later requests.
        Request.addConstParam("k", null);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("n", 5);
        Request.rpcPost("device", "save", mCall, data);
        p = last(2);
        assertEquals("5", p.get("n"));
        assertNull(p.get("k"));

        // rpcPostSync has answered by the time it returns, so the 404 for the unknown method is
        // already in mGot without waiting.
        Request.rpcPostSync("device", "nothing", mCall, data);
        assertEquals(404, mGot.get(2));
        // A non-ASCII value survives the encoding and decoding round trip.
        Request.rpcPost("device", "save", mCall, "m=?", "中文");
        assertEquals("中文", last(4).get("m"));
        // Template params are appended after the query already on the URL.
        Request.get(Phone.server.url() + "device/save?x=1", mCall, "y=?", 2);
        p = last(5);
        assertEquals("1", p.get("x"));
        assertEquals("2", p.get("y"));
        // A request built by hand sends the params given to setParam.
        Request r = Request.create(Phone.server.url() + "device/save", "get", mCall);
        r.setParam("c", 3);
        r.send(null);
        assertEquals("3", last(6).get("c"));
        Request.rpcPost("device", "save", mCall);
        last(7);
        // Every call except device/nothing reports errno 0.
        assertEquals("[0, 0, 404, 0, 0, 0, 0]", mGot.toString());
    }

    @Test
    public void uiCallbackAnswersOnTheUiThread() throws Exception {
        Phone.start(null);
        // UICallback methods run on the main thread. The exception thrown from onUIResponse
        // reaches onUIRequestError with its message, which gives the second entry.
        Request.rpcPost("device", "nothing", new Request.UICallback() {
            public void onUIResponse(Response res) {
                assertTrue(Util.isUIThread());
                mGot.add(res.getErrno() + " " + res.getMsg() + " " + res.isOk());
                throw new IllegalStateException("bad reply");
            }
            public void onUIRequestError(Exception ex) {
                mGot.add(ex.getMessage());
            }
        }, new HashMap<String, String>());
        Phone.waitFor(() -> mGot.size() == 2);
        assertEquals("[404 no such call: device/nothing false, bad reply]", mGot.toString());

        // Nothing answers on port 1 of loopback here, so the request fails with ConnectException
        // and onUIResponse is never called.
        Entry.getInstance().getAssetConfig().put("api_url", "http://127.0.0.1:1/");
        Request.rpcGet("device", "login", new Request.UICallback() {
            public void onUIResponse(Response res) {
                fail();
            }
            public void onUIRequestError(Exception ex) {
                mGot.add(ex);
            }
        }, new HashMap<String, String>());
        Phone.waitFor(() -> mGot.size() == 3);
        assertTrue(mGot.get(2) instanceof ConnectException);
    }

    @Test
    public void responseReadsItsReplyAndHeaders() throws Exception {
        Phone.start(null);
        List<Headers> got = new ArrayList<Headers>();
        // errno 3 makes isOk false. rst comes back from getDataAsString, and data, a header row
        // plus one row, becomes the data set and the first row.
        HttpServer s = Phone.reply("{\"errno\":3,\"msg\":\"m\",\"rst\":\"r\",\"data\":[[\"id\",\"n\"],[\"a\",7]]}", got);
        final Response[] kept = new Response[1];
        Request r = Request.create("http://127.0.0.1:" + s.getAddress().getPort() + "/x", "get", new Request.Callback() {
            public void onRequestOpen(Request req) {}
            public void onResponse(Response res) {
                kept[0] = res;
            }
            public void onRequestError(Exception ex) {}
        }).setHeader("X-Game", "bawang");
        r.send(null);
        Phone.waitFor(() -> kept[0] != null);
        s.stop(0);
        Response res = kept[0];
        assertEquals("bawang", got.get(0).getFirst("X-Game"));
        assertEquals(200, res.getStatusCode());
        assertEquals("yes", res.getHeader("X-Reply"));
        assertEquals(3, res.getErrno());
        assertFalse(res.isOk());
        assertEquals("m", res.getMsg());
        assertEquals("r", res.getDataAsString());
        assertEquals(7, res.getRow().getInt("n"));
        assertEquals("a", res.getDataSet().getId());
        assertSame(r, res.getRequest());
        res.cycle();
    }

    @Test
    public void abortedRequestGetsNoResponse() throws Exception {
        Phone.start(null);
        Request r = Request.create(Phone.server.url() + "device/save", Request.GET, mCall);
        // A request aborted before send never calls back. The sleep gives any stray reply time to
        // arrive.
        r.abort();
        r.send(null);
        Thread.sleep(300);
        assertTrue(r.isAbort());
        assertTrue(mGot.isEmpty());
    }

    @Test
    public void responsesArePooledByCycle() throws Exception {
        Phone.start(null);
        String url = Phone.server.url() + "device/save";
        List<Response> held = new ArrayList<Response>();
        // Ten responses stay out of the pool. The one cycled next is what the following obtain
        // hands back.
        for (int i = 0; i < 10; i++) {
            held.add(Response.obtain(Request.create(url, Request.GET, null)));
        }
        Response a = Response.obtain(Request.create(url, Request.GET, null));
        a.cycle();
        Response b = Response.obtain(Request.create(url, Request.GET, null));
        assertSame(a, b);
        // checkMemoryLeak throws while responses are still held outside the pool.
        try {
            Response.checkMemoryLeak();
            fail();
        } catch (RuntimeException expected) {
        }
        b.cycle();
        held.forEach(Response::cycle);
        try {
            // create accepts "PUT", but getConnector throws for it.
            Request.create(url, "PUT", null).getConnector();
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
