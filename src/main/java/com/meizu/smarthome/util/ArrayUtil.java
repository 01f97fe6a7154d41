package com.meizu.smarthome.util;

import java.util.Collection;

/**
 * The app's array helpers. The general ones are shared with the mesh library's
 * {@link com.espressif.blemesh.utils.ArrayUtil}; this adds the forms the app calls on top.
 */
public class ArrayUtil extends com.espressif.blemesh.utils.ArrayUtil {

    public static boolean contains(int[] target, int flg) {
        return indexOf(target, flg) >= 0;
    }

    public static <T> String toString(Collection<T> a) {
        return toString(a, ",");
    }

    public static <T> String toString(T[] a) {
        return toString(a, null, null, ",");
    }

    public static String toString(int[] a) {
        return toString(a, ",");
    }

    public static String toString(long[] a) {
        return toString(a, null, null, ",");
    }
}
