/*
 * Stand-in for the Umeng social (share) SDK's com.umeng.socialize.controller.UMServiceFactory.
 * The SDK is served by no registry. This stand-in shares nothing: it hands out one
 * UMSocialService per descriptor, which keeps the last share it was given.
 */
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory {

	private static final Map<String, UMSocialService> services = new HashMap<String, UMSocialService>();

	/**
	 * The service for this descriptor ("com.umeng.share" in the app); the same object on every call.
	 */
	public static synchronized UMSocialService getUMSocialService(String descriptor) {
		UMSocialService service = services.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			services.put(descriptor, service);
		}
		return service;
	}
}
