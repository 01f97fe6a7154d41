/*
 * Stand-in for com.tencent.mmkv.MMKV (Tencent's key-value store). The published AAR carries only
 * Android native code, which cannot load on a JVM host, so this keeps the values in a map in memory
 * and writes them to <files dir>/mmkv/<id>.kv after each change. Only the members that
 * util/KvUtil calls are here.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMKV {

    private static final String DEFAULT_ID = "mmkv.default";
    private static File sRootDir;
    private static MMKV sDefault;

    private final File mFile;
    /** Values are kept as their encoded bytes, as MMKV does; the decode* methods read them back. */
    private final Map<String, byte[]> mValues = new HashMap<>();

    private MMKV(File file) {
        mFile = file;
        load();
    }

    /** Sets the storage directory to <files dir>/mmkv and returns its path. */
    public static synchronized String initialize(Context context) {
        sRootDir = new File(context.getFilesDir(), "mmkv");
        if (!sRootDir.exists() && !sRootDir.mkdirs()) {
            throw new IllegalStateException("cannot create " + sRootDir);
        }
        return sRootDir.getAbsolutePath();
    }

    public static synchronized MMKV defaultMMKV() {
        if (sRootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        if (sDefault == null) {
            // This stub keeps the default store in a file named by the id plus ".kv", read in
            // whole when the instance is built; the real library memory-maps its store file
            // instead of holding a copy in a map.
            sDefault = new MMKV(new File(sRootDir, DEFAULT_ID + ".kv"));
        }
        return sDefault;
    }

    // ---- encode ----

    public boolean encode(String key, boolean value) {
        return put(key, new byte[]{(byte) (value ? 1 : 0)});
    }

    public boolean encode(String key, int value) {
        return put(key, longBytes(value));
    }

    public boolean encode(String key, long value) {
        return put(key, longBytes(value));
    }

    public boolean encode(String key, float value) {
        return put(key, longBytes(Float.floatToIntBits(value)));
    }

    public boolean encode(String key, double value) {
        return put(key, longBytes(Double.doubleToLongBits(value)));
    }

    public boolean encode(String key, String value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        return put(key, value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public boolean encode(String key, byte[] value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        return put(key, value.clone());
    }

    public boolean encode(String key, Set<String> value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(value.size());
            for (String item : value) {
                out.writeUTF(item);
            }
        } catch (IOException e) {
            return false;
        }
        return put(key, bytes.toByteArray());
    }

    public boolean encode(String key, Parcelable value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            return put(key, parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }

    // ---- decode ----

    public boolean decodeBool(String key, boolean defaultValue) {
        byte[] b = get(key);
        return b == null || b.length == 0 ? defaultValue : b[0] != 0;
    }

    public int decodeInt(String key, int defaultValue) {
        byte[] b = get(key);
        return b == null ? defaultValue : (int) bytesLong(b);
    }

    public long decodeLong(String key, long defaultValue) {
        byte[] b = get(key);
        return b == null ? defaultValue : bytesLong(b);
    }

    public float decodeFloat(String key, float defaultValue) {
        byte[] b = get(key);
        return b == null ? defaultValue : Float.intBitsToFloat((int) bytesLong(b));
    }

    public double decodeDouble(String key, double defaultValue) {
        byte[] b = get(key);
        return b == null ? defaultValue : Double.longBitsToDouble(bytesLong(b));
    }

    public String decodeString(String key, String defaultValue) {
        byte[] b = get(key);
        return b == null ? defaultValue : new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    public byte[] decodeBytes(String key) {
        byte[] b = get(key);
        return b == null ? null : b.clone();
    }

    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        byte[] b = get(key);
        if (b == null) {
            return defaultValue;
        }
        Set<String> set = new HashSet<>();
        try (DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(b))) {
            for (int i = in.readInt(); i > 0; i--) {
                set.add(in.readUTF());
            }
        } catch (IOException e) {
            return defaultValue;
        }
        return set;
    }

    /**
     * Reads a value stored with encode(String, Parcelable) through tClass's CREATOR field. A null
     * class or a missing key gives null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass) {
        byte[] b = get(key);
        if (b == null || tClass == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(b, 0, b.length);
            parcel.setDataPosition(0);
            Parcelable.Creator<T> creator =
                    (Parcelable.Creator<T>) tClass.getField("CREATOR").get(null);
            return creator == null ? null : creator.createFromParcel(parcel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(tClass + " has no Parcelable.Creator CREATOR", e);
        } finally {
            parcel.recycle();
        }
    }

    // ---- removal ----

    public void removeValueForKey(String key) {
        synchronized (mValues) {
            if (mValues.remove(key) != null) {
                save();
            }
        }
    }

    /** Same as removeValueForKey (the SharedPreferences.Editor form). */
    public MMKV remove(String key) {
        removeValueForKey(key);
        return this;
    }

    public void clearAll() {
        synchronized (mValues) {
            mValues.clear();
            save();
        }
    }

    // ---- storage ----

    private boolean put(String key, byte[] value) {
        synchronized (mValues) {
            mValues.put(key, value);
            return save();
        }
    }

    private byte[] get(String key) {
        synchronized (mValues) {
            return mValues.get(key);
        }
    }

    private void load() {
        if (!mFile.isFile()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(mFile))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                mValues.put(key, value);
            }
        } catch (IOException e) {
            // A damaged file starts the store empty, as a fresh one would.
            mValues.clear();
        }
    }

    private boolean save() {
        File tmp = new File(mFile.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(mValues.size());
            for (Map.Entry<String, byte[]> e : mValues.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        } catch (IOException e) {
            return false;
        }
        // This stub rewrites every key into a temporary file on each change and then renames it
        // over the store; the real library appends each change to its memory-mapped file instead
        // of writing the whole store again.
        return tmp.renameTo(mFile);
    }

    /**
     * This stub writes every int, long, float and double as eight bytes, high byte first, and
     * bytesLong reads them back the same way; the real library uses its own compact encoding, so a
     * store file written by either one cannot be read by the other.
     */
    private static byte[] longBytes(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>= 8;
        }
        return b;
    }

    private static long bytesLong(byte[] b) {
        long v = 0;
        for (byte x : b) {
            v = (v << 8) | (x & 0xff);
        }
        return v;
    }
}
