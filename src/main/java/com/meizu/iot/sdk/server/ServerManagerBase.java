/*
 * Shared static helpers for server calls. getHttpRequester builds a SimpleHttpRequest preloaded
 * with base headers and an empty parameter list. performAuthRequest adds the access token, posts
 * through sync, and after a 401 refreshes the token and retries once. The parse helpers read the
 * JSON envelope fields code, value and message, and setupModelResult copies a parsed model into a
 * caller's Result. Subclasses such as LightingServerAccess chain these methods per endpoint.
 */
package com.meizu.iot.sdk.server;

import android.util.Pair;

import com.google.gson.Gson;
import com.meizu.iot.sdk.MLog;
import com.meizu.iot.sdk.Result;
import com.meizu.iot.sdk.account.AuthTokenException;
import com.meizu.iot.sdk.account.FlymeEnviroment;
import com.meizu.iot.sdk.account.FlymeTokenCache;
import com.meizu.iot.sdk.account.FlymeTokenProvider;
import com.meizu.iot.sdk.account.ITokenProvider;
import com.meizu.iot.sdk.server.data.ServerResultModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerManagerBase implements ServerConstants{
    private static final String TAG = "ServerManagerBase";

    /**
     * When logged in, the token comes from the provider, which defaults to FlymeTokenProvider when
     * null, and refresh asks it for a new one. When logged out, the cached old token is used and
     * refresh has no effect.
     */
    public static void fillToken(boolean refresh, SimpleHttpRequest httpReq, ITokenProvider tokenProvider) throws AuthTokenException {
        String token;
        if(FlymeEnviroment.isLogined()) {
            if(tokenProvider == null) tokenProvider = new FlymeTokenProvider();
            token = tokenProvider.getToken(refresh);
        }
        else {
            FlymeTokenCache cache = FlymeTokenCache.getInstance();
            token = cache.getOldToken();
        }
        httpReq.header(ServerConstants.HeaderKey.ACCESS_TOKEN, token);
    }

    public static List<Pair<String, String>> getBaseHeadParam(){
        List<Pair<String, String>> baseHeaderParams = new ArrayList<>();
        // The nonce is the current time in milliseconds, taken once per request builder.
        baseHeaderParams.add(Pair.create(ServerConstants.HeaderKey.NONCE, String.valueOf(System.currentTimeMillis())));
        baseHeaderParams.add(Pair.create(ServerConstants.HeaderKey.CONTENT_TYPE, ServerConstants.HeaderValue.JSON_CONTENT_TYPE));
        baseHeaderParams.add(Pair.create(ServerConstants.HeaderKey.SIGN, "None"));
        baseHeaderParams.add(Pair.create("Connection", "close"));
        return baseHeaderParams;
    }

    public static List<Pair<String, String>> getBaseReqParam(){
        // Because this list is empty, getHttpRequester leaves the parameter map unset until
        // param() is first called.
        return new ArrayList<>();
    }

    public static SimpleHttpRequest getHttpRequester(String url){
        return new SimpleHttpRequest(url).headers(getBaseHeadParam()).params(getBaseReqParam());
    }

    public static int parseResponseCode(String response) throws JSONException, ServerException {
        JSONObject jsonObject = new JSONObject(response);
        return jsonObject.getInt("code");
    }

    /**
     * Returns the value field only when code is 200. Otherwise it throws ServerException with the
     * message field, or an empty message if that field is absent. For example,
     * {"code":200,"value":"x"} gives "x".
     */
    public static String parseResponseData(String response) throws JSONException, ServerException {
        String ret = "";
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.getInt("code");
        if(code == 200) {
            ret = jsonObject.getString("value");
        }
        else {
            String msg = jsonObject.optString("message");
            throw new ServerException(msg);
        }
        return ret;
    }

    public static String performAuthRequest(SimpleHttpRequest httpsReq, ITokenProvider tokenProvider) throws AuthTokenException {
        return performAuthRequest(httpsReq, tokenProvider,null);
    }

    public static String performAuthRequest(SimpleHttpRequest httpsReq, ITokenProvider tokenProvider, Result rst) throws AuthTokenException {
        String response = "";
        // A token failure is swallowed unless it carries a login intent, so the request may go out
        // without a token and rely on the 401 refresh path below.
        try{ fillToken(false, httpsReq, tokenProvider); }
        catch (AuthTokenException e){ if(e.getLoginIntent() != null) throw e; }

        // On an auth failure, refresh the token and retry once
        try { response = httpsReq.sync(rst); }
        catch (AuthException e){
            // Unlike the first fill, a token failure during this refresh propagates to the caller.
            fillToken(true, httpsReq, tokenProvider);
            try { response = httpsReq.sync(rst); }
            catch (AuthException e2) { e2.printStackTrace(); }
        }
        // Returns the body on success, null when sync fails for another reason, and "" when both
        // attempts get 401.
        return response;
    }

    public static String performRequest(SimpleHttpRequest httpsReq) {
        return performRequest(httpsReq, null);
    }

    /**
     * Sends without a token, and a 401 is only logged, leaving "" as the result.
     */
    public static String performRequest(SimpleHttpRequest httpsReq, Result rst) {
        String response = "";

        try { response = httpsReq.sync(rst); }
        catch (AuthException e){
            MLog.w(TAG, "Perform request auth fail:" + httpsReq.getUrl() + "/msg:" + e.getMessage());
        }

        return response;
    }

    public static String queryFlymeUid(Result ...result){
        MLog.d(TAG, "ctrlDevice()...");
        Result rst = result != null && result.length > 0 ? result[0] : Result.newFailure();
        SimpleHttpRequest httpRequester = getHttpRequester(URL.QUERY_UID);
        try {
            String jsonRst = performAuthRequest(httpRequester, new FlymeTokenProvider(), rst);
            if(jsonRst != null) {
                ServerResultModel model = new Gson().fromJson(jsonRst, ServerResultModel.class);
                // Returns the model's data as a string only on success. Every other path,
                // including parse errors, yields null.
                if(model != null && model.isSuccess()) return model.getData().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setupModelResult(Result rst, ServerResultModel model){
        // Does nothing when either argument is null.
        if(model == null || rst == null) return ;
        Result.setSuccess(rst, model.isSuccess());
        Result.setErrCode(rst, model.getResultCode());
        Result.setMessage(rst, model.getResultMsg());
    }


}
