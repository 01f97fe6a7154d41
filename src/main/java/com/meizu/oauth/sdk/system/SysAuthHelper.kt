/*
 * SysAuthHelper asks AccountManager.getAuthToken for the com.meizu.account account type with token
 * type authTrustToken, sending the client id, redirect url, scope and auth type as options.
 * getAuth stores the returned future and sends the result bundle to a callback chosen by checking
 * keys in a fixed order: a prompt intent, an auth code, an access token, an auto-login code, and
 * otherwise an error. cancel sets a flag and cancels the stored future. The AccountManager
 * callback checks that flag first, so a result that arrives after cancel goes to cancelCallback.
 * Both the flag and the future belong to the instance and are reset by each getAuth.
 */
package com.meizu.oauth.sdk.system

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.accounts.OperationCanceledException
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

// 通过com.meizu.account获取系统账户的助手类
class SysAuthHelper(private val clientId: String, private val redirectUrl: String, private val scope: String) {
    /**
     * Holds the future from the latest getAuth so cancel can abort it; each new request overwrites
     * it.
     */
    private var accountManagerFuture: AccountManagerFuture<Bundle>? = null
    /**
     * Set by cancel and cleared at the start of getAuth.
     */
    private var canceled = false

    companion object {
        private const val TAG = "SysAuthHelper"

        private const val ACCOUNT_TYPE = "com.meizu.account"
        private const val PARAM_CLIENT_ID = "client_id"
        private const val PARAM_REDIRECT_URL = "redirect_url"
        private const val PARAM_SCOPE = "scope"

        private const val PARAM_AUTH_TYPE = "auth_type"

        private const val AUTH_BY_TRUST_TOKEN = "authTrustToken"

        private const val RESULT_AUTO_LOGIN_CODE = "auto_login_code"
        private const val RESULT_AUTH_CODE = "code"
        private const val RESULT_ACCESS_TOKEN = "access_token"
        private const val RESULT_TOKEN_TYPE = "token_type"
        private const val RESULT_EXPIRES_IN = "expires_in"
        private const val RESULT_OPEN_ID = "open_id"

        private const val ACCOUNT_PARAM_SOURCE = "source"
    }

    /**
     * Returns the first account of the type; with more than one it logs a warning and still takes
     * index 0. No accounts, or any exception, gives null.
     */
    private fun getSysAccountInfo(context: Context): Account? {
        return try {
            val accountManager = AccountManager.get(context)
            val accounts = accountManager.getAccountsByType(ACCOUNT_TYPE)
            when {
                accounts.isEmpty() -> {
                    null
                }
                accounts.size == 1 -> accounts[0]
                else -> {
                    Log.w(TAG, "more than 1 flyme account : ${accounts.size}")
                    accounts[0]
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "getMzAccountInfo error:${e.message}")
            null
        }
    }

    fun cancel() {
        try {
            canceled = true
            accountManagerFuture?.cancel(true)
        } catch (e: Exception) {
            Log.e(TAG, "cancel error, $e")
        }
    }

    fun getAuth(
        context: Context,
        authType: String,
        errorCallback: (errorType: String, errorMsg: String) -> Unit,
        handleIntentCallback: (intent: Intent) -> Unit,
        codeSuccessCallback: (code: String) -> Unit,
        tokenSuccessCallback: (accessToken: String,
                               tokenType: String,
                               expiresIn: String,
                               openId: String) -> Unit,
        webLoginCallback: (code: String?) -> Unit,
        cancelCallback: () -> Unit
    ) {
        val accountManager = AccountManager.get(context)
        // 系统账户信息不可以为空
        val account = getSysAccountInfo(context) ?: Account("unknown", ACCOUNT_TYPE)
        // Sent as the options bundle of getAuthToken.
        val bundle = Bundle().apply {
            putString(PARAM_CLIENT_ID, clientId)
            putString(PARAM_REDIRECT_URL, redirectUrl)
            putString(PARAM_SCOPE, scope)
            putString(PARAM_AUTH_TYPE, authType)
        }
        // Reset before the request so a cancel from an earlier request does not swallow this
        // result.
        canceled = false
        // When context is an Activity, AccountManager starts any prompt intent itself; otherwise
        // the intent comes back under KEY_INTENT. The null handler makes the callback run on the
        // main thread.
        accountManagerFuture = accountManager.getAuthToken(account, AUTH_BY_TRUST_TOKEN, bundle, context as? Activity, { future ->
            Log.d(TAG, "receive account callback")
            // If cancel ran before the callback, the result is never read.
            if (canceled) {
                Log.d(TAG, "op canceled")
                cancelCallback()
                return@getAuthToken
            }
            try {
                // Throws OperationCanceledException when the operation was canceled; any other
                // failure goes to the generic catch as auth_error.
                val authTokenResult = future.result
                if (authTokenResult == null) {
                    val errMsg = "future result is null"
                    Log.e(TAG, "getAuthToken fail, $errMsg")
                    errorCallback("auth_error", errMsg)
                    return@getAuthToken
                }

                // The first key present wins, so a bundle holding both code and access_token
                // reports only the code.
                if (authTokenResult.containsKey(AccountManager.KEY_INTENT)) {
                    val jumpToWebIntent = authTokenResult.getParcelable<Intent?>(AccountManager.KEY_INTENT)
                    if (jumpToWebIntent != null) {
                        Log.w(TAG, "getAuthToken blocked, need to jump to intent: $jumpToWebIntent")
                        // Adds the caller's package under "source" before handing the intent to
                        // the caller to start.
                        jumpToWebIntent.putExtra(ACCOUNT_PARAM_SOURCE, context.packageName)
                        handleIntentCallback(jumpToWebIntent)
                        return@getAuthToken
                    }
                }

                // A code key present with a null value falls through to the later checks.
                if (authTokenResult.containsKey(RESULT_AUTH_CODE)) {
                    val authCode = authTokenResult.getString(RESULT_AUTH_CODE)
                    if (authCode != null) {
                        Log.d(TAG, "getAuthToken success, authCode: $authCode")
                        codeSuccessCallback(authCode)
                        return@getAuthToken
                    }
                }

                if (authTokenResult.containsKey(RESULT_ACCESS_TOKEN)) {
                    // Missing or null fields become empty strings; this branch needs only the
                    // access_token key to be present.
                    val token = authTokenResult.getString(RESULT_ACCESS_TOKEN, "")
                    val tokenType = authTokenResult.getString(RESULT_TOKEN_TYPE, "")
                    val expiresIn = authTokenResult.getString(RESULT_EXPIRES_IN, "")
                    val openId = authTokenResult.getString(RESULT_OPEN_ID, "")
                    tokenSuccessCallback(token, tokenType, expiresIn, openId)
                    return@getAuthToken
                }

                if (authTokenResult.containsKey(RESULT_AUTO_LOGIN_CODE)) {
                    // The value may be null, which is why webLoginCallback takes String?.
                    webLoginCallback(authTokenResult.getString(RESULT_AUTO_LOGIN_CODE))
                    return@getAuthToken
                }

                // Reached when no recognized key is present, or when the intent or code key holds
                // only null.
                val errMsg = "not matching the correct result"
                Log.e(TAG, "getAuthToken fail, $errMsg")
                errorCallback("auth_error", errMsg)
            } catch (e: OperationCanceledException) {
                Log.w(TAG, "getAuthToken cancel")
                cancelCallback()
            } catch (e: Exception) {
                // A null exception message becomes an empty string.
                val errMsg = e.message ?: ""
                Log.e(TAG, "getAuthToken error, $errMsg")
                errorCallback("auth_error", errMsg)
            }
        }, null)
    }
}
