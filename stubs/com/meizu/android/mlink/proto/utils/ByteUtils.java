// Stand-in for com.meizu.android.mlink.proto.utils.ByteUtils of the MLink library: hex text of a byte range.
package com.meizu.android.mlink.proto.utils;

public class ByteUtils {

    /** "0A 1B ..." for length bytes from offset. */
    public static String toHexString(byte[] data, int offset, int length) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length && i < data.length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    public static String bytesToString(byte[] data, int offset, int length) {
        return toHexString(data, offset, length);
    }
}
