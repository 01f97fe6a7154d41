/*
 * Builds a GET Request by appending the params to the URL as a query string and attaching the tag
 * when present. An empty URL is rejected before anything is built.
 */
package com.meizu.netaccess.requestor;

import android.net.Uri;
import android.text.TextUtils;

import com.meizu.netaccess.RequestParams;
import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GetRequestor extends AbsRequestor {
    public GetRequestor(RequestParams params) {
        super(params);
    }

    public GetRequestor(String url, Object tag) {
        super(url,null,tag);
    }

    public GetRequestor(String url, Map params, Object tag) {
        super(url, params,tag);
    }

    public Request buildRequest() {
        Request.Builder builder = new Request.Builder();
        if (TextUtils.isEmpty(getUrl())) {
            throw new IllegalArgumentException("request url can't be empty or null!");
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(getUrl());
        // Keys and values are URL-encoded. A non-null but empty map still leaves a trailing '?'.
        if (getParams() != null) {
            urlBuilder.append("?");
            // Params must be a HashMap of String to String, and the pairs follow its iteration
            // order.
            HashMap<String, String> params = (HashMap<String, String>) getParams();
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            int i = 1;
            int size = params.size();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                urlBuilder.append(Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue()));
                // The counter puts '&' only between pairs: with two entries it appends one after
                // i=1 and none after i=2. So {a=1, b=x y} gives "?a=1&b=x%20y", in whichever order
                // the map yields the pairs.
                if (i < size)
                    urlBuilder.append("&");
                ++i;
            }
        }

        builder.url(urlBuilder.toString());
        if (getTag() != null) {
            builder.tag(getTag());
        }
        return builder.build();
    }
}
