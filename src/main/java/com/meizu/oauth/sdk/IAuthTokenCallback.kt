package com.meizu.oauth.sdk

/** Result of IMzAuth.requestAuthToken; errorType is one of the MzAuthImpl error constants. */
interface IAuthTokenCallback {
    fun onSuccess(accessToken: String, tokenType: String, expireIn: String, openId: String)

    fun onError(errorType: String, errorDescription: String)
}
