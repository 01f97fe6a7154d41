/*
 * Converts Android Bundles to and from raw Parcel bytes, and to and from HashMaps. The bytes path
 * writes the Bundle into a pooled Parcel, marshals it, and recycles the Parcel; reading reverses
 * these steps. hashMapToBundle picks a typed Bundle setter by checking the value's runtime type in
 * a fixed order.
 */
package com.meizu.mlink.sdk.protocol.bundle;

import android.os.Bundle;
import android.os.Parcel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

@Deprecated
public class Bundles {

    public static byte[] bundleToBytes(Bundle bundle) {
        byte[] bytes;
        // The Parcel comes from a pool and goes back with recycle; marshall returns a separate
        // array, so the bytes stay valid after recycling.
        Parcel p = Parcel.obtain();
        p.writeBundle(bundle);
        bytes = p.marshall();
        p.recycle();
        return bytes;
    }


    public static HashMap<String, Object> bundleToHashMap(Bundle bundle) {
        HashMap<String, Object> hashMap = new HashMap<>();
        Set<String> keySets = bundle.keySet();
        for (String key : keySets) {
            // Values are put in the map as they are, without copying, and keys that map to null
            // keep a null entry.
            Object value = bundle.get(key);
            hashMap.put(key, value);
        }
        return hashMap;
    }

    public static Bundle bytesToBundle(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end of the data, so it must be reset to zero
        // before readBundle.
        parcel.setDataPosition(0);
        // Any class stored in the bundle is resolved through the system class loader.
        Bundle bundle = parcel.readBundle(ClassLoader.getSystemClassLoader());
        parcel.recycle();
        return bundle;
    }

    public static Bundle hashMapToBundle(HashMap<String, Object> hashMap) {
        Bundle bundle = new Bundle();
        for (String key : hashMap.keySet()) {
            Object value = hashMap.get(key);
            // Null values are skipped, so a round trip through bundleToHashMap loses keys whose
            // value was null.
            if (value == null) {
                continue;
            } else if (value instanceof Integer) {
                bundle.putInt(key, (int) value);
            } else if (value instanceof int[]) {
                bundle.putIntArray(key, (int[]) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (float) value);
            } else if (value instanceof float[]) {
                bundle.putFloatArray(key, (float[]) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (long) value);
            } else if (value instanceof long[]) {
                bundle.putLongArray(key, (long[]) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (double) value);
            } else if (value instanceof double[]) {
                bundle.putDoubleArray(key, (double[]) value);
            } else if (value instanceof Byte) {
                bundle.putByte(key, (byte) value);
            } else if (value instanceof byte[]) {
                bundle.putByteArray(key, (byte[]) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (boolean) value);
            } else if (value instanceof boolean[]) {
                bundle.putBooleanArray(key, (boolean[]) value);
            } else if (value instanceof Character) {
                bundle.putChar(key, (char) value);
            } else if (value instanceof char[]) {
                bundle.putCharArray(key, (char[]) value);
            } else if (value instanceof Short) {
                bundle.putShort(key, (short) value);
            } else if (value instanceof short[]) {
                bundle.putShortArray(key, (short[]) value);
            } else if (value instanceof String) {//String
                bundle.putString(key, String.valueOf(value));
            } else if (value instanceof ArrayList) {//ArrayList
                ArrayList arrayList = (ArrayList<?>) value;
                // Only the first element decides the list type: ["a","b"] becomes a string list,
                // [1,"a"] is stored as an integer list anyway, and an empty list or one starting
                // with null is stored as Serializable.
                Object info = arrayList.isEmpty() ? null : arrayList.get(0);
                if (info != null) {
                    if (info instanceof Integer) {
                        bundle.putIntegerArrayList(key, arrayList);
                    } else if (info instanceof String) {
                        bundle.putStringArrayList(key, arrayList);
                    } else {
                        bundle.putSerializable(key, arrayList);
                    }
                } else {
                    bundle.putSerializable(key, arrayList);
                }
            } else if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) value);
            } else {
                // Throwing in the middle of the loop discards the partly filled Bundle; entries
                // already put are not returned.
                throw new IllegalArgumentException(value + " is of a type that is not currently supported");
            }
        }
        return bundle;
    }


}
