/*
 * Routes the user on launch. A non-empty stored api_key property opens MainActivity; a missing or
 * empty key opens LoginActivity. This screen then finishes.
 */
package com.bravofen.broker.ui;

import android.content.Intent;
import android.os.Bundle;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.R;
import com.bravofen.broker.base.BaseActivity;

/**
 * 启动页: opens the main screen when an agent key is stored, else the login screen, then closes.
 */
public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		AppContext ac = (AppContext) getApplication();
		String key = ac.getProperty("api_key");
		Intent intent;
		// Both null and "" count as "not logged in".
		if (key != null && !"".equals(key)) {
			intent = new Intent(this, MainActivity.class);
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
		// Finishing here means that pressing back on the next screen does not return to this one.
		finish();
	}
}
