/*
 * Stand-in for the Umeng social (share) SDK's com.umeng.socialize.sso.UMSsoHandler, a platform's
 * single-sign-on handler. The SDK is served by no registry. There is no platform to sign in to:
 * it keeps the last activity result handed to it.
 */
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

public class UMSsoHandler {

	private final int requestCode;

	private int lastResultCode;
	private Intent lastData;

	public UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		this.lastResultCode = resultCode;
		this.lastData = data;
		Log.i("UMSsoHandler", "authorize callback " + requestCode + "/" + resultCode + " (no SSO here)");
	}

	public int getLastResultCode() {
		return lastResultCode;
	}

	public Intent getLastData() {
		return lastData;
	}
}
