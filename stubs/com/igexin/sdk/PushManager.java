/*
 * Stand-in for the Getui push SDK's com.igexin.sdk.PushManager. The SDK is served by no registry.
 * It delivers no pushes; it gives this install a client id, made once (a random UUID) and kept in
 * SharedPreferences.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	private static final String PREFS = "igexin_push";
	private static final String KEY_CLIENT_ID = "clientid";

	private static PushManager instance;

	private PushManager() {
	}

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/**
	 * This install's client id: the same on every call, until the app's data is cleared.
	 */
	public synchronized String getClientid(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Never null here; the Getui SDK returns its server-assigned id, or null before
		// registration finishes.
		String id = sp.getString(KEY_CLIENT_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY_CLIENT_ID, id).commit();
		}
		return id;
	}
}
