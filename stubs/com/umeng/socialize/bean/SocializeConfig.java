/*
 * Stand-in for the Umeng social (share) SDK's com.umeng.socialize.bean.SocializeConfig, the
 * object UMSocialService.getConfig() returns. The SDK is served by no registry. It keeps the
 * single-sign-on handlers registered with it, by their request code.
 */
package com.umeng.socialize.bean;

import android.util.SparseArray;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	private final SparseArray<UMSsoHandler> ssoHandlers = new SparseArray<UMSsoHandler>();

	public void setSsoHandler(UMSsoHandler handler) {
		ssoHandlers.put(handler.getRequestCode(), handler);
	}

	/**
	 * The handler registered for this activity request code, or null.
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return ssoHandlers.get(requestCode);
	}
}
