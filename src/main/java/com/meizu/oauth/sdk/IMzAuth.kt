package com.meizu.oauth.sdk

import android.app.Activity

/**
 * 账号授权入口：向系统账号（或网页）请求授权码或授权令牌
 */
interface IMzAuth {
    fun requestAuthCode(activity: Activity, scope: String, callback: IAuthCodeCallback)

    fun requestAuthToken(activity: Activity, scope: String, callback: IAuthTokenCallback)

    /** true: always authorize through the web page, never the system account. */
    fun setForceH5Auth(forceH5: Boolean)

    fun getSDKVersion(): String

    fun onDestroy()
}
