/*
 * Gives static access to the app's default SharedPreferences through the context held by
 * SDKContext. getPreference opens the store lazily and caches it; every getter falls back to its
 * default and every putter does nothing while no store can be opened. Writes use apply, so they
 * reach disk asynchronously.
 */
package com.meizu.iot.sdk;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;

import java.util.Set;

@Keep
public class DefaultSharedPrefs {
    /**
     * Stays null until a store opens; a failed open leaves it null, so the next call tries again.
     */
    private static SharedPreferences preferences = null;

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreference() != null ? getPreference().getBoolean(key, defaultValue) : defaultValue;
    }

    public static float getFloat(String key, float defaultValue) {
        return getPreference() != null ? getPreference().getFloat(key, defaultValue) : defaultValue;
    }

    public static int getInt(String key, int defaultValue) {
        return getPreference() != null ? getPreference().getInt(key, defaultValue) : defaultValue;
    }

    public static long getLong(String key, long defaultValue) {
        return getPreference() != null ? getPreference().getLong(key, defaultValue) : defaultValue;
    }

    private static SharedPreferences getPreference() {
        if (preferences == null) {
            // Called by every accessor, so the first use after SDKContext gets a context opens the
            // default store.
            preferences = getSharedPreferences();
        }
        return preferences;
    }

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        // Any failure, such as SDKContext not holding a Context yet, is printed and turned into a
        // null result instead of thrown.
        try {
            return SDKContext.getContext().getSharedPreferences(name, mode);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getString(String key) {
        // Missing keys yield null.
        return getString(key, (String) null);
    }

    public static Set<String> getStringSet(String key) {
        // Passes null as default, so a missing key returns null rather than an empty set.
        return getPreference() != null ? getPreference().getStringSet(key, null) : null;
    }

    public static void putBoolean(String key, boolean value) {
        if (getPreference() != null) {
            getPreference().edit().putBoolean(key, value).apply();
        }
    }

    public static void putFloat(String key, float value) {
        if (getPreference() != null) {
            getPreference().edit().putFloat(key, value).apply();
        }
    }

    public static void putInt(String key, int value) {
        if (getPreference() != null) {
            getPreference().edit().putInt(key, value).apply();
        }
    }

    public static void putLong(String key, long value) {
        if (getPreference() != null) {
            getPreference().edit().putLong(key, value).apply();
        }
    }

    public static void putString(String key, String value) {
        if (getPreference() != null) {
            getPreference().edit().putString(key, value).apply();
        }
    }

    public static void putStringSet(String key, Set<String> values) {
        if (getPreference() != null) {
            getPreference().edit().putStringSet(key, values).apply();
        }
    }

    public static String getString(String key, String defaultValue) {
        return getPreference() != null ? getPreference().getString(key, defaultValue) : defaultValue;
    }

    public static SharedPreferences getSharedPreferences(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return getSharedPreferences(name, 0);
    }

    public static SharedPreferences getSharedPreferences(int mode) {
        // From API 24 the platform supplies the default file name; earlier releases get the
        // package name plus _preferences.
        return getSharedPreferences(Build.VERSION.SDK_INT >= 24 ? PreferenceManager.getDefaultSharedPreferencesName(SDKContext.getContext()) : SDKContext.getContext().getPackageName() + "_preferences", mode);
    }

    public static SharedPreferences getSharedPreferences() {
        return getSharedPreferences(0);
    }
}
