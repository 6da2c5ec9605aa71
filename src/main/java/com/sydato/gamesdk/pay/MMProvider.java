/*
 * Payment provider over the mm.purchasesdk Purchase singleton, chosen only when the SIM operator
 * type is 1. Its init is asynchronous: initMM starts it, onInitFinish records the outcome, and a
 * doPay that arrives before init has succeeded sets mWaitPay so that onInitFinish places the order
 * later. Order outcomes come back in onBillingFinish and go to Provider's onSuccess or onFailed. A
 * network connection is needed both for init and for paying.
 */
package com.sydato.gamesdk.pay;

import android.util.Log;
import android.widget.Toast;

import com.sydato.gamesdk.Util;
import com.unicom.dcLoader.Utils;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.json.JSONObject;

public class MMProvider extends Provider implements OnPurchaseListener {
	private static final String TAG = "MMProvider";

	private Purchase mPurchase;
	/**
	 * Set only when onInitFinish receives code 100; until then, doPay defers the order.
	 */
	private boolean mInited;
	/**
	 * Guards against starting a second init while one is still pending; cleared by onInitFinish
	 * whatever the code.
	 */
	private boolean mIniting;
	/**
	 * Static, so a waiting pay flag is shared by every MMProvider instance.
	 */
	private static boolean mWaitPay;

	public MMProvider(Pay component) {
		super(component);
	}

	public String getName() {
		return "mm";
	}

	protected void onAppInit() {
		try {
			Utils.getInstances().initSDK(this.getEntry().getApplicationContext(), new Utils.UnipayPayResultListener() {
				@Override
				public void PayResult(String arg0, int arg1, int arg2, String arg3) {
				}
			});
		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	@Override
	protected void onActivityInit() {
		// Without a network, init is put off until the first doPay.
		if (getEntry().isNetworkAvaliable()) {
			initMM();
		}
	}

	private void initMM() {
		if (!mIniting) {
			Log.d(TAG, "mm initing..");
			mIniting = true;

			mPurchase = Purchase.getInstance();
			// The appid and appkey come from this provider's asset config; missing keys are passed
			// as empty strings.
			JSONObject cfg = getAssetConfig();
			mPurchase.setAppInfo(cfg.optString("appid"),
					cfg.optString("appkey"));
			// Results of init arrive in onInitFinish on this object.
			mPurchase.init(getInitActivity(), this);
		}
	}

	@Override
	public void doPay(float fee, JSONObject paycode) {
		// No network means the pay is cancelled at once, with a toast and no retry.
		if (!Util.isNetworkAvaliable(getActivity())) {
			Toast.makeText(getActivity(),
					"请确认网络连接已打开，然后再重试。",
					Toast.LENGTH_LONG).show();
			onCancel();
		} else {
			if (!mInited) {
				// The init in progress, or a new one, ends in onInitFinish, which takes up the
				// waiting pay.
				if (!mIniting) {
					initMM();
				}
				mWaitPay = true;
			} else {
				onPay();
			}
		}
	}

	private void onPay() {
		// The id comes from findPaycode; without one, no order is placed.
		String id = findPaycode().optString(Pay.KEY_PAYCODE_ID);

		if (Util.isEmpty(id)) {
			// A missing paycode id is reported to the caller as a failure.
			onFailed("Pay code not found!");
			return;
		}

		mPurchase.order(getActivity(), id, 1, "", true, this);
	}

	public void onAfterApply() {
	}

	public void onAfterDownload() {
	}

	public void onBeforeApply() {
	}

	public void onBeforeDownload() {
	}

	public void onBillingFinish(int code, HashMap arg1) {
		// Codes 102 and 104 count as success; every other code fails with the SDK's reason text
		// for that code.
		if (code == 102 || code == 104) {
			onSuccess();
		} else {
			onFailed(Purchase.getReason(code));
		}
	}

	public void onInitFinish(int code) {
		// Only code 100 marks the purchase as inited. After a failed init, the next doPay inits
		// again, and a waiting pay fails with the SDK's reason text.
		mIniting = false;
		if (code != 100) {
			if (mWaitPay) {
				mWaitPay = false;
				onFailed(Purchase.getReason(code));
			}
			return;
		}
		mInited = true;
		// Both timeouts are set and caching is turned off only after a successful init.
		mPurchase.setTimeout(15000, 15000);
		mPurchase.enableCache(false);
		
		if (mWaitPay) {
			mWaitPay = false;

			// The order is not placed from inside the init callback: a worker thread waits 10 ms,
			// then posts onPay to the UI thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Util.runInUIThread(new Runnable() {
						public void run() {
							onPay();
						}
					});
				}
			}).start();
		}
	}

	public void onQueryFinish(int arg0, HashMap arg1) {
	}

	public void onUnsubscribeFinish(int arg0) {
	}

	public boolean avaliable(Pay pay) {
		int network = Util.getSimOperatorType(pay
				.getEntry().getApplicationContext());
		// 1: mobile operator
		return network == 1;
	}

	/**
	 * True makes Pay.onPay switch a network on and wait for it before calling pay.
	 */
	public boolean isNetworkRequired() {
		return true;
	}

	@Override
	protected boolean postbackRequired() {
		return true;
	}
}
