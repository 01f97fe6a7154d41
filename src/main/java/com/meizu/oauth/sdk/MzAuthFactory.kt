package com.meizu.oauth.sdk

/** Creates the IMzAuth implementation for an app's client id and redirect url. */
object MzAuthFactory {
    @JvmStatic
    fun createMzAuth(clientId: String, redirectUrl: String): IMzAuth = MzAuthImpl(clientId, redirectUrl)
}
