/*
 * The host's part, under Robolectric as the phone: Robolectric creates App from the manifest,
 * then this launches the screen that the command line names, with the game server stand-in
 * running, and prints the Android log, each toast and each call that the server got.
 *   -Dscreen=game (default): the game screen; ShowPayUI(fee) is called as Unity would, -Dfee=4.
 *   -Dscreen=demo: the demo pay screen; -Dbutton=mobile, telecom or unicom is pressed.
 *   -Dsim=46000: the SIM's operator; none when left out.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import com.sydato.bawang.R;
import com.sydato.gamesdk.Entry;

import gameserver.GameServer;

import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimCard.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String apiUrl = Entry.getInstance().getAssetConfig().optString("api_url");
        // api_url must name its port. URL.getPort gives -1 without one, and InetSocketAddress
        // rejects -1.
        GameServer server = GameServer.start(new URL(apiUrl).getPort());
        System.out.println("[host] SIM " + System.getProperty("sim", "none"));
        try {
            if ("demo".equals(System.getProperty("screen"))) {
                com.sydato.gamesdk.activity.MainActivity demo = Robolectric
                        .buildActivity(com.sydato.gamesdk.activity.MainActivity.class).setup().get();
                String button = System.getProperty("button", "mobile");
                // "unicom" presses service_mobile4, and any value other than "telecom" or "unicom"
                // presses service_mobile.
                int id = "telecom".equals(button) ? R.id.service_telecom
                        : "unicom".equals(button) ? R.id.service_mobile4 : R.id.service_mobile;
                System.out.println("[host] press " + button);
                demo.findViewById(id).performClick();
            } else {
                com.sydato.bawang.MainActivity game = Robolectric
                        .buildActivity(com.sydato.bawang.MainActivity.class).setup().get();
                float fee = Float.parseFloat(System.getProperty("fee", "4"));
                System.out.println("[host] ShowPayUI(" + fee + ")");
                game.ShowPayUI(fee);
            }
            runUntilQuiet(server);
        } finally {
            // The server is stopped even when the screen throws, so its port does not stay bound.
            server.stop();
        }
        System.out.println("[host] the server got:");
        for (GameServer.Call call : server.calls()) {
            System.out.println("[host]   " + call);
        }
    }

    /** Runs the main looper until neither it nor the server has had anything to do for 2 s. */
    private static void runUntilQuiet(GameServer server) throws InterruptedException {
        // The list is live and grows as toasts are shown. "printed" marks how far it has been
        // printed.
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        int printed = 0;
        // Starting at -1 makes the first pass count as busy.
        int calls = -1;
        long quietSince = System.currentTimeMillis();
        // Ends after 2 s without activity, or after 60 s in all, whichever comes first.
        long end = quietSince + 60000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 2000) {
            // Checked before idle(), which empties the queue. A change in the server's call count
            // since the last pass also counts as work.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || server.calls().size() != calls;
            calls = server.calls().size();
            shadowOf(Looper.getMainLooper()).idle();
            for (; printed < toasts.size(); printed++) {
                busy = true;
                // Toast has no public getter for its text, so the shadow's field is read by
                // reflection.
                Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(printed)), "text");
                System.out.println("[toast] " + text);
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            // The pause lets server threads and background work move on between passes.
            Thread.sleep(50);
        }
    }
}
