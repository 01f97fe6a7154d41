/*
 * Parses an HTML string into styled text using the legacy parsing mode.
 */
package com.meizu.smarthome.util;

import android.text.Html;
import android.text.Spanned;

public class HtmlUtil {
    public static Spanned fromHtml(String source) {
        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
    }
}
