/*
 * String helpers. They read resources through the app context held by UtilContext and check the
 * shape of text: a UUID pattern or the class of the first character. Every check returns false for
 * null or empty text.
 */
package com.meizu.smarthome.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class StringUtil {
    /**
     * Only the hyphenated 8-4-4-4-12 hex form matches, in either case; the anchors reject
     * surrounding text.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /**
     * Reads a string resource through the application context that SmartHomeApp stores in
     * UtilContext.
     */
    public static String getString(int resId) {
        return UtilContext.getContext().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return UtilContext.getContext().getString(resId, formatArgs);
    }

    public static boolean isUUID(String text) {
        return text != null && UUID_PATTERN.matcher(text).matches();
    }

    public static boolean startWithChinese(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        char c = text.charAt(0);
        // Only the CJK unified ideograph range U+4E00..U+9FA5 counts, so Chinese punctuation and
        // extension characters return false.
        return c >= '\u4e00' && c <= '\u9fa5';
    }

    public static boolean startWithLetter(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        char c = text.charAt(0);
        // ASCII letters only; an accented first letter returns false.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean startWithNumeric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        char c = text.charAt(0);
        // ASCII digits only; full-width digits return false.
        return c >= '0' && c <= '9';
    }
}
