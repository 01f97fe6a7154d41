/*
 * Reports a cancel error with an empty description to both registered callbacks, skipping null
 * ones.
 */
package com.meizu.oauth.sdk

internal object CancelHandler : () -> Unit {
    override fun invoke() {
        MzAuthImpl.sAuthCodeCallback?.onError(MzAuthImpl.CANCEL, "")
        MzAuthImpl.sAuthTokenCallback?.onError(MzAuthImpl.CANCEL, "")
    }
}
