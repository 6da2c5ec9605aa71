package com.sydato.bawang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.sydato.gamesdk.Phone;

import mm.purchasesdk.Purchase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ScreensTest {

    @Test
    public void gameScreenSendsTheErrnoToUnity() throws Exception {
        Phone.start("46000");
        final MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ShowPayUI runs on its own thread. join waits only for that call to return, so the log
        // and the server call are then polled with Phone.waitFor, which idles the main looper
        // between tries.
        Thread unity = new Thread(() -> game.ShowPayUI(4f));
        unity.start();
        unity.join();
        Phone.waitFor(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        // The first message logged under that tag must be the ShowMessgae call carrying 1.
        assertEquals("PayManager.ShowMessgae(1)", sent.get(0).msg);
        Phone.waitFor(() -> Phone.calls("pay/notify/mm").size() == 1);
    }

    @Test
    public void demoScreenShowsTheResultAsAToast() throws Exception {
        Phone.start("46000");
        // This is the SDK's own MainActivity, a different class from the game's MainActivity used
        // in the test above.
        com.sydato.gamesdk.activity.MainActivity demo = Robolectric
                .buildActivity(com.sydato.gamesdk.activity.MainActivity.class).setup().get();
        Button mobile = demo.findViewById(R.id.service_mobile);
        assertEquals("Mobile", mobile.getText().toString());
        mobile.performClick();
        // The expected text comes from Purchase.getReason for UNPAID, so the test follows whatever
        // that reason is. The toast must show it after the fixed prefix.
        String reason = Purchase.getReason(Purchase.UNPAID);
        Phone.waitFor(() -> ShadowToast.showedToast(reason));
        assertTrue(ShadowToast.showedToast("支付失败：" + reason));
        Phone.waitFor(() -> Phone.calls("pay/notify/mm").size() == 1);
    }
}
