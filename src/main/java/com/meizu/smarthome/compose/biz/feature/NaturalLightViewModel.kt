/*
 * Backs a natural-light screen with two schedules, sleep aid and wake up, each exposed as public
 * state flows for enable, duration, finish time, brightness and repeat days. load binds a device
 * id once, fills every flow from the device's NaturalLightDeviceStatus and registers a local
 * broadcast receiver that reloads when a status broadcast names this device. Each user change is
 * optimistic: the flow is set first, NaturalLightDeviceManager is called in viewModelScope, and a
 * nonzero result code shows an error tip and restores the previous value. Two activity flags,
 * refreshed on every load, block edits to a running schedule, and onCleared dismisses dialogs and
 * unregisters the receiver.
 */
package com.meizu.smarthome.compose.biz.feature
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.meizu.smarthome.R
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.bean.status.NaturalLightDeviceStatus
import com.meizu.smarthome.compose.dialog.dismissOnDestroy
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.device.NaturalLightDeviceManager
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.ToastUtils
import com.meizu.smarthome.view.AppTimePickerDialog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Turns a minutes-since-midnight count into the hour shown in the picker, and the modulo wraps
 * counts of a day or more: 1500 minutes gives 25, then hour 1.
 */
fun getShowHour(minutes: Int) = (minutes / 60) % 24  // 处理超过24小时的情况

/**
 * Minute part of the same count: 1320 (22:00) gives 0, and 445 (07:25) gives 25.
 */
fun getShowMinute(minutes: Int) = minutes % 60

class NaturalLightViewModel : ViewModel() {
    val TAG = "SM_NaturalLightViewModel"

    /**
     * Holds the last brightness or duration dialog; each new dialog overwrites the reference.
     */
    private var _dialog: Dialog? = null

    /**
     * Set by initListener; onCleared unregisters it only when it is non-null.
     */
    private var _loginReceiver: BroadcastReceiver? = null
    var _deviceId: String? = null
    /**
     * Cleared when the Activity it was shown on is destroyed.
     */
    private var _timeDialog: AppTimePickerDialog? = null

    /**
     * Copied from device status on each load. When true, the repeat-day and the three sleep-aid
     * dialog methods show a toast and return, but onClickSleepAidEnable still toggles.
     */
    private var sleepAidActive: Boolean = false
    val sleepAidEnableFlow = MutableStateFlow(false)
    val sleepAidDurationFlow = MutableStateFlow(30)
    /**
     * Finish times are minutes since midnight, and 22 * 60 = 1320 shows as 22:00 until the device
     * reports its own value.
     */
    val sleepAidFinishTimeFlow = MutableStateFlow(22 * 60)
    val sleepAidStartBrightnessFlow = MutableStateFlow(100)
    /**
     * Passed to and from the device as a single Int without being decoded here.
     */
    val sleepAidRepeatDayFlow = MutableStateFlow(0)

    /**
     * Guards onChangeWakeUpRepeatDay and the three wake-up dialog methods the same way, but not
     * onClickWakeUpEnable.
     */
    private var wakeUpActive: Boolean = false
    val wakeUpEnableFlow = MutableStateFlow(false)
    val wakeUpDurationFlow = MutableStateFlow(30)
    /**
     * 7 * 60 = 420, which shows as 07:00.
     */
    val wakeUpFinishTimeFlow = MutableStateFlow(7 * 60)
    val wakeUpTargetBrightnessFlow = MutableStateFlow(100)
    val wakeUpRepeatDayFlow = MutableStateFlow(0)

