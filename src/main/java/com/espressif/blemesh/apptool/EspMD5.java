/*
 * Computes MD5 digests of byte arrays, either as the raw 16-byte digest or as a 32-character
 * lowercase hex string. A null input is caught as a NullPointerException instead of being thrown.
 */
package com.espressif.blemesh.apptool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EspMD5 {
    public static byte[] getMD5Byte(byte[] bytes) {
        try {
            MessageDigest instance = MessageDigest.getInstance("md5");
            instance.update(bytes);
            return instance.digest();
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            // A missing algorithm or a null input is printed and null is returned, so callers must
            // check for null.
            e.printStackTrace();
            return null;
        }
    }


    public static String getMD5String(byte[] bytes) {
        String result = "";
        try {
            MessageDigest instance = MessageDigest.getInstance("md5");
            instance.update(bytes);
            byte[] digest = instance.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF maps the signed byte to 0–255, so negative bytes give two hex digits
                // rather than ffffffxx; e.g. (byte)0x0A gives "a", padded to "0a" below.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            result = sb.toString();
            return result;
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            e.printStackTrace();
            // On failure this method returns the empty string rather than null.
            return result;
        }
    }
}
