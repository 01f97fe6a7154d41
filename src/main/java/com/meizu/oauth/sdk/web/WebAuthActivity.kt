/*
 * Hosts a WebView that runs an OAuth authorization page and reports the outcome through static
 * callbacks held by MzAuthImpl. onCreate reads the request parameters from the intent, clears
 * cookies, and loads either the authorize URL or an auto-login URL that wraps it. A WebViewClient
 * routes any navigation to the redirect URI to the code or token handler. Each path ends in a
 * callback followed by finish().
 */
package com.meizu.oauth.sdk.web

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.meizu.oauth.sdk.MzAuthImpl
import com.meizu.oauth.sdk.R
import java.util.concurrent.atomic.AtomicBoolean

class WebAuthActivity : AppCompatActivity() {

    private var webView: WebView? = null
    private var clientId = ""
    private var redirectUrl = ""
    private var scope = ""
    private var authType = ""
    private var autoLoginCode = ""
    private var accountBelong = ""
    /**
     * Set once a code or token result is accepted; both handlers return early while it is true, so
     * a repeated redirect cannot fire a second success.
     */
    private val authComplete = AtomicBoolean(false)

    companion object {

        private const val TAG = "WebAuthActivity"

        private const val PARAM_BASE_AUTH_URL = "redirect_url"

        const val ACCOUNT_BELONG_MEIZU = "Meizu"
        const val PARAM_CLIENT_ID = "client_id"
        const val PARAM_AUTH_TYPE = "response_type"
        const val PARAM_REDIRECT_URL = "redirect_uri"
        const val PARAM_SCOPE = "scope"
        const val PARAM_SYS_AUTO_LOGIN_CODE = "autoLoginCode"
        const val PARAM_ACCOUNT_BELONG = "account_belong"

        private const val RESULT_AUTH_CODE = "code"
        private const val RESULT_ERROR_TYPE = "error_type"
        private const val RESULT_ERROR_DESCRIPTION = "error_description"
        private const val RESULT_ACCESS_TOKEN = "access_token"
        private const val RESULT_TOKEN_TYPE = "token_type"
        private const val RESULT_EXPIRES_IN = "expires_in"
        private const val RESULT_OPEN_ID = "open_id"

        private const val URL_BASE_AUTH = "https://open-api.flyme.cn/oauth/authorize"
        private const val URL_SYS_AUTH = "https://open-api.flyme.cn/oauth/autoLoginByCode.do"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_auth)
        initStatusBarUiMode()
        initActionBar()
        // The WebView must exist and the intent fields must be read before loadAuthPage builds the
        // URL; the client reads redirectUrl and authType only at navigation time, so it can be
        // installed first.
        initWebView()
        localIntentParam()
        loadAuthPage()
    }

    override fun onDestroy() {
        // The WebView is detached and stripped of listeners, loading and history before destroy();
        // a throw from destroy() is logged so super.onDestroy() still runs.
        webView?.apply {
            (parent as? ViewGroup)?.removeView(this)
            setOnLongClickListener(null)
            webChromeClient = null
            stopLoading()
            clearHistory()
            removeAllViews()
            settings.javaScriptEnabled = false
            try {
                destroy()
            } catch (e: Exception) {
                Log.e(TAG, "onDestroy error, $e")
            }
        }
        webView = null
        super.onDestroy()
        System.gc()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back counts as cancellation: the caller gets error type "cancel" and the activity
        // finishes instead of the WebView navigating back.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            callbackError("cancel", "")
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up button runs default back handling, then reports the same cancel error as
        // the back key.
        if (android.R.id.home == item.itemId) {
            onBackPressed()
            callbackError("cancel", "")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        webView = findViewById(R.id.auth_web_view)
        webView?.apply {
            try {
                removeJavascriptInterface("searchBoxJavaBridge_")
                removeJavascriptInterface("accessibility")
                removeJavascriptInterface("accessibilityTraversal")
            } catch (e: Exception) {
                Log.e(TAG, "initWebView error, $e")
            }
            try {
                // JavaScript is enabled while caching, saved passwords and file access are turned
                // off; a setter that throws skips the rest of this block.
                settings.javaScriptEnabled = true
                @Suppress("DEPRECATION")
                settings.javaScriptEnabled = true
                @Suppress("DEPRECATION")
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                @Suppress("DEPRECATION")
                settings.savePassword = false
                @Suppress("DEPRECATION")
                settings.allowFileAccess = false
                @Suppress("DEPRECATION")
                settings.allowFileAccessFromFileURLs = false
                @Suppress("DEPRECATION")
                settings.allowUniversalAccessFromFileURLs = false
            } catch (e: Exception) {
                Log.e(TAG, "initWebView error, $e")
            }
            webViewClient = object : WebViewClient() {
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    if (isDestroyed || isFinishing || url.isNullOrEmpty()) {
                        return super.shouldOverrideUrlLoading(view, url)
                    }
                    // Only URLs starting with the redirect URI and response types "code" or
                    // "token" are handled; the default result is returned either way, so loading
                    // is not blocked.
                    if (redirectUrl.isNotEmpty() && url.startsWith(redirectUrl)) {
                        when (authType) {
                            "code" -> handleCodeResponse(url)
                            "token" -> handleTokenResponse(url)
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, url)
                }
            }
        }
    }

    private fun loadAuthPage() {
        try {
            // Session and persistent cookies are cleared before each load; any Throwable is logged
            // and loading continues.
            CookieSyncManager.createInstance(applicationContext)
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.removeSessionCookie()
            cookieManager.removeAllCookie()
            CookieSyncManager.getInstance().sync()
        } catch (th: Throwable) {
            Log.e(TAG, "clear cookies error, $th")
        }
        // A non-empty auto-login code selects the auto-login endpoint, which carries the plain
        // authorize URL as a parameter.
        val targetUrl = if (autoLoginCode.isNotEmpty()) getSysAuthUrl() else getBaseAuthUrl()
        webView?.loadUrl(targetUrl)
    }

    private fun localIntentParam() {
        // Missing extras become empty strings; account_belong defaults to ACCOUNT_BELONG_MEIZU.
        clientId = intent.getStringExtra(PARAM_CLIENT_ID) ?: ""
        redirectUrl = intent.getStringExtra(PARAM_REDIRECT_URL) ?: ""
        scope = intent.getStringExtra(PARAM_SCOPE) ?: ""
        authType = intent.getStringExtra(PARAM_AUTH_TYPE) ?: ""
        autoLoginCode = intent.getStringExtra(PARAM_SYS_AUTO_LOGIN_CODE) ?: ""
        accountBelong = intent.getStringExtra(PARAM_ACCOUNT_BELONG) ?: ACCOUNT_BELONG_MEIZU
    }

    private fun handleCodeResponse(redirectUrl: String) {
        Log.v(TAG, "handleCodeResponse, $redirectUrl")
        if (authComplete.get()) {
            return
        }
        // The code comes from the query, e.g. redirect?code=abc gives abc; without one, the
        // query's error fields are reported and the flag stays false.
        val uri = Uri.parse(redirectUrl)
        val code = uri.getQueryParameter(RESULT_AUTH_CODE)
        if (!code.isNullOrEmpty()) {
            authComplete.set(true)
            callbackAuthCode(code)
        } else {
            callbackError(
                uri.getQueryParameter(RESULT_ERROR_TYPE) ?: "",
                uri.getQueryParameter(RESULT_ERROR_DESCRIPTION) ?: ""
            )
        }
    }

    private fun handleTokenResponse(redirectUrl: String) {
        Log.v(TAG, "handleTokenResponse, $redirectUrl")
        if (authComplete.get()) {
            return
        }
        val encodedPath = redirectUrl.indexOf('#').let { if (it in 0..<redirectUrl.lastIndex) redirectUrl.substring(it + 1) else null }
        if (encodedPath.isNullOrEmpty()) {
            val uri = Uri.parse(redirectUrl)
            callbackError(
                uri.getQueryParameter(RESULT_ERROR_TYPE) ?: "",
                uri.getQueryParameter(RESULT_ERROR_DESCRIPTION) ?: ""
            )
            return
        }
        // Any non-empty fragment marks the flow complete, whether it holds a token or an error.
        authComplete.set(true)
        // A fragment like access_token=t&token_type=bearer&expires_in=3600 is split into pairs;
        // absent fields pass as empty strings.
        if (encodedPath.contains(RESULT_ACCESS_TOKEN)) {
            val resultMap = splitResponseParams(encodedPath)
            callbackAuthToken(
                resultMap[RESULT_ACCESS_TOKEN] ?: "",
                resultMap[RESULT_TOKEN_TYPE] ?: "",
                resultMap[RESULT_EXPIRES_IN] ?: "",
                resultMap[RESULT_OPEN_ID] ?: ""
            )
        } else {
            // Prefixing '?' lets Uri read the fragment pairs as a query, so error fields decode as
            // in the query path.
            val fragmentUri = Uri.parse("?$encodedPath")
            callbackError(
                fragmentUri.getQueryParameter(RESULT_ERROR_TYPE) ?: "",
                fragmentUri.getQueryParameter(RESULT_ERROR_DESCRIPTION) ?: ""
            )
        }
    }

    /**
     * Each success hands the result to its static callback, if set, and closes the activity.
     */
    private fun callbackAuthCode(authCode: String) {
        MzAuthImpl.sAuthCodeCallback?.onSuccess(authCode)
        finish()
    }

    private fun callbackAuthToken(accessToken: String, tokenType: String, expireIn: String, openId: String) {
        MzAuthImpl.sAuthTokenCallback?.onSuccess(accessToken, tokenType, expireIn, openId)
        finish()
    }

    /**
     * Both static callbacks get the error regardless of authType, so whichever the caller
     * registered is notified.
     */
    private fun callbackError(errorType: String, errorDescription: String) {
        MzAuthImpl.sAuthCodeCallback?.onError(errorType, errorDescription)
        MzAuthImpl.sAuthTokenCallback?.onError(errorType, errorDescription)
        finish()
    }

    private fun initActionBar() {
        setSupportActionBar(findViewById(R.id.auth_toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = ""
        }
    }

    private fun initStatusBarUiMode() {
        try {
            val um = applicationContext.getSystemService(UiModeManager::class.java)
            // Bars use dark icons except in night mode; a null UiModeManager throws here and is
            // only logged.
            val isNightMode = um!!.nightMode == UiModeManager.MODE_NIGHT_YES
            val insetsCtrl = WindowCompat.getInsetsController(window, window.decorView)
            insetsCtrl.isAppearanceLightNavigationBars = !isNightMode
            insetsCtrl.isAppearanceLightStatusBars = !isNightMode
        } catch (e: Exception) {
            Log.e(TAG, "setStatusBarWithUiMode error, $e")
        }
    }

    private fun getSysAuthUrl(): String {
        // appendQueryParameter encodes the nested authorize URL, so its query survives as one
        // parameter value.
        return Uri.parse(URL_SYS_AUTH).buildUpon()
            .appendQueryParameter(PARAM_SYS_AUTO_LOGIN_CODE, autoLoginCode)
            .appendQueryParameter(PARAM_BASE_AUTH_URL, getBaseAuthUrl())
            .build().toString()
    }

    private fun getBaseAuthUrl(): String {
        // Every parameter is appended even when empty, e.g. a missing scope produces scope= in the
        // URL.
        return Uri.parse(URL_BASE_AUTH).buildUpon()
            .appendQueryParameter(PARAM_CLIENT_ID, clientId)
            .appendQueryParameter(PARAM_REDIRECT_URL, redirectUrl)
            .appendQueryParameter(PARAM_SCOPE, scope)
            .appendQueryParameter(PARAM_AUTH_TYPE, authType)
            .appendQueryParameter(PARAM_ACCOUNT_BELONG, accountBelong)
            .build().toString()
    }

    private fun splitResponseParams(resultUrl: String): HashMap<String, String> {
        val map = linkedMapOf<String, String>()
        // Splits on '&', drops trailing empty pieces and cuts each item at its first '=', so a=b=c
        // gives key a, value b=c; values stay URL-encoded and a later duplicate key wins.
        resultUrl.split("&".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray().forEach { item ->
                val index = item.indexOf("=")
                val key = item.substring(0, index)
                val value = item.substring(index + 1)
                map[key] = value
            }
        return map
    }
}
