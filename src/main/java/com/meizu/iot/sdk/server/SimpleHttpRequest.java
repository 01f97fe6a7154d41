/*
 * Wraps the netaccess RequestManager in a builder that collects a URL, query parameters, headers
 * and an optional body. sync posts the request, syncGet gets it, and asyncGet gets it and hands a
 * Gson-parsed object to a listener. sync and syncGet first mark the Result as failed, then record
 * the status and message. A 200 reply goes through setSuccessData, a 401 becomes AuthException,
 * and other codes or errors leave the message in the Result and return null. The header and
 * parameter maps are created lazily on the first add.
 */
package com.meizu.iot.sdk.server;

import android.text.TextUtils;
import android.util.Pair;

import com.meizu.iot.sdk.MLog;
import com.meizu.iot.sdk.Result;
import com.meizu.netaccess.OnResponseListener;
import com.meizu.netaccess.RequestManager;
import com.meizu.netaccess.RequestParams;
import com.meizu.netaccess.parser.GsonParser;
import com.meizu.netaccess.requestor.JsonUtil;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;

public class SimpleHttpRequest {
    private static final String REQUEST_TAG = "SimpleHttpRequest";
    private static final int RESPONSE_CODE_OK = 200;
    public String mUrl;
    private HashMap<String, String> mParams;
    private HashMap<String, String> mRequestHeaders;
    private Object body; //优先作为请求主体，使用Json方式序列化

    public SimpleHttpRequest(String uri) {
        mUrl = uri;
    }

    /**
     * The request carries no body, and the parsed object of type T goes to the listener.
     */
    public <T> void asyncGet(Class<T> clazz, OnResponseListener<T> listener) {
        RequestParams requestParams = new RequestParams.Builder()
                .setTag(REQUEST_TAG)
                .setUrl(mUrl)
                .setParams(mParams)
                .setHeaders(mRequestHeaders)
                .setParser(new GsonParser<T>(clazz))
                .build();
        RequestManager.getInstance().get(requestParams, listener);
    }

    public Object getBody() {
        return body;
    }

    public String getUrl() {
        return mUrl;
    }

    public SimpleHttpRequest header(String key, String value) {
        if(mRequestHeaders == null) {
            mRequestHeaders = new HashMap<>();
        }
        else {
            // An equal existing value skips the put. A different value overwrites it, which lets
            // fillToken replace a stale access token.
            if(TextUtils.equals(mRequestHeaders.get(key), value)) return this;
        }
        mRequestHeaders.put(key, value);

        return this;
    }

    public SimpleHttpRequest headers(List<Pair<String, String>> headers) {
        for (Pair<String, String> pair : headers) {
            header(pair.first, pair.second);
        }
        return this;
    }

    public SimpleHttpRequest param(String key, String value) {
        if(mParams == null) {
            mParams = new HashMap<>();
        }
        else {
            // Same rule as header(): equal values are left alone and different ones overwrite.
            if(TextUtils.equals(mParams.get(key), value)) return this;
        }

        mParams.put(key, value);

        return this;
    }

    public SimpleHttpRequest params(List<Pair<String, String>> params) {
        for (Pair<String, String> param : params) {
            param(param.first, param.second);
        }
        return this;
    }

    public SimpleHttpRequest setBody(Object body){
        this.body = body;
        return this;
    }

    public String sync() throws AuthException {
        return sync(null);
    }

