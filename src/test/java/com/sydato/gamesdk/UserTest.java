/*
 * Checks User's login flow once Entry is ready with an activity. A first login saves the device
 * and fires EVT_LOGIN with true, and a known device keeps the server's track id and fires with
 * null. Failed logins retry a bounded number of times, then succeed once the network comes back.
 * activityReady subscribes to EVT_LOGIN before readying Entry, so mLogins records every login
 * payload.
 */
package com.sydato.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private final List<Object> mLogins = new ArrayList<Object>();

    private User activityReady() {
        Entry.getInstance().on(User.EVT_LOGIN, (evt, src, data) -> mLogins.add(data));
        Entry.ready(Robolectric.buildActivity(Activity.class).setup().get());
        return (User) Entry.getInstance().getComponent("User");
    }

    @Test
    public void firstLoginSavesTheDeviceThenFiresLogin() throws Exception {
        Phone.start(null);
        // The app has no READ_PHONE_STATE permission here, so the phone refuses its ids.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        User user = activityReady();
        Phone.waitFor(() -> mLogins.size() == 1);
        assertEquals(true, mLogins.get(0));
        assertTrue(user.isLogined());
        String imei = Entry.getInstance().getConfiger().getString("imei", null);
        // Without access to the phone's ids, the stored imei is a generated value starting with S,
        // and User reports that same value.
        assertTrue(imei, imei.startsWith("S"));
        assertEquals(imei, user.getIMEI());
        // The pause lets any extra device/save call arrive, so exactly one is counted. It carries
        // the identity key as _s and the generated imei.
        Thread.sleep(300);
        assertEquals(1, Phone.calls("device/save").size());
        assertEquals(user.getIdentityKey(), Phone.calls("device/save").get(0).params.get("_s"));
        assertEquals(imei, Phone.calls("device/save").get(0).params.get("imei"));
    }

    @Test
    public void laterLoginKeepsTheServersTrackIdAndSavesNothing() throws Exception {
        Phone.start(null);
        // Logs device D1 in with track id 42 straight on the server, so the server already knows
        // the device when User logs in with the same stored imei.
        HttpURLConnection c = (HttpURLConnection) new URL(Phone.server.url() + "device/login").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write("imei=D1&_tid=42".getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        Entry.getInstance().getConfiger().setCfg("imei", "D1");

        User user = activityReady();
        Phone.waitFor(() -> mLogins.size() == 1);
        // A known device fires EVT_LOGIN with null instead of true, takes the server's 42 as its
        // stored track id, and makes no device/save call.
        assertEquals(null, mLogins.get(0));
        assertFalse(user.isFirstLogin());
        assertEquals(42, Entry.getInstance().getTrackId());
        assertEquals(42, Entry.getInstance().getConfiger().getInt("track_id", 0));
        assertTrue(Phone.calls("device/save").isEmpty());
    }

    @Test
    public void failedLoginRetriesThenLogsInWhenTheNetworkReturns() throws Exception {
        Phone.start(null);
        List<Headers> got = new ArrayList<Headers>();
        // Every request to this server gets a body that is not JSON, so each login attempt fails.
        HttpServer broken = Phone.reply("not json", got);
        Entry.getInstance().getAssetConfig().put("api_url",
                "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
        User user = activityReady();
        // Six requests arrive. The later pauses and the looper idle show that no further retry
        // follows.
        Phone.waitFor(() -> got.size() == 6);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(6, got.size());
        assertFalse(user.isLogined());
        broken.stop(0);

        // Pointing back at the working server and sending a connectivity broadcast starts login
        // again, which now succeeds.
        Entry.getInstance().getAssetConfig().put("api_url", Phone.server.url());
        Phone.network(true);
        Phone.waitFor(() -> mLogins.size() == 1);
        assertTrue(user.isLogined());
    }
}
