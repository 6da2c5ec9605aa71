/*
 * Stand-in for the game's server, which can't be had here: a small HTTP server on this machine's
 * loopback that answers the calls the SDK makes and prints each call it gets.
 *   device/login  (imei, pkg, appn): a new key "k"; "f" "1" for an imei not seen before, "0"
 *                 after; an "imei" when none came; the device's "track_id", kept from its first
 *                 login's "_tid".
 *   device/save, device/error, pay/notify/<provider>: kept, answered with errno 0.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    /** One call the server got: its path below the root, and its query and form parameters. */
    public static class Call {
        public final String path;
        public final Map<String, String> params;

        Call(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    private final HttpServer mServer;
    private final List<Call> mCalls = Collections.synchronizedList(new ArrayList<Call>());
    private final Map<String, Integer> mDevices = new HashMap<String, Integer>();
    private int mImeiSeq;

    /** Starts on the loopback port given, or on a free one for 0. */
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    private GameServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The address to put in "api_url". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public List<Call> calls() {
        synchronized (mCalls) {
            return new ArrayList<Call>(mCalls);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), params);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String path = ex.getRequestURI().getPath().substring(1);
        System.out.println("[server] " + ex.getRequestMethod() + " " + path + " " + params);
        mCalls.add(new Call(path, params));

        JSONObject reply = new JSONObject();
        try {
            if (path.equals("device/login")) {
                login(params, reply);
            } else if (path.equals("device/save") || path.equals("device/error")
                    || path.startsWith("pay/notify/")) {
                reply.put("errno", 0);
            } else {
                reply.put("errno", 404).put("msg", "no such call: " + path);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private synchronized void login(Map<String, String> params, JSONObject reply) throws JSONException {
        String imei = params.get("imei");
        if (imei == null || imei.isEmpty()) {
            imei = String.format("S%014d", ++mImeiSeq);
            reply.put("imei", imei);
        }
        Integer trackId = mDevices.get(imei);
        reply.put("f", trackId == null ? "1" : "0");
        if (trackId == null) {
            String tid = params.get("_tid");
            trackId = tid == null ? 0 : Integer.parseInt(tid);
            mDevices.put(imei, trackId);
        }
        reply.put("errno", 0).put("k", UUID.randomUUID().toString()).put("track_id", trackId);
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }
}
