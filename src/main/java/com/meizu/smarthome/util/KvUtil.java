/*
 * Wraps one process-wide MMKV default instance behind static typed get and put helpers. init must
 * run once before any other call, since every method reads the store field it sets. Reads fall
 * back to fixed defaults when a key is absent, and encode picks the typed MMKV overload from the
 * value's runtime class.
 */
package com.meizu.smarthome.util;

import android.content.Context;
import android.os.Parcelable;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKV;

import java.util.Collections;
import java.util.Set;

public class KvUtil {
    /**
     * Null until init runs; assigned only once because init checks it first.
     */
    private static MMKV store;

    public static void clearAll() {
        store.clearAll();
    }

    /**
     * Absent keys read as false; use the two-argument overload for another default.
     */
    public static boolean decodeBoolean(@NonNull String key) {
        return store.decodeBool(key, false);
    }

    public static boolean decodeBoolean(@NonNull String key, boolean defValue) {
        return store.decodeBool(key, defValue);
    }

    public static byte[] decodeBytes(@NonNull String key) {
        return store.decodeBytes(key);
    }

    public static double decodeDouble(@NonNull String key) {
        return store.decodeDouble(key, 0);
    }

    public static float decodeFloat(@NonNull String key) {
        return store.decodeFloat(key, 0.0f);
    }

    public static int decodeInt(@NonNull String key, int defValue) {
        return store.decodeInt(key, defValue);
    }

    public static long decodeLong(@NonNull String key) {
        return decodeLong(key, 0);
    }

    public static long decodeLong(@NonNull String key, long defValue) {
        return store.decodeLong(key, defValue);
    }

    public static Parcelable decodeParcelable(@NonNull String key) {
        return store.decodeParcelable(key, null);
    }

    public static <T extends Parcelable> T decodeParcelable(@NonNull String key,
                                                            @NonNull Class<T> tClass) {
        return store.decodeParcelable(key, tClass);
    }

    @Nullable
    public static String decodeString(@NonNull String key) {
        return store.decodeString(key, null);
    }

    /**
     * Missing keys yield an empty immutable set rather than null.
     */
    public static Set<String> decodeStringSet(@NonNull String key) {
        return store.decodeStringSet(key, Collections.emptySet());
    }

    /**
     * Checks runtime types in a fixed order; any other non-null object is stored as its toString()
     * text, and a null value removes the key instead of storing anything.
     */
    public static void encode(@NonNull String key, Object object) {
        if (object instanceof String) {
            store.encode(key, (String) object);
        } else if (object instanceof Integer) {
            store.encode(key, (Integer) object);
        } else if (object instanceof Boolean) {
            store.encode(key, (Boolean) object);
        } else if (object instanceof Float) {
            store.encode(key, (Float) object);
        } else if (object instanceof Long) {
            store.encode(key, (Long) object);
        } else if (object instanceof Double) {
            store.encode(key, (Double) object);
        } else if (object instanceof byte[]) {
            store.encode(key, (byte[]) object);
        } else if (object != null) {
            store.encode(key, object.toString());
        } else {
            store.remove(key);
        }
    }

    public static void encodeParcelable(@NonNull String key,
                                        @Nullable Parcelable value) {
        store.encode(key, value);
    }

    public static void encodeSet(@NonNull String key, Set<String> value) {
        store.encode(key, value);
    }

    @MainThread
    public static void init(Context context) {
        // Repeated calls are ignored, so MMKV.initialize runs once per process.
        if (store == null) {
            MMKV.initialize(context);
            store = MMKV.defaultMMKV();
        }
    }

    public static void removeKey(@NonNull String key) {
        store.removeValueForKey(key);
    }
}
