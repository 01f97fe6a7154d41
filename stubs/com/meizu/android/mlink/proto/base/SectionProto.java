// Part of the stand-in for com.meizu.android.mlink.proto.base of the MLink library: one fixed-size section
// of a device's advertised data, kept as raw bytes (zero-padded or cut to its size).
package com.meizu.android.mlink.proto.base;

import java.util.Arrays;

public abstract class SectionProto {
    protected byte[] bytes;

    protected SectionProto(int size) {
        bytes = new byte[size];
    }

    public void parse(byte[] data) {
        byte[] b = new byte[bytes.length];
        if (data != null) {
            System.arraycopy(data, 0, b, 0, Math.min(data.length, b.length));
        }
        bytes = b;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(bytes);
    }
}
