/*
 * Robolectric tests of the "pay" component, run through Entry the way the screens run it. Each
 * test calls Phone.start with an operator code or null, readies an Activity, and runs the
 * component with an Intent that carries "fee" and sometimes "key". It then checks the JSON given
 * to the callback, and often the pay/notify call that the game server got. The stub SDKs answer
 * paid only after setPaid(true), and they answer later on the main thread, so tests wait for the
 * result by polling mResult. The offline tests drive the main looper by hand to reach the network
 * wait and its timeout.
 */
package com.sydato.gamesdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydato.gamesdk.Entry;
import com.sydato.gamesdk.Phone;
import com.sydato.gamesdk.Util;
import com.unicom.dcLoader.Utils;

import cn.egame.terminal.paysdk.EgamePay;
import gameserver.GameServer;
import mm.purchasesdk.Purchase;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PayTest {
    /**
     * Holds the latest callback result; tests poll until it is non-null, so it must be reset to
     * null before each run.
     */
    private JSONObject mResult;
    /**
     * Set inside the callback, so the MM test can assert that the callback came on the UI thread.
     */
    private boolean mOnUiThread;

    /**
     * The stubs' paid flags are static and outlive a test, so without this reset a paid test would
     * make the next test pay too.
     */
    @After
    public void unpaid() {
        Purchase.setPaid(false);
        EgamePay.setPaid(false);
        Utils.setPaid(false);
    }

    private Activity activity() {
        // The activity goes through its full setup lifecycle and is then handed to Entry.ready
        // before any exec uses it.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Entry.ready(a);
        return a;
    }

    private Pay pay() {
        // Cast to Pay so that tests can read mProviders and call onProviderListLoad directly.
        return (Pay) Entry.getInstance().getComponent("pay");
    }

    /** Runs the pay component as the screens do, and waits for the caller's callback. */
    private JSONObject exec(Activity a, Intent i) throws InterruptedException {
        // Clears the last result; otherwise waitFor would return at once with the previous run's
        // result.
        mResult = null;
        Entry.exec("pay", a, i, new Entry.Callback() {
            public void onFinish(JSONObject res) {
                mOnUiThread = Util.isUIThread();
                mResult = res;
            }
        });
        // The stubs post their answers to the main thread, so the result only arrives after this
        // wait.
        Phone.waitFor(() -> mResult != null);
        return mResult;
    }

    private static Intent fee(float fee) {
        return new Intent().putExtra("fee", fee);
    }

    /**
     * Waits for exactly one notify call for this provider and parses its "data" parameter. The
     * "errno" parameter is copied in as a string, so callers compare it with "0" or "1".
     */
    private static JSONObject postback(String provider) throws Exception {
        Phone.waitFor(() -> Phone.calls("pay/notify/" + provider).size() == 1);
        GameServer.Call c = Phone.calls("pay/notify/" + provider).get(0);
        JSONObject data = new JSONObject(c.params.get("data"));
        data.put("errno", c.params.get("errno"));
        return data;
    }

    /** Uses TestProvider alone, through the test's own settings, with these paycodes. */
    private void testProvider(int testType, String paycodes) throws Exception {
        // The config edits must happen before onProviderListLoad, which rebuilds the provider list
        // from them.
        Phone.start(null);
        JSONObject cfg = Entry.getInstance().getAssetConfig();
        cfg.put("provider_entries", TestProvider.class.getName()).put("provider_test_type", testType);
        cfg.getJSONObject("providers").put("test", new JSONObject().put("paycodes", new JSONArray(paycodes)));
        pay().onProviderListLoad();
    }

    @Test
    public void providersAreChosenBySimOperator() throws Exception {
        Phone.start("46003");
        // Operator "46003" yields exactly one provider, an EgameProvider.
        assertEquals(1, pay().mProviders.size());
        assertTrue(pay().mProviders.get(0) instanceof EgameProvider);
    }

    @Test
    public void mmPaysAndPostsTheSameTradeBack() throws Exception {
        Phone.start("46000");
        Activity a = activity();
        Purchase.setPaid(true);
        JSONObject res = exec(a, fee(4));
        assertEquals(0, res.getInt("errno"));
        assertEquals("mm", res.getString("provider"));
        assertTrue(mOnUiThread);
        assertTrue(ShadowToast.showedToast("支付成功！"));
        JSONObject back = postback("mm");
        assertEquals("0", back.getString("errno"));
        // The trade number returned to the caller is the trade_id posted back, and "f" carries the
        // fee of 4.
        assertEquals(res.getString("trade_no"), back.getString("trade_id"));
        assertEquals(4, back.getInt("f"));
    }

    @Test
    public void mmUnpaidFailsWithTheReason() throws Exception {
        Phone.start("46000");
        Activity a = activity();
        JSONObject res = exec(a, fee(4));
        assertEquals(1, res.getInt("errno"));
        assertEquals(Purchase.getReason(Purchase.UNPAID), res.getString("msg"));
        assertEquals("1", postback("mm").getString("errno"));
    }

    @Test
    public void mmFailedInitFailsThePayAndIsTriedAgain() throws Exception {
        Phone.start("46000");
        JSONObject mm = Entry.getInstance().getAssetConfig().getJSONObject("providers").getJSONObject("mm");
        String appid = mm.getString("appid");
        // An empty app id makes the stub's init answer INIT_FAILED. The second pay, with the id
        // restored, reaches the order and gets UNPAID, which shows that init is tried again.
        mm.put("appid", "");
        Activity a = activity();
        assertEquals(Purchase.getReason(Purchase.INIT_FAILED), exec(a, fee(4)).getString("msg"));
        mm.put("appid", appid);
        assertEquals(Purchase.getReason(Purchase.UNPAID), exec(a, fee(4)).getString("msg"));
    }

    /**
     * Searches depth-first and returns the first view of the type that has a click listener, or
     * null. Views of the right type but without a listener are passed over.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.hasOnClickListeners()) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private Dialog confirm(Activity a, String key) {
        // Fee 0 is passed, so the fee in the result has to come from the key's paycode. Idling the
        // main looper lets the dialog show before it is fetched.
        Entry.exec("pay", a, fee(0).putExtra("key", key), res -> mResult = res);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        return dlg;
    }

    @Test
    public void mmConfirmDialogPaysOnBuyAndCancelsOnClose() throws Exception {
        Phone.start("46000");
        Activity a = activity();
        Purchase.setPaid(true);
        Dialog dlg = confirm(a, "814");
        Button buy = find(dlg.getWindow().getDecorView(), Button.class);
        assertEquals("购买", buy.getText().toString());
        buy.performClick();
        Phone.waitFor(() -> mResult != null);
        assertFalse(dlg.isShowing());
        assertEquals(0, mResult.optInt("errno"));
        // Key "814" ends with fee 6 even though fee 0 was asked for.
        assertEquals(6, mResult.optInt("fee"));

        mResult = null;
        dlg = confirm(a, "815");
        // The clickable ImageView closes the dialog, which ends the pay with errno -1.
        find(dlg.getWindow().getDecorView(), ImageView.class).performClick();
        Phone.waitFor(() -> mResult != null);
        assertEquals(-1, mResult.optInt("errno"));
        assertFalse(dlg.isShowing());
    }

    @Test
    public void egameAnswersThroughItsListener() throws Exception {
        Phone.start("46003");
        JSONObject res = exec(activity(), fee(4));
        assertEquals("egame", res.getString("provider"));
        // The message is the fixed prefix followed by the stub's UNPAID code.
        assertEquals("支付失败：错误代码：" + EgamePay.UNPAID, res.getString("msg"));
        assertEquals("1", postback("egame").getString("errno"));
    }

    @Test
    public void woAnswersThroughItsListener() throws Exception {
        Phone.start("46001");
        Utils.setPaid(true);
        JSONObject res = exec(activity(), fee(4));
        assertEquals("wo", res.getString("provider"));
        assertEquals(0, res.getInt("errno"));
        assertEquals("0", postback("wo").getString("errno"));
    }

    @Test
    public void testProviderOutcomesFollowItsSetting() throws Exception {
        // The two arrays pair up by index: test type 0 gives errno 0, type -1 gives -1, and type 5
        // gives 1.
        int[] types = {0, -1, 5};
        int[] errnos = {0, -1, 1};
        for (int i = 0; i < types.length; i++) {
            testProvider(types[i], "[{\"id\":\"t\",\"fee\":\"4\"}]");
            JSONObject res = exec(activity(), fee(4));
            assertEquals(errnos[i], res.getInt("errno"));
            assertEquals("test", res.getString("provider"));
        }
        // mResult still holds the last run, type 5. The test provider posts nothing back.
        assertEquals("1", mResult.getString("msg"));
        assertTrue(Phone.calls("pay/notify/test").isEmpty());
    }

    @Test
    public void paycodeIsFoundByKeyThenFeeThenStar() throws Exception {
        // Lookup, traced: key "a" matches the first entry, so the fee is 2 despite the 4 asked.
        // The unknown key "none" falls back to the entry with fee 4. Fee 9 with no key comes back
        // as 9. Key "s" takes the "*" entry, which keeps the 7 asked.
        testProvider(0, "[{\"key\":\"a\",\"fee\":\"2\"},{\"fee\":\"4\"},{\"key\":\"s\",\"fee\":\"*\"}]");
        Activity a = activity();
        assertEquals(2, exec(a, fee(4).putExtra("key", "a")).getInt("fee"));
        assertEquals(4, exec(a, fee(4).putExtra("key", "none")).getInt("fee"));
        assertEquals(9, exec(a, fee(9)).getInt("fee"));
        assertEquals(7, exec(a, fee(7).putExtra("key", "s")).getInt("fee"));
    }

    @Test
    public void unsupportedOperatorFails() throws Exception {
        // A null operator gives no provider, so the pay fails with errno 1 and this message.
        Phone.start(null);
        JSONObject res = exec(activity(), fee(4));
        assertEquals(1, res.getInt("errno"));
        assertEquals("不支持当前运营商支付", res.getString("msg"));
    }

    @Test
    public void undefinedPaycodeThrows() throws Exception {
        // No paycode for fee 9 under operator "46001". fail() throws an AssertionError, which is
        // not a RuntimeException, so it escapes the catch when nothing is thrown.
        Phone.start("46001");
        try {
            exec(activity(), fee(9));
            fail();
        } catch (RuntimeException e) {
            assertEquals("计费点未定义!", e.getMessage());
        }
    }

    /** Starts a pay that needs the network while there is none; gives the Wi-Fi that it turns on. */
    private WifiManager payOffline() throws Exception {
        testProvider(0, "[{\"fee\":\"4\"}]");
        Phone.network(false);
        Activity a = activity();
        // Not awaited: the pay is left blocked on the network so that the callers can inspect it.
        Entry.exec("pay", a, fee(4), res -> mResult = res);
        shadowOf(Looper.getMainLooper()).idle();
        WifiManager wifi = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // While waiting, the pay has switched Wi-Fi on.
        assertTrue(wifi.isWifiEnabled());
        return wifi;
    }

    @Test
    public void payWaitsForTheNetwork() throws Exception {
        payOffline();
        // The latest dialog at this point is the progress dialog shown during the wait.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertNull(mResult);

        // Restoring the network lets the waiting pay finish paid and dismisses the progress
        // dialog.
        Phone.network(true);
        Phone.waitFor(() -> mResult != null);
        assertEquals(0, mResult.optInt("errno"));
        assertFalse(progress.isShowing());
    }

    @Test
    public void payWaitingForTheNetworkTimesOut() throws Exception {
        WifiManager wifi = payOffline();
        // Moves the main looper clock 21 s ahead, past the wait, so the pay gives up with errno -1
        // and shows the message dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Phone.waitFor(() -> mResult != null);
        assertEquals(-1, mResult.optInt("errno"));
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        TextView msg = dlg.findViewById(android.R.id.message);
        assertEquals("抱歉，支付需要网络连接，请开启网络后重试.", msg.getText().toString());
        // After the timeout, Wi-Fi is switched back off.
        assertFalse(wifi.isWifiEnabled());
        mResult = null;
        // A network that comes back after the timeout delivers no second result.
        Phone.network(true);
        assertNull(mResult);
    }
}
