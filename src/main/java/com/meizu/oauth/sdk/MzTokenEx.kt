/*
 * MzTokenEx sends auth-code and access-token requests down one of two paths: MzAuthenticator (V1)
 * or an IMzAuth built by MzAuthFactory (V2). V2 is used when the com.meizu.account app reports
 * auto-auth support in its meta-data, or when forceH5 is set. Each path turns its own callback
 * into the shared callback (success, result, msg), where result carries the code or token and msg
 * carries the error text. The object keeps one instance per path; each new request destroys the
 * previous instance of that path before creating a new one.
 */
package com.meizu.oauth.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import sdk.meizu.auth.MzAuthenticator
import sdk.meizu.auth.OAuthError
import sdk.meizu.auth.OAuthToken
import sdk.meizu.auth.callback.CodeCallback
import sdk.meizu.auth.callback.ImplictCallback

/**
 * 获取授权码或token，按是否支持自动登录选择旧版或新版授权方式
 */
object MzTokenEx {

    /**
     * Kept between calls so the next V1 request or onDestroy can release it, which means only one
     * V1 authenticator is held at a time.
     */
    @SuppressLint("StaticFieldLeak")
    private var mzAuth: MzAuthenticator? = null
    /**
     * Plays the same role for the V2 path: it is replaced on each V2 request and released by
     * onDestroy.
     */
    private var mzAuthV2: IMzAuth? = null

    /**
     * 根据账户应用的meta-data判断是否支持自动登录
     */
    private fun isSupportAutoLogin(context: Context): Boolean {
        // If com.meizu.account is not installed, the lookup throws NameNotFoundException and the
        // method returns false, so callers fall back to V1 unless forceH5 is set.
        val packageInfo = try {
            context.packageManager.getApplicationInfo(
                "com.meizu.account",
                PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        // A missing metaData bundle and a missing key both give false; only an explicit true turns
        // on auto login.
        return packageInfo.metaData?.getBoolean("com.meizu.account.SUPPORT_AUTO_AUTH") == true
    }

    private fun requestCodeAuthV1(
        activity: Activity,
        clientId: String,
        redirectUrl: String,
        scope: String,
        callback: (success: Boolean, result: String, msg: String) -> Unit
    ) {
        // Destroying the previous authenticator before replacing it abandons any request still in
        // flight.
        mzAuth?.onDestroy()
        mzAuth = MzAuthenticator(clientId, redirectUrl)
        mzAuth?.requestCodeAuth(activity, scope, object : CodeCallback() {
            override fun onError(error: OAuthError) {
                // A failure reports an empty result and puts the error's string form in msg.
                callback(false, "", error.toString())
            }

            override fun onGetCode(code: String) {
                callback(true, code, "")
            }
        })
    }

    private fun requestCodeAuthV2(
        activity: Activity,
        clientId: String,
        redirectUrl: String,
        scope: String,
        forceH5: Boolean,
        callback: (success: Boolean, result: String, msg: String) -> Unit
    ) {
        mzAuthV2?.onDestroy()
        mzAuthV2 = MzAuthFactory.createMzAuth(clientId, redirectUrl)
        // The flag is passed on whichever condition chose V2, so under auto-login support it may
        // be false here.
        mzAuthV2?.setForceH5Auth(forceH5)
        mzAuthV2?.requestAuthCode(activity, scope, object : IAuthCodeCallback {
            override fun onSuccess(authCode: String) {
                callback(true, authCode, "")
            }

            // errorType is dropped; only the description reaches msg.
            override fun onError(errorType: String, errorDescription: String) {
                callback(false, "", errorDescription)
            }
        })
    }

    private fun requestTokenAuthV1(
        activity: Activity,
        clientId: String,
        redirectUrl: String,
        scope: String,
        callback: (success: Boolean, result: String, msg: String) -> Unit
    ) {
        mzAuth?.onDestroy()
        mzAuth = MzAuthenticator(clientId, redirectUrl)
        mzAuth?.requestImplictAuth(activity, scope, object : ImplictCallback() {
            override fun onError(error: OAuthError) {
                callback(false, "", error.toString())
            }

            // The implicit flow may deliver either a token or a code, and both go through the same
            // success slot; a null token gives success with an empty string.
            override fun onGetToken(token: OAuthToken?) {
                callback(true, token?.accessToken ?: "", "")
            }

            override fun onGetCode(code: String) {
                callback(true, code, "")
            }
        })
    }

    private fun requestTokenAuthV2(
        activity: Activity,
        clientId: String,
        redirectUrl: String,
        scope: String,
        forceH5: Boolean,
        callback: (success: Boolean, result: String, msg: String) -> Unit
    ) {
        mzAuthV2?.onDestroy()
        mzAuthV2 = MzAuthFactory.createMzAuth(clientId, redirectUrl)
        mzAuthV2?.setForceH5Auth(forceH5)
        mzAuthV2?.requestAuthToken(activity, scope, object : IAuthTokenCallback {
            override fun onSuccess(
                accessToken: String,
                tokenType: String,
                expireIn: String,
                openId: String
            ) {
                // Only accessToken is forwarded; tokenType, expireIn and openId are dropped.
                callback(true, accessToken, "")
            }

            override fun onError(errorType: String, errorDescription: String) {
                callback(false, "", errorDescription)
            }
        })
    }

    /**
     * The references are kept after release, and the next request calls onDestroy on them again
     * before replacing them.
     */
    fun onDestroy() {
        mzAuth?.onDestroy()
        mzAuthV2?.onDestroy()
    }

    /**
     * 申请授权码
     */
    fun requestCodeAuth(
        activity: Activity,
        clientId: String,
        redirectUrl: String,
        scope: String,
        forceH5: Boolean,
        callback: (success: Boolean, result: String, msg: String) -> Unit
    ) {
        // For example, an account app that advertises auto-auth with forceH5 false gives V2
        // without forced H5. A missing app with forceH5 true gives V2 with H5 forced. A missing
        // app with forceH5 false gives V1.
        if (isSupportAutoLogin(activity) || forceH5) {
            requestCodeAuthV2(activity, clientId, redirectUrl, scope, forceH5, callback)
        } else {
            requestCodeAuthV1(activity, clientId, redirectUrl, scope, callback)
        }
    }

    /**
     * 申请授权令牌
     */
    fun requestTokenAuth(
        activity: Activity,
        clientId: String,
        redirectUrl: String,
        scope: String,
        forceH5: Boolean,
        callback: (success: Boolean, result: String, msg: String) -> Unit
    ) {
        // Uses the same selection rule as requestCodeAuth.
        if (isSupportAutoLogin(activity) || forceH5) {
            requestTokenAuthV2(activity, clientId, redirectUrl, scope, forceH5, callback)
        } else {
            requestTokenAuthV1(activity, clientId, redirectUrl, scope, callback)
        }
    }
}
