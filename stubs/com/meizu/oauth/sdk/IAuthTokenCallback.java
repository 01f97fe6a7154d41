// Stand-in for com.meizu.oauth.sdk.IAuthTokenCallback of the account OAuth SDK: result of a token request.
package com.meizu.oauth.sdk;

public interface IAuthTokenCallback {

    void onSuccess(String accessToken, String tokenType, String expireIn, String openId);

    void onError(String errorType, String errorDescription);
}
