/*
 * Stand-in for the MM billing SDK, which can't be had here. It charges nothing: an order answers
 * unpaid (UNPAID) unless a test's own call to setPaid says otherwise, and init fails (INIT_FAILED)
 * without an app id. Like the SDK, it calls back later on the main thread, never from inside the
 * call.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class Purchase {
    public static final int INIT_OK = 100;
    public static final int INIT_FAILED = 190;
    public static final int ORDER_OK = 102;
    public static final int UNPAID = 401;
    private static final String TAG = "Purchase";
    private static Purchase sInst;
    private static boolean sPaid;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private String mAppId;

    public static synchronized Purchase getInstance() {
        if (sInst == null) {
            sInst = new Purchase();
        }
        return sInst;
    }

    /** For tests only: whether later orders answer paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static String getReason(int code) {
        switch (code) {
        case INIT_OK:
            return "初始化成功";
        case INIT_FAILED:
            return "初始化失败：没有应用编号";
        case ORDER_OK:
            return "订购成功";
        case UNPAID:
            return "未付费：此处没有计费服务";
        default:
            return "未知错误：" + code;
        }
    }

    public void setAppInfo(String appId, String appKey) {
        mAppId = appId;
    }

    public void init(Context ctx, final OnPurchaseListener listener) {
        Log.d(TAG, "init " + mAppId);
        // Init needs the app's id; without one it fails.
        final int code = mAppId == null || mAppId.isEmpty() ? INIT_FAILED : INIT_OK;
        mMain.post(new Runnable() {
            public void run() {
                listener.onInitFinish(code);
            }
        });
    }

    public void order(Context ctx, final String paycode, int count, String tradeId, boolean again,
            final OnPurchaseListener listener) {
        final int code = sPaid ? ORDER_OK : UNPAID;
        Log.d(TAG, "order " + paycode + " x" + count + ": " + getReason(code));
        mMain.post(new Runnable() {
            public void run() {
                HashMap<String, String> info = new HashMap<String, String>();
                info.put("Paycode", paycode);
                listener.onBillingFinish(code, info);
            }
        });
    }

    public void setTimeout(int connect, int read) {
    }

    public void enableCache(boolean enable) {
    }
}
