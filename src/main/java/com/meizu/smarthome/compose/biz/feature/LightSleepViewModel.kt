/*
 * Backs a light-sleep settings screen for one device by exposing an on/off flag and a duration as
 * state flows, filling them from the device and writing user changes back. load binds a device id
 * once, subscribes to the "mesh_info_change" bus and reads the current values, and later bus
 * events for the same device trigger a reread. While the mesh connection is up the values come
 * from DeviceMeshChannel; otherwise they are parsed from the meshInfo JSON held in the device
 * status. Writes are optimistic: the flow changes first and is rolled back with an error tip if
 * MeshSetChannel returns a nonzero code.
 */
package com.meizu.smarthome.compose.biz.feature

import android.app.Dialog
import android.content.Context
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jeremyliao.liveeventbus.LiveEventBus
import com.meizu.smarthome.R
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.compose.dialog.dismissOnDestroy
import com.meizu.smarthome.event.custom.MeshInfoChangeEvent
import com.meizu.smarthome.iot.mesh.connect.MeshConnection
import com.meizu.smarthome.iot.mesh.connect.channel.DeviceMeshChannel
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.device.MeshSetChannel
import com.meizu.smarthome.manager.mesh.MeshInfoParser
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.ToastUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class LightSleepViewModel : ViewModel() {
    /**
     * Stays null until load runs; the write methods dereference it with !!, so load must come
     * first.
     */
    var _deviceId: String? = null

    private val enableFlow = MutableStateFlow(false)

    fun getEnableFlow(): MutableStateFlow<Boolean> = enableFlow

    /**
     * When true, showSleepAidDurationDialog shows a toast instead of opening the dialog.
     */
    private var sleepAidActive = false

    /**
     * Kept so onCleared can dismiss it; the dialog callback and the destroy hook both clear it.
     */
    private var _dialog: Dialog? = null

    /**
     * Shown until the device reports its own duration.
     */
    private val durationFlow = MutableStateFlow(10)
    fun getDurationFlow(): MutableStateFlow<Int> = durationFlow

    private val _mqttObserver = Observer { event: MeshInfoChangeEvent ->
        if (event.deviceId == _deviceId) {
            loadDeviceInfo(event.deviceId)
        }
    }

    private fun cancelObserver() {
        LiveEventBus.get<MeshInfoChangeEvent>("mesh_info_change").removeObserver(_mqttObserver)
    }

    val TAG = "SM_LightSleepViewModel"
    private fun listenTimerIdSync() {
        // observeForever is not tied to a lifecycle, so the removal in onCleared is what detaches
        // this observer.
        LiveEventBus.get<MeshInfoChangeEvent>("mesh_info_change").observeForever(_mqttObserver)
    }

    private fun loadDeviceInfo(deviceId: String) {
        // The branch is chosen on each call, so a reload after the connection drops falls back to
        // the stored device status.
        if (MeshConnection.get().isConnected) {
            DeviceMeshChannel.getLightSleepProp(object : IInfoCallback{
                override fun onGetMeshDeviceLightSleep(enable: Boolean, duration: Int, aiSleepTime: Int) {
                    LogUtil.d(TAG, "onGetMeshDeviceLightSleep: $enable, duration $duration")
                    enableFlow.value = enable
                    durationFlow.value = duration
                }
            })
        }

        else {
            DeviceManager.getDeviceInfo(deviceId) { deviceInfo ->
                deviceInfo?.let {
                    val status = deviceInfo.status
                    status?.meshInfo?.let {
                        // An empty string skips parsing and leaves both flows unchanged.
                        if (it.isNotEmpty()) {
                            val map = Json.decodeFromString<Map<String, String>>(MapSerializer(String.serializer(), String.serializer()), it).toMap()
                            enableFlow.value = MeshInfoParser.getLightSleepState(map)
                            durationFlow.value = MeshInfoParser.getLightSleepDuration(map)

                        }
                    }
                }
            }
        }
    }

    fun load(deviceId: String) {
        // Only the first call binds, subscribes and loads; later calls, even with another id, do
        // nothing.
        if (_deviceId == null) {
            _deviceId = deviceId
            listenTimerIdSync()
            loadDeviceInfo(deviceId)
        }
    }

    override fun onCleared() {
        cancelObserver()
        _dialog?.dismiss()
        _dialog = null
        super.onCleared()
    }

    fun onClickLightSleepEnable() {
        // Reads fresh device info first; a null info or null status does nothing at all.
        DeviceManager.getDeviceInfo(_deviceId!!) { deviceInfo ->
            deviceInfo?.status?.let { status ->
                if (!status.switchOn) {
                    ToastUtils.showToast(SmartHomeApp.getApp(), "助眠关灯开启失败，请确保设备处于开灯状态")
                    return@getDeviceInfo
                }
                viewModelScope.launch {
                    // Example: the flag is false, so the UI shows true at once; a nonzero result
                    // code brings it back to false, and only zero counts as success.
                    val toggle = !enableFlow.value
                    enableFlow.value = toggle
                    val resultCode = MeshSetChannel.setLightSleepEnable(_deviceId!!, toggle)
                    LogUtil.i(TAG, "resultCode $resultCode")
                    if (resultCode != 0) {
                        ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                        enableFlow.value = !toggle
                    }
                }
            }
        }
    }

    fun showSleepAidDurationDialog(context: Context) {
        if (sleepAidActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_sleep_aid_toast))
            return
        }
        val duration = durationFlow.value
        _dialog = showDurationAlertDialog2(context, context.getString(R.string.txt_sleep_aid_duration), duration) { confirmed, minutes ->
            _dialog = null
            // Sends only a confirmed, non-null value that differs from the one shown when the
            // dialog opened, so reopening at 10 and confirming 10 sends nothing.
            if (confirmed && minutes != null && minutes != duration) {
                durationFlow.value = minutes
                viewModelScope.launch {
                    val resultCode = MeshSetChannel.setLightSleepDuration(_deviceId!!, minutes)
                    LogUtil.i(TAG, "resultCode $resultCode")
                    if (resultCode != 0) {
                        ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                        // Rolls back to the value captured when the dialog opened, not to whatever
                        // the flow holds now.
                        durationFlow.value = duration
                    }
                }
            }
        }
        // The identity check stops an older dialog's destroy hook from clearing a newer dialog.
        _dialog?.dismissOnDestroy(context) { if (_dialog === it) _dialog = null }
    }



}
