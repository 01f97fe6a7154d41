/*
 * Carries a Companion inside a URI. The companion is encoded to a QrCodeAd message, serialized,
 * Base64-encoded and stored as the URI fragment. readCompanionFrom reverses these steps and
 * returns null when there is no fragment, when the bytes do not parse, or when decodeFrom rejects
 * the message.
 */
package com.meizu.mlink.companion.ads;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.meizu.mlink.AdProtos;
import com.meizu.mlink.companion.Companion;

public class AppLinkTransformer {
    private static final String ADVERTISEMENT_START = "=";

    private AppLinkTransformer() {
    }

    public static Uri urlToUri(String url) {
        return Uri.parse(url);
    }

    private static Uri toUri(String url, AdProtos.QrCodeAd qrCodeAd) {
        // The URL-safe alphabet avoids '+' and '/', and NO_WRAP keeps line breaks out of the
        // fragment.
        String proto = Base64.encodeToString(qrCodeAd.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
        // Any fragment already present in url is replaced by the encoded message.
        return urlToUri(url).buildUpon().encodedFragment(proto).build();
    }

    public static Uri toUri(String url, Companion adContent) {
        AdProtos.QrCodeAd qrCodeAd = CompanionTransformer.encodeToQrCodeAd(adContent);
        return toUri(url, qrCodeAd);
    }

    public static Companion readCompanionFrom(Uri appLinkUri) {
        String logMessage = "Read companion from uri: " + appLinkUri.toString();
        String fragment = appLinkUri.getEncodedFragment();
        if (TextUtils.isEmpty(fragment)) {
            return null;
        }
        // Must use the same flags as toUri, or the decoded bytes will not match the encoded
        // message.
        byte[] data = Base64.decode(fragment, Base64.URL_SAFE | Base64.NO_WRAP);
        try {
            return CompanionTransformer.decodeFrom(AdProtos.QrCodeAd.parseFrom(data));
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Companion readCompanionFrom(String appLinkUri) {
        return readCompanionFrom(urlToUri(appLinkUri));
    }
}
