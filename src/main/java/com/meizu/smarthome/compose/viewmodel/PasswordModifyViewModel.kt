/*
 * Drives a three-step password reset: send a verification code to the entered phone, check that
 * code, then submit a new password typed twice. stateFlow moves through the three STATE constants
 * as each step succeeds, and the UI edits the two password entries through onInputPassword1 and
 * onInputPassword2. The loading flag is shared by the code check and the reset. A tap on either is
 * ignored while the other's request is still running.
 */
package com.meizu.smarthome.compose.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.meizu.smarthome.R
import com.meizu.smarthome.manager.AccountErrorResource
import com.meizu.smarthome.manager.AccountManager
import com.meizu.smarthome.manager.AccountStore
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PasswordModifyViewModel : BaseVerifyViewModel() {
    companion object {
        const val STATE_READ_TO_SEND_VERIFY_CODE = 1
        const val STATE_HAS_SEND_VERIFY_CODE = 2
        const val STATE_INPUT_NEW_PASSWORD = 3
    }

    /**
     * Starts at the send step. It moves to STATE_HAS_SEND_VERIFY_CODE only in the showDialog
     * callback, and to STATE_INPUT_NEW_PASSWORD only after checkVerifyCode returns 0.
     */
    val stateFlow = MutableStateFlow(STATE_READ_TO_SEND_VERIFY_CODE)
    val password1Flow = MutableStateFlow("")
    val password2Flow = MutableStateFlow("")
    val passwordErrMsg = MutableStateFlow("")
    private var loading = false

    fun onClickToSendVerifyCode(context: Context, resend: Boolean = false) {
        val phone = AccountStore.getUserInfo()?.phone
        // If the stored user info has a phone, the entered number must match it exactly. With no
        // stored phone, any entered number goes on to the dialog.
        if (!phone.isNullOrEmpty() && phone != phoneNumberFlow.value) {
            setSendErrMsg(StringUtil.getString(R.string.txt_inconsistent_phone))
            return
        }
        showDialog(context, 2, resend) {
            stateFlow.value = STATE_HAS_SEND_VERIFY_CODE
        }
    }

    fun onCheckVerifyCode() {
        if (loading) return
        loading = true
        viewModelScope.launch {
            // 0 means the code is accepted. Any other value is turned into the shown message by
            // AccountErrorResource.
            val errCode = AccountManager.checkVerifyCode(phoneNumberFlow.value, verifyCodeFlow.value)
            if (errCode == 0) {
                stateFlow.value = STATE_INPUT_NEW_PASSWORD
            } else {
                setCodeErrMsg(AccountErrorResource.getMessage(errCode))
            }
            // Cleared inside the coroutine, after the result is handled, so the guard covers the
            // whole request.
            loading = false
        }
    }

    fun onInputPassword1(password: String) {
        // Any earlier error message is cleared as soon as either entry changes.
        passwordErrMsg.value = ""
        password1Flow.value = password
    }

    fun onInputPassword2(password: String) {
        passwordErrMsg.value = ""
        password2Flow.value = password
    }

    fun onClickToResetPassword(context: Context) {
        if (loading) return
        // The match check runs before the format check. For example, "abc" and "abd" report the
        // mismatch message and never reach isValidPassword.
        if (password1Flow.value != password2Flow.value) {
            passwordErrMsg.value = StringUtil.getString(R.string.txt_different_password)
            return
        }
        val password = password1Flow.value
        if (!AccountManager.isValidPassword(password)) {
            passwordErrMsg.value = StringUtil.getString(R.string.txt_password_format_tip)
            return
        }
        loading = true
        viewModelScope.launch {
            val accessToken = AccountStore.getAccessToken()
            val phoneNumber =
                if (accessToken.isNullOrEmpty()) phoneNumberFlow.value else null
            val errCode = AccountManager.resetPassword(password, phoneNumber)
            if (errCode == 0) {
                ToastUtils.showCompleteTip3(
                    context,
                    StringUtil.getString(R.string.txt_reset_password_succeed)
                )
                (context as Activity).finish()
            } else {
                ToastUtils.showToast(
                    context,
                    AccountErrorResource.getMessage(errCode)
                )
            }
            loading = false
        }
    }
}
