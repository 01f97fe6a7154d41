/*
 * Drives a two-step password change: the user first confirms the current password, then enters the
 * new one twice. Input handlers write into state flows that the UI can observe and clear the
 * matching error text. The two click handlers validate input, run account requests in
 * viewModelScope and move stateFlow from STATE_VERIFY_PASSWORD to STATE_INPUT_NEW_PASSWORD. A
 * shared loading flag drops clicks while a request is pending.
 */
package com.meizu.smarthome.compose.biz.login.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meizu.smarthome.R
import com.meizu.smarthome.manager.AccountErrorResource
import com.meizu.smarthome.manager.AccountManager
import com.meizu.smarthome.manager.FlymeAccountManager
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PasswordModifyViewModel : ViewModel() {

    companion object {
        const val STATE_VERIFY_PASSWORD = 1
        const val STATE_INPUT_NEW_PASSWORD = 2
    }

    /**
     * Current step; the only change made here is to STATE_INPUT_NEW_PASSWORD, after checkPassword
     * returns 0.
     */
    val stateFlow = MutableStateFlow(STATE_VERIFY_PASSWORD)

    val curPasswordFlow = MutableStateFlow("")

    val curPasswordErrMsgFlow = MutableStateFlow("")

    val password1Flow = MutableStateFlow("")

    val password2Flow = MutableStateFlow("")

    val passwordErrMsgFlow = MutableStateFlow("")

    /**
     * Shared by both click handlers: set before each launch and cleared at the end of the
     * coroutine, so taps during a request are ignored.
     */
    private var loading = false

    fun onInputCurPassword(password: String) {
        this.curPasswordErrMsgFlow.value = ""
        this.curPasswordFlow.value = password
    }

    fun onInputPassword1(password: String) {
        this.passwordErrMsgFlow.value = ""
        this.password1Flow.value = password
    }

    fun onInputPassword2(password: String) {
        this.passwordErrMsgFlow.value = ""
        this.password2Flow.value = password
    }

    fun onClickToCheckExistedPassword() {
        if (loading) return
        loading = true
        viewModelScope.launch {
            val password = curPasswordFlow.value
            val checkResult = AccountManager.checkPassword(password)
            // Any nonzero result shows the same incorrect-password tip, whereas a setPassword
            // failure is mapped to its own message.
            if (checkResult == 0) {
                this@PasswordModifyViewModel.stateFlow.value = STATE_INPUT_NEW_PASSWORD
            } else {
                curPasswordErrMsgFlow.value =
                    StringUtil.getString(R.string.txt_incorrect_password_tip)
            }
            loading = false
        }
    }

    fun onClickToResetPassword(context: Context) {
        if (loading) return
        // Checks stop at the first failure: mismatch, then unchanged password, then format. For
        // example, typing the current password into both fields passes the first check and stops
        // at the same-password tip.
        if (password1Flow.value != password2Flow.value) {
            passwordErrMsgFlow.value = StringUtil.getString(R.string.txt_different_password)
            return
        }
        if (password1Flow.value == curPasswordFlow.value) {
            passwordErrMsgFlow.value = StringUtil.getString(R.string.txt_same_password_tip)
            return
        }
        val password = password1Flow.value
        if (!AccountManager.isValidPassword(password)) {
            passwordErrMsgFlow.value = StringUtil.getString(R.string.txt_password_format_tip)
            return
        }
        loading = true
        viewModelScope.launch {
            // The new password is sent with the saved account token, not with the current password
            // checked earlier.
            val token = FlymeAccountManager.getSavedToken()!!
            val resetResult = AccountManager.setPassword(token, password)
            // On success the context is cast to Activity and finished, so callers must pass the
            // hosting Activity.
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
