/*
 * Stand-in for the IR-code library (com.tiqiaa.*) and its download service, used by
 * biz/ir/IrdnaManager and ir/ircode/MzInfraredSender. The language code that queries carry, from the
 * default locale.
 */
package com.tiqiaa.icontrol.util;

import java.util.Locale;

public final class LanguageUtils {
    public static final int LANG_ZH_CN = 0;
    public static final int LANG_ZH_TW = 1;
    public static final int LANG_EN = 2;
    public static final int LANG_OTHER = 3;

    private LanguageUtils() {
    }

    public static int getLang() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            boolean traditional = "Hant".equals(locale.getScript())
                    || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
            return traditional ? LANG_ZH_TW : LANG_ZH_CN;
        }
        return "en".equals(language) ? LANG_EN : LANG_OTHER;
    }
}
