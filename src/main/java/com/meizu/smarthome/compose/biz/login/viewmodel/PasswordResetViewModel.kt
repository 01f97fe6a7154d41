/*
 * Runs a three-step password reset for a phone number: send a verification code, check it, then
 * set a new password. The phone number and code flows, showDialog and setCodeErrMsg are inherited
 * from BaseVerifyViewModel. This class adds stateFlow, the new-password inputs and their
 * validation. stateFlow advances from STATE_READ_TO_SEND_VERIFY_CODE to STATE_HAS_SEND_VERIFY_CODE
 * to STATE_INPUT_NEW_PASSWORD, and a loading flag drops repeat clicks during requests.
 */
package com.meizu.smarthome.compose.biz.login.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.meizu.smarthome.R
import com.meizu.smarthome.manager.AccountErrorResource
import com.meizu.smarthome.manager.AccountManager
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PasswordResetViewModel : BaseVerifyViewModel() {

    companion object {
        const val STATE_READ_TO_SEND_VERIFY_CODE = 1
        const val STATE_HAS_SEND_VERIFY_CODE = 2
        const val STATE_INPUT_NEW_PASSWORD = 3
    }

    val stateFlow = MutableStateFlow(STATE_READ_TO_SEND_VERIFY_CODE)

    val password1Flow = MutableStateFlow("")

    val password2Flow = MutableStateFlow("")

    val passwordErrMsg = MutableStateFlow("")

    /**
     * Used by onCheckVerifyCode and onClickToResetPassword; onClickToSendVerifyCode does not
     * consult it.
     */
    private var loading = false

    fun onInputPassword1(password: String) {
        this.passwordErrMsg.value = ""
        this.password1Flow.value = password
    }

    fun onInputPassword2(password: String) {
        this.passwordErrMsg.value = ""
        this.password2Flow.value = password
    }

    /**
     * The state changes only when showDialog invokes the trailing lambda; resend is passed through
     * unchanged.
     */
    fun onClickToSendVerifyCode(context: Context, resend: Boolean = false) {
        showDialog(context, 2, resend) {
            stateFlow.value = STATE_HAS_SEND_VERIFY_CODE
        }
    }

    fun onCheckVerifyCode() {
        if (loading) return
        loading = true
        viewModelScope.launch {
            val phoneNumber = this@PasswordResetViewModel.phoneNumberFlow.value
            val verifyCode = this@PasswordResetViewModel.verifyCodeFlow.value
            // Phone number and code are read when the coroutine runs. A nonzero result is turned
            // into a message and shown through setCodeErrMsg, and the step stays unchanged.
            val checkResult = AccountManager.checkVerifyCode(phoneNumber, verifyCode)
            if (checkResult == 0) {
                stateFlow.value = STATE_INPUT_NEW_PASSWORD
            } else {
                setCodeErrMsg(AccountErrorResource.getMessage(checkResult))
            }
            loading = false
        }
    }

    fun onClickToResetPassword(context: Context) {
        if (loading) return
        // There is no comparison with an old password here: only the match between the two fields
        // and the format check apply.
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
            val phoneNumber = this@PasswordResetViewModel.phoneNumberFlow.value
            // The account is identified by the phone number rather than by a token. On success the
            // context is cast to Activity and finished, so it must be the hosting screen.
            val resetResult = AccountManager.resetPassword(password, phoneNumber)
            if (resetResult == 0) {
                ToastUtils.showCompleteTip3(context, StringUtil.getString(R.string.txt_reset_password_succeed))
                (context as Activity).finish()
            } else {
                ToastUtils.showToast(context, AccountErrorResource.getMessage(resetResult))
            }
            loading = false
        }
    }

}
