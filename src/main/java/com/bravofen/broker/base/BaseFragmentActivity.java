/*
 * Same lifecycle hooks as BaseActivity, for support-library FragmentActivity screens, so both
 * kinds of screen share one AppManager stack and the same analytics reporting.
 */
package com.bravofen.broker.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bravofen.broker.AppManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 界面基类：加入Activity堆栈，统计页面
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the onResume report above, once for each period the screen is in front.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this screen from the shared stack; when finishActivity or finishAllActivity
		// already took it off, nothing changes.
		AppManager.getAppManager().removeActivity(this);
	}
}
