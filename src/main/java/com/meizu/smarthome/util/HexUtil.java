package com.meizu.smarthome.util;

public class HexUtil {
    private static final char[] DIGITS_UPPER = "0123456789ABCDEF".toCharArray();

    /** Bytes to upper-case hex, two characters per byte, e.g. {0x40, 0x0F} gives "400F". */
    public static String encodeHexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = DIGITS_UPPER[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = DIGITS_UPPER[data[i] & 0x0F];
        }
        return new String(out);
    }

    /** Hex text (either case) to bytes. An odd length or a non-hex character throws. */
    public static byte[] decodeHex(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        int len = hex.length();
        if ((len & 1) != 0) {
            throw new IllegalArgumentException("odd number of hex characters: " + len);
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((toDigit(hex.charAt(i * 2)) << 4) | toDigit(hex.charAt(i * 2 + 1)));
        }
        return out;
    }

    /**
     * Reads len (at most 8) bytes from offset as an unsigned number, least significant byte first
     * when littleEndian is set, else most significant first.
     */
    public static long byteToLong(byte[] data, int offset, int len, boolean littleEndian) {
        long value = 0;
        for (int i = 0; i < len; i++) {
            int b = data[offset + (littleEndian ? len - 1 - i : i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    private static int toDigit(char c) {
        int d = Character.digit(c, 16);
        if (d < 0) {
            throw new IllegalArgumentException("illegal hex character " + c);
        }
        return d;
    }
}
