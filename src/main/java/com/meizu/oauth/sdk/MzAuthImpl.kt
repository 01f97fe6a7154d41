/*
 * Implements the auth entry points. Each request stores the caller's callback in a shared static
 * slot and clears the other slot. It then checks the arguments and the network, and picks either
 * system quick auth or the web activity. Results from either path reach the app only through those
 * two static callbacks, so a later request or onDestroy replaces or drops the listener of an
 * earlier one. System auth reuses one helper per scope; when it fails or hands back an auto-login
 * code the flow falls back to the web page, and when the user must log in it opens the account
 * login screen and retries after success. Forcing web auth sets an account-belong value that both
 * skips system auth and is sent to the web page.
 */
package com.meizu.oauth.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.meizu.oauth.sdk.system.SysAuthHelper
import com.meizu.oauth.sdk.utils.getMetaData
import com.meizu.oauth.sdk.utils.isOnline
import com.meizu.oauth.sdk.web.WebAuthActivity

import sdk.meizu.auth.IAccountLoginCallback
import sdk.meizu.auth.callback.AccountLoginResponse

/**
 * @desc   这个类是MzAuth真正的实现
 */
class MzAuthImpl(private val clientId: String, private val redirectUrl: String) : IMzAuth {

    companion object {
        private const val TAG = "MzAuthImpl"
        /** 授权参数错误(clientId,scope,redirectUrl等参数错误) */
        const val ARGUMENT_ERROR = "argument_error"
        /** 网络错误 */
        const val NETWORK_ERROR = "network_error"
        /** 用户取消 */
        const val CANCEL = "cancel"
        /** 授权发生错误 */
        const val AUTH_ERROR = "auth_error"
        /** 授权返回类型,Auth Code */
        const val AUTH_CODE = "code"
        /** 授权返回类型,Auth Token */
        const val AUTH_TOKEN = "token"

        /**
         * Metadata keys read from the system account package: quick auth decides system versus web
         * auth, and auto auth decides whether the Activity or only the application context reaches
         * the helper.
         */
        private const val META_SUPPORT_AUTO_AUTH =
            "com.meizu.account.SUPPORT_AUTO_AUTH"
        private const val META_SUPPORT_QUICK_AUTH =
            "com.meizu.account.SUPPORT_QUICK_AUTH"

        const val SYSTEM_ACCOUNT_PACKAGE = "com.meizu.account"

        /**
         * Static, so shared by every MzAuthImpl instance; after any request at most one of the two
         * is non-null, and the success and cancel handlers read them directly.
         */
        var sAuthCodeCallback: IAuthCodeCallback? = null
        var sAuthTokenCallback: IAuthTokenCallback? = null
    }

    private var sysAuthHelper: SysAuthHelper? = null

    private var sysAuthScope: String? = null

    /**
     * Keeps a reference to the stub handed to the login screen until the next login attempt or
     * onDestroy.
     */
    private var oldAccountCenterLoginCallback: IAccountLoginCallback.Stub? = null

    /**是否强制走H5授权,默认为空*/
    private var h5AccountBelong = ""

    /**
     * 直接请求授权
     * @param activity 如果在未登录情况下，需要用户手动登录，则该参数用于拉起登录界面
     */
    @Synchronized
    private fun requestAuth(activity: Activity, scope: String, authType: String) {
        Log.i(TAG, "request auth, sdk version: 2.0.1")
        // Checks run in the order clientId, redirectUrl, scope; the first empty one is reported as
        // ARGUMENT_ERROR to whichever callback is set and ends the request.
        if (clientId.isEmpty()) {
            Log.e(TAG, "the clientId can't be null")
            sAuthCodeCallback?.onError(ARGUMENT_ERROR, "the clientId can't be null")
            sAuthTokenCallback?.onError(ARGUMENT_ERROR, "the clientId can't be null")
            return
        }

        if (redirectUrl.isEmpty()) {
            Log.e(TAG, "the redirectUrl can't be null")
            sAuthCodeCallback?.onError(ARGUMENT_ERROR, "the redirectUrl can't be null")
            sAuthTokenCallback?.onError(ARGUMENT_ERROR, "the redirectUrl can't be null")
            return
        }
        if (scope.isEmpty()) {
            Log.e(TAG, "the scope can't be null")
            sAuthCodeCallback?.onError(ARGUMENT_ERROR, "the scope can't be null")
            sAuthTokenCallback?.onError(ARGUMENT_ERROR, "the scope can't be null")
            return
        }

        // Offline fails fast with NETWORK_ERROR before any activity is started.
        if (!isOnline(activity.applicationContext)) {
            Log.e(TAG, "no available network")
            sAuthCodeCallback?.onError(NETWORK_ERROR, "no available network")
            sAuthTokenCallback?.onError(NETWORK_ERROR, "no available network")
            return
        }

        //如果h5AccountBelong不为空，强制走H5授权
        if (h5AccountBelong.isEmpty() && getMetaData(activity.applicationContext,SYSTEM_ACCOUNT_PACKAGE,META_SUPPORT_QUICK_AUTH)) {
            // Reached only when no web target is forced and the account package declares
            // quick-auth support; for example, after setForceH5Auth(true) the web path is always
            // taken.
            requestSysQuickAuth(activity, scope, authType)
        } else {
            requestWebAuth(activity.applicationContext, scope, authType, null)
        }
    }


