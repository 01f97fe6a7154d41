/*
 * Drives the focus-mode screen of a floor task lamp by exposing whether focus mode is on and the
 * remaining seconds, and keeps a local countdown running between device reports. load binds the
 * device on its first call and reads the cached status to seed the flows and timer. It also
 * registers a local broadcast receiver that closes the hosting activity when the lamp reports it
 * is switched off. onFocusModeChange shows focus mode as on before sending that command, then
 * rolls back if the command fails. onCleared unregisters the receiver and stops the timer.
 */
package com.meizu.smarthome.compose.viewmodel

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.lang.ref.WeakReference

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.bean.status.FloorTaskLampDeviceStatus
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.device.FloorTaskLampDeviceManager
import com.meizu.smarthome.util.CountDownTimer
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.ToastUtils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FocusModeViewModel : ViewModel() {
    /**
     * 55 minutes, that is 3300 seconds, is used when focus mode is started locally or when the
     * device reports focus mode with no remaining minutes.
     */
    private val _defaultRemainSeconds = 55 * 60

    private var _deviceInfoReceiver: BroadcastReceiver? = null
    /**
     * Weak so the view model, which can outlive its activity, does not keep it alive; replaced on
     * every load call.
     */
    private var _activityRef: WeakReference<Activity>? = null
    private var _deviceId: String? = null
    private var _timer: CountDownTimer? = null
    val focusModeFlow = MutableStateFlow(false)
    val focusRemainTimeFlow = MutableStateFlow(_defaultRemainSeconds)

    private fun initListener(context: Context) {
        val filter = IntentFilter("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
        _deviceInfoReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent) {
                val action = intent.action
                LogUtil.i("SM_FocusModeViewModel", "receive action: $action")
                if ("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED" == action) {
                    val array = intent.getStringArrayExtra("device_id_array")
                    // Reacts only to broadcasts whose device_id_array lists this device, and then
                    // reads the status from DeviceManager instead of from the intent.
                    if (array != null && array.contains(_deviceId)) {
                        DeviceManager.getDeviceInfo(_deviceId) {
                            val status = it?.status
                            if (status is FloorTaskLampDeviceStatus &&
                                !status.switchOn
                            ) {
                                // Does nothing if the activity was collected or load was called
                                // with a non-Activity context.
                                _activityRef?.get()?.finish()
                            }
                        }
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(SmartHomeApp.getApp()).registerReceiver(
            _deviceInfoReceiver!!, filter
        )
    }

    private fun startTimer(pSeconds: Int) {
        val timer = object : CountDownTimer() {
            override fun onFinish() {
                focusRemainTimeFlow.value = 0
            }

            override fun onTick(newSecond: Int) {
                focusRemainTimeFlow.value = newSecond
            }
        }
        // The new timer starts before the previous one is cancelled; after the swap only the
        // newest timer is referenced and cancellable.
        timer.start(pSeconds)
        _timer?.cancel()
        _timer = timer
    }

    private fun updateState() {
        DeviceManager.getDeviceInfo(_deviceId) {
            val status = it?.status
            if (status is FloorTaskLampDeviceStatus) {
                focusModeFlow.value = status.focusMode;
                // The device reports minutes while the flow holds seconds, so 25 minutes becomes
                // 1500.
                focusRemainTimeFlow.value = status.focusRemainTime * 60
                if (status.focusMode) {
                    val remainMinutes = status.focusRemainTime
                    // With focus mode on, 10 reported minutes start the countdown at 600 seconds,
                    // while 0 minutes fall back to the default 3300.
                    startTimer(if (remainMinutes > 0) (remainMinutes * 60) else _defaultRemainSeconds)
                }
            }
        }
    }

    /**
     * 加载数据
     */
    fun load(context: Context, deviceId: String) {
        // Only the first call binds the device. Later calls only refresh the hosting activity, so
        // the receiver is registered once.
        _activityRef = if (context is Activity) WeakReference(context) else null
        if (_deviceId == null) {
            _deviceId = deviceId
            initListener(context)
            updateState()
        }
    }

    override fun onCleared() {
        // Null if load never ran, in which case there is nothing to unregister.
        _deviceInfoReceiver?.let {
            LocalBroadcastManager.getInstance(SmartHomeApp.getApp()).unregisterReceiver(it)
        }
        _timer?.cancel()
        super.onCleared()
    }

    /**
     * 专注模式改变
     */
    fun onFocusModeChange(pOn: Boolean) {
        // Only turning on is shown before the device answers; turning off waits for the result and
        // the countdown keeps running meanwhile.
        if (pOn) {
            focusModeFlow.value = true
            startTimer(_defaultRemainSeconds)
        }
        viewModelScope.launch {
            // Throws if called before load has set the device id.
            val result = FloorTaskLampDeviceManager.setFocusMode(_deviceId!!, pOn)
            if (result != 0) { // 失败了，复原状态
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), result)
                // A failed turn-on goes back to false and its countdown is cancelled; a failed
                // turn-off sets true, the state it was already showing.
                focusModeFlow.value = !pOn
                if (pOn) _timer?.cancel()
            } else if (!pOn) {
                // A successful turn-off stops the local countdown.
                _timer?.cancel()
            }
        }
    }
}
