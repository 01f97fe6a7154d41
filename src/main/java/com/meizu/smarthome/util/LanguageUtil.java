/*
 * Reports whether the default locale's language code ends with "zh".
 */
package com.meizu.smarthome.util;

import java.util.Locale;

public class LanguageUtil {

    public static boolean isZh() {
        String language = Locale.getDefault().getLanguage();
        return language.endsWith("zh");
    }
}
