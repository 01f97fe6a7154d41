/*
 * Drives a screen that binds or changes the account phone number, using the phone and code flows
 * inherited from BaseVerifyViewModel. onClickToSendVerifyCode rejects a number equal to the stored
 * one, and otherwise opens a dialog through showDialog, whose callback marks the code as sent.
 * onClickToModifyPhone submits the phone and code to AccountManager.modifyPhone. On success with a
 * LoginResult from load, it saves full user info and logs in; without one, it only updates the
 * stored phone. The activity closes only on success.
 */
package com.meizu.smarthome.compose.biz.login.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.meizu.smarthome.R
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.bean.LoginResult
import com.meizu.smarthome.bean.UserInfoBean
import com.meizu.smarthome.manager.AccountErrorResource
import com.meizu.smarthome.manager.AccountManager
import com.meizu.smarthome.manager.AccountStore
import com.meizu.smarthome.manager.FlymeAccountManager
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PhoneBindViewModel : BaseVerifyViewModel() {

    /**
     * When this is null, the token comes from FlymeAccountManager.getSavedToken, and success only
     * updates the stored phone.
     */
    private var loginResult: LoginResult? = null

    val policyAgreeFLow = MutableStateFlow(false)
    /**
     * Set to true only by the callback passed to showDialog; nothing here resets it.
     */
    val sendStateFLow = MutableStateFlow(false)

    fun load(loginResult: LoginResult?) {
        this.loginResult = loginResult
    }

    fun onClickPolicy() {
        policyAgreeFLow.value = !policyAgreeFLow.value
    }

    fun onClickToModifyPhone(context: Context) {
        viewModelScope.launch {
            val phone = phoneNumberFlow.value
            // If both sources are null, token!! below throws a NullPointerException inside the
            // coroutine.
            val token = loginResult?.accessToken ?: FlymeAccountManager.getSavedToken()
            val code = verifyCodeFlow.value
            val err: Int = AccountManager.modifyPhone(token!!, phone, code)
            // 0 means the phone number was changed successfully
            if (err == 0) {
                // Copied to a local val so the null check smart-casts; the mutable property could
                // not be smart-cast.
                val loginResult = loginResult
                if (loginResult != null) {
                    AccountStore.saveUserInfo(
                        UserInfoBean(
                            phone,
                            loginResult.flymeUserName,
                            loginResult.bizId,
                            loginResult.useWelnonexDays
                        )
                    )
                    AccountStore.doLogin(
                        SmartHomeApp.getApp(),
                        loginResult.refreshToken,
                        loginResult.accessToken,
                        loginResult.bizId,
                        true
                    )
                } else {
                    AccountStore.updatePhone(phone)
                }
                ToastUtils.showCompleteTip2(
                    context,
                    StringUtil.getString(R.string.txt_successfully_modified)
                )
            } else {
                ToastUtils.showToast(context, AccountErrorResource.getMessage(err))
                // Returning here skips finish, so the screen stays open for another attempt.
                return@launch
            }

            (context as Activity).finish()
        }
    }

    fun onClickToSendVerifyCode(context: Context, resend: Boolean = false) {
        val phone = AccountStore.getUserInfo()?.phone
        // A null or empty stored phone skips this check. For example, a stored phone equal to the
        // typed one produces the tip, and no dialog is shown.
        if (!phone.isNullOrEmpty() && phone == phoneNumberFlow.value) {
            setSendErrMsg(StringUtil.getString(R.string.txt_new_phone_number_tip))
            return
        }
        // The resend flag is passed through unchanged to showDialog.
        showDialog(context, 3, resend) {
            sendStateFLow.value = true
        }
    }
}
