// Stand-in for com.meizu.netaccess.RequestParams, the request description of the netaccess HTTP
// library that the tree holds only in part (its requestors and RequestManager are in src/main/java).
// Written from the callers: a builder for url, tag, query/form params, headers, content type and
// response parser, plus a body that may be set after building.
package com.meizu.netaccess;

import com.meizu.netaccess.parser.IResponseParser;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {
    private final String url;
    private final Object tag;
    private final HashMap<String, String> params;
    private final Map<String, String> headers;
    private final String contentType;
    private final IResponseParser<?> parser;
    private Object body;

    private RequestParams(Builder b) {
        url = b.url;
        tag = b.tag;
        params = b.params;
        headers = b.headers;
        contentType = b.contentType;
        parser = b.parser;
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    /** The params as given (a HashMap, as the requestors expect), or null. */
    public HashMap<String, String> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getContentType() {
        return contentType;
    }

    /** The parser for asynchronous requests; null when none was set. */
    @SuppressWarnings("unchecked")
    public <T> IResponseParser<T> getParser() {
        return (IResponseParser<T>) parser;
    }

    public Object getBody() {
        return body;
    }

    public RequestParams setBody(Object body) {
        this.body = body;
        return this;
    }

    public static class Builder {
        private String url;
        private Object tag;
        private HashMap<String, String> params;
        private Map<String, String> headers;
        private String contentType;
        private IResponseParser<?> parser;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params == null ? null : new HashMap<>(params);
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setParser(IResponseParser<?> parser) {
            this.parser = parser;
            return this;
        }

        public RequestParams build() {
            return new RequestParams(this);
        }
    }
}