    public String sync(Result result) throws AuthException {
        String retString = null;
        if(MLog.DBG)  MLog.d(REQUEST_TAG, "sync() " + toString());
        Response response;
        RequestParams.Builder builder = new RequestParams.Builder()
                .setTag(REQUEST_TAG)
                .setUrl(mUrl)
                .setParams(mParams)
                .setHeaders(mRequestHeaders);
        MLog.d(REQUEST_TAG, "sync() 1");
        // Requires that at least one header was set, since the header map is only created by
        // header(). getHttpRequester always sets headers.
        if(mRequestHeaders.containsKey(ServerConstants.HeaderKey.CONTENT_TYPE)) builder.setContentType(mRequestHeaders.get(ServerConstants.HeaderKey.CONTENT_TYPE));
        MLog.d(REQUEST_TAG, "sync() 2");
        RequestParams requestParams = builder.build();
        MLog.d(REQUEST_TAG, "sync() 3");
        // The body is attached to the built params object rather than to the builder.
        requestParams.setBody(body);
        MLog.d(REQUEST_TAG, "sync() 4");
        RequestManager requestManager = RequestManager.getInstance();
        MLog.d(REQUEST_TAG, "sync() 5");
        int errcode;
        String errMsg;

        Result.setSuccess(result, false);
        try {
            response = requestManager.post(requestParams);
            errcode = response.code();
            MLog.d(REQUEST_TAG, "sync() <<< code: " + errcode);
            // The HTTP status is stored as text, for example 404 becomes "404".
            Result.setErrCode(result, errcode + "");
            // Try-with-resources closes the response body on every branch, including when
            // AuthException is thrown.
            try (ResponseBody responseBody = response.body()) {
                if (errcode == RESPONSE_CODE_OK) {
                    retString = responseBody.string();
                    if(MLog.DBG && !TextUtils.isEmpty(retString)) MLog.d(REQUEST_TAG,retString);
                    // The value returned by setSuccessData, not the raw body, becomes this
                    // method's return value.
                    retString = Result.setSuccessData(result, retString);
                } else {
                    if (errcode == AuthException.RESPONSE_CODE){
                        // Thrown inside the outer try so its catch can record code "401" and the
                        // message before rethrowing.
                        throw new AuthException("账户异常，请重新登录" );
                    }
                    else{
                        MLog.e("unknown server code:" + errcode + ", msg: " + response.message());
                        errMsg = response.message();
                        Result.setMessage(result, errMsg);
                    }
                }
            }
        } catch (AuthException e){
            MLog.d(REQUEST_TAG, "sync() AuthException: " + e.getMessage());
            Result.setErrCode(result, "401");
            Result.setMessage(result, e.getMessage());
            throw e;
        } catch (SocketTimeoutException e) {
            retString = null;
            errMsg = "网络连接超时";
            Result.setMessage(result, errMsg);
        } catch (Exception e) {
            retString = null;
            MLog.d(REQUEST_TAG,"sync() " + e.getClass().getName() + ": " + e.getMessage());
            errMsg = e.getMessage();
            Result.setMessage(result, errMsg);
            e.printStackTrace();
        }
        return retString;
    }

    public String syncGet() throws AuthException {
        return syncGet(null);
    }

    /**
     * Unlike sync, this sends no content type or body and records no error code. It sets the 401
     * message itself before throwing, and only timeouts, null pointers and IO errors are caught.
     */
    public String syncGet(Result result) throws AuthException {
        RequestParams requestParams = new RequestParams.Builder()
                .setTag(REQUEST_TAG)
                .setUrl(mUrl)
                .setParams(mParams)
                .setHeaders(mRequestHeaders)
                .build();
        Response response;
        RequestManager requestManager = RequestManager.getInstance();
        Result.setSuccess(result, false);

        try {
            response = requestManager.get(requestParams);
            int errcode = response.code();
            try (ResponseBody responseBody = response.body()) {
                if (errcode == RESPONSE_CODE_OK) {
                    return Result.setSuccessData(result, responseBody.string());
                } else if (errcode == AuthException.RESPONSE_CODE) {
                    String str = "账户异常，请重新登录";
                    Result.setMessage(result, str);
                    throw new AuthException(str);
                } else {
                    MLog.e(REQUEST_TAG,"unknown server code:" + errcode);
                    Result.setMessage(result, response.message());
                }
            }
        } catch (SocketTimeoutException e){
            Result.setMessage(result, "网络连接超时");
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
            Result.setMessage(result, e.getMessage());
        }

        // Reached for non-200, non-401 codes and for the caught exceptions.
        return null;
    }

    /**
     * Shows the body as JSON when one is set, otherwise the query parameters.
     */
    public String toString(){
        return "{ \n url: " + mUrl + ",\n heads: " + mRequestHeaders + ",\n body: " + (body == null ? mParams : JsonUtil.serializeObject(body) ) +
                "}";
    }
}
