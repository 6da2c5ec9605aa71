/*
 * Stand-in for the Egame billing SDK, which can't be had here. It charges nothing: a pay answers
 * payFailed with UNPAID unless a test's own call to setPaid says otherwise, later on the main
 * thread.
 */
package cn.egame.terminal.paysdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public class EgamePay {
    public static final int UNPAID = -101;
    private static final String TAG = "EgamePay";
    private static boolean sPaid;

    /** For tests only: whether later pays answer paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static void init(Context ctx) {
        Log.d(TAG, "init");
    }

    public static void pay(Context ctx, final Map<String, String> params, final EgamePayListener listener) {
        final boolean paid = sPaid;
        Log.d(TAG, "pay " + params + (paid ? ": paid" : ": unpaid"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (paid) {
                    listener.paySuccess(params);
                } else {
                    listener.payFailed(params, UNPAID);
                }
            }
        });
    }
}
