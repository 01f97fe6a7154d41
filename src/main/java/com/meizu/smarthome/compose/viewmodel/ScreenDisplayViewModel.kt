/*
 * Holds a floor task lamp's screen settings as three state flows that the UI reads and changes.
 * load sets the device id once and fills the flows from the device's status; the setters then
 * update their flow at once, send the value to the device in viewModelScope, and on a non-zero
 * result code show an error toast and put the old value back. load must come before any setter,
 * since they use the id with !!. It also opens a time picker tied to an Activity.
 */
package com.meizu.smarthome.compose.viewmodel

import android.app.Activity
import android.content.Context
import android.text.format.DateFormat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meizu.smarthome.R
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.bean.status.FloorTaskLampDeviceStatus
import com.meizu.smarthome.compose.dialog.dismissOnDestroy
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.device.FloorTaskLampDeviceManager
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.ToastUtils
import com.meizu.smarthome.view.AppTimePickerDialog
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class ScreenDisplayViewModel : ViewModel() {

    companion object{
        const val TAG = "SM_ScreenDisplayViewModel"
    }

    /**
     * Starts as true, as timerScreenOffFlow does, with screenOffTimeFlow empty, until the device
     * status arrives.
     */
    val screenCloseFlow = MutableStateFlow<Boolean>(true)

    val timerScreenOffFlow = MutableStateFlow<Boolean>(true)

    val screenOffTimeFlow = MutableStateFlow<String>("")

    /**
     * Set only by the first load call; every setter depends on it.
     */
    private var _deviceId : String? = null

    private var _timeDialog : AppTimePickerDialog? = null

    private fun updateState(){
        // If the info or status is null, or the status is another type, the flows keep their
        // current values.
        DeviceManager.getDeviceInfo(_deviceId) {
            (it?.status as? FloorTaskLampDeviceStatus)?.apply {
                screenCloseFlow.value = this.screenClose
                timerScreenOffFlow.value = this.timerScreenOff
                screenOffTimeFlow.value = this.screenOffTime
            }
        }
    }

    fun load(context: Context, deviceId: String) {
        // Later calls are ignored, so load(ctx, "a") then load(ctx, "b") keeps "a" and fetches
        // only once.
        if (_deviceId == null){
            _deviceId = deviceId
            updateState()
        }
    }

    fun onScreenCloseChange(screenClose: Boolean) {
        screenCloseFlow.value = screenClose
        viewModelScope.launch {
            val code = FloorTaskLampDeviceManager.setScreenClose(_deviceId!!, screenClose)
            if (code != 0) {
                // Revert the optimistic update when the device rejects it
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), code)
                // A Boolean's previous value is simply its negation, so no copy is kept.
                screenCloseFlow.value = screenClose.not()
            }
        }
    }

    fun onScreenOffTimeChange(time: String) {
        // A string can't be derived back, so the previous value is saved for rollback.
        val oldTime = screenOffTimeFlow.value
        screenOffTimeFlow.value = time
        viewModelScope.launch {
            val code = FloorTaskLampDeviceManager.setScreenOffTime(_deviceId!!, time)
            if (code != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), code)
                screenOffTimeFlow.value = oldTime
            }
        }
    }

    fun onTimerScreenOffChange(timerScreenOff: Boolean) {
        timerScreenOffFlow.value = timerScreenOff
        viewModelScope.launch {
            val code = FloorTaskLampDeviceManager.setTimerScreenOff(_deviceId!!, timerScreenOff)
            if (code != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), code)
                timerScreenOffFlow.value = timerScreenOff.not()
            }
        }
    }

    fun showTimerDialog(
        context: Context, hourOfDay: Int, minute: Int, onTimeSetCallback: (hour: Int, minute: Int) -> Unit
    ) {
        // With a non-Activity context nothing is shown and the callback never runs.
        if (context is Activity) {
            LogUtil.i(TAG, "showTimePickerDialog. $hourOfDay, $minute")
            _timeDialog = AppTimePickerDialog(
                context,
                R.style.AppAlertDialog,
                { _, newHourOfDay, newMinute ->
                    LogUtil.i(TAG, "onTimeSet : newHourOfDay $newHourOfDay, newMinute $newMinute")
                    onTimeSetCallback(newHourOfDay, newMinute)
                },
                hourOfDay,
                minute,
                DateFormat.is24HourFormat(context)
            )
            _timeDialog!!.show()
            // Clears the field only if it still holds this dialog, so a newer dialog isn't
            // dropped.
            _timeDialog?.dismissOnDestroy(context) { if (_timeDialog === it) _timeDialog = null }
        }
    }

}
