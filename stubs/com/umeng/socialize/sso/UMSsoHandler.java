/*
 * Stand-in for the Umeng social (share) SDK's com.umeng.socialize.sso.UMSsoHandler, a platform's
 * single-sign-on handler. The SDK is served by no registry, and sign-in services are not rebuilt:
 * there is no platform to sign in to, so the result handed to it is only logged.
 */
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

public class UMSsoHandler {

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.i("UMSsoHandler", "authorize callback " + requestCode + "/" + resultCode + " (no SSO here)");
	}
}
