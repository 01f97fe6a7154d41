/*
 * Passes received token fields, in order, to the registered token callback, doing nothing when
 * none is set.
 */
package com.meizu.oauth.sdk

internal object AuthTokenSuccessHandler : (String, String, String, String) -> Unit {
    override fun invoke(accessToken: String, tokenType: String, expireIn: String, openId: String) {
        MzAuthImpl.sAuthTokenCallback?.onSuccess(accessToken, tokenType, expireIn, openId)
    }
}
