/*
 * Lazily created singleton over the private "nhead" `SharedPreferences` file. Reads default to 0
 * or false for missing keys, and writes are applied asynchronously.
 */
package com.gardatix.chocolate.nm.nologic;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

	private static Prefs instance = null;
	SharedPreferences preferences;

	private Prefs(Context context) {
		preferences = context.getSharedPreferences("nhead", Context.MODE_PRIVATE);
	}

	public static Prefs getInstance(Context context) {

		// Only the first call's context is used; later context arguments are ignored.
		instance = (instance == null) ? new Prefs(context) : instance;

		return instance;
	}

	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public void putInt(String key, int val) {

		preferences.edit().putInt(key, val).apply();
	}

	public void putBoolean(String key, Boolean val) {

		preferences.edit().putBoolean(key, val).apply();
	}

	public Boolean getBoolean(String key) {
		// Missing keys read as false, so the music tip keeps showing until its opt-out is saved.
		return preferences.getBoolean(key, false);
	}

}