    // 初始化广播接收者
    private fun initListener(deviceId: String) {
        val intentFilter = IntentFilter("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
        _loginReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val from = intent.getStringExtra("opt_from")
                val deviceIds = intent.getStringArrayExtra("device_id_array")
                // Reloads only when opt_from is missing or empty and device_id_array contains this
                // device; broadcasts that carry an origin are ignored.
                if (from.isNullOrEmpty() && deviceIds != null && deviceIds.contains(deviceId)) {
                    //刷新数据
                    loadDeviceInfo(deviceId)
                }
            }
        }
        // Registered on the application instance, so it stays registered until onCleared
        // unregisters it.
        LocalBroadcastManager.getInstance(SmartHomeApp.getApp()).registerReceiver(_loginReceiver!!, intentFilter)
    }

    // 加载自然光数据
    private fun loadDeviceInfo(deviceId: String) {
        DeviceManager.getDeviceInfo(deviceId){ deviceInfo->
            (deviceInfo?.status as? NaturalLightDeviceStatus)?.apply {
                // The qualifier is needed because inside apply the bare name refers to the
                // status's own property.
                this@NaturalLightViewModel.sleepAidActive=this.sleepAidActive
                sleepAidEnableFlow.value = this.sleepAidEnable
                sleepAidDurationFlow.value = this.sleepAidDuration
                sleepAidFinishTimeFlow.value = this.sleepAidFinishTime
                sleepAidStartBrightnessFlow.value = this.sleepAidStartBrightness
                sleepAidRepeatDayFlow.value = this.sleepAidRepeatDay
                this@NaturalLightViewModel.wakeUpActive=this.wakeUpActive
                wakeUpEnableFlow.value = this.wakeUpEnable
                wakeUpDurationFlow.value = this.wakeUpDuration
                wakeUpFinishTimeFlow.value = this.wakeUpFinishTime
                wakeUpTargetBrightnessFlow.value = this.wakeUpTargetBrightness
                wakeUpRepeatDayFlow.value = this.wakeUpRepeatDay
            }
        }
    }

    // 加载页面
    fun load(deviceId: String) {
        // Only the first call loads and registers; a second call cannot add a duplicate receiver.
        if (_deviceId == null) {
            _deviceId = deviceId
            // 加载数据
            loadDeviceInfo(deviceId)
            // 初始化广播接收者
            initListener(deviceId)
        }
    }

    // 更改助眠重复天
    fun onChangeSleepAidRepeatDay(context: Context, value: Int) {
        //助眠正在执行就提示并跳出
        if (sleepAidActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_sleep_aid_toast))
            return
        }

        viewModelScope.launch {
            // The old value is read inside the coroutine, just before the optimistic write, so a
            // failure restores it.
            val old = sleepAidRepeatDayFlow.value
            sleepAidRepeatDayFlow.value = value
            val resultCode = NaturalLightDeviceManager.setSleepAidRepeatDay(_deviceId!!, value)
            LogUtil.i(TAG, "resultCode " + resultCode)
            if (resultCode != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                sleepAidRepeatDayFlow.value = old
            }
        }
    }

    // 更改起床重复天
    fun onChangeWakeUpRepeatDay(context: Context, value: Int) {
        //起床小夜灯正在执行就提示并跳出
        if (wakeUpActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_wake_up_toast))
            return
        }

        viewModelScope.launch {
            val old = wakeUpRepeatDayFlow.value
            wakeUpRepeatDayFlow.value = value
            val resultCode = NaturalLightDeviceManager.setWakeUpRepeatDay(_deviceId!!, value)
            LogUtil.i(TAG, "resultCode " + resultCode)
            if (resultCode != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                wakeUpRepeatDayFlow.value = old
            }
        }
    }

    // 更改助眠结束时间
    private fun onChangeSleepAidFinishTime(value: Int) {
        // Reached only from the finish-time picker, which has already checked the activity flag
        // and the clash with the other schedule.
        viewModelScope.launch {
            val old = sleepAidFinishTimeFlow.value
            sleepAidFinishTimeFlow.value = value
            val resultCode = NaturalLightDeviceManager.setSleepAidFinishTime(_deviceId!!, value)
            LogUtil.i(TAG, "resultCode " + resultCode)
            if (resultCode != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                sleepAidFinishTimeFlow.value = old
            }
        }
    }

    // 更改起床结束时间
    private fun onChangeWakeUpFinishTime(value: Int) {
        viewModelScope.launch {
            val old = wakeUpFinishTimeFlow.value
            wakeUpFinishTimeFlow.value = value
            val resultCode = NaturalLightDeviceManager.setWakeUpFinishTime(_deviceId!!, value)
            LogUtil.i(TAG, "resultCode " + resultCode)
            if (resultCode != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                wakeUpFinishTimeFlow.value = old
            }
        }
    }

    // 显示选择时间对话框
    private fun showTimePickerDialog(context: Context, hourOfDay: Int, minute: Int, onClick: (Int, Int) -> Unit) {
        // Any non-Activity context leaves the picker unopened without a message.
        if (context is Activity) {
            LogUtil.i(TAG, "showTimePickerDialog.")
            _timeDialog = AppTimePickerDialog(
                context,
                R.style.AppAlertDialog,
                { view, newHourOfDay, newMinute ->
                    LogUtil.i(
                        TAG,
                        "onTimeSet : newHourOfDay $newHourOfDay, newMinute $newMinute"
                    )
                    onClick(newHourOfDay, newMinute)
                },
                hourOfDay,
                minute, true
            )
            _timeDialog?.show()
            // The identity check keeps an older picker's destroy hook from clearing a newer one.
            _timeDialog?.dismissOnDestroy(context) { if (_timeDialog === it) _timeDialog = null }
        }
    }


    /**
     * Dismisses both dialog kinds so they do not outlive the view model; the receiver is removed
     * only if initListener ran.
     */
    override fun onCleared() {
        super.onCleared()
        // The dialogs stored in _dialog and _timeDialog are dismissed here.
        _dialog?.dismiss()
        _timeDialog?.dismiss()
        _timeDialog = null

        if (_loginReceiver != null) {
            LocalBroadcastManager.getInstance(SmartHomeApp.getApp()).unregisterReceiver(_loginReceiver!!)
        }

    }

    // 修改助眠开关
    fun onClickSleepAidEnable() {
        viewModelScope.launch {
            // No activity check here, so the switch can be flipped while a schedule runs; a
            // failure flips it back.
            val value = !sleepAidEnableFlow.value
            sleepAidEnableFlow.value = value
            val resultCode = NaturalLightDeviceManager.setSleepAidEnable(_deviceId!!, value)
            LogUtil.i(
                TAG,
                "resultCode " + resultCode
            )
            if (resultCode != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                sleepAidEnableFlow.value = !value
            }
        }
    }

    // 设置助眠起始亮度
    fun showSleepAidBrightnessDialog(context: Context) {
        //助眠正在执行提示并跳出
        if (sleepAidActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_sleep_aid_toast))
            return
        }

        val value = sleepAidStartBrightnessFlow.value
        // The callback gets a confirm flag and a nullable value, and a write happens only when
        // confirmed, non-null and changed from the brightness shown at opening.
        _dialog = showBrightnessAlertDialog(context, context.getString(R.string.txt_sleep_aid_start_brightness), value) { u, v ->
            if (u) {
                Log.i(TAG, "选择亮度: $v")
                if (v != null) {
                    if (v != value) {
                        sleepAidStartBrightnessFlow.value = v
                        viewModelScope.launch {
                            val resultCode = NaturalLightDeviceManager.setSleepAidStartBrightness(_deviceId!!, v)
                            LogUtil.i(TAG, "resultCode " + resultCode)
                            if (resultCode != 0) {
                                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                                // Restores the brightness captured when the dialog opened.
                                sleepAidStartBrightnessFlow.value = value
                            }
                        }
                    }
                }
            }
        }
    }

    // 设置助眠时长
    fun showSleepAidDurationDialog(context: Context) {
        //助眠正在执行提示并跳出
        if (sleepAidActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_sleep_aid_toast))
            return
        }

        val value = sleepAidDurationFlow.value
        // Uses the same confirm, non-null and changed rule as the brightness dialog, e.g. opening
        // at 30 and confirming 30 sends nothing.
        _dialog = showDurationAlertDialog(context, context.getString(R.string.txt_sleep_aid_duration), value) { u, v ->
            if (u) {
                Log.i(
                    TAG,
                    "选择时间: $v"
                )
                if (v != null) {
                    if (v != value) {
                        sleepAidDurationFlow.value = v
                        viewModelScope.launch {
                            val resultCode = NaturalLightDeviceManager.setSleepAidDuration(_deviceId!!, v)
                            LogUtil.i(TAG, "resultCode " + resultCode)
                            if (resultCode != 0) {
                                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                                sleepAidDurationFlow.value = value
                            }
                        }
                    }
                }
            }
        }
    }


    // 设置助眠结束时间
    fun showSleepAidFinishTimeDialog(context: Context) {
        //助眠正在执行提示并跳出
        if (sleepAidActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_sleep_aid_toast))
            return
        }

        val finishTime = sleepAidFinishTimeFlow.value
        // Opens the picker at the stored finish time, so 1320 opens at 22:00.
        showTimePickerDialog(
            context,
            getShowHour(finishTime),
            getShowMinute(finishTime)
        ) { newHourOfDay, newMinute ->
            val isOpen = wakeUpEnableFlow.value
            // Clash rule: the new time is refused with a toast only if wake-up is enabled and its
            // finish time shows the same hour and minute, e.g. wake-up on at 420 and picking
            // 07:00.
            val wakeUpFinishTime = wakeUpFinishTimeFlow.value
            val sameHour = getShowHour(wakeUpFinishTime) == newHourOfDay
            val sameMin = getShowMinute(wakeUpFinishTime) == newMinute
            if (isOpen && sameHour && sameMin) {
                ToastUtils.showToast(context, "该时间已有任务进行")
            } else {
                // Converts back to minutes since midnight, so 23:30 becomes 23 * 60 + 30 = 1410.
                onChangeSleepAidFinishTime(newHourOfDay * 60 + newMinute)
            }
        }
    }

    // 修改起床开关
    fun onClickWakeUpEnable() {
        viewModelScope.launch {
            // Reads and flips the current flag inside the coroutine; a nonzero code restores the
            // previous state.
            val value = !wakeUpEnableFlow.value
            wakeUpEnableFlow.value = value
            val resultCode = NaturalLightDeviceManager.setWakeUpEnable(_deviceId!!, value)
            LogUtil.i(TAG, "resultCode " + resultCode)
            if (resultCode != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                wakeUpEnableFlow.value = !value
            }
        }
    }

    // 设置起床结束亮度
    fun showWakeUpBrightnessDialog(context: Context) {
        if (wakeUpActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_wake_up_toast))
            return
        }

        val value = wakeUpTargetBrightnessFlow.value
        // Same rule as the sleep-aid brightness dialog, but guarded by wakeUpActive and writing
        // the target brightness.
        _dialog = showBrightnessAlertDialog(context, context.getString(R.string.txt_wake_up_target_brightness), value) { u, v ->
            if (u) {
                Log.i(TAG, "选择亮度: $v")
                if (v != null) {
                    if (v != value) {
                        wakeUpTargetBrightnessFlow.value = v
                        viewModelScope.launch {
                            val resultCode = NaturalLightDeviceManager.setWakeUpTargetBrightness(_deviceId!!, v)
                            LogUtil.i(TAG, "resultCode " + resultCode)
                            if (resultCode != 0) {
                                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                                wakeUpTargetBrightnessFlow.value = value
                            }
                        }
                    }
                }
            }
        }
    }

    // 设置起床时长
    fun showWakeUpDurationDialog(context: Context) {
        if (wakeUpActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_wake_up_toast))
            return
        }

        val value = wakeUpDurationFlow.value
        // A confirmed, non-null, changed duration is written and rolled back to the opening value
        // on failure.
        _dialog = showDurationAlertDialog(context, context.getString(R.string.txt_wake_up_duration), value) { u, v ->
            if (u) {
                Log.i(TAG, "选择时间: $v")
                if (v != null) {
                    if (v != value) {
                        wakeUpDurationFlow.value = v
                        viewModelScope.launch {
                            val resultCode = NaturalLightDeviceManager.setWakeUpDuration(_deviceId!!, v)
                            LogUtil.i(TAG, "resultCode " + resultCode)
                            if (resultCode != 0) {
                                ToastUtils.showErrorTip(SmartHomeApp.getApp(), resultCode)
                                wakeUpDurationFlow.value = value
                            }
                        }
                    }
                }
            }
        }
    }


    // 设置起床结束时间
    fun showWakeUpFinishTimeDialog(context: Context) {
        //起床小夜灯正在执行提示并跳出
        if (wakeUpActive) {
            ToastUtils.showToast(context, context.getString(R.string.txt_wake_up_toast))
            return
        }

        // Mirrors the sleep-aid picker: the stored minutes are split into hour and minute for the
        // dialog.
        val finishTime = wakeUpFinishTimeFlow.value
        showTimePickerDialog(
            context,
            getShowHour(finishTime),
            getShowMinute(finishTime)
        ) { newHourOfDay, newMinute ->
            val isOpen = sleepAidEnableFlow.value
            val sleepAidFinishTime = sleepAidFinishTimeFlow.value
            // Compares against the sleep-aid finish time, but only while sleep aid is enabled,
            // e.g. sleep aid on at 1320 blocks picking 22:00.
            val sameHour = getShowHour(sleepAidFinishTime) == newHourOfDay
            val sameMin = getShowMinute(sleepAidFinishTime) == newMinute
            if (isOpen && sameHour && sameMin) {
                ToastUtils.showToast(context, context.getString(R.string.txt_exist_running_task_toast))
            } else {
                // Stores the picked time as hour * 60 + minute, so 06:45 becomes 405.
                onChangeWakeUpFinishTime(newHourOfDay * 60 + newMinute)
            }
        }
    }


}
