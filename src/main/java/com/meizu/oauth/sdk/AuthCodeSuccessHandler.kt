/*
 * Passes a received auth code to the registered code callback, if any.
 */
package com.meizu.oauth.sdk

internal object AuthCodeSuccessHandler : (String) -> Unit {
    override fun invoke(authCode: String) {
        MzAuthImpl.sAuthCodeCallback?.onSuccess(authCode)
    }
}