    /**
     * The callback must be stored before requestAuth, because even argument and network errors are
     * reported only through the static slots.
     */
    override fun requestAuthCode(activity: Activity, scope: String, callback: IAuthCodeCallback) {
        sAuthCodeCallback = callback
        sAuthTokenCallback = null
        requestAuth(activity, scope, AUTH_CODE)
    }

    override fun requestAuthToken(
        activity: Activity, scope: String, callback:
        IAuthTokenCallback
    ) {
        sAuthCodeCallback = null
        sAuthTokenCallback = callback
        requestAuth(activity, scope, AUTH_TOKEN)
    }

    /**
     * 请求系统快捷授权
     */
    private fun requestSysQuickAuth(context: Context, scope: String, authType: String) {
        // Rebuilt when the scope changes, otherwise reused until onDestroy.
        if (sysAuthHelper == null || sysAuthScope != scope) {
            sysAuthHelper = SysAuthHelper(clientId, redirectUrl, scope)
            sysAuthScope = scope
        }
        // Keeps the Activity only when the account package supports auto auth; every other case
        // uses the application context.
        val applicationContext = if (context is Activity) {
            //如果系统未登录，直接拉起系统登录界面，而不是H5页登录，所以需要Activity对象。
            if (getMetaData(
                    context.applicationContext,
                    SYSTEM_ACCOUNT_PACKAGE,
                    META_SUPPORT_AUTO_AUTH
                )
            ) {
                context
            } else {
                context.applicationContext
            }
        } else {
            context.applicationContext
        }

        sysAuthHelper?.getAuth(
            applicationContext,
            authType,
            fun(errorType: String, errorDescription: String) {
                Log.w(
                    TAG, "system auth fail, errorType: $errorType, " +
                            "errorDescription: $errorDescription"
                )
                //如果失败的话，走H5授权
                requestWebAuth(context.applicationContext, scope, authType, null)
            },
            fun(intent: Intent) {
                // The login screen's callback later re-enters requestSysQuickAuth with the same
                // scope and type.
                openSysAccountLogin(applicationContext, intent, scope, authType)
            },
            AuthCodeSuccessHandler,
            AuthTokenSuccessHandler,
            fun(code: String?) {
                // The code may be null and is passed to the web page as autoLoginCode.
                requestWebAuth(context.applicationContext, scope, authType, code)
            },
            CancelHandler
        )
    }

    /**
     * 请求H5授权
     */
    private fun requestWebAuth(
        context: Context,
        scope: String,
        authType: String,
        autoLoginCode: String?
    ) {
        val intent = Intent(context, WebAuthActivity::class.java)
        // Needed because every caller here passes an application context, and starting an activity
        // from a non-Activity context requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        intent.putExtra("client_id", clientId)
        intent.putExtra("redirect_uri", redirectUrl)
        // Empty unless forced; this is the same value that made requestAuth skip system auth.
        intent.putExtra("account_belong", h5AccountBelong)
        intent.putExtra("scope", scope)
        intent.putExtra("response_type", authType)
        intent.putExtra("autoLoginCode", autoLoginCode)
        context.startActivity(intent)
    }

    private fun openSysAccountLogin(
        context: Context,
        intent: Intent,
        scope: String,
        authType: String
    ) {
        // On login success the whole system flow restarts; on failure both callbacks get CANCEL,
        // as when the user cancels.
        oldAccountCenterLoginCallback = object : IAccountLoginCallback.Stub() {
            override fun loginResultCallback(isLogin: Boolean) {
                if (isLogin) {
                    requestSysQuickAuth(context, scope, authType)
                } else {
                    sAuthCodeCallback?.onError(CANCEL, "")
                    sAuthTokenCallback?.onError(CANCEL, "")
                }
            }
        }

        AccountLoginResponse(
            oldAccountCenterLoginCallback!!
        ).fillIntent(intent)

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * 设置是否强制走H5授权
     */
    override fun setForceH5Auth(forceH5: Boolean) {
        // The public form always uses one fixed account-belong value; passing false clears it back
        // to empty.
        setForceH5Auth(forceH5, "Meizu")
    }

    /**
     * 设置强制走指定H5授权
     * @param accountBelong 要授权的H5,不同的H5需截取Url中的关键字，#{AccountBelong}
     */
    private fun setForceH5Auth(forceH5: Boolean, accountBelong: String) {
        h5AccountBelong = if (forceH5) {
            accountBelong
        } else {
            ""
        }
    }

    /**
     * Matches the version that requestAuth logs.
     */
    override fun getSDKVersion(): String {
        return "2.0.1"
    }

    /**
     * Clearing the static callbacks affects every instance, and results that arrive later are
     * dropped; the helper is cancelled and rebuilt on the next quick auth.
     */
    override fun onDestroy() {
        sAuthCodeCallback = null
        sAuthTokenCallback = null
        sysAuthHelper?.cancel()
        sysAuthHelper = null
        oldAccountCenterLoginCallback = null
    }
}
