package com.sydato.gamesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The tests' host: starts the app with a SIM and the game server stand-in, and runs the main looper. */
public final class Phone {
    /**
     * One server for all tests; start replaces it.
     */
    public static GameServer server;

    /** Creates App (lazily, so that the SIM is in place at its start) and points it at a new server. */
    public static Application start(String sim) throws Exception {
        if (sim != null) {
            // Set before getApplication so the app sees the SIM when it is created, and cleared in
            // finally so later starts go without it.
            System.setProperty("sim", sim);
        }
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The old server is stopped so its calls are not mixed with the new one's.
            if (server != null) {
                server.stop();
            }
            // Port 0 lets the system pick a free port.
            server = GameServer.start(0);
            // apiUrl reads "api_url", so every rpc call now goes to this server.
            Entry.getInstance().getAssetConfig().put("api_url", server.url());
            return app;
        } finally {
            System.clearProperty("sim");
        }
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds. Main-looper tasks run here only when
        // idled, so each round idles it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more so that a timeout fails with a message.
        assertTrue("timed out", done.getAsBoolean());
    }

    public static List<GameServer.Call> calls(String path) {
        List<GameServer.Call> found = new ArrayList<GameServer.Call>();
        for (GameServer.Call c : server.calls()) {
            if (c.path.equals(path)) {
                found.add(c);
            }
        }
        return found;
    }

    /** A loopback server that answers every call with this body, and keeps each call's headers. */
    public static HttpServer reply(String body, List<Headers> got) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            got.add(ex.getRequestHeaders());
            // The content length is the byte count, not the character count.
            byte[] b = body.getBytes("UTF-8");
            ex.getResponseHeaders().set("X-Reply", "yes");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        return s;
    }

    /** Turns the network on or off, and sends the connectivity broadcast. */
    public static void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network reads as offline in Util.isNetworkAvaliable.
        NetworkInfo ni = up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ni);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idled so that the receivers have run before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
