/*
 * Shared base for phone verification screens: it keeps the phone and code input, a resend-timer
 * flag, and two separate error messages, all as StateFlows. showDialog shows a captcha dialog. Its
 * token either goes straight to the caller or is used to request an SMS code from AccountManager
 * in viewModelScope. The _sending flag stops a new dialog from opening while a request is still
 * running. Any input change clears both error messages.
 */
package com.meizu.smarthome.compose.biz.login.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meizu.smarthome.manager.AccountErrorResource
import com.meizu.smarthome.manager.AccountManager
import com.meizu.smarthome.verify.CaptchaDialog

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

open class BaseVerifyViewModel : ViewModel() {
    val phoneNumberFlow = MutableStateFlow("")
    val verifyCodeFlow = MutableStateFlow("")

    val timerFlow = MutableStateFlow(false)
    val sendErrMsg = MutableStateFlow("")
    val codeErrMsg = MutableStateFlow("")

    /**
     * Set just before the request starts and reset in its callback, so showDialog does nothing
     * while a send is in flight.
     */
    private var _sending = false

    private fun realSendVerifyCode(type: Int, token: String, callback: (Int) -> Unit) {
        viewModelScope.launch {
            // The phone number is read when the coroutine runs, after the captcha has passed, not
            // when the dialog opened.
            val phoneNum = phoneNumberFlow.value
            callback.invoke(AccountManager.sendVerifyCode(token, phoneNum, type))
        }
    }

    fun showDialog(
        context: Context,
        type: Int,
        resend: Boolean,
        autoSendCode: Boolean = true,
        failCallback: ((String) -> Unit)? = null,
        successCallback: (String) -> Unit
    ) {
        if (_sending) return
        val captchaDialog = CaptchaDialog(context)
        captchaDialog.setListener {
            // A null token does nothing at all: no request is made, no callback runs, and _sending
            // is left unchanged.
            it?.let { token ->
                if (autoSendCode) {
                    _sending = true
                    realSendVerifyCode(type, token) {
                        _sending = false
                        // 0 means the code was sent
                        if (it == 0) {
                            // On success the resend timer starts and old errors are cleared before
                            // the caller gets the token.
                            timerFlow.value = true
                            clearErrMsg()
                            successCallback.invoke(token)
                        } else {
                            val msg = AccountErrorResource.getMessage(it)
                            failCallback?.invoke(msg)
                            // On a resend the error is shown through codeErrMsg, and on a first
                            // send through sendErrMsg. For example, a nonzero result with resend
                            // true sets only codeErrMsg.
                            if (resend) {
                                codeErrMsg.value = msg
                            } else {
                                sendErrMsg.value = msg
                            }
                        }
                    }
                } else {
                    // With autoSendCode false no code is requested and the timer is not started;
                    // the caller only gets the token.
                    successCallback.invoke(token)
                }
            }
        }
        captchaDialog.show()
    }

    fun onPhoneNumberChange(phoneNumber: String) {
        clearErrMsg()
        phoneNumberFlow.value = phoneNumber
    }

    fun onVerifyCodeInput(code: String) {
        clearErrMsg()
        verifyCodeFlow.value = code
    }

    /**
     * Both input handlers call this, so an error message lasts only until the user edits either
     * field.
     */
    fun clearErrMsg() {
        setCodeErrMsg("")
        setSendErrMsg("")
    }

    fun onTimerStateChange(enable: Boolean) {
        timerFlow.value = enable
    }

    fun setCodeErrMsg(msg: String) {
        codeErrMsg.value = msg
    }

    fun setSendErrMsg(msg: String) {
        sendErrMsg.value = msg
    }
}
