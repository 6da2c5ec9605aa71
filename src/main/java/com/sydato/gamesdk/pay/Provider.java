/*
 * Base class for payment channels, with shared lookup of price points, the fee and trade fields,
 * and delivery of results. pay() stores the callback, resolves a paycode from the Pay component's
 * extras against the "paycodes" array in this provider's config, and works out the total fee. It
 * may first show a confirmation dialog, and then it calls the subclass's doPay. Subclasses report
 * back through onSuccess, onCancel, onFailed or onUnknown, which build a result JSON and forward
 * it to the stored callback. The extras Bundle is shared state: the getters fill in "trade_no",
 * "subject" and "fee" there, so later calls see the same values.
 */
package com.sydato.gamesdk.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.sydato.gamesdk.ConfirmDlg;
import com.sydato.gamesdk.Entry;
import com.sydato.gamesdk.User;
import com.sydato.gamesdk.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class Provider {
	/**
	 * Receives the outcome of pay(). Every method gets the JSON built by fillResult.
	 */
	public interface OnResult {
		void onSuccess(Provider p, JSONObject js);

		void onFailed(Provider p, String msg, JSONObject js);
		
		void onCancel(Provider p, JSONObject js);
		
		void onUnknown(Provider p, JSONObject js);
	}
	
	//当前支持情况
	public abstract boolean avaliable(Pay p);
	//支付
	/*
	 * fee是总费用。
	 * 计费点包含计费点信息：金额，数量，文字，编号信息
	 * */
	protected abstract void doPay(float fee, JSONObject paycode);
	//获取名字
	public abstract String getName();
	//是否依赖网络
	public abstract boolean isNetworkRequired();
	
	/**
	 * Set only in pay(). The result helpers dereference it, so calling them before pay() throws a
	 * NullPointerException.
	 */
	private OnResult mCallback;

	protected static final int RESULT_SUCCESS = 0;
	protected static final int RESULT_FAIL = 1;
	protected static final int RESULT_UNKNOWN = 2;
	protected static final int RESULT_CANCEL = 3;
	protected final void onSuccess() {
		mCallback.onSuccess(this, fillResult(RESULT_SUCCESS));
	}
	protected final void onCancel() {
		mCallback.onCancel(this, fillResult(RESULT_CANCEL));
	}
	/**
	 * The message is also stored under "msg". If that put fails, the error is printed and the
	 * callback still runs.
	 */
	protected final void onFailed(String msg) {
		JSONObject j = fillResult(RESULT_FAIL);
		try {
			j.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mCallback.onFailed(this, msg, j);
	}
	protected final void onUnknown() {
		mCallback.onUnknown(this, fillResult(RESULT_UNKNOWN));
	}
	protected abstract boolean postbackRequired();
	
	protected Pay mPayComponent;
	public Provider(Pay component) {
		mPayComponent = component;
	}
	
	protected Pay getPayComponent() {
		return mPayComponent;
	}
	
	protected Bundle getExtra() {
		return mPayComponent.getExtras();
	}
	
	protected Entry getEntry() {
		return mPayComponent.getEntry();
	}
	
	protected Activity getActivity() {
		return getPayComponent().getPayActivity();
	}
	
	protected Activity getInitActivity() {
		return getEntry().getInitActivity();
	}
	
	/**
	 * The code argument is not written into the payload. getTotalFee calls findPaycode again, so
	 * this throws a RuntimeException when no paycode resolves. getTradeNo and getSubject may
	 * generate and cache values.
	 */
	protected JSONObject fillResult(int code) {
		JSONObject rt = new JSONObject();
		try {
			rt.put("provider", getName());
			rt.put("trade_no", getTradeNo());
			String s = getSubject();
			if (Util.isNotEmpty(s)) {
				rt.put("subject", getSubject());
			}
			if (Util.isNotEmpty(getBody())) {
				rt.put("body", getBody());
			}
			rt.put("fee", getTotalFee());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return rt;
	}
	
	/**
	 * A "key" match wins. If its fee is not "*", that fee is copied into the extras as a float.
	 * Otherwise the extras "fee" is used. For example, fee 6 with paycodes [{fee:"3"},{fee:"6"}]
	 * returns the second entry.
	 */
	protected JSONObject findPaycode() {
		JSONObject pc = null;
		//指定的key
		if (getExtra().containsKey("key")) {
			pc = findPaycode(getExtra().getString("key"));
			if (pc != null) {
				if (pc.has("fee")) {
					String sf = pc.optString("fee");
					if (!"*".equals(sf)) {
						getExtra().putFloat("fee", Float.parseFloat(sf));
					}
				}
			}
		}
		
		//指定的fee
		if (pc == null) {
			float fee = 0;
			
			if (getExtra().containsKey("fee")) {
				fee = Float.parseFloat(getExtra().get("fee").toString());
			}
			
			// A missing fee and an explicit 0 both end up here.
			if (fee == 0) {
				throw new RuntimeException("计费点未定义!");
			}
			
			pc = findPaycode(fee);
		}
		
		if (pc == null) {
			throw new RuntimeException("计费点未定义!");
		}
		
		return pc;
	}
	
	/**
	 * The first entry whose fee is "*" or equal to the given fee wins, so an earlier wildcard
	 * hides a later exact match. An entry with no "fee" gives "", and parseFloat then throws
	 * NumberFormatException.
	 */
	private JSONObject findPaycode(float fee) {
		JSONArray arr = getPaycodes();
		if (arr != null) {
			JSONObject c;
			for (int i = 0; i < arr.length(); i++) {
				c = arr.optJSONObject(i);
				
				String sf = c.optString("fee");
				if ("*".equals(sf)) {
					return c;
				}
				
				if (Float.parseFloat(sf) == fee) {
					return c;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Exact string match on "key", and the first match wins.
	 */
	private JSONObject findPaycode(String key) {
		JSONArray arr = getPaycodes();
		if (arr != null) {
			JSONObject c;
			for (int i = 0; i < arr.length(); i++) {
				c = arr.optJSONObject(i);
				
				String sf = c.optString("key");
				if (key.equals(sf)) {
					return c;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Never returns null. With no config for this name, the result is an empty object, getPaycodes
	 * returns null, and both lookups return null.
	 */
	protected JSONObject getAssetConfig() {
		JSONObject j = mPayComponent.getProviderConfig(getName());
		if (j == null) {
			j = new JSONObject();
		}
		
		return j;
	}
	
	/**
	 * Generated once and cached in the extras, so fillResult and getTradeBody report the same
	 * number. The format is name + 14-digit timestamp + an unpadded random 0–999. For "wo" that is
	 * "wo" followed by 15 to 17 digits.
	 */
	public String getTradeNo() {
		String no = getExtra().getString("trade_no");
		if (no == null) {
			@SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date();
			no = format.format(date);
			Random r = new Random();
			no += r.nextInt(1000);
			
			no = getName() + no;
			
			getExtra().putString("trade_no", no);
		}
		
		return no;
	}
	
	/**
	 * Defaults to the application's label, which is then cached in the extras.
	 */
	public String getSubject() {
		String n = getExtra().getString("subject");
		if (n == null) {
			Context appc = getEntry().getApplicationContext();
			n = appc.getApplicationInfo().loadLabel(appc.getPackageManager()).toString();
			getExtra().putString("subject", n);
		}
		return n;
	}
		
	public String getBody() {
		return getExtra().getString("body");
	}
	
	/**
	 * If a put throws, the JSON holds whatever fields were added before the failure.
	 */
	public String getTradeBody() {
		JSONObject js = new JSONObject();
		try {
			getTradeBody(js);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return js.toString();
	}
	
	/**
	 * Subclasses may override this to add fields. The "User" component is cast directly, so any
	 * other type throws ClassCastException.
	 */
	protected void getTradeBody(JSONObject js) throws JSONException {
		js.put("t", getEntry().getTrackId());
		
		User u = (User)(getEntry().getComponent("User"));
		
		String imei = u.getIMEI();
		if (Util.isNotEmpty(imei)) {
			js.put("i", imei);
		}
		
		String pkn = getEntry().getApplicationContext().getPackageName();
		js.put("p", pkn);
		
		String body = getBody();
		if (Util.isNotEmpty(body)) {
			js.put("body", getBody());
		}
		
		js.put("f", getTotalFee());
		js.put("trade_id", getTradeNo());
	}
	
	/**
	 * A wildcard paycode takes its fee from the extras, and 0 or a missing fee throws. A paycode
	 * with no "fee" field yields 0 without throwing. For example, "*" with extras fee 12 returns
	 * 12.
	 */
	public float getTotalFee() {
		String feeinpc = findPaycode().optString("fee", "0");
		
		float f;
		if ("*".equals(feeinpc)) {
			f = 0;
			
			if (getExtra().containsKey("fee")) {
				f = Float.parseFloat(getExtra().get("fee").toString());
			}
			
			if (f == 0) {
				throw new RuntimeException("计费点未定义!");
			}
		} else {
			f = Float.parseFloat(feeinpc);
		}
		
		return f;
	}
	
	public JSONArray getPaycodes() {
		return getAssetConfig().optJSONArray("paycodes");
	}
	
	/**
	 * The callback is stored before the lookups, and findPaycode or getTotalFee can throw before
	 * doPay is reached.
	 */
	public final void pay(OnResult cb) {
		mCallback = cb;
		JSONObject pc = findPaycode();
		
		float fee = getTotalFee();
		
		// 这些mm计费点需要先弹出确认框
		boolean flag = false;
		// The dialog is shown only for these three key values under the provider named "mm".
		if ("813".equals(getExtra().getString("key")) && "mm".equals(getName())) {
			flag = true;
		}
		if ("814".equals(getExtra().getString("key")) && "mm".equals(getName())) {
			flag = true;
		}
		if ("815".equals(getExtra().getString("key")) && "mm".equals(getName())) {
			flag = true;
		}
		
		if (flag) {
			String phone = getAssetConfig().optString("phone");
			
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("caption", pc.optString("name", "充值大礼包"));
			m.put("price", fee);
			m.put("amount", 1);
			m.put("phone", phone);
			
			// Accept runs doPay with the same fee and paycode. Cancel reports through onCancel
			// without calling doPay.
			ConfirmDlg.showPay(getActivity(), m, new ConfirmDlg.PayCallback() {
				@Override
				public void onPay() {
					doPay(fee, pc);
				}

				@Override
				public void onCanel() {
					onCancel();
				}
			});
		} else {
			doPay(fee, pc);
		}
	}
	
	/**
	 * Calls the onActivityInit hook, which subclasses override and which does nothing by default.
	 */
	public void initOnActivityReady() {
		onActivityInit();
	}
	
	public void initOnApplicationCreate() {
		onAppInit();
	}
	
	protected void onActivityInit() {}
	protected void onAppInit() {}
	
	public void exit() {
		onExit();
	}
	
	/**
	 * Returns false by default.
	 */
	public boolean tryExit(Activity ui) {
		return false;
	}
	
	protected void onExit() {}
	
	/**
	 * findPaycode throws instead of returning null, so this returns true or propagates that
	 * exception.
	 */
	public boolean support() {
		return findPaycode() != null;
	}
	
}
