/*
 * Shows a captcha view inside a dialog and passes the verification token to a callback set by the
 * caller. onCreate inflates the layout, looks up the captcha view and then calls initView.
 * initView configures the view and starts loading it with an event listener. On the success event
 * the dialog is dismissed, after 800 ms if a passByServer event arrived earlier, and the callback
 * receives the token. The captcha view is destroyed when the dialog's window detaches.
 */
package com.meizu.smarthome.verify

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.util.Log
import com.dx.mobile.captcha.DXCaptchaListener
import com.dx.mobile.captcha.DXCaptchaView
import com.meizu.smarthome.R

/**
 * @description 验证码弹框
 */
class CaptchaDialog : Dialog {
    /**
     * 验证码组件
     */
    var dxCaptcha: DXCaptchaView? = null

    private val mPerWidth = 80

    /**
     * Read when the success event fires, so a callback set at any point before that still gets
     * called. The token is null if the event carries no data or no token key.
     */
    var mListener: ((token: String?) -> Unit)? = null

    fun setListener(listener: ((token: String?) -> Unit)?) {
        this.mListener = listener
    }

    constructor(context: Context) : super(context, android.R.style.Theme_Holo_Dialog_NoActionBar) {
    }

    /**
     * Must run after dxCaptcha is assigned in onCreate. While it is null, every safe call here is
     * skipped and nothing loads.
     */
    private fun initView() {
        DXCaptchaView.setAllowPrivacyList(0)
        val configMap = HashMap<String, Any>()
        configMap["isSaaS"] = true
        configMap["PRIVATE_CLEAR_TOKEN"] = "true"
        configMap["appId"] =
            VerifyCodeManager.APP_ID
        configMap["language"] = "cn"
        configMap["protocol"] = "https:"
        configMap["publicPath"] = true
        val tokenConfigMap = hashMapOf(
            "PRIVATE_CLEAR_TOKEN" to "true"
        )
        dxCaptcha?.init(VerifyCodeManager.APP_ID)
        dxCaptcha?.initConfig(configMap)
        dxCaptcha?.initTokenConfig(tokenConfigMap)
        dxCaptcha?.webViewClient = WebViewClient()

        // These locals are captured by the listener. passByServer never resets, so any earlier
        // passByServer event makes every later success use the delay.
        var passByServer = false
        var mSuccess = false
        val handler = Handler(Looper.getMainLooper())
        dxCaptcha?.startToLoad(object : DXCaptchaListener {
            override fun handleEvent(
                webView: WebView?,
                eventName: String?,
                data: Map<String, String>?
            ) {
                when (eventName) {
                    "onCaptchaJsLoaded" -> {}

                    "success" -> {
                        mSuccess = true
                        // 由服务端判定通过时延迟关闭弹框
                        if (passByServer) {
                            handler.postDelayed({ dismiss() }, 800)
                        } else {
                            dismiss()
                        }
                        // Runs right after dismiss is called or scheduled. With the delay, the
                        // callback fires before the dialog actually closes.
                        mListener?.invoke(data?.get("token"))
                    }

                    "passByServer" -> passByServer = true
                    "onCaptchaJsLoadFail" -> Log.d(
                        "TAG",
                        "检测到验证码加载错误，请点击重试"
                    )

                    else -> {}
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_captcha_v5)
        dxCaptcha = findViewById(R.id.cv_captcha)
        val wm = context
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val wmHeight = Point()
        wm.defaultDisplay.getSize(wmHeight)
        initView()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Depends on onCreate having assigned dxCaptcha before the window detaches.
        dxCaptcha!!.destroy()
    }
}
