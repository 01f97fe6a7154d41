/*
 * Builds a POST Request whose body depends on the content type. When one is set, the body object
 * is sent as Gson JSON, or failing that the params as a JSON object, raw under that type. Without
 * a content type, the params are sent as a URL-encoded form. Headers and tag are copied onto the
 * request.
 */
package com.meizu.netaccess.requestor;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.meizu.netaccess.RequestParams;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PostRequestor extends AbsRequestor {
    public PostRequestor(RequestParams params) {
        super(params);
        // Only this constructor copies a body, so requests made with the five-argument one always
        // fall back to the params.
        setBody(params.getBody());
    }

    public PostRequestor(String url, Map headers, Map params, String contentType, Object tag) {
        super(url,headers, params, contentType, tag);
    }

    public Request buildRequest() {
        if (TextUtils.isEmpty(getUrl())) {
            throw new IllegalArgumentException("request url can't be empty or null!");
        }
        FormEncodingBuilder builder = new FormEncodingBuilder();
        RequestBody body = null;
        if (getContentType() != null) {
            MediaType mediaType = MediaType.parse(getContentType());
            Object obj  = getBody();
            if (obj != null) {
                body = RequestBody.create(mediaType, new Gson().toJson(obj));
            } else {
                // For example, "application/json" with no body and params {a=1} sends {"a":"1"},
                // and null params send {}.
                body = RequestBody.create(mediaType, JsonUtil.getJsonString(getParams()));
            }

        } else if (getParams() != null) {
            // Params must be a HashMap of String to String. Pairs with an empty key or a null
            // value are left out of the form.
            Set<Map.Entry<String, String>> sets = ((HashMap<String, String>) getParams()).entrySet();
            for (Map.Entry<String, String> entry : sets) {
                if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null)
                    builder.add(entry.getKey(), entry.getValue());
            }
            body = builder.build();
        }
        Request.Builder re = new Request.Builder();
        if (getHeaders() != null) {
            for (Object obj : getHeaders().entrySet()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) obj;
                re.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // With neither a content type nor params, an empty form body is sent.
        re.url(getUrl()).post(body != null ? body : builder.build());
        if (getTag() != null) {
            re.tag(getTag());
        }
        return re.build();
    }
}
