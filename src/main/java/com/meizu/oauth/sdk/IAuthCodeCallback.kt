package com.meizu.oauth.sdk

/** Result of IMzAuth.requestAuthCode; errorType is one of the MzAuthImpl error constants. */
interface IAuthCodeCallback {
    fun onSuccess(authCode: String)

    fun onError(errorType: String, errorDescription: String)
}
