/*
 * Holds a device's fabric binding state as observable flows and lets the UI copy the scode and
 * reset either binding. load reads the cached device info once to fill all five flows. On its
 * first call it also starts a loop in viewModelScope that fetches the device status every two
 * seconds and overwrites the same flows, so the loop ends only when the scope is cancelled. The
 * two reset actions share one busy flag, so while either request is in flight a tap on either
 * button is ignored.
 */
package com.meizu.smarthome.compose.viewmodel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meizu.smarthome.R
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.repository.FabricBindRepository
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FabricBindViewModel : ViewModel() {
    /**
     * Set by load and read by both reset actions; it stays empty until load runs.
     */
    private var _deviceId: String = ""

    val payloadCodeFlow = MutableStateFlow("")
    val scodeFlow = MutableStateFlow("")
    val wifiSsidFlow = MutableStateFlow("")
    val miHomeStateFlow = MutableStateFlow(false)
    val appleHomeStateFlow = MutableStateFlow(false)
    /**
     * Ensures repeated load calls start only one polling loop.
     */
    private var looperStarted = false
    /**
     * Shared by both reset actions, so at most one reset request is running at a time.
     */
    private var loadding = false
    fun load(deviceId: String) {
        _deviceId = deviceId
        val this_ = this
        DeviceManager.getDeviceInfo(deviceId) {
            // Flows change only when both status and fabricInfo are present; otherwise previous
            // values stay, and missing strings become empty.
            it?.status?.let { status ->
                status.fabricInfo?.let { fabricInfo ->
                    this_.miHomeStateFlow.value = fabricInfo.isBoundMiHome
                    this_.appleHomeStateFlow.value = fabricInfo.isBoundAppleHome
                    this_.payloadCodeFlow.value = fabricInfo.payloadCode ?: ""
                    this_.scodeFlow.value = fabricInfo.scode ?: ""
                    this_.wifiSsidFlow.value = status.netInfo.wifiSsid ?: ""
                }
            }
        }

        if (!looperStarted) {
            looperStarted = true
            // Poll the device status every 2 seconds while the view model is alive
            viewModelScope.launch {
                // At two seconds per pass this runs until viewModelScope is cancelled; the delay
                // comes first, so the first fetch happens two seconds after the loop starts.
                repeat(Int.MAX_VALUE) {
                    delay(2000L)
                    // Uses the deviceId of the first load call, since later calls do not restart
                    // the loop; responses without fabricInfo leave the flows unchanged.
                    DeviceManager.fetchDeviceStatus("", deviceId) { _, status ->
                        status?.fabricInfo?.let {
                            this_.miHomeStateFlow.value = it.isBoundMiHome
                            this_.appleHomeStateFlow.value = it.isBoundAppleHome
                            this_.payloadCodeFlow.value = it.payloadCode ?: ""
                            this_.scodeFlow.value = it.scode ?: ""
                            this_.wifiSsidFlow.value = status.netInfo.wifiSsid ?: ""
                        }
                    }
                }
            }
        }
    }

    fun onClickToCopyHomekitCode(context: Context) {
        val cmgr = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the latest scode, which is empty if no status has arrived yet.
        cmgr.setPrimaryClip(ClipData.newPlainText(null, scodeFlow.value))
        ToastUtils.showToast(context, StringUtil.getString(R.string.txt_copy))
    }

    fun onClickToResetAppleHome() {
        if (loadding) return;
        loadding = true
        viewModelScope.launch {
            val result = FabricBindRepository.resetAppleHome(_deviceId)
            // A result of 0 means success and clears the binding flag locally without waiting for
            // the next poll; any other value is shown as an error tip.
            if (result == 0) {
                appleHomeStateFlow.value = false
            } else {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), result)
            }
            // Cleared after either outcome so both reset buttons respond again.
            loadding = false
        }
    }

    fun onClickToResetMiHome() {
        if (loadding) return;
        loadding = true
        viewModelScope.launch {
            val result = FabricBindRepository.resetMiHome(_deviceId)
            if (result == 0) {
                miHomeStateFlow.value = false
            } else {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), result)
            }
            loadding = false
        }
    }

}
