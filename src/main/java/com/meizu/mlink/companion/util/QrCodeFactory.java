/*
 * Builds a QR-code string as the URI that AppLinkTransformer makes from a data id and a Companion,
 * and reads a Companion back from such a string.
 */
package com.meizu.mlink.companion.util;

import android.content.Context;
import android.net.Uri;

import com.meizu.mlink.companion.Companion;
import com.meizu.mlink.companion.CompanionManager;
import com.meizu.mlink.companion.ads.AppLinkTransformer;

public class QrCodeFactory {

    public static String encode(Context context, String dataId) {
        // The context form encodes on behalf of the local companion held by CompanionManager.
        Companion companion = CompanionManager.getInstance(context).getLocalCompanion();
        return encode(dataId, companion);
    }

    public static String encode(String dataId, Companion companion) {
        Uri uri = AppLinkTransformer.toUri(dataId, companion);

        String log = "advertisement is " + companion + "\n" +
                "advertisement url is " + uri.toString() + "\n" +
                " length is " + uri.toString().length();
        return uri.toString();
    }

    public static Companion decode(String qrString) {
        String log = "decode Companion from QRcode string: " + qrString;
        // All parsing, including how a malformed string is handled, is done by AppLinkTransformer.
        return AppLinkTransformer.readCompanionFrom(qrString);
    }

}
