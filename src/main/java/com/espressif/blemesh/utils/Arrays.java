/*
 * Byte-array helpers: reversing as a copy or in place, converting to and from hex, printing signed
 * byte values, comparing contents, and filling buffers from SecureRandom. HEX_BASIC supplies the
 * uppercase digits used by the hex encoder.
 */
package com.espressif.blemesh.utils;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

public final class Arrays {

    public static final char[] HEX_BASIC = "0123456789ABCDEF".toCharArray();

    private Arrays() {
    }

    /**
     * Returns a new reversed copy and leaves the input unchanged. Despite its name, middle holds
     * the full length.
     */
    public static byte[] reverse(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int middle = bytes.length;
        byte[] dest = new byte[middle];
        int to = middle - 1;
        for (int i = 0; i < middle; i++) {
            dest[to] = bytes[i];
            to--;
        }
        return dest;
    }

    /**
     * Swaps inward over the inclusive range start..end and returns the same array. For [1,2,3,4]
     * with start 1 and end 3, the result is [1,4,3,2].
     */
    public static byte[] reverse(byte[] bytes, int start, int end) {
        int i = start;
        int j = end;
        while (i < j) {
            byte b = bytes[j];
            bytes[j] = bytes[i];
            bytes[i] = b;

            i++;
            j--;
        }
        return bytes;
    }

    public static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        // An odd-length string gets a leading zero, so "ABC" is read as "0ABC" and decodes to
        // [0x0A, 0xBC]. Characters that are not hex digits make parseInt throw.
        if (hexString.length() % 2 == 1) {
            hexString = "0" + hexString;
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] src) {
        return bytesToHexString(src, "");
    }

    public static String bytesToHexString(byte[] src, String separator) {
        // Null and empty input both yield "", never null.
        if (src == null || src.length == 0) {
            return "";
        }
        boolean noSeparator = separator == null || separator.length() == 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < src.length; i++) {
            byte b = src[i];
            // Masking removes sign extension, so v >>> 4 stays within 0..15 even for negative
            // bytes. For example, -1 encodes as "FF".
            int v = b & 0xFF;
            if (i != 0 && !noSeparator) {
                sb.append(separator);
            }
            sb.append(HEX_BASIC[v >>> 4]);
            sb.append(HEX_BASIC[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String bytesToString(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
        return new String(bytes, charsetName);
    }

    /**
     * Prints signed decimal values in list form, so {-1, 16} gives "[-1, 16]".
     */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) return "null";
        if (bytes.length == 0) return "[]";

        StringBuilder builder = new StringBuilder(bytes.length * 6);
        builder.append('[').append(bytes[0]);
        for (int i = 1; i < bytes.length; i++) {
            builder.append(", ").append(bytes[i]);
        }
        return builder.append(']').toString();
    }

    /**
     * Two nulls, or the same reference, count as equal. Otherwise the lengths must match and every
     * byte must match.
     */
    public static boolean equals(byte[] bA, byte[] bB) {
        if (bA == bB) {
            return true;
        }
        if (bA == null || bB == null || bA.length != bB.length) {
            return false;
        }
        for (int i = 0; i < bA.length; i++) {
            if (bA[i] != bB[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each call creates a new SecureRandom. A negative length throws NegativeArraySizeException.
     */
    public static byte[] generateRandom(int length) {
        final byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
