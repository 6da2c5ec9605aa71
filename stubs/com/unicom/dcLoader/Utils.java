/*
 * Stand-in for the Unicom billing SDK, which can't be had here. It charges nothing: a pay answers
 * flag 2 with an error text unless a test's own call to setPaid says otherwise, later on the main
 * thread.
 */
package com.unicom.dcLoader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Utils {
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;
    private static final String TAG = "Unipay";
    private static Utils sInst;
    private static boolean sPaid;

    public interface UnipayPayResultListener {
        void PayResult(String paycode, int flag, int flag2, String error);
    }

    public static synchronized Utils getInstances() {
        if (sInst == null) {
            sInst = new Utils();
        }
        return sInst;
    }

    /** For tests only: whether later pays answer paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public void initSDK(Context ctx, UnipayPayResultListener listener) {
        Log.d(TAG, "initSDK");
    }

    public void pay(Context ctx, final String paycode, final UnipayPayResultListener listener) {
        final boolean paid = sPaid;
        Log.d(TAG, "pay " + paycode + (paid ? ": paid" : ": unpaid"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (paid) {
                    listener.PayResult(paycode, SUCCESS, 0, "");
                } else {
                    listener.PayResult(paycode, FAILED, 0, "未付费：此处没有计费服务");
                }
            }
        });
    }
}
