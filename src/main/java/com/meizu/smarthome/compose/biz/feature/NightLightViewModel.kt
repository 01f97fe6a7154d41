/*
 * Keeps one mesh device's night-light settings (on/off, brightness, start and end time) in state
 * flows for the UI, and sends the user's edits to the device. load reads the current values once,
 * either live over the mesh connection or from the device's cached mesh info string. Every setter
 * depends on that first call, because it reads the stored device id with a non-null assertion.
 * Each edit updates its flow at once and then calls MeshSetChannel in viewModelScope. When the
 * result code is not 0, the edit shows an error tip and restores the earlier value.
 */
package com.meizu.smarthome.compose.biz.feature

import android.app.Activity
import android.app.Dialog
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meizu.smarthome.R
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.compose.dialog.dismissOnDestroy
import com.meizu.smarthome.iot.mesh.connect.MeshConnection
import com.meizu.smarthome.iot.mesh.connect.channel.DeviceMeshChannel
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.device.MeshSetChannel
import com.meizu.smarthome.manager.mesh.MeshInfoParser
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.ToastUtils
import com.meizu.smarthome.view.AppTimePickerDialog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class NightLightViewModel : ViewModel() {
    private val TAG: String = "SM_NightLightViewModel"

    /**
     * Set only by the first load call; each setter asserts it is non-null, so load must run before
     * any edit.
     */
    private var _deviceId: String? = null
    /**
     * Holds the open brightness dialog; the destroy hook clears it only if it is still this same
     * instance, so a newer dialog's reference is kept.
     */
    private var _dialog: Dialog? = null
    private var _timeDialog: AppTimePickerDialog? = null
    private var sleepAidActive: Boolean = false
    val enableFlow = MutableStateFlow<Boolean>(false)
    /**
     * Defaults shown before loading finishes: brightness 20 and a 00:00 to 06:00 window.
     */
    val brightnessFlow = MutableStateFlow<Int>(20)
    val startHourFlow = MutableStateFlow<Int>(0)
    val startMinFlow = MutableStateFlow<Int>(0)
    val endHourFlow = MutableStateFlow<Int>(6)
    val endMinFlow = MutableStateFlow<Int>(0)
    /**
     * Set to true only on the live mesh path of loadDeviceInfo, and never set back to false here.
     */
    val showWaringFlow = MutableStateFlow<Boolean>(false)

    private fun loadDeviceInfo(deviceId: String) {
        // When the mesh link is up, the device is queried directly; otherwise the values come from
        // the last stored device status.
        if(MeshConnection.get().isConnected()) {
            showWaringFlow.value = true
            DeviceMeshChannel.getNightLightProp(object : IInfoCallback {
                override fun onGetMeshDeviceNightLightInfo(
                    enable: Boolean,
                    brightness: Int,
                    startHour: Int,
                    startMin: Int,
                    endHour: Int,
                    endMin: Int
                ) {
                    LogUtil.d(
                        TAG,
                        "onGetMeshDeviceNightLightInfo: $enable, brightness $brightness, $startHour, $startMin, $endHour, $endMin"
                    )
                    enableFlow.value = enable
                    brightnessFlow.value = brightness
                    startHourFlow.value = startHour
                    startMinFlow.value = startMin
                    endHourFlow.value = endHour
                    endMinFlow.value = endMin
                }
            })
        } else {
            // If the status, its meshInfo or the string itself is null or empty, no flow changes
            // and the defaults stay.
            DeviceManager.getDeviceInfo(deviceId) { deviceInfo ->
                deviceInfo?.status?.meshInfo?.let { str ->
                    if (str.isNotEmpty()) {
                        // meshInfo is a JSON object whose values are all strings; MeshInfoParser
                        // pulls the night-light fields from the decoded map.
                        val map = Json.decodeFromString<Map<String, String>>(str).toMap()
                        MeshInfoParser.getNightLightInfo(map) { enable, brightness, startHour, startMin, endHour, endMin ->
                            enableFlow.value = enable
                            brightnessFlow.value = brightness
                            startHourFlow.value = startHour
                            startMinFlow.value = startMin
                            endHourFlow.value = endHour
                            endMinFlow.value = endMin
                        }
                    }
                }
            }
        }
    }

    fun load(deviceId: String) {
        // Only the first call has any effect, so a later call with another id is ignored and this
        // instance serves one device.
        if(_deviceId == null) {
            _deviceId = deviceId
            loadDeviceInfo(deviceId)
        }
    }

    fun onClickNightLightEnable() {
        viewModelScope.launch {
            // Optimistic toggle: with false stored, the UI shows true at once, and a nonzero
            // result code turns it back to false with an error tip.
            val oldValue = enableFlow.value
            val newValue = !oldValue
            enableFlow.value = newValue
            val resultCode = MeshSetChannel.setNightLightEnable(_deviceId!!, newValue)
            LogUtil.i(TAG, "resultCode ${resultCode}")
            if (resultCode == 0) {
                // 啥也不干
            } else {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                enableFlow.value = oldValue
            }
        }
    }

    private fun showTimePickerDialog(
        context: Context,
        hourOfDay: Int,
        minute: Int,
        onTimeSet: (Int, Int) -> Unit
    ) {
        // With a non-Activity context, no dialog appears and onTimeSet never runs.
        if (context is Activity) {
            LogUtil.i(TAG, "showTimePickerDialog.")
            _timeDialog = AppTimePickerDialog(
                context,
                R.style.AppAlertDialog,
                { _, newHourOfDay, newMinute ->
                    LogUtil.i(TAG, "onTimeSet : newHourOfDay $newHourOfDay, newMinute $newMinute")
                    onTimeSet(newHourOfDay, newMinute)
                },
                hourOfDay,
                minute,
                true
            )
            _timeDialog?.show()
            // Tying the dialog to the activity's lifetime dismisses it when the activity is
            // destroyed; the identity check keeps a newer picker's reference.
            _timeDialog?.dismissOnDestroy(context) { if (_timeDialog === it) _timeDialog = null }
        }
    }

    fun showStartTimeDialog(context: Context) {
        if (sleepAidActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_sleep_aid_toast))
            return
        }
        showTimePickerDialog(
            context,
            startHourFlow.value,
            startMinFlow.value
        ) { newHourOfDay, newMinute ->
            if(newHourOfDay == endHourFlow.value && newMinute == endMinFlow.value) {
                ToastUtils.showToast(SmartHomeApp.getApp(), "时间间隔必须大于1分钟")
            } else {
                onChangeStartTime(newHourOfDay, newMinute)
            }
        }
    }

    fun showEndTimeDialog(context: Context) {
        if (sleepAidActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_sleep_aid_toast))
            return
        }
        showTimePickerDialog(
            context,
            endHourFlow.value,
            endMinFlow.value
        ) { newHourOfDay, newMinute ->
            if(newHourOfDay == startHourFlow.value && newMinute == startMinFlow.value) {
                ToastUtils.showToast(SmartHomeApp.getApp(), "时间间隔必须大于1分钟")
            } else {
                onChangeEndTime(newHourOfDay, newMinute)
            }
        }
    }

    private fun onChangeStartTime(hour: Int, min: Int) {
        viewModelScope.launch {
            val oldHour = startHourFlow.value
            val oldMin = startMinFlow.value
            startHourFlow.value = hour
            startMinFlow.value = min
            // The whole window is sent, so the end flows are read at send time alongside the new
            // start.
            val resultCode = MeshSetChannel.setNightLightTime(
                _deviceId!!,
                startHourFlow.value,
                startMinFlow.value,
                endHourFlow.value,
                endMinFlow.value
            )
            LogUtil.i(TAG, "resultCode ${resultCode}")
            if (resultCode == 0) {
                // 啥也不干
            } else {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                // Only the start fields are rolled back; the end fields keep whatever they hold
                // now.
                startHourFlow.value = oldHour
                startMinFlow.value = oldMin
            }
        }
    }

    private fun onChangeEndTime(hour: Int, min: Int) {
        viewModelScope.launch {
            val oldHour = endHourFlow.value
            val oldMin = endMinFlow.value
            endHourFlow.value = hour
            endMinFlow.value = min
            // Mirrors onChangeStartTime: the new end goes with the current start in a single
            // request.
            val resultCode = MeshSetChannel.setNightLightTime(
                _deviceId!!,
                startHourFlow.value,
                startMinFlow.value,
                endHourFlow.value,
                endMinFlow.value
            )
            LogUtil.i(TAG, "resultCode ${resultCode}")
            if (resultCode == 0) {
                // 啥也不干
            } else {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                endHourFlow.value = oldHour
                endMinFlow.value = oldMin
            }
        }
    }

    fun showSleepAidBrightnessDialog(context: Context) {
        if (sleepAidActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_sleep_aid_toast))
            return
        }
        // Captured once, this is both the baseline for spotting a real change and the value
        // restored on failure.
        val progress = brightnessFlow.value
        val title = context.getString(R.string.txt_night_light_brightness)
        _dialog = showBrightnessAlertDialog(
            context,
            title, progress, BrightnessMode.Continuous
        ) { isChanged, newBrightness ->
            if (isChanged && newBrightness != null) {
                if(newBrightness != progress) {
                    brightnessFlow.value = newBrightness
                    viewModelScope.launch {
                        val resultCode = MeshSetChannel.setNightLightBrightness(_deviceId!!,
                            newBrightness
                        )
                        LogUtil.i(TAG, "resultCode ${resultCode}")
                        if (resultCode == 0) {
                            // 啥也不干
                        } else {
                            ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                            // Rolls back to the value from before the dialog opened: 20 changed to
                            // 45 with a failing result returns to 20.
                            brightnessFlow.value = progress
                        }
                    }
                }
            }
        }
        // Clears _dialog when the activity is destroyed, but only if no newer dialog has replaced
        // it.
        _dialog?.dismissOnDestroy(context) { if (_dialog === it) _dialog = null }
    }
}
