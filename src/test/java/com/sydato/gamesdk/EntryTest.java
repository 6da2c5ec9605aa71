/*
 * Checks Entry as the SDK's hub: its component registry and the track id, taken from the asset
 * config or the stored config. It also covers the event bus with saved state and once-only events,
 * network state from connectivity broadcasts, exit handling, the text-valued Configer, and crash
 * reports posted to device/error. Observers built by recorder append "name:data" to mSeen, so each
 * event test asserts the exact order of deliveries as one list string.
 */
package com.sydato.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sydato.gamesdk.pay.Pay;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    private final List<String> mSeen = new ArrayList<String>();

    private Entry.EventObserver recorder(final String name) {
        return new Entry.EventObserver() {
            public void onReceive(String evt, Object src, Object data) {
                mSeen.add(name + ":" + data);
            }
        };
    }

    @Test
    public void appStartsTheEntryWithItsComponentsAndTrackId() throws Exception {
        Phone.start(null);
        Entry e = Entry.getInstance();
        assertTrue(e.getComponent("User") instanceof User);
        assertTrue(e.getComponent("pay") instanceof Pay);
        // The same track id, 1001, later goes out as the _tid param of the error report.
        assertEquals(1001, e.getTrackId());
        assertTrue(e.isNetworkAvaliable());
        CrashReport.getInstance().reportError("no sound");
        Phone.waitFor(() -> Phone.calls("device/error").size() == 1);
        assertEquals("1001", Phone.calls("device/error").get(0).params.get("_tid"));
    }

    @Test
    public void storedTrackIdWinsOverTheAssetOne() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored track id is set before ready, and ready then prefers it to the asset value,
        // giving 7 instead of 1001.
        Entry.getInstance().getConfiger().setCfg("track_id", 7);
        Entry.ready(app);
        assertEquals(7, Entry.getInstance().getTrackId());
    }

    @Test
    public void crashReportSendsTheStackTrace() throws Exception {
        Phone.start(null);
        CrashReport.getInstance().report(new IllegalStateException("boom"));
        Phone.waitFor(() -> Phone.calls("device/error").size() == 1);
        String c = Phone.calls("device/error").get(0).params.get("c");
        assertTrue(c, c.startsWith("sdkver1,model:"));
        // The report body starts with the SDK version and model and names the app's package and
        // version. It also holds the exception's stack trace, with this test class as its first
        // frame.
        assertTrue(c, c.contains("Bawang,package:com.sydato.bawang, version:1"));
        assertTrue(c, c.contains("java.lang.IllegalStateException: boom\n\tat com.sydato.gamesdk.EntryTest"));

        // With the network off, reportError sends nothing: after a short pause the server still
        // has only the first call.
        Phone.network(false);
        CrashReport.getInstance().reportError("offline");
        Thread.sleep(200);
        assertEquals(1, Phone.calls("device/error").size());
    }

    @Test
    public void savedStateIsReplayedToLateObservers() {
        Entry e = Entry.getInstance();
        Object src = new Object();
        // Saved fires keep only the last data per event, so a late observer of score gets 2 once.
        // The unsaved plain event is never replayed to b.
        e.fire("score", src, 1, true);
        e.fire("score", src, 2, true);
        e.fire("plain", src, 3, false);
        e.on("score", recorder("a"));
        e.on("plain", recorder("b"));
        assertEquals("[a:2]", mSeen.toString());
        // Firing a saved event again from a different source throws IllegalArgumentException.
        try {
            e.fire("score", new Object(), 4, true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void fireOnceDropsItsObservers() {
        Entry e = Entry.getInstance();
        e.on("go", recorder("a"));
        // This observer registers a new one while the first fireOnce runs. That fire drops a and
        // itself, so the second fire reaches only the newcomer.
        e.on("go", (evt, src, data) -> e.on("go", recorder("again")));
        e.fireOnce("go", this, 1, true);
        e.fireOnce("go", new Object(), 2, true);
        assertEquals("[a:1, again:2]", mSeen.toString());
        // Because the last fireOnce saved its data, an observer added afterwards is called at once
        // with 2.
        e.on("go", recorder("late"));
        assertEquals("[a:1, again:2, late:2]", mSeen.toString());
    }

    @Test
    public void observersAddedOrRemovedDuringFireCountFromTheNextFire() {
        final Entry e = Entry.getInstance();
        // The self-removing observer runs only on the first fire, and c, added during it, only
        // from the second. b, registered twice, is delivered once per fire.
        e.on("tick", new Entry.EventObserver() {
            public void onReceive(String evt, Object src, Object data) {
                mSeen.add("self:" + data);
                e.on("tick", recorder("c"));
                e.removeEventObserver("tick", this);
            }
        });
        Entry.EventObserver b = recorder("b");
        e.on("tick", b);
        e.on("tick", b);
        e.fire("tick", this, 1, false);
        e.fire("tick", this, 2, false);
        assertEquals("[self:1, b:1, b:2, c:2]", mSeen.toString());
    }

    @Test
    public void connectivityBroadcastFiresNetworkState() {
        Entry e = Entry.getInstance();
        e.on(Entry.EVT_NETWORK_STATE_CHANGED, recorder("net"));
        // Phone.network swaps the active NetworkInfo and sends the connectivity broadcast. mSeen
        // ends with one more entry than the two changes, starting from 1 before the network goes
        // down.
        Phone.network(false);
        assertFalse(e.isNetworkAvaliable());
        Phone.network(true);
        assertTrue(e.isNetworkAvaliable());
        assertEquals("[net:1, net:0, net:1]", mSeen.toString());
    }

    @Test
    public void exitAndTryExitAskTheComponents() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Entry.ready(a);
        Entry e = Entry.getInstance();
        // With no component answering true, tryExit is false. Registering one whose tryExit
        // returns true makes it true, and Entry.exit reaches that component's onExit.
        assertFalse(e.tryExit(a));
        e.regComponent("quitter", new Entry.Component() {
            public void onApplicationConnected(Entry entry) {}
            public void onActivityConnected(Entry entry) {}
            public void onExit() { mSeen.add("exit"); }
            public void exec(Context ctx, Intent extra, Entry.Callback cb) {}
            public boolean tryExit(Activity ui) { return true; }
        });
        assertTrue(e.tryExit(a));
        Entry.exit();
        assertEquals("[exit]", mSeen.toString());
        try {
            // Executing a component name that was never registered throws.
            Entry.exec("none", a, new Intent(), null);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void configerKeepsValuesAsText() {
        Entry.Configer cfg = Entry.getInstance().getConfiger();
        // Configer keeps values as text: a number reads back as its decimal string and parses on
        // getInt or getFloat. Setting null removes the key so the defaults return. Text that is
        // not a number makes getInt throw NumberFormatException.
        cfg.setCfg("n", 12);
        cfg.setCfg("f", 1.5f);
        assertEquals("12", cfg.getString("n", null));
        assertEquals(12, cfg.getInt("n", 0));
        assertEquals(1.5f, cfg.getFloat("f", 0), 0);
        cfg.setCfg("n", null);
        assertEquals(3, cfg.getInt("n", 3));
        assertNull(cfg.getString("n", null));
        cfg.setCfg("t", "x");
        try {
            cfg.getInt("t", 0);
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
