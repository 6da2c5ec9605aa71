/*
 * Simulated provider whose outcome comes from the integer "provider_test_type" in the entry's
 * asset config, with no external payment.
 */
package com.sydato.gamesdk.pay;

import org.json.JSONObject;

public class TestProvider extends Provider {
    public TestProvider(Pay component) {
        super(component);
    }

    @Override
    public boolean avaliable(Pay e) {
        return true;
    }

    @Override
    protected boolean postbackRequired() {
        return false;
    }

    @Override
    protected void doPay(float fee, JSONObject pc) {
        // 0, which is also the value when the key is absent, gives success. -1 gives cancel. Any
        // other value gives failure with message "1".
        int errno = this.getEntry().getAssetConfig().optInt("provider_test_type");
        if (errno == 0) {
            onSuccess();
        } else if (errno == -1) {
            onCancel();
        } else {
            onFailed("1");
        }
    }

    @Override
    public String getName() {
        return "test";
    }

    @Override
    public boolean isNetworkRequired() {
        return true;
    }
}
