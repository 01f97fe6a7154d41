/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, carrying the ciphertext
 * as uppercase hexadecimal text. encode and decode pass the class's fixed KEY to the package-level
 * encrypt and decrypt. Those convert text with UTF-8 and delegate to the private cipher methods.
 * printHexBinary and parseHexBinary turn bytes into hex and back.
 */
package com.meizu.smarthome.iot.pair.security;

import android.annotation.SuppressLint;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DataSignUtils {
    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();
    private final static String KEY = "AES_KEY_16_BYTES";


    /**
     * 解密字符串
     *
     * @param value 待解密的 string 指令
     * @return 解密后的字符串
     */
    static String decrypt(String value, String key) {
        return decrypt(value, "UTF-8", key);
    }

    /**
     * 加密字符串
     *
     * @param value 待加密的字符串
     * @return 加密后的字符串
     */
    static String encrypt(String value, String key) {
        return encrypt(value, "UTF-8", key);
    }

    public static String getDeviceKeys(String deviceId, String productKey) {
        return KEY;
    }


    @SuppressLint("GetInstance")
    private static String encrypt(String data, String coder, String key) {
        try {
            byte[] originalData = data.getBytes(coder);
            byte[] k = key.getBytes(coder);
            SecretKeySpec secretKeySpec = new SecretKeySpec(k, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            return printHexBinary(cipher.doFinal(originalData));
        } catch (Exception e) {
            return null;
        }

    }

    @SuppressLint("GetInstance")
    private static String decrypt(String data, String coder, String key) {
        try {
            byte[] k = key.getBytes(coder);
            SecretKeySpec secretKeySpec = new SecretKeySpec(k, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] decryptBytes = cipher.doFinal(parseHexBinary(data));
            return new String(decryptBytes, coder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns -1 for any character outside 0-9, A-F and a-f, which parseHexBinary treats as an
     * error.
     */
    private static int hexToBin(char ch) {
        if ('0' <= ch && ch <= '9') return ch - '0';
        if ('A' <= ch && ch <= 'F') return ch - 'A' + 10;
        if ('a' <= ch && ch <= 'f') return ch - 'a' + 10;
        return -1;
    }

    private static boolean isNNull(String text) {
        return text != null && text.length() != 0;
    }

    /**
     * The private encrypt catches its own exceptions, so a failure reaches the caller as null.
     */
    public static String encode(String data) {
        try {
            return encrypt(data, KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * As with encode, the private decrypt catches failures, so invalid input comes back as null.
     */
    public static String decode(String data) {

        try {
            return decrypt(data, KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * Writes two uppercase hex digits per byte; masking with 0xF drops the sign extension of
     * negative bytes, so (byte) 0xFF gives 15 for both digits and prints "FF".
     */
    public static String printHexBinary(byte[] data) {
        StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data) {
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
        }
        return r.toString();
    }

    public static byte[] parseHexBinary(String s) {
        final int len = s.length();
        // "111" is not a valid hex encoding.
        if (len % 2 != 0) {
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + s);
        }
        // Each pair of characters becomes one byte, high digit first: "7f" gives 7 * 16 + 15 =
        // 127. Lowercase digits are accepted.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int h = hexToBin(s.charAt(i));
            int l = hexToBin(s.charAt(i + 1));
            if (h == -1 || l == -1) {
                throw new IllegalArgumentException("contains illegal character for hexBinary: " + s);
            }
            out[i / 2] = (byte) (h * 16 + l);
        }
        return out;
    }

}
