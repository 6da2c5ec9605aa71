/*
 * Unity activity that forwards a payment request from the game to the SDK's "pay" component. It
 * reports the outcome back to the Unity object PayManager as an error-number string.
 */
package com.sydato.bawang;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sydato.gamesdk.Entry;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Entry.ready(this);
    }    
    
    /**
     * Wraps the amount as the "fee" extra of an Intent and runs the pay component from
     * runOnUiThread, so exec is called on the UI thread whatever thread invoked this method.
     */
    public void ShowPayUI(float money)
    {
        Log.i("test", "showPayUI");
        runOnUiThread(new Runnable() {
            public void run() {
                Intent data = new Intent();
                data.putExtra("fee", money);
                Entry.getInstance()
                    .getComponent("pay")
                    .exec(MainActivity.this, data, new Entry.Callback() {
                        @Override
                        public void onFinish(JSONObject ext) {
                            // Sends errno as text: a result of {"errno":0} sends "0", while a
                            // result with no errno or a non-numeric one sends "-1".
                            UnityPlayer.UnitySendMessage(
                                "PayManager",
                                "ShowMessgae",
                                Integer.toString(ext.optInt("errno", -1)));
                    }});
            }});
    }
    
}
