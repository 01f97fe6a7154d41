package com.meizu.smarthome.util;

import android.util.Base64;

public class Base64Util {

    /** Standard Base64 without line breaks; null for null input. */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
