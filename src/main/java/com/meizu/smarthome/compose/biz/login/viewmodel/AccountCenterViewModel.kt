/*
 * Holds the state for the account center screen: the phone number shown there, kept as a
 * StateFlow, and a Flyme-login flag read once when the view model is built. The phone flow starts
 * from AccountStore's saved user info and then follows PhoneUpdateEvent posts on the
 * "phone_update" bus channel. That only happens after initEvent is called. onCleared removes the
 * same observer, because observeForever is not tied to any lifecycle.
 */
package com.meizu.smarthome.compose.biz.login.viewmodel

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.jeremyliao.liveeventbus.LiveEventBus
import com.meizu.smarthome.compose.ComposeActivity
import com.meizu.smarthome.compose.ComposePageType
import com.meizu.smarthome.dialog.AccountGuideDialog
import com.meizu.smarthome.event.custom.PhoneUpdateEvent
import com.meizu.smarthome.manager.AccountStore

import kotlinx.coroutines.flow.MutableStateFlow

class AccountCenterViewModel: ViewModel() {

    val phoneFlow = MutableStateFlow(AccountStore.getUserInfo()?.showPhone)

    private val phoneObserver = Observer<PhoneUpdateEvent> {
        phoneFlow.value = it.phone
    }

    fun initEvent() {
        // LiveData keeps one entry per observer, so calling this again adds no second
        // subscription.
        LiveEventBus.get<PhoneUpdateEvent>("phone_update").observeForever(phoneObserver)
    }

    val isFlymeLogin = AccountStore.isFlymeLogin()

    override fun onCleared() {
        LiveEventBus.get<PhoneUpdateEvent>("phone_update").removeObserver(phoneObserver)
        super.onCleared()
    }

    /**
     * The context must be an Activity; the cast comes after the logout has already run.
     */
    fun onClickLogout(context: Context) {
        AccountStore.doLogout(context)
        (context as Activity).finish()
    }

    fun showAccountGuideDialog(context: Context) {
        // The second dialog is only shown from the first dialog's callback. The delete-account
        // page opens only from the second dialog's callback, with jump_flyme_login set.
        AccountGuideDialog.show1(context) {
            AccountGuideDialog.show2(context) {
                //flyme账号注销
                ComposeActivity.start(context, ComposePageType.DELETE_ACCOUNT, Bundle().apply {
                    putBoolean("jump_flyme_login", true)
                })
            }
        }
    }

}
