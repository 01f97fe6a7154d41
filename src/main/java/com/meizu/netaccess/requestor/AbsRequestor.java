/*
 * Holds the URL, headers, params, content type, tag and optional body that subclasses read when
 * they build an OkHttp Request. Building the request itself is left to those subclasses. Every
 * field is set at construction except body, which only setBody changes.
 */
package com.meizu.netaccess.requestor;

import com.meizu.netaccess.RequestParams;

import java.util.Map;

public abstract class AbsRequestor implements IRequestor {
    private String url;
    private Map headers;
    private Map params;
    private Object tag;
    private Object body;
    private String contentType;

    public AbsRequestor(RequestParams params) {
        this(params.getUrl(), params.getHeaders(), params.getParams(), params.getContentType(), params.getTag());
        // A missing tag falls back to the URL. The five-argument constructor keeps a null tag as
        // given.
        if (params.getTag() == null) {
            this.tag = params.getUrl();
        }
    }

    public AbsRequestor(String url, Map params, Object tag) {
        this(url, null, params, null, tag);
        if (tag == null) {
            this.tag = url;
        }
    }

    public AbsRequestor(String url, Map headers, Map params, String contentType, Object tag) {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.contentType = contentType;
    }

    /**
     * 获取Post请求body对象，当content-type是原始json的时候可以继续使用
     */
    public Object getBody() {
        return body;
    }

    /**
     * 获取Content-Type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * 获取Header
     */
    public Map getHeaders() {
        return headers;
    }

    /**
     * 获取request所承载的parms
     */
    public Map getParams() {
        return params;
    }

    /**
     * 获取TAG
     */
    public Object getTag() {
        return tag;
    }

    /**
     * 获取URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置Post请求内容
     */
    public AbsRequestor setBody(Object body) {
        // Returns this so calls can be chained after construction.
        this.body = body;
        return this;
    }
}
