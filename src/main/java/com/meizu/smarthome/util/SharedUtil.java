/*
 * Static access to one private SharedPreferences file, created lazily from UtilContext on first
 * use. Typed getters catch any exception, such as a type mismatch on an existing key, log it and
 * return the caller's default. Setters write through apply, which updates memory at once and saves
 * to disk asynchronously. Lists are stored as a single string with "," as the separator.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

@SuppressLint("LogNotTimber")
public class SharedUtil {
    private static final String TAG = "SM_SharedUtil";
    private static SharedPreferences sPreferences;
    private static final String SHARED_PREFERENCES_NAME = "com.meizu.smarthome";

    /**
     * Every accessor goes through this method, so the file opens on first use. UtilContext must
     * already hold a context by then.
     */
    public static SharedPreferences getsPreferences() {
        if (sPreferences == null) {
            init();
        }
        return sPreferences;
    }

    public static void init() {
        // Repeat calls return early and keep the same instance.
        if (sPreferences != null) {
            return;
        }
        sPreferences = UtilContext.getContext().getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean containsKey(String key) {
        return getsPreferences().contains(key);
    }

    public static void removeKey(String key) {
        SharedPreferences.Editor editor = getsPreferences().edit();
        editor.remove(key);
        editor.apply();
    }

    public static String getString(String key, String defValue) {
        try {
            return getsPreferences().getString(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
            return defValue;
        }
    }

    public static long getLong(String key, long defValue) {
        try {
            return getsPreferences().getLong(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
            return defValue;
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        try {
            return getsPreferences().getBoolean(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
            return defValue;
        }
    }

    public static int getInt(String key, int defValue) {
        try {
            return getsPreferences().getInt(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
            return defValue;
        }
    }

    public static List<String> getStringList(String key, List<String> defValue) {
        try {
            // A missing key reaches ArrayUtil as null.
            List<String> list = ArrayUtil.parseToStringList(getsPreferences().getString(key, null), ",");
            // An empty parsed list is treated as absent, so a stored empty list reads back as
            // defValue.
            if (!list.isEmpty()) {
                return list;
            }
            return defValue;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
            return defValue;
        }
    }

    public static void setStringList(String key, List<String> value) {
        SharedPreferences.Editor editor = getsPreferences().edit();
        // The list is saved as one "," separated string, which getStringList splits again.
        // Elements that contain a comma would not come back as stored.
        editor.putString(key, ArrayUtil.toString(value, ","));
        editor.apply();
    }

    public static List<Integer> getIntList(String key, List<Integer> defValue) {
        try {
            int[] array = ArrayUtil.parseToIntArray(getsPreferences().getString(key, null), ",");
            // Here only a null array falls back to defValue. An empty array is returned as an
            // empty list, unlike getStringList.
            if (array != null) {
                return ArrayUtil.asIntList(array);
            }
            return defValue;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
            return defValue;
        }
    }

    public static void setIntList(String key, List<Integer> value) {
        SharedPreferences.Editor editor = getsPreferences().edit();
        editor.putString(key, ArrayUtil.toString(value, ","));
        editor.apply();
    }

    /**
     * 调用此接口，需要调用Editor的commit或者apply()方法来保存
     */
    public static SharedPreferences.Editor editor() {
        return getsPreferences().edit();
    }

    public static void setString(String key, String value) {
        SharedPreferences.Editor editor = getsPreferences().edit();
        editor.putString(key, value);
        // apply returns before the disk write, so a reader in the same process still sees the new
        // value at once.
        editor.apply();
    }

    public static void setLong(String key, long value) {
        SharedPreferences.Editor editor = getsPreferences().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getsPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setInt(String key, int value) {
        SharedPreferences.Editor editor = getsPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }
}
