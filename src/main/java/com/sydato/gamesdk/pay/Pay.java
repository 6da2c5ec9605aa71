/*
 * Payment component attached to Entry, which routes a pay request to a carrier provider. Provider
 * classes named in the asset config are built by reflection, and only those that pass avaliable()
 * are kept; exec picks the first that supports the request. If that provider needs a network and
 * none is up, WiFi is switched on, then mobile data. The provider reports through the OnResult
 * methods, which post a notify request when needed and pass the result to the caller on the UI
 * thread. A radio turned on here is turned off again once no pay is processing and no postback is
 * still pending.
 */
package com.sydato.gamesdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.sydato.gamesdk.Entry;
import com.sydato.gamesdk.Request;
import com.sydato.gamesdk.Response;
import com.sydato.gamesdk.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay implements Entry.Component, Entry.EventObserver, Request.Callback,
		Provider.OnResult {
	public static final String KEY_TRADE_NO = "trade_no";
	public static final String TAG = "pay";

	public static final String KEY_FEE = "fee";
	public static final String KEY_PAYCODES = "paycodes";
	public static final String KEY_PAYCODE_ID = "id";
	public static final String KEY_PAYCODE_NAME = "name";
	public static final String KEY_PAYCODE_KEY = "key";

	private static final int NONE = -1;
	private static final int WIFI = 0;
	private static final int MOBILE = 1;

	/**
	 * Null until addAvaliable runs; exec loads the list on first use if neither connect callback
	 * did.
	 */
	protected ArrayList<Provider> mProviders;
	private Provider mProvider;
	private Intent mIntent;
	private Bundle mExtras;
	protected Entry mEntry;
	private Activity mPayActivity;
	/**
	 * Which radio this class switched on, so closeNetwork knows what to turn off; NONE means
	 * nothing.
	 */
	private int mNetworkOpened = NONE;
	private boolean mWaitPay;
	private Handler mTimeoutHandler;
	private ProgressDialog mProgDlg;
	private boolean mProcessing;
	private Entry.Callback mEntryCall;
	/**
	 * Notify requests still in flight; closeNetworkIf keeps the network up until this drops to
	 * zero.
	 */
	private int mPostbackCount;
	private JSONObject mProviderCfgs;

	/**
	 * The "providers" object is read once and cached, with an empty object when it is absent, so
	 * an unknown name gives null rather than an exception.
	 */
	public JSONObject getProviderConfig(String name) {
		if (mProviderCfgs == null) {
			mProviderCfgs = mEntry.getAssetConfig().optJSONObject("providers");

			if (mProviderCfgs == null) {
				mProviderCfgs = new JSONObject();
			}
		}

		return mProviderCfgs.optJSONObject(name);
	}

	@SuppressWarnings("unchecked")
	protected void addAvaliable() {
		// A fresh list each call, so a later call replaces the earlier providers.
		mProviders = new ArrayList<Provider>(1);

		// "provider_entries" is a comma-separated list of class names, each needing a public
		// constructor that takes a Pay; a name that fails to load or construct is printed and
		// skipped.
		String[] procls = mEntry.getAssetConfig()
				.optString("provider_entries").split(",");

		for (int i = 0; i < procls.length; i++) {
			try {
				Class<Provider> cls = (Class<Provider>) Class
						.forName(procls[i]);
				Constructor<Provider> ct = cls
						.getConstructor(new Class[] { Pay.class });
				Provider p = ct.newInstance(new Object[] { this });

				if (p.avaliable(this)) {
					mProviders.add(p);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void initProvidersWhenActivityReady() {
		int len = mProviders.size();

		for (int i = 0; i < len; i++) {
			mProviders.get(i).initOnActivityReady();
		}
	}

	protected void initProvidersWhenApplicationCreate() {
		int len = mProviders.size();

		for (int i = 0; i < len; i++) {
			mProviders.get(i).initOnApplicationCreate();
		}
	}

	public void onApplicationConnected(Entry entry) {
		mEntry = entry;
		entry.on(Entry.EVT_NETWORK_STATE_CHANGED, this);

		addAvaliable();
		initProvidersWhenApplicationCreate();
	}

	/**
	 * If the application callback did not run, this does its setup here, though
	 * initOnApplicationCreate is not called on this path.
	 */
	public void onActivityConnected(Entry entry) {
		if (mEntry == null) {
			mEntry = entry;
			entry.on(Entry.EVT_NETWORK_STATE_CHANGED, this);
			
			addAvaliable();
		}
		
		initProvidersWhenActivityReady();
	}

	/**
	 * Returns 0 when there is no fee extra; for example, a Float 4.0 or the string "4.0" both give
	 * 4.0.
	 */
	public float getFee() {
		return mIntent.getExtras().containsKey(KEY_FEE) ? Float
				.parseFloat(mIntent.getExtras().get(KEY_FEE).toString()) : 0;
	}

	public Intent getIntent() {
		return mIntent;
	}

	/**
	 * The pay's extras, held once: Intent.getExtras() gives a new copy on every call, which would
	 * lose what providers cache in them.
	 */
	public Bundle getExtras() {
		return mExtras;
	}

	public Activity getPayActivity() {
		return mPayActivity;
	}

	protected Provider matcher() {
		getFee();
		int len = mProviders.size();

		for (int k = 0; k < len; k++) {
			Provider test = mProviders.get(k);

			if (test.support()) {
				return test;
			}
		}

		return null;
	}

	protected void setProvider(Provider p) {
		mProvider = p;
	}

	protected void onProviderListLoad() {
		addAvaliable();
		initProvidersWhenActivityReady();
	}

	/**
	 * Providers are tried in config order; the first whose support() passes becomes mProvider.
	 */
	protected boolean moveToNextProvider() {
		getFee();
		int len = mProviders.size();

		for (int i = 0; i < len; i++) {
			Provider test = mProviders.get(i);

			if (test.support()) {
				setProvider(test);
				return true;
			}
		}

		return false;
	}

	/**
	 * Throws unless c is an Activity, because dialogs and toasts for the pay are shown on it.
	 */
	public void exec(Context c, Intent i, final Entry.Callback call) {
		if (!(c instanceof Activity)) {
			throw new RuntimeException("请传入一个Activity实例作为Context参数.");
		}
		
		if (mProviders == null) {
			onProviderListLoad();
		}

		// The caller's callback is wrapped so that every provider result reaches it on the UI
		// thread.
		mEntryCall = new Entry.Callback() {
			public void onFinish(final JSONObject data) {
				Util.runInUIThread(new Runnable() {
					public void run() {
						call.onFinish(data);
					}
				});
			}
		};
		mIntent = i;
		mExtras = i.getExtras();
		mPayActivity = (Activity) c;

		if (moveToNextProvider()) {
			onPay();
		} else if (moveToNextProvider()) {
			onPay();
		} else {
			// With no supporting provider, errno 1 goes straight to call, not through mEntryCall,
			// so it runs on the caller's thread and shows no toast.
			JSONObject result = new JSONObject();
			try {
				result.put("errno", 1).put("msg", "不支持当前运营商支付");
			} catch (Exception e) {
			}
			call.onFinish(result);
		}
	}

	protected void onPay() {
		mProcessing = true;

		// The pay waits in mWaitPay until onReceive sees the network come up, or the timeouts in
		// openNetwork cancel it.
		if (mProvider.isNetworkRequired() && !mEntry.isNetworkAvaliable()) {
			mWaitPay = true;
			openNetwork();
		} else {
			mProvider.pay(this);
		}
	}

	public Entry getEntry() {
		return mEntry;
	}

	/**
	 * Toasts by errno, then closes the network if allowed, then hands the result to the caller.
	 */
	public void notifyPayResult(Provider p, final JSONObject data) {
		int errno = data.optInt("errno", -1);

		switch (errno) {
		case -1:
			Toast.makeText(mPayActivity, "用户取消！", Toast.LENGTH_LONG).show();
			break;
		case 0:
			Toast.makeText(mPayActivity, "支付成功！", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(mPayActivity, "支付失败：" + data.optString("msg"),
					Toast.LENGTH_LONG).show();
			break;
		}

		// Only a result from the current mProvider clears mProcessing.
		if (p == mProvider) {
			mProcessing = false;
		}

		closeNetworkIf();			
		mEntryCall.onFinish(data);
	}

	/**
	 * Example: after a success with one postback sent, mPostbackCount is 1, so the radio stays on
	 * until onResponse or onRequestError brings it to 0.
	 */
	private void closeNetworkIf() {
		if (!mProcessing) {
			if (mNetworkOpened != NONE && mPostbackCount == 0) {
				closeNetwork();
			}
		}
	}

	/**
	 * Posts "notify/" plus the provider name with the trade body, errno and any msg; the count
	 * goes up here and back down in onResponse or onRequestError.
	 */
	protected void postbackIf(Provider p, int errno, JSONObject result) {
		if (p.postbackRequired() && mEntry.isNetworkAvaliable()) {
			HashMap<String, String> params = new HashMap<String, String>(1);
			params.put("data", p.getTradeBody());
			params.put("errno", String.valueOf(errno));

			if (result != null && result.has("msg")) {
				params.put("msg", result.optString("msg"));
			}

			mPostbackCount++;
			Request.rpcPost(Pay.TAG, "notify/" + p.getName(), this, params);
		}
	}

	public void onSuccess(Provider p, JSONObject data) {
		try {
			data.put("errno", 0);
		} catch (JSONException e) {
		}

		// The postback is counted before notifyPayResult runs closeNetworkIf, so the network is
		// not cut under the notify request.
		postbackIf(p, 0, data);
		notifyPayResult(p, data);
	}

	public void onCancel(Provider p, JSONObject data) {
		try {
			data.put("errno", -1);
		} catch (JSONException e) {			
		}

		// A null provider comes from the network timeouts in openNetwork, which have nothing to
		// post back.
		if (p != null) {
			postbackIf(p, -1, data);
		}

		notifyPayResult(p, data);
	}

	public void onFailed(Provider p, String msg, JSONObject data) {
		try {
			data.put("msg", msg).put("errno", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		postbackIf(p, 1, data);
		notifyPayResult(p, data);
	}

	/**
	 * Unlike the other outcomes, no postback is sent.
	 */
	public void onUnknown(Provider p, JSONObject data) {
		try {
			data.put("errno", 1).put("msg", "抱歉！充值结果未知，若已扣费，请联系客服。");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		notifyPayResult(p, data);
	}

	/**
	 * Acts only while a pay waits for the network: it cancels the pending timeout, dismisses the
	 * dialog and starts the provider's pay.
	 */
	public void onReceive(String name, Object source, Object data) {
		if (Entry.EVT_NETWORK_STATE_CHANGED == name) {
			if (data.equals(Entry.CONNECTED) && mWaitPay) {
				if (mTimeoutHandler != null) {
					mTimeoutHandler.removeMessages(0);
					mTimeoutHandler = null;
				}

				mProgDlg.dismiss();
				mWaitPay = false;
				mProvider.pay(this);
			}
		}
	}

	private void openNetwork() {
		// Indeterminate and not cancelable, so the user waits until the network connects or a
		// timeout ends the wait.
		mProgDlg = ProgressDialog.show(mPayActivity, null, "正在加载，请稍候..", true,
				false);

		// Recorded before enabling, so a later closeNetwork turns WiFi back off.
		mNetworkOpened = WIFI;
		Context c = mEntry.getApplicationContext();
		WifiManager wm = (WifiManager) c
				.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);

		// Tries WiFi for 20 s, then mobile data for 30 s more; if neither connects, mobile data is
		// switched off again, the payment is cancelled, no longer waits, and a dialog is shown.
		mTimeoutHandler = Util.setTimeout(c, 20 * 1000,
				new Util.OnTimeout() {

					public void onTimeout() {
						// Switches WiFi off and resets to NONE before moving on to mobile data.
						closeNetwork();
						mNetworkOpened = MOBILE;

						if (!setMobileNetwork(true)) {
							mNetworkOpened = NONE;
							mWaitPay = false;

							mProgDlg.dismiss();
							onCancel(null, new JSONObject());
							Util.showNetworkUnavaliableDialog(
									mPayActivity,
									"抱歉，支付需要网络连接，请开启网络后重试.");
						} else {							
							mTimeoutHandler = Util.setTimeout(
									mEntry.getApplicationContext(),
									30 * 1000, new Util.OnTimeout() {

										public void onTimeout() {
											closeNetwork();
											mWaitPay = false;

											mProgDlg.dismiss();
											onCancel(null, new JSONObject());
											Util.showNetworkUnavaliableDialog(
													mPayActivity,
													"抱歉，支付需要网络连接，请开启网络后重试.");
										}
									});
						}
					}
				});
	}

	/**
	 * Any state other than WIFI turns mobile data off.
	 */
	private void closeNetwork() {
		if (mNetworkOpened == WIFI) {
			WifiManager wm = (WifiManager) mEntry.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			wm.setWifiEnabled(false);
		} else {
			setMobileNetwork(false);
		}

		mNetworkOpened = NONE;
	}

	/**
	 * Reaches ConnectivityManager's private mService field and calls its
	 * setMobileDataEnabled(boolean) by reflection; any exception, such as the method being absent,
	 * makes it return false.
	 */
	private boolean setMobileNetwork(boolean enable) {
		boolean result = true;

		ConnectivityManager conMgr = (ConnectivityManager) mEntry
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

		try {
			final Field iConMgrField = Class.forName(
					conMgr.getClass().getName()).getDeclaredField("mService");
			iConMgrField.setAccessible(true);

			final Object iConMgr = iConMgrField.get(conMgr);
			final Class<?> iConMgrClass = Class.forName(iConMgr.getClass()
					.getName());

			final Method setMobileDataEnabledMethod = iConMgrClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConMgr, enable);
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	public void onRequestOpen(Request req) {
	}

	/**
	 * Each finished postback lowers the count and may let the network close.
	 */
	public void onResponse(Response response) {
		mPostbackCount--;

		closeNetworkIf();
		response.cycle();
	}

	public void onRequestError(Exception ex) {
		mPostbackCount--;
		closeNetworkIf();
	}

	/**
	 * Every kept provider gets exit().
	 */
	public void onExit() {
		int len = mProviders.size();

		for (int i = 0; i < len; i++) {
			mProviders.get(i).exit();
		}
	}

	/**
	 * Stops at the first provider that handles the exit and returns true; false if none does.
	 */
	public boolean tryExit(Activity activity) {
		int len = mProviders.size();
		for (int i = 0; i < len; i++) {
			if (mProviders.get(i).tryExit(activity)) {
				return true;
			}
		}
		return false;
	}
}
