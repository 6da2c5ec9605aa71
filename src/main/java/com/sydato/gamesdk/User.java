/*
 * Logs the device in once an activity connects, by posting the IMEI, package name and app label to
 * device/login. It retries on error and again when the network becomes CONNECTED. On success it
 * registers the returned key "k" as the constant "_s" parameter for all later requests and updates
 * the stored imei and track id. On a first login it first posts device info to device/save and
 * then fires EVT_LOGIN. mLoading and mLogined gate login, and mTryLoginCount is shared by the
 * login and save retries.
 */
package com.sydato.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.json.JSONObject;

public class User implements Entry.Component,Entry.EventObserver {
    public static final String TAG = "User";
    public static final String EVT_LOGIN = "login";

    private Entry mEntry;

    private boolean mLoading;

    private boolean mLogined;

    private boolean mFirstLogin = true;

    private String mIdentityKey;

    /**
     * Shared retry counter for login and save, reset to 0 only once five retries have run.
     */
    private int mTryLoginCount;

    @Override
    public void exec(Context context, Intent intent, Entry.Callback call) {
    }

    @Override
    public boolean tryExit(Activity activity) {
        return false;
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onApplicationConnected(Entry entry) {
    }

    /**
     * The network listener is registered before login, so a failed first attempt can be retried on
     * reconnect.
     */
    @Override
    public void onActivityConnected(Entry entry) {
        this.mEntry = entry;
        entry.on(Entry.EVT_NETWORK_STATE_CHANGED, this);
        login();
    }

    @Override
    public void onReceive(String event, Object sender, Object data) {
        // A NETWORK_STATE_CHANGED event with data CONNECTED retries the login if it is neither
        // running nor done.
        if (Entry.EVT_NETWORK_STATE_CHANGED.equals(event)) {
            // For this event, data is cast to Integer.
            int newState = (Integer) data;
            if (newState == Entry.CONNECTED) {
                if (!mLoading && !mLogined) {
                    login();
                }
            }
        }
    }

    private String mIMEI;

    public String getIMEI() {
        if (mIMEI == null)
            mIMEI = mEntry.getConfiger().getString("imei", null);
        return mIMEI;
    }


    /**
     * ———用户登录———<br>
     * RPC类: device<br>
     * 参数说明：<br>
     * <b>imei</b> - Android设备IMEI号。<br><br>
     */
    public void login() {
        // Prevents overlapping or repeated logins.
        if (mLogined || mLoading) return;
        mLoading = true;
        {
            Context apc = this.mEntry.getApplicationContext();
            final String pkn = apc.getPackageName();
            final CharSequence appn = apc.getApplicationInfo().loadLabel(apc.getPackageManager());
            String imei = "";
            // The device id is read only with READ_PHONE_STATE. Without it, or when it is empty,
            // the stored config value is used.
            if (Util.hasPermission(this.mEntry.getApplicationContext(), "android.permission.READ_PHONE_STATE")) {

                TelephonyManager tm = (TelephonyManager) apc.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
            }
            if (Util.isEmpty(imei)) {
                imei = this.mEntry.getConfiger().getString("imei", imei);
            }
            this.mIMEI = imei;
            final String f_imei = imei;
            // The template's three keys match f_imei, pkn and appn in order, and appn is sent as
            // its toString.
            Request.rpcPost("device", "login", new Request.UICallback() {
                @Override
                public void onUIRequestError(Exception ex) {
                    mLoading = false;
                    // With the counter at 0, five more attempts run (count 1 to 5). After that it
                    // resets, and login waits for a network event.
                    if (mTryLoginCount < 5) {
                        mTryLoginCount++;
                        login();
                    } else {
                        mTryLoginCount = 0;
                    }
                }

                @Override
                public void onUIResponse(Response res) {
                    JSONObject js = res.getRaw();
                    // "f" equal to "1" marks a first login. The key is removed before js reaches
                    // onLoginDataLoad.
                    if (js.has("f")) {
                        mFirstLogin = "1".equals(js.optString("f"));
                        js.remove("f");
                    }
                    // A server-sent imei is adopted and stored only when the device had none.
                    if (Util.isEmpty(mIMEI) && js.has("imei")) {
                        mIMEI = js.optString("imei");
                        mEntry.getConfiger().setCfg("imei", mIMEI);
                    }
                    if (js.has("track_id")) {
                        int tid = js.optInt("track_id");
                        // The track id is saved only when it changed.
                        if (mEntry.getTrackId() != tid) {
                            mEntry.setTrackId(tid);
                            mEntry.getConfiger().setCfg("track_id", tid);
                        }
                    }
                    onLoginDataLoad(js);
                }
            }, "imei=?&pkg=?&appn=?", f_imei, pkn, appn);
        }
    }

    private void onLoginDataLoad(JSONObject raw) {
        mIdentityKey = raw.optString("k");
        // Every connector built after this carries "_s" with the identity key.
        Request.addConstParam("_s", mIdentityKey);
        mLogined = true;
        mLoading = false;
        // On a first login, EVT_LOGIN fires only after device info is saved, with data true, and
        // then the flag clears.
        if (mFirstLogin) {
            saveUserData(new Runnable() {
                @Override
                public void run() {
                    mEntry.fireOnce(EVT_LOGIN, User.this, mFirstLogin,true);
                    mFirstLogin = false;
                }
            });
        } else {
            mEntry.fireOnce(EVT_LOGIN, this, null,true);
        }

    }

    public String getIdentityKey() {
        return mIdentityKey;
    }

    private void collectDeviceInfo(HashMap<String, Object> map) {
        TelephonyManager tm = (TelephonyManager) mEntry.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // As in login, the phone's ids are read only with the permission to read them.
        boolean phoneState = Util.hasPermission(mEntry.getApplicationContext(), "android.permission.READ_PHONE_STATE");
        // Fills mIMEI only if login left it null and the permission is held.
        if (mIMEI == null && phoneState) mIMEI = tm.getDeviceId();

        map.put("imei", mIMEI);
        map.put("imsi", phoneState ? tm.getSubscriberId() : null);
        map.put("model", android.os.Build.MODEL);
        map.put("sdk", Build.VERSION.SDK_INT);
        map.put("cpu", android.os.Build.CPU_ABI);

        map.put("release", android.os.Build.VERSION.RELEASE);
        map.put("codename", android.os.Build.VERSION.CODENAME);
        map.put("board", android.os.Build.BOARD);
    
        map.put("device", android.os.Build.DEVICE);
        map.put("display", android.os.Build.DISPLAY);
        map.put("fingerprint", android.os.Build.FINGERPRINT);
        map.put("host", android.os.Build.HOST);
        map.put("manufacturer", android.os.Build.MANUFACTURER);
        map.put("product", android.os.Build.PRODUCT);
        map.put("tags", android.os.Build.TAGS);
        map.put("type", android.os.Build.TYPE);
        map.put("user", android.os.Build.USER);
        map.put("incremental", android.os.Build.VERSION.INCREMENTAL);
        
    }

    /**
     * Uses a plain Callback, so finish runs on the request's background thread, before the
     * response is cycled.
     */
    public void saveUserData(final Runnable finish) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        collectDeviceInfo(map);
        Request.rpcPost("device", "save", new Request.Callback() {
            @Override
            public void onResponse(Response res) {
                if (finish != null) finish.run();
                res.cycle();
            }

            @Override
            public void onRequestOpen(Request res) {
            }

            @Override
            public void onRequestError(Exception ex) {
                // Retries draw on the same counter as login retries.
                if (mTryLoginCount < 5) {
                    mTryLoginCount++;
                    saveUserData(finish);
                } else {
                    mTryLoginCount=0;
                }

            }
        }, map);
    }

    public boolean isLogined() {
        return mLogined;
    }

    public boolean isFirstLogin() {
        return mFirstLogin;
    }
}
