/*
 * Demo screen for the pay component, started once through Entry.ready. Each of the three service
 * buttons starts a 4.0 fee payment with a different "provider" extra. The result JSON arrives in
 * the callback, where its errno picks a toast: cancel, success or the failure message.
 */
package com.sydato.gamesdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sydato.bawang.R;
import com.sydato.gamesdk.Entry;

import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		findViewById(R.id.service_telecom).setOnClickListener(this);
		findViewById(R.id.service_mobile).setOnClickListener(this);
		findViewById(R.id.service_mobile4).setOnClickListener(this);

		mTextView = findViewById(R.id.action_settings);
		
		Entry.ready(this);
	}

	/**
	 * Shared by all three buttons; a view with another id still pays, just without a "provider"
	 * extra.
	 */
	public void onClick(View view) {
		final Intent i = new Intent();

		// Pay.getFee reads this extra through toString() and parseFloat, so a float or a numeric
		// string both work.
		i.putExtra("fee", 4.0f);
		
		if (view.getId() == R.id.service_mobile) {
			i.putExtra("provider", "mm");
		} else if (view.getId() == R.id.service_telecom) {
			i.putExtra("provider", "egame");
		} else if (view.getId() == R.id.service_mobile4) {
			i.putExtra("provider", "wo");
		}

		Entry.getInstance().getComponent("pay").exec(this, i,
				new Entry.Callback() {
					public void onFinish(JSONObject data) {
						System.out.println(data);
						
						// A missing errno defaults to -1 and so shows as a user cancel.
						int errno = data.optInt("errno", -1);

						switch (errno) {
						case -1:
							Toast.makeText(MainActivity.this, "用户取消！",
									Toast.LENGTH_LONG).show();
							break;
						case 0:
							Toast.makeText(MainActivity.this, "支付成功！",
									Toast.LENGTH_LONG).show();
							break;
						case 1:
							Toast.makeText(MainActivity.this, data.optString("msg"),
									Toast.LENGTH_LONG).show();
							break;
						}
					}
				});
	}
}
