/*
 * Small static text helpers: formatting always uses an English locale, so the output does not
 * change with the device locale, and the empty check defers to Android's own.
 */
package com.espressif.blemesh.utils;

import java.util.Locale;

public final class TextUtils
{
    public static String format(String pattern, Object... args)
    {
        return String.format(Locale.ENGLISH, pattern, args);
    }

    public static boolean isEmpty(CharSequence charSequence)
    {
        return android.text.TextUtils.isEmpty(charSequence);
    }
}
