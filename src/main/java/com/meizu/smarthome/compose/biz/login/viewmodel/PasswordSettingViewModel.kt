/*
 * Holds the state for a screen where the user types a new password twice and submits it, exposing
 * both inputs, an error message and a busy flag as state flows. load must run before
 * onSetPassword, because the access token is read from the stored LoginResult. Each edit clears
 * the error. Submitting checks the inputs locally, then calls AccountManager.setPassword in
 * viewModelScope. On success it returns RESULT_OK with a true login_result extra and finishes the
 * activity.
 */
package com.meizu.smarthome.compose.biz.login.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meizu.smarthome.R
import com.meizu.smarthome.bean.LoginResult
import com.meizu.smarthome.manager.AccountErrorResource
import com.meizu.smarthome.manager.AccountManager
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PasswordSettingViewModel : ViewModel() {

    val password1Flow = MutableStateFlow("")
    val password2Flow = MutableStateFlow("")
    val errMsg = MutableStateFlow("")
    val loggingInFlow = MutableStateFlow(false)

    /**
     * Being lateinit, reading it before load has run throws UninitializedPropertyAccessException.
     */
    private lateinit var loginResult: LoginResult

    fun load(loginResult: LoginResult) {
        this.loginResult = loginResult
    }

    fun onInputPassword1(password: String) {
        errMsg.value = ""
        password1Flow.value = password
    }

    fun onInputPassword2(password: String) {
        errMsg.value = ""
        password2Flow.value = password
    }

    fun onSetPassword(context: Context) {
        // Equality is checked before format, so a mismatched pair reports only the mismatch, even
        // if both entries are malformed.
        if (password1Flow.value != password2Flow.value) {
            errMsg.value = StringUtil.getString(R.string.txt_different_password)
            return
        }
        if (!AccountManager.isValidPassword(password1Flow.value)) {
            errMsg.value = StringUtil.getString(R.string.txt_password_format_tip)
            return
        }
        val accessToken = loginResult.accessToken
        // An empty token shows a generic toast and sends no request, leaving loggingInFlow
        // untouched.
        if (accessToken.isEmpty()) {
            ToastUtils.showToast(context, StringUtil.getString(R.string.operate_error))
            return
        }
        // Raised before the coroutine starts, and lowered at the end of it after either outcome.
        loggingInFlow.value = true
        viewModelScope.launch {
            val err = AccountManager.setPassword(accessToken, password1Flow.value)
            // 0 means the password was set successfully
            if (err == 0) {
                // The cast below requires the context to be an Activity; any other Context fails
                // with ClassCastException.
                val intent = Intent()
                intent.putExtra("login_result", true)
                (context as Activity).setResult(Activity.RESULT_OK, intent)
                context.finish()
            } else {
                ToastUtils.showToast(context, AccountErrorResource.getMessage(err))
            }
            loggingInFlow.value = false
        }
    }
}
