/*
 * Runs a login screen as a small state machine kept in stateFlow, with three modes: password
 * login, requesting a verification code, and entering that code. Each mode switch clears the input
 * and error flows first. onClickToLogin chooses its login call from the current state inside
 * viewModelScope. On success it stores the tokens through AccountStore and finishes the activity;
 * on failure it writes an error message into a flow. The Flyme path opens another activity and
 * keeps a local broadcast receiver that closes this screen, and onCleared unregisters that
 * receiver.
 */
package com.meizu.smarthome.compose.biz.login.viewmodel

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.activity.FlymeLoginActivity
import com.meizu.smarthome.compose.ComposeActivity
import com.meizu.smarthome.compose.ComposePageType
import com.meizu.smarthome.manager.AccountErrorResource
import com.meizu.smarthome.manager.AccountManager
import com.meizu.smarthome.manager.AccountStore
import com.meizu.smarthome.util.ActivityJumpUtils
import com.meizu.smarthome.util.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 登录页面ViewModel
 */
class LoginViewModel : BaseVerifyViewModel() {

    companion object {
        private const val TAG = "SM_LoginViewModel"

        /**
         * These three values choose which form the page shows and which branch onClickToLogin
         * takes.
         */
        const val LOGIN_STATE_USE_PASSWORD = 1
        const val LOGIN_STATE_USE_VERITY_CODE = 2
        const val LOGIN_STATE_CODE_INPUT = 3
    }

    //通过state控制当前展示页面
    val stateFlow = MutableStateFlow(LOGIN_STATE_USE_VERITY_CODE)

    //是否同意协议
    val policyAgreeFLow = MutableStateFlow(false)

    //是否正在登录中
    val loggingInFlow = MutableStateFlow(false)

    //密码
    val passwordFlow = MutableStateFlow("")

    //密码错误提示
    val passwordErrMsgFlow = MutableStateFlow("")

    //Flyme ID登录成功后的回调BroadReceiver
    private var _loginReceiver: BroadcastReceiver? = null

    /**
     * Resets the phone number, code, password and both error messages, so switching modes never
     * carries input or a stale error into the next form.
     */
    private fun clearInputInfo() {
        phoneNumberFlow.value = ""
        verifyCodeFlow.value = ""
        passwordFlow.value = ""
        passwordErrMsgFlow.value = ""
        clearErrMsg()
    }

    /**
     * 监听返回键点击
     */
    fun onBackPressed() {
        // Back always lands on the verification-code page with empty input, whatever state was
        // showing.
        clearInputInfo()
        stateFlow.value = LOGIN_STATE_USE_VERITY_CODE
    }

    override fun onCleared() {
        // The receiver exists only after onClickFlymeLogin has run. LocalBroadcastManager keeps a
        // single instance per application, so unregistering through the app context reaches a
        // receiver that was registered with the activity.
        _loginReceiver?.let {
            LocalBroadcastManager.getInstance(SmartHomeApp.getApp()).unregisterReceiver(it)
        }
        super.onCleared()
    }

