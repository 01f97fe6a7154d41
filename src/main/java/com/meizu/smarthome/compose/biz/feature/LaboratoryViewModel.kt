/*
 * Keeps a device's lab-function switch as a flow for the UI and writes changes back through
 * DeviceManager. The flow is filled once from the device's stored labFunc. A toggle updates the
 * flow immediately, then a coroutine waits for the device's result code and restores the old value
 * if that code reports an error.
 */
package com.meizu.smarthome.compose.biz.feature

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.util.ToastUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.suspendCoroutine

class LaboratoryViewModel : ViewModel() {
    /**
     * Empty until load runs, so calls to onChangeDeepDimingModeEnable made before then send an
     * empty device id.
     */
    private var _deviceId = ""
    val deepDimingModeEnableFlow = MutableStateFlow(true)

    fun load(deviceId: String) {
        // Only the first call with a non-empty id takes effect; later calls, even with another id,
        // are ignored.
        if (_deviceId.isEmpty()) {
            _deviceId = deviceId
            DeviceManager.getDeviceInfo(deviceId) {
                // A missing device info or status gives false, as does any labFunc other than 3.
                deepDimingModeEnableFlow.value = it?.status?.labFunc == 3
            }
        }
    }

    fun onChangeDeepDimingModeEnable() {
        val enable = !deepDimingModeEnableFlow.value
        deepDimingModeEnableFlow.value = enable
        viewModelScope.launch {
            val error = setDeepDimingModeEnable(_deviceId, enable)
            // Zero counts as success; any other code flips the flow back, so a true-to-false
            // toggle that fails shows true again.
            if (error != 0) {
                deepDimingModeEnableFlow.value = !enable
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), error)
            }
        }
    }

    /**
     * Suspends until ModeResultCallback resumes it with DeviceManager's result code.
     */
    suspend fun setDeepDimingModeEnable(deviceId: String, enable: Boolean): Int = suspendCoroutine {
        DeviceManager.setDeviceRawState(
            "",
            "setDeepDimingModeEnable",
            deviceId,
            LabFuncPropertyBuilder(enable),
            LabFuncStatusSetter(enable),
            ModeResultCallback(it)
        )
    }
}
