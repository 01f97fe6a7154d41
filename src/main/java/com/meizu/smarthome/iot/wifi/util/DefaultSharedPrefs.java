/*
 * Reads and writes Android SharedPreferences through the SDK's global context. The
 * getSharedPreferences overloads resolve a named file or the app's default-named one, in private
 * mode unless another mode is given. The typed put and get helpers all share one lazily cached
 * default-preferences instance and write with apply(). They answer with the caller's default when
 * no instance could be obtained.
 */
package com.meizu.smarthome.iot.wifi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;

import com.meizu.iot.sdk.SDKContext;

import java.util.Set;

@Keep
public class DefaultSharedPrefs
{
	/** ==== about local storage ===============**/
	public static SharedPreferences getSharedPreferences(String name, int mode) {
		// Any failure, such as the SDK context not being available yet, is printed and turned into
		// a null result, so the helpers below null-check before use.
		try {
			return SDKContext.getContext().getSharedPreferences(name, mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static SharedPreferences getSharedPreferences(String name){
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	public static SharedPreferences getSharedPreferences(){
		return getSharedPreferences(Context.MODE_PRIVATE);
	}
	public static SharedPreferences getSharedPreferences(int mode){
		// Uses the file name PreferenceManager gives the app's default preferences, so values are
		// shared with code that reads those defaults directly.
		return getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(SDKContext.getContext()), mode);
	}

	/**
	 * Cached on the first non-null lookup; while it stays null, each helper call tries the lookup
	 * again.
	 */
	private static SharedPreferences sp;
	public static void putBoolean(String key, boolean value) {
		if (getPreference() != null) {
			// apply() updates the in-memory values at once and writes to disk in the background,
			// so an immediate get sees the new value.
			getPreference().edit().putBoolean(key, value).apply();
		}
	}
	public static boolean getBoolean(String key, boolean df) {
		if (getPreference() != null) {
			return getPreference().getBoolean(key, df);
		}
		// Returned unchanged when preferences are unavailable, just as when the key is absent.
		return df;
	}
	private static SharedPreferences getPreference() {
		if (sp == null) {
			sp = getSharedPreferences();
		}
		return sp;
	}
	public static void putInt(String key, int value) {
		if (getPreference() != null) {
			getPreference().edit().putInt(key, value).apply();
		}
	}
	public static int getInt(String key, int df) {
		if (getPreference() != null) {
			return getPreference().getInt(key, df);
		}
		return df;
	}
	public static void putLong(String key, long value) {
		if (getPreference() != null) {
			getPreference().edit().putLong(key, value).apply();
		}
	}
	public static long getLong(String key, long df) {
		if (getPreference() != null) {
			return getPreference().getLong(key, df);
		}
		return df;
	}
	public static void putFloat(String key, float value) {
		if (getPreference() != null) {
			getPreference().edit().putFloat(key, value).apply();
		}
	}
	public static float getFloat(String key, float df) {
		if (getPreference() != null) {
			return getPreference().getFloat(key, df);
		}
		return df;
	}
	public static void putString(String key, String value) {
		if (getPreference() != null) {
			getPreference().edit().putString(key, value).apply();
		}
	}
	public static String getString(String key, String df) {
		if (getPreference() != null) {
			return getPreference().getString(key, df);
		}
		return df;
	}
	public static String getString(String key) {
		// Both a missing key and missing preferences yield null.
		return  getString(key, null);
	}
	public static void putStringSet(String key, Set<String> value) {
		if (getPreference() != null) {
			getPreference().edit().putStringSet(key, value).apply();
		}
	}
	public static Set<String> getStringSet(String key) {
		if (getPreference() != null) {
			// Null covers both a missing key and unavailable preferences.
			return getPreference().getStringSet(key, null);
		}
		return null;
	}
}
