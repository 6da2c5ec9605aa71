/*
 * Payment provider over the EgamePay SDK, chosen by Pay only when the SIM operator type is 3. The
 * app-level hook initializes the dcLoader Utils SDK and the activity-level hook initializes
 * EgamePay; both catch any Throwable, so a failing SDK only prints a trace. doPay sends the
 * paycode's id and name as an order, and the SDK listener maps its three outcomes onto Provider's
 * onSuccess, onFailed and onCancel.
 */
package com.sydato.gamesdk.pay;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.sydato.gamesdk.Util;
import com.unicom.dcLoader.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EgameProvider extends Provider {
	public EgameProvider(Pay component) {
		super(component);
	}

	protected void onAppInit() {
		try {
			// The result listener is left empty; payment results come only through the EgamePay
			// listener in doPay.
			Utils.getInstances().initSDK(this.getEntry().getApplicationContext(), new Utils.UnipayPayResultListener() {
				@Override
				public void PayResult(String arg0, int arg1, int arg2, String arg3) {
				}
			});
		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	protected void onActivityInit() {
		try {
			EgamePay.init(this.getEntry().getApplicationContext());
		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	public String getName() {
		return "egame";
	}

	public boolean avaliable(Pay pay) {
		int type = Util.getSimOperatorType(pay
				.getEntry().getApplicationContext());

		// 3: telecom operator
		return type == 3;
	}

	@Override
	protected void doPay(float fee, JSONObject paycode) {
		String id = paycode.optString(Pay.KEY_PAYCODE_ID);
		String name = paycode.optString(Pay.KEY_PAYCODE_NAME);

		// The paycode id and name go to the SDK under "toolsAlias" and "toolsDesc"; optString
		// gives empty strings when a key is missing.
		HashMap<String, String> payParams = new HashMap<String, String>();
		payParams.put("toolsAlias", id);
		payParams.put("toolsDesc", name);
		EgamePay.pay(getActivity(), payParams, new EgamePayListener() {

			@SuppressWarnings("rawtypes")
			public void paySuccess(Map arg0) {
				onSuccess();
			}

			@SuppressWarnings("rawtypes")
			public void payFailed(Map arg0, int errorInt) {
				// The SDK's numeric error code becomes part of the failure message shown and
				// posted back.
				onFailed("支付失败：错误代码：" + errorInt);
			}

			@SuppressWarnings("rawtypes")
			public void payCancel(Map arg0) {
				onCancel();
			}
		});
	}

	public boolean isNetworkRequired() {
		// False lets Pay.onPay call pay directly, without switching a network on first.
		return false;
	}

	@Override
	protected boolean postbackRequired() {
		// True makes Pay.postbackIf send a "notify/egame" request after each outcome, whenever a
		// network is available.
		return true;
	}
}
