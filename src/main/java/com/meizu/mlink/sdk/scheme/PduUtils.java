/*
 * Converts PDUs to and from URIs and intents. A PDU's scheme, node id, path, query map and
 * fragment map onto the URI's scheme, authority, path, query and fragment. Its Any payload travels
 * as a byte-array extra under KEY_PAYLOAD. An empty scheme falls back to SCHEME in both
 * directions. Raw bytes are parsed into a PDU either on the calling thread or on the IO executor.
 */
package com.meizu.mlink.sdk.scheme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.meizu.mlink.internal.PduProtos;
import com.meizu.mlink.sdk.concurrent.MExecutors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

public class PduUtils {
    public static PduProtos.Pdu bytesToPdu(byte[] bytes) {
        try {
            return PduProtos.Pdu.parseFrom(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    public static CompletableFuture<PduProtos.Pdu> bytesToPduAsync(byte[] bytes) {
        return CompletableFuture.supplyAsync(new Supplier<PduProtos.Pdu>() {
            @Override
            public PduProtos.Pdu get() {
                try {
                    return PduProtos.Pdu.parseFrom(bytes);
                } catch (InvalidProtocolBufferException e) {
                    // Wrapping in CompletionException makes the returned future complete
                    // exceptionally, with the parse error as its cause.
                    throw new CompletionException(e);
                }
            }
        }, MExecutors.IO);
    }

    public static PduProtos.Pdu intentToPdu(Intent intent) {
        return intentToPduBuilder(intent).build();
    }

    public static PduProtos.Pdu.Builder intentToPduBuilder(Intent intent) {
        // An intent without a data URI is rejected up front, because the URI supplies every PDU
        // field except the payload.
        if (intent.getData() == null) {
            throw new NullPointerException("There is no uri inside the given intent.");
        }
        PduProtos.Pdu.Builder builder = uriToPduBuilder(intent.getData());

        byte[] bytes = intent.getByteArrayExtra(UriConstants.KEY_PAYLOAD);
        if (bytes != null) {
            try {
                Any any = Any.parseFrom(bytes);
                if (any != null) {
                    builder.setData(any);
                }
            } catch (InvalidProtocolBufferException e) {
                // A malformed payload is only logged, and the builder is still returned with the
                // URI fields and no data.
                e.printStackTrace();
            }
        }
        return builder;
    }

    public static String mapToQuery(Map<String, String> map) {
        StringBuilder result = new StringBuilder();
        // Keys and values are percent-encoded so that '&' or '=' inside them survive, e.g. {a: "x
        // y"} gives "a=x%20y". The pair order follows the map's iteration order.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(Uri.encode(entry.getKey()));
            result.append('=');
            result.append(Uri.encode(entry.getValue()));
        }
        return result.toString();
    }


    public static Intent pduToIntent(PduProtos.Pdu pdu) {
        Intent intent = new Intent();
        intent.setData(pduToUri(pdu));
        Bundle bundle = new Bundle();
        // The payload bytes go into a fresh bundle, which is then merged into the intent's extras.
        if (pdu.getData() != null) {
            bundle.putByteArray(UriConstants.KEY_PAYLOAD,
                    pdu.getData().toByteArray());
        }
        intent.putExtras(bundle);
        return intent;
    }

    public static Uri pduToUri(PduProtos.Pdu pdu) {
        return pduToUriBuilder(pdu).build();
    }

    public static Uri.Builder pduToUriBuilder(PduProtos.Pdu pdu) {
        // An empty scheme on the PDU becomes SCHEME, so the URI always carries a scheme.
        return new Uri.Builder()
                .scheme(TextUtils.isEmpty(pdu.getScheme()) ? UriConstants.SCHEME : pdu.getScheme())
                .authority(pdu.getNodeId())
                .path(pdu.getPath())
                .query(mapToQuery(pdu.getQueryMap()))
                .fragment(pdu.getFragment());
    }

    public static Map<String, String> queryToMap(String query) {
        Map<String, String> mapFields = new HashMap<>();
        if (!TextUtils.isEmpty(query)) {
            // Pairs are split on '&', and each pair only on its first '=', so "a=b=c" maps a to
            // "b=c". A pair without '=' is dropped, later duplicates overwrite earlier ones, and a
            // null or empty query gives an empty map.
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                String[] keyval = pair.split("=", 2);
                if (keyval.length > 1) {
                    mapFields.put(
                            Uri.decode(keyval[0]), Uri.decode(keyval[1])
                    );
                }
            }
        }

        return mapFields;
    }

    public static String toUriStringWithoutData(PduProtos.Pdu pdu) {
        if (pdu != null) {
            // Builds a readable label with the query map appended in Map.toString form and no
            // payload. A null PDU gives an empty string.
            return String.format(
                    "%s://%s/%s#%s, %s",
                    pdu.getScheme(),
                    pdu.getNodeId(),
                    pdu.getPath(),
                    pdu.getFragment(),
                    pdu.getQueryMap()
            );
        }
        return "";
    }

    public static PduProtos.Pdu uriToPdu(Uri uri) {
        return uriToPduBuilder(uri).build();
    }

    public static PduProtos.Pdu.Builder uriToPduBuilder(Uri uri) {
        // A null authority, path or fragment becomes an empty string, and a missing scheme becomes
        // SCHEME.
        return PduProtos.Pdu.newBuilder()
                .setScheme(TextUtils.isEmpty(uri.getScheme()) ? UriConstants.SCHEME : uri.getScheme())
                .setNodeId(uri.getAuthority() == null ? "" : uri.getAuthority())
                .setPath(uri.getPath() == null ? "" : uri.getPath())
                .putAllQuery(queryToMap(uri.getQuery()))
                .setFragment(uri.getFragment() == null ? "" : uri.getFragment());
    }
}
