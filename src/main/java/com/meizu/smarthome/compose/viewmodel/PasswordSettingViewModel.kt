/*
 * Sets a password for the account described by a LoginResult. load must be called before
 * onSetPassword, because the lateinit field would otherwise throw on access. onSetPassword puts
 * mismatch or format errors into errMsg. It shows a toast and stops if the token is empty.
 * Otherwise it runs setPassword with loggingInFlow true for the length of the call. On success it
 * returns RESULT_OK with the extra login_result = true and finishes the Activity.
 */
package com.meizu.smarthome.compose.viewmodel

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
    private lateinit var loginResult: LoginResult

    val password1Flow = MutableStateFlow("")
    val password2Flow = MutableStateFlow("")
    val errMsg = MutableStateFlow("")
    val loggingInFlow = MutableStateFlow(false)

    fun load(loginResult: LoginResult) {
        this.loginResult = loginResult
    }

    fun onInputPassword1(password: String) {
        // Editing either entry clears the current error message.
        errMsg.value = ""
        password1Flow.value = password
    }

    fun onInputPassword2(password: String) {
        errMsg.value = ""
        password2Flow.value = password
    }

    fun onSetPassword(context: Context) {
        // The entries are compared before the format is checked, so a mismatch is reported even
        // when both values are valid.
        if (password1Flow.value != password2Flow.value) {
            errMsg.value = StringUtil.getString(R.string.txt_different_password)
            return
        }
        if (!AccountManager.isValidPassword(password1Flow.value)) {
            errMsg.value = StringUtil.getString(R.string.txt_password_format_tip)
            return
        }

        // An empty token cannot be sent, so the user sees the generic operate_error toast instead.
        val accessToken = loginResult.accessToken
        if (accessToken.isEmpty()) {
            ToastUtils.showToast(context, StringUtil.getString(R.string.operate_error))
            return
        }
        loggingInFlow.value = true
        viewModelScope.launch {
            val errCode = AccountManager.setPassword(accessToken, password1Flow.value)
            // 0 means success. Any other code is shown as a toast from AccountErrorResource, and
            // the screen stays open.
            if (errCode == 0) {
                val intent = Intent()
                intent.putExtra("login_result", true)
                (context as Activity).setResult(Activity.RESULT_OK, intent)
                (context as Activity).finish()
            } else {
                ToastUtils.showToast(
                    context,
                    AccountErrorResource.getMessage(errCode)
                )
            }
            // Reset after either outcome so the UI leaves its in-progress state.
            loggingInFlow.value = false
        }
    }
}
