/*
 * Drives an account-deletion screen as a small state machine held in stateFlow. load seeds the
 * phone number from the stored user info. onClickToDeleteAccount then branches on that number:
 * with none, a dialog success stores a token for deleteAccountByToken; with one, success moves to
 * STATE_VERIFY_PHONE so the next click submits the entered code. Both deletion paths log out
 * locally on error code zero and then navigate away; failures show an error text or a toast.
 */
package com.meizu.smarthome.compose.biz.login.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.meizu.smarthome.MainActivity
import com.meizu.smarthome.R
import com.meizu.smarthome.activity.FlymeLoginActivity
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
        /**
         * Values of stateFlow; it starts at STATE_INITIALIZED and changes only inside dialog
         * success callbacks.
         */
        const val STATE_INITIALIZED = 0x01
        const val STATE_SHOW_DIALOG = 0x02
        const val STATE_VERIFY_PHONE = 0x03
    }

    /**
     * Set by the no-phone dialog's success callback; while null, deleteAccountByToken does
     * nothing.
     */
    private var _token: String? = null
    val stateFlow: MutableStateFlow<Int> = MutableStateFlow(STATE_INITIALIZED)
    /**
     * Fixed by load; decides where deleteAccountByCode navigates after a successful deletion.
     */
    private var _jumpToFlymeLogin = false

    fun load(jumpToFlymeLogin: Boolean) {
        val phone = AccountStore.getUserInfo()?.phone
        // A missing user or phone becomes an empty string, which onClickToDeleteAccount reads as
        // "no phone" and takes the token branch.
        phoneNumberFlow.value = phone ?: ""
        _jumpToFlymeLogin = jumpToFlymeLogin
    }

    private fun deleteAccountByCode(context: Context) {
        viewModelScope.launch {
            val errorCode = AccountManager.deleteAccountByCode(verifyCodeFlow.value)
            // Zero means success; any other code is turned into text by AccountErrorResource and
            // shown under the code input.
            if (errorCode == 0) {
                AccountStore.doLogout(context)
                ToastUtils.showCompleteTip3(
                    context,
                    StringUtil.getString(R.string.txt_delete_account_successfully)
                )
                // The local broadcast reaches only in-process receivers; the cast below requires
                // context to be an Activity.
                if (_jumpToFlymeLogin) {
                    val intent = Intent("switch_device_tab")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    ActivityJumpUtils.startActivitySafely(
                        context,
                        Intent(context, FlymeLoginActivity::class.java)
                    )
                    (context as Activity).finish()
                } else {
                    // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                    // MainActivity in the task instead of stacking a new copy.
                    val intent = MainActivity.makeIntent(context, 4)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    ActivityJumpUtils.startActivitySafely(context, intent)
                }
            } else {
                codeErrMsg.value = AccountErrorResource.getMessage(errorCode)
            }
        }
    }



    fun deleteAccountByToken(context: Context) {
        // Returns without feedback when no token has been received yet.
        if (_token == null) return

        viewModelScope.launch {
            val errorCode = AccountManager.deleteAccountByToken(_token!!)
            if (errorCode == 0) {
                AccountStore.doLogout(context)
                ToastUtils.showCompleteTip3(
                    context,
                    StringUtil.getString(R.string.txt_delete_account_successfully)
                )
                (context as Activity).finish()
            } else {
                ToastUtils.showToast(context, AccountErrorResource.getMessage(errorCode))
            }
        }
    }


    fun onClickToDeleteAccount(context: Context) {
        when (stateFlow.value) {
            // A second click in STATE_SHOW_DIALOG reopens the dialog rather than deleting; token
            // deletion happens only through deleteAccountByToken.
            STATE_INITIALIZED, STATE_SHOW_DIALOG -> {
                if (phoneNumberFlow.value.isEmpty()) {
                    showDialog(
                        context,
                        -1,
                        false,
                        false,
                        failCallback = { msg -> ToastUtils.showToast(context, msg) },
                        successCallback = { t ->
                            _token = t
                            stateFlow.value = STATE_SHOW_DIALOG
                        }
                    )
                } else {
                    showDialog(
                        context,
                        4,
                        false,
                        failCallback = { msg -> ToastUtils.showToast(context, msg) },
                        successCallback = { stateFlow.value = STATE_VERIFY_PHONE }
                    )
                }
            }
            // Submits whatever verifyCodeFlow holds; nothing here checks it is non-empty.
            STATE_VERIFY_PHONE -> {
                deleteAccountByCode(context)
            }
        }
    }

    /**
     * Success also sets STATE_VERIFY_PHONE, so sending a code arms the code-based deletion on the
     * next delete click.
     */
    fun onClickToSendVerifyCode(context: Context, resend: Boolean = false) {
        showDialog(
            context,
            4,
            resend,
            successCallback = {
                stateFlow.value = STATE_VERIFY_PHONE
            }
        )
    }
}
