/*
 * Keeps one app-wide SharedPreferences file behind static typed getters and setters, so callers
 * pass only keys. init must run before any other call, because every method reads the shared
 * static sPreferences. Getters catch any exception, log it and return the caller's default, so a
 * missing or mistyped value never reaches the caller. Setters, containsKey and editor have no such
 * guard. Integer and string lists are saved as a single comma-separated string, and the list
 * getters parse that string back.
 */
package com.espressif.blemesh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

public class MeshSharedUtil {
    private static final String SHARED_PREFERENCES_NAME = "com.meizu.smarthome";

    private static final String TAG = "MH_SharedUtil";

    /**
     * Set once by init and read by every method; it is null until init runs.
     */
    private static SharedPreferences sPreferences;

    public static boolean containsKey(String key) {
        return getsPreferences().contains(key);
    }

    public static SharedPreferences.Editor editor() {
        return getsPreferences().edit();
    }

    public static boolean getBoolean(String key,boolean defVal) {
        try {
            // A key stored with another type makes getBoolean throw ClassCastException; that case,
            // and a null sPreferences, end here and return defVal.
            return getsPreferences().getBoolean(key,defVal);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return defVal;
        }
    }

    public static int getInt(String key, int defVal) {
        int output = defVal;
        try {
            return getsPreferences().getInt(key, defVal);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return output;
        }
    }

    public static List<Integer> getIntList(String key, List<Integer> defVal) {
        try {
            // A null default lets an absent key reach the parser, and a null parse result falls
            // back to defVal.
            String value = getsPreferences().getString(key, null);
            int[] intArray = ArrayUtil.parseToIntArray(value, ",");
            return intArray != null ? ArrayUtil.asIntList(intArray) : defVal;
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return defVal;
        }
    }

    public static long getLong(String key, long defVal) {
        long output = defVal;
        try {
            return getsPreferences().getLong(key, defVal);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return output;
        }
    }

    public static String getString(String key, String defVal) {
        String output = defVal;
        try {
            return getsPreferences().getString(key, defVal);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return output;
        }
    }

    public static List<String> getStringList(String key, List<String> defVal) {
        try {
            // As with getIntList, an absent key is passed to the parser as null, and a null result
            // yields defVal.
            List<String> list = ArrayUtil.parseToStringList(getsPreferences().getString(key, null), ",");
            return list == null ? defVal : list;
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return defVal;
        }
    }

    public static SharedPreferences getsPreferences() {
        return sPreferences;
    }

    public static void init(Context context) {
        // Later calls keep the first instance, so calling init more than once is harmless and the
        // first context decides the file.
        if (sPreferences != null) {
            return;
        }
        sPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void removeKey(String key) {
        // Without init this throws NullPointerException, because setters, unlike getters, catch
        // nothing.
        SharedPreferences.Editor edit = getsPreferences().edit();
        edit.remove(key);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value.
        edit.apply();
    }

    public static void setBoolean(String key, boolean value){
        SharedPreferences.Editor edit = getsPreferences().edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static void setInt(String key, int value) {
        SharedPreferences.Editor edit = getsPreferences().edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void setIntList(String key, List<Integer> value) {
        SharedPreferences.Editor edit = getsPreferences().edit();
        // Joined with the same comma separator that getIntList splits on, so both sides must keep
        // it.
        edit.putString(key, ArrayUtil.toString(value, ","));
        edit.apply();
    }

    public static void setLong(String key, long value) {
        SharedPreferences.Editor edit = getsPreferences().edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public static void setString(String key, String value) {
        SharedPreferences.Editor edit = getsPreferences().edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static void setStringList(String key, List<String> value) {
        SharedPreferences.Editor edit = getsPreferences().edit();
        edit.putString(key, ArrayUtil.toString(value,","));
        edit.apply();
    }
}
