/*
 * Holds whether complete mode is on as observable state: load reads it from key-value storage, and
 * setCompleteMode writes it there while storing basic_mode as its opposite.
 */
package com.meizu.smarthome.compose.biz.policy.viewmodel

import androidx.lifecycle.ViewModel
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.manager.AccountStore
import com.meizu.smarthome.util.KvUtil
import com.meizu.smarthome.util.LogUtil
import kotlinx.coroutines.flow.MutableStateFlow

class ServiceModeViewModel : ViewModel() {
    val completeModeFLow = MutableStateFlow(false)

    fun load() {
        // Until load runs, observers see the flow's initial false.
        completeModeFLow.value = KvUtil.decodeBoolean("policy_allowed")
    }

    fun setCompleteMode(on: Boolean) {
        LogUtil.i(TAG, "setCompleteMode: $on")
        completeModeFLow.value = on
        KvUtil.encode("policy_allowed", on)
        KvUtil.encode("basic_mode", !on)
        // Leaving complete mode switches to basic mode and signs the user out
        if (!on) {
            AccountStore.doLogout(SmartHomeApp.getApp())
        }
    }

    companion object {
        private const val TAG = "SM_ServiceModeViewModel"
    }
}
