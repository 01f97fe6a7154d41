// Stand-in for com.meizu.oauth.sdk.IAuthCodeCallback of the account OAuth SDK: result of a code request.
package com.meizu.oauth.sdk;

public interface IAuthCodeCallback {

    void onSuccess(String authCode);

    void onError(String errorType, String errorDescription);
}
