/*
 * Converts strings to and from AES/ECB/PKCS5Padding ciphertext written as uppercase hex, using the
 * fixed KEY and UTF-8. decode parses the hex, decrypts it, and returns its input unchanged if
 * decryption fails. encode encrypts and hex-encodes; because the private encrypt catches its own
 * errors and returns null, encode passes on that null when encryption fails. The hex helpers are
 * public and can also be used on their own.
 */
package com.meizu.iot.sdk.security;

import android.annotation.SuppressLint;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DataSignUtils {

    public static String decode(String inputStr) {
        try {
            // Odd-length or non-hex input makes decrypt return null, so for example "abc" comes
            // back as "abc".
            String decoded = decrypt(inputStr, KEY);
            if (decoded != null) {
                return decoded;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStr;
    }

    static String decrypt(String input, String key) {
        // The package-private overloads fix the charset to DEFAULT_CHARSET.
        return DataSignUtils.decrypt(input, DEFAULT_CHARSET, key);
    }


    public static String encode(String inputStr) {
        try {
            return encrypt(inputStr, KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStr;
    }

    static String encrypt(String inputStr, String key) {
        return DataSignUtils.encrypt(inputStr, DEFAULT_CHARSET, key);
    }

    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String KEY = "YOUR_16_BYTE_KEY";

    public static String getDeviceKeys(String pid, String did) {
        return "YOUR_16_BYTE_KEY";
    }

    private static boolean isNNull(String str) {
        return str != null && str.length() != 0;
    }


    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

    /**
     * Accepts digits in either case; two characters make one byte, and odd lengths or other
     * characters throw.
     */
    public static byte[] parseHexBinary(String s) {
        final int len = s.length();

        // "111" is not a valid hex encoding.
        if (len % 2 != 0) {
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + s);
        }

        byte[] out = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            int h = hexToBin(s.charAt(i));
            int l = hexToBin(s.charAt(i + 1));
            if (h == -1 || l == -1) {
                throw new IllegalArgumentException("contains illegal character for hexBinary: " + s);
            }

            // For example, "4a" gives h = 4 and l = 10, so 4 * 16 + 10 = 74.
            out[i / 2] = (byte) (h * 16 + l);
        }

        return out;
    }

    public static String printHexBinary(byte[] data) {
        StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift removes sign extension: byte -1 shifted right by 4 gives -1,
            // and & 0xF turns it into 15, so the output is "FF".
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
        }
        return r.toString();
    }

    @SuppressLint("GetInstance")
    private static String decrypt(String input, String charset, String key) {
        try {
            byte[] raw = key.getBytes(charset);
            // The key's bytes are used directly as the AES key, so their length must suit AES or
            // init throws, and the catch turns that into null.
            SecretKeySpec sp = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sp);
            // Bad hex throws IllegalArgumentException, and wrong padding or a wrong key throws
            // too; all of these are caught and give null.
            byte[] decipher = cipher.doFinal(parseHexBinary(input));
            return new String(decipher, charset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressLint("GetInstance")
    private static String encrypt(String inputStr, String charset, String key) {
        try {
            byte[] raw = key.getBytes(charset);
            SecretKeySpec sp = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sp);
            // PKCS5 pads up to the next 16-byte block, so a 5-byte input gives 16 bytes (32 hex
            // characters) and a 16-byte input gives 32 bytes (64 hex characters).
            byte[] encode = cipher.doFinal(inputStr.getBytes(charset));
            return printHexBinary(encode);
        } catch (Exception e) {
            return null;
        }
    }

    private static int hexToBin(char ch) {
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        }
        if ('A' <= ch && ch <= 'F') {
            return ch - 'A' + 10;
        }
        if ('a' <= ch && ch <= 'f') return ch - 'a' + 10;
        // Returns -1 for any character outside 0-9, A-F and a-f, such as 'g', and parseHexBinary
        // rejects that.
        return -1;
    }
}
