/*
 * Callbacks that MzAuthenticator delivers on the main thread for token success, failure codes,
 * login Intents and cancellation.
 */
package com.meizu.iot.sdk.account;

import android.content.Intent;

public interface IAuthListener {

    void onGetTokenSuccess(String token);


    /**
     * @param errorCode 错误类型
     */
    void onGetTokenFail(int errorCode);


    boolean onLoginRequest(Intent intent);


    void onLoginCancel();
}
