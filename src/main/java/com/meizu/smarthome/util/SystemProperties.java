package com.meizu.smarthome.util;

import java.lang.reflect.Method;

/**
 * Reads system properties (ro.product.* and the like) through the platform's hidden
 * android.os.SystemProperties. A property that is unset or can not be read gives the default.
 */
public class SystemProperties {
    private static Method sGet;

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String def) {
        try {
            if (sGet == null) {
                sGet = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            }
            Object value = sGet.invoke(null, key, def);
            return value == null ? def : (String) value;
        } catch (Exception e) {
            return def;
        }
    }
}