    fun onClickFlymeLogin(context: Context) {
        // Only a ComposeActivity starts the Flyme flow; any other context makes the click do
        // nothing.
        if (context is ComposeActivity) {
            ActivityJumpUtils.startActivitySafely(
                context,
                Intent(
                    context,
                    FlymeLoginActivity::class.java
                )
            )

            // The receiver finishes the captured ComposeActivity once the Flyme login broadcast
            // arrives. Each click unregisters the earlier receiver before replacing _loginReceiver,
            // and the current one is unregistered in onCleared.
            val intentFilter = IntentFilter("com.meizu.smarthome.action.ON_LOGIN")
            _loginReceiver?.let {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(it)
            }
            _loginReceiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    (context).finish()
                }
            }
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(_loginReceiver!!, intentFilter)
        }
    }

    fun onClickForgetPassword(context: Context) {
        // A context that is not an Activity is ignored.
        if (context is Activity) {
            ComposeActivity.start(context, ComposePageType.RESET_PASSWORD)
        }
    }

    fun onClickPasswordLogin() {
        clearInputInfo()
        stateFlow.value = LOGIN_STATE_USE_PASSWORD
    }

    fun onClickPolicy() {
        // The agreement toggle is locked while a login request runs.
        if (loggingInFlow.value) {
            return
        }
        policyAgreeFLow.value = !policyAgreeFLow.value
    }

    /**
     * Same reset and target page as onBackPressed and onClickVerityCodeLogin.
     */
    fun onClickRegister() {
        clearInputInfo()
        stateFlow.value = LOGIN_STATE_USE_VERITY_CODE
    }

    fun onClickToLogin(context: Context) {
        // Set before launching, so onClickPolicy is blocked while the coroutine is pending. Both
        // login branches reset it at the end, on success and on failure.
        loggingInFlow.value = true
        viewModelScope.launch {
            // The branch depends on stateFlow as read when the coroutine runs, not when the click
            // happened.
            if (stateFlow.value == LOGIN_STATE_USE_PASSWORD) {
                //密码登录
                val result =
                    AccountManager.loginByPassword(phoneNumberFlow.value, passwordFlow.value)
                // A null second element means failure. The first element is logged and turned into
                // the message shown under the password field.
                val data = result.second
                LogUtil.i(TAG, "login by password result: ${result.first}")
                if (data != null) {
                    // Tokens are saved before the screen closes. Here the context is cast to
                    // Activity without a check.
                    AccountStore.doLogin(
                        SmartHomeApp.getApp(),
                        data.refreshToken,
                        data.accessToken,
                        data.bizId,
                        false
                    )
                    (context as Activity).finish()
                } else {
                    passwordErrMsgFlow.value = AccountErrorResource.getMessage(result.first)
                }
            } else if (stateFlow.value == LOGIN_STATE_CODE_INPUT) {
                //第三步验证码输入
                val result =
                    AccountManager.loginByCode(phoneNumberFlow.value, verifyCodeFlow.value)
                val data = result.second
                LogUtil.i(TAG, "check verify code result: ${result.first}")
                if (data != null) {
                    // When a password must be set, the login data goes to the setting-password
                    // page. Tokens are stored only if that page reports login_result true and the
                    // context is an Activity; otherwise the user stays logged out.
                    if (data.needSetPassword) {
                        //跳转至设置密码页
                        val bundle = Bundle().apply {
                            putParcelable("login_result", data)
                        }
                        ComposeActivity.startForResult(
                            context,
                            ComposePageType.SETTING_PASSWORD,
                            bundle
                        ) {
                            // A missing result, missing extras or a missing key all count as a
                            // failed login.
                            val loginSuccess = it?.extras?.getBoolean("login_result") ?: false
                            LogUtil.d(TAG, "verity code login result： $loginSuccess")
                            if (loginSuccess && context is Activity) {
                                AccountStore.doLogin(
                                    SmartHomeApp.getApp(),
                                    data.refreshToken,
                                    data.accessToken,
                                    data.bizId,
                                    false
                                )
                                context.finish()
                            }
                        }
                        // A separate coroutine, so nothing here waits for the startForResult
                        // callback. After 500 ms it clears the code and returns to the first step,
                        // so coming back from the password page shows the request form rather than
                        // the code entry.
                        viewModelScope.launch {
                            //先退到第一步
                            delay(500)
                            onVerifyCodeInput("")
                            stateFlow.value = LOGIN_STATE_USE_VERITY_CODE
                        }
                    } else {
                        AccountStore.doLogin(
                            SmartHomeApp.getApp(),
                            data.refreshToken,
                            data.accessToken,
                            data.bizId,
                            false
                        )
                        (context as Activity).finish()
                    }
                } else {
                    // Code failures go to the code error message, not to passwordErrMsgFlow.
                    setCodeErrMsg(AccountErrorResource.getMessage(result.first))
                }
            } else {
                LogUtil.d(TAG, "invalid state.")
                return@launch
            }
            loggingInFlow.value = false
        }
    }

    fun onClickToSendVerifyCode(context: Context, resend: Boolean = false) {
        // The page switches to code input only when showDialog invokes this callback.
        showDialog(context, 1, resend) {
            stateFlow.value = LOGIN_STATE_CODE_INPUT
        }
    }
    fun onClickVerityCodeLogin() {
        clearInputInfo()
        stateFlow.value = LOGIN_STATE_USE_VERITY_CODE
    }


    fun onInputPassword(password: String) {
        // Editing the password clears the error from the last failed attempt right away.
        passwordFlow.value = password
        passwordErrMsgFlow.value = ""
    }
}
