/*
 * Static byte-array helpers for hex formatting and parsing, little-endian int reading, decimal
 * listing, content comparison and reversal. The private constructor keeps the class from being
 * instantiated. The methods are independent, except that bytesToHexString relies on isEmpty to
 * decide whether a separator is written.
 */
package com.meizu.smarthome.telink.util;

import java.io.UnsupportedEncodingException;
import java.util.Formatter;

public final class Arrays {

    private Arrays() {}

    //参数间隔符号
    public static String bytesToHexString(byte[] bytes, String split) {
        // Null or empty input gives "". Each byte becomes two uppercase hex digits, with negatives
        // shown as their unsigned value. The separator is added only when it is not blank, so
        // {0x0A, (byte) 0xFF} with ":" gives "0A:FF", but with " " gives "0AFF".
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        Formatter formatter = new Formatter(str);
        formatter.format("%02X", bytes[0]);
        for (int i = 1; i < bytes.length; i++) {
            if (!isEmpty(split)) {
                str.append(split);
            }
            formatter.format("%02X", bytes[i]);
        }
        formatter.flush();
        formatter.close();
        return str.toString();
    }

    /**
     * Little-endian, e.g. {0x78, 0x56, 0x34, 0x12} gives 0x12345678. Reads four bytes from
     * startPos; returns 0 if fewer than four bytes remain.
     */
    public static int bytesToInt(byte[] bytes, int startPos) {
        if (bytes.length - startPos < 4) {
            return 0;
        }

        // Masking each shifted byte stops sign extension; without it, a byte of 0x80 would fill
        // the upper bits and the OR would give 0xFFFFFF80.
        return (bytes[startPos] & 0x000000ff)
                | ((bytes[startPos + 1] << 8) & 0x0000ff00)
                | ((bytes[startPos + 2] << 16) & 0x00ff0000)
                | ((bytes[startPos + 3] << 24) & 0xff000000);
    }

    public static String bytesToString(byte[] bytes) {
        // Values print as signed decimals, e.g. {1, (byte) 0xFF} gives "[1, -1]".
        if (bytes == null) {
            return "null";
        }
        if (bytes.length == 0) {
            return "[]";
        }

        StringBuilder builder = new StringBuilder(bytes.length * 6);
        builder.append('[').append(bytes[0]);
        for (int i = 1; i < bytes.length; i++) {
            builder.append(", ").append(bytes[i]);
        }
        builder.append(']');
        return builder.toString();
    }

    public static String bytesToString(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
        return new String(bytes, charsetName);
    }

    public static boolean equals(byte[] a, byte[] a2) {
        // The same reference, including two nulls, is equal; exactly one null is not; otherwise
        // lengths and then each byte are compared.
        if (a == a2) {
            return true;
        }
        if (a == null || a2 == null) {
            return false;
        }

        int length = a.length;
        if (a2.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (a[i] != a2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * An odd number of digits is padded with a leading "0", e.g. "ABC" gives {0x0A, 0xBC}.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        int len = hex.length() / 2;

        byte[] data = new byte[len];
        int i = 0;
        while (i < len) {
            // Each pair is parsed as base 16 in either case and narrowed to a byte, so "FF" gives
            // 255 and then -1; a non-hex pair throws NumberFormatException.
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            i++;
        }
        return data;
    }

    public static boolean isEmpty(String string) {
        // Whitespace-only strings count as empty, which is why a blank separator is skipped in
        // bytesToHexString.
        return string == null || string.trim().isEmpty();
    }

    public static byte[] reverse(byte[] array) {
        // Returns a new reversed copy and leaves the input unchanged, e.g. {1, 2, 3} gives {3, 2,
        // 1}; null gives null.
        if (array == null) {
            return null;
        }
        int i = 0;
        int j = array.length;
        byte[] arraynew = new byte[j];
        while (--j >= 0) {
            arraynew[j] = array[i++];
        }
        return arraynew;
    }

    public static byte[] reverse(byte[] array, int min, int max) {
        // Reverses in place between the inclusive indexes and returns the same array, e.g. {1, 2,
        // 3, 4} with 0 and 3 gives {4, 3, 2, 1}; min >= max changes nothing.
        while (min < max) {
            byte b = array[max];
            array[max] = array[min];
            array[min] = b;
            min++;
            max--;
        }
        return array;
    }
}
