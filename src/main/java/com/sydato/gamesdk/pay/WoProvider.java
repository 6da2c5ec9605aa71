/*
 * Provider built on the dcLoader Utils SDK. It initializes the SDK when the application is
 * created, reports itself available only when Util.getSimOperatorType returns 2, and pays using
 * the paycode's "id". The SDK's result flag is mapped onto the base class callbacks.
 */
package com.sydato.gamesdk.pay;

import com.sydato.gamesdk.Util;
import com.unicom.dcLoader.Utils;

import org.json.JSONObject;

public class WoProvider extends Provider {

    public WoProvider(Pay component) {
        super(component);
    }

    @Override
    protected void onAppInit() {
        // This listener ignores results. Payment outcomes arrive through the listener passed in
        // doPay.
        Utils.getInstances().initSDK(getEntry().getApplicationContext(), new Utils.UnipayPayResultListener() {
            @Override
            public void PayResult(String paycode, int flag, int flag2, String error) {
            }
        });
    }

    @Override
    public boolean avaliable(Pay p) {
        return Util.getSimOperatorType(p.getEntry().getApplicationContext()) == 2;
    }

    @Override
    protected void doPay(float fee, JSONObject paycode) {
        // optString gives "" when the paycode has no "id".
        String code = paycode.optString("id");

        Utils.getInstances().pay(getActivity(), code, new Utils.UnipayPayResultListener() {
            @Override
            public void PayResult(String paycode, int flag, int flag2,
                                  String error) {
                // Flag 1 means success, and 2 means failure with the SDK's error text. Any other
                // value is treated as cancel, and flag2 is not read.
                if (flag == 1) {
                    onSuccess();
                } else if (flag == 2) {
                    onFailed(error);
                } else {
                    onCancel();
                }
            }
        });


    }

    @Override
    public String getName() {
        return "wo";
    }

    @Override
    public boolean isNetworkRequired() {
        return false;
    }

    @Override
    protected boolean postbackRequired() {
        return true;
    }
}
