// Stand-in for the byte helpers of the Espressif BLE-mesh library (com.espressif.blemesh.utils.DataUtil),
// written from the calls in this project: merging and cutting byte arrays and hex/number conversions.
package com.espressif.blemesh.utils;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class DataUtil {

    /** Joins the arrays in order; null arrays are skipped. */
    public static byte[] mergeBytes(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (arrays != null) {
            for (byte[] a : arrays) {
                if (a != null) {
                    out.write(a, 0, a.length);
                }
            }
        }
        return out.toByteArray();
    }

    /** The bytes from start to the end. */
    public static byte[] subBytes(byte[] data, int start) {
        return subBytes(data, start, data.length - start);
    }

    /** length bytes from start. */
    public static byte[] subBytes(byte[] data, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, start, result, 0, length);
        return result;
    }

    /** Each value as a big-endian number of byteLen bytes, one after the other; null for a null or empty list. */
    public static byte[] longListToBigEndianBytes(List<Long> values, int byteLen) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        byte[] result = new byte[values.size() * byteLen];
        for (int i = 0; i < values.size(); i++) {
            long v = values.get(i);
            for (int j = 0; j < byteLen; j++) {
                result[i * byteLen + j] = (byte) (v >> (8 * (byteLen - 1 - j)));
            }
        }
        return result;
    }

    /** "a1b2" gives {0xa1, 0xb2}; an odd length gets a leading 0. */
    public static byte[] hexStringToBigEndianBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static String bigEndianBytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static long bigEndianBytesToLong(byte[] data) {
        long result = 0;
        for (byte b : data) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    /** Four bytes from offset, least significant first (40 00 00 FF gives 0xFF000040). */
    public static int byteArrayToInt(byte[] data, int offset) {
        return (data[offset] & 0xff)
                | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16
                | (data[offset + 3] & 0xff) << 24;
    }

    /** The low four bytes of value, least significant first: the reverse of byteArrayToInt. */
    public static byte[] intToByteArrayBest(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
