/*
 * Runs account deletion as a state machine held in stateFlow. A click in the initialized or dialog
 * state opens a dialog through showDialog from the base class. Without a phone number, that
 * dialog's callback supplies a token. With a phone number, a sent code moves the state to
 * STATE_VERIFY_PHONE, so the next click deletes by code. A result of 0 from AccountManager counts
 * as success: the user is logged out and shown a tip. Any other value is mapped to an error
 * message by AccountErrorResource.
 */
package com.meizu.smarthome.compose.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.viewModelScope
import com.meizu.smarthome.MainActivity
import com.meizu.smarthome.R
import com.meizu.smarthome.manager.AccountErrorResource
import com.meizu.smarthome.manager.AccountManager
import com.meizu.smarthome.manager.AccountStore
import com.meizu.smarthome.util.ActivityJumpUtils
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DeleteAccountViewModel : BaseVerifyViewModel() {

    companion object {
        const val STATE_INITIALIZED = 1
        const val STATE_SHOW_DIALOG = 2
        const val STATE_VERIFY_PHONE = 3
    }

    private val stateFlow = MutableStateFlow(STATE_INITIALIZED)
    /**
     * Set only by the dialog callback on the no-phone path; deleteAccountByToken does nothing
     * while it is null.
     */
    private var _token: String? = null

    init {
        // A missing phone becomes an empty string, not null, so onClickToDeleteAccount can choose
        // the token path with isEmpty.
        phoneNumberFlow.value = AccountStore.getUserInfo()?.phone ?: ""
    }

    fun getStateFlow(): MutableStateFlow<Int> {
        return stateFlow
    }

    fun deleteAccountByToken(context: Context) {
        if (_token != null) {
            viewModelScope.launch {
                val result = AccountManager.deleteAccountByToken(_token!!)
                if (result == 0) {
                    AccountStore.doLogout(context)
                    ToastUtils.showCompleteTip3(context, StringUtil.getString(R.string.txt_delete_account_successfully))

                    (context as Activity).finish()
                } else ToastUtils.showToast(context, AccountErrorResource.getMessage(result))
            }
        }
    }


    private fun deleteAccountByCode(context: Context) =
        viewModelScope.launch {
            // On failure the message goes to codeErrMsg rather than a toast, unlike
            // deleteAccountByToken.
            val result = AccountManager.deleteAccountByCode(verifyCodeFlow.value)
            if (result == 0) {
                AccountStore.doLogout(context)
                ToastUtils.showCompleteTip3(context, StringUtil.getString(R.string.txt_delete_account_successfully))

                val intent = MainActivity.makeIntent(context, 4)
                // CLEAR_TOP removes any activities stacked above an existing MainActivity, so the
                // user does not return to this screen.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                ActivityJumpUtils.startActivitySafely(context, intent)
            } else codeErrMsg = AccountErrorResource.getMessage(result)
        }

    fun onClickToDeleteAccount(context: Context) {
        when (stateFlow.value) {
            STATE_INITIALIZED, STATE_SHOW_DIALOG -> {
                if (phoneNumberFlow.value.isEmpty()) {
                    showDialog(context, -1, false, false, { ToastUtils.showToast(context, it) },
                        { _token = it; stateFlow.value = STATE_SHOW_DIALOG })
                } else showDialog(context, 4, false, onSendVerifyCodeSuccess = { stateFlow.value = STATE_VERIFY_PHONE },
                    onSendCodeFailed = { ToastUtils.showToast(context, it) })
            }

            // In this state a click submits the entered code instead of reopening the dialog.
            STATE_VERIFY_PHONE -> deleteAccountByCode(context)
        }
    }

    fun onClickToSendVerifyCode(context: Context, resend: Boolean = false) =
        showDialog(context, 4, resend = resend, onSendVerifyCodeSuccess = { stateFlow.value = STATE_VERIFY_PHONE })
}
