/*
 * Stand-in for the Umeng social (share) SDK's com.umeng.socialize.bean.SocializeConfig, the
 * object UMSocialService.getConfig() returns. The SDK is served by no registry, and sign-in
 * services are not rebuilt: no platform's single-sign-on handler is registered here.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	/**
	 * The sign-on handler for this activity request code: none, as no platform is set up.
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		// Always null here, whereas the SDK returns the handler registered for this request code.
		return null;
	}
}
