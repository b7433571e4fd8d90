/*
 * Stand-in for the Umeng update SDK's com.umeng.update.UmengUpdateAgent. The SDK is served by no
 * registry and there is no update service here: each check is only logged, and no dialog, toast or
 * download follows.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	private static final String TAG = "UmengUpdateAgent";

	private static boolean updateOnlyWifi = true;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	/**
	 * The automatic check (honours setUpdateOnlyWifi): logged only.
	 */
	public static void update(Context context) {
		Log.i(TAG, "update check for " + context.getPackageName() + " (only on wifi: " + updateOnlyWifi
				+ "): no update service here");
	}

	/**
	 * The check the user asks for (ignores the wifi setting): logged only.
	 */
	public static void forceUpdate(Context context) {
		Log.i(TAG, "forced update check for " + context.getPackageName() + ": no update service here");
	}
}
