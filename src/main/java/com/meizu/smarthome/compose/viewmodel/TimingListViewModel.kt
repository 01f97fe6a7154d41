/*
 * Backs a device's timing-task list screen by turning device data and task results into observable
 * flows: stateFlow for the page state, timingList for the tasks and showLoading for a busy
 * indicator. load must run first, because it records the device id that the add, delete and
 * refetch calls all reuse, and it picks the timingModel from the device category. Adding or
 * deleting a task shows loading, calls TimingTaskManager, and on success refetches the list, whose
 * callback clears loading again. The mapping methods convert between raw command lists, action and
 * function types, and TimingCmd values for the editing UI.
 */
package com.meizu.smarthome.compose.viewmodel

import android.app.Activity
import android.content.Context
import android.text.format.DateFormat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import com.meizu.common.widget.TimePicker
import com.meizu.smarthome.R
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.bean.status.GatewayDeviceStatus
import com.meizu.smarthome.bean.status.SwitchDeviceStatus
import com.meizu.smarthome.device.DeviceCategoryManager
import com.meizu.smarthome.loader.DeviceConfigLoader
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.TimingTaskManager
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils
import com.meizu.smarthome.view.AppTimePickerDialog
import kotlinx.coroutines.flow.MutableStateFlow

class TimingListViewModel : ViewModel() {
    companion object {
        private const val TAG = "SM_TimingListViewModel"

        /**
         * stateFlow starts at STATE_LOADING, and fetchTimingList is the only code here that moves
         * it, to STATE_EMPTY or STATE_SHOW_TIMING_LIST.
         */
        const val STATE_LOADING = 1
        const val STATE_EMPTY = 2
        const val STATE_SHOW_TIMING_LIST = 3

        /**
         * MAX_TASK_NUM is compared with the size of the loaded timingList, and
         * MAX_GATEWAY_TASK_NUM with the gateway's schCount, both in onCreateTimingConfirm.
         */
        const val MAX_TASK_NUM = 10
        const val MAX_GATEWAY_TASK_NUM = 100
    }

    /**
     * Set only when getDeviceInfo returns a non-null device; while it is null,
     * onCheckSwitchKeyMode answers false.
     */
    private var _deviceInfo : DeviceInfo? = null
    /**
     * Holds the most recently shown picker, so that onCleared and the lifecycle observer can
     * dismiss it.
     */
    private var _timeDialog : AppTimePickerDialog? = null
    /**
     * An empty value means load has not run yet; load uses that as its guard, so a later load with
     * a different id is ignored.
     */
    private var _deviceId : String = ""

    /**
     * Stays LIGHT unless load finds a more specific category; getDefaultCmd reads it to choose the
     * starting command.
     */
    var timingModel : TimingModel = TimingModel.LIGHT

    val stateFlow = MutableStateFlow(STATE_LOADING)
    val timingList = MutableStateFlow<List<TimingTaskBean.Timing>>(listOf())
    val showLoading = MutableStateFlow(false)

    /**
     * Compares evt with each command's list by List equality, so contents and order must match
     * exactly; any list that is neither an open nor a close command, unknown lists included,
     * becomes OPEN_AND_CLOSE. For example, FAN_CLOSE.cmd gives CLOSE.
     */
    fun getActionType(evt : List<Int>): TimingActionType {
        return if (evt == TimingCmd.LIGHT_OPEN.cmd
                || evt == TimingCmd.FAN_OPEN.cmd
                || evt == TimingCmd.OUTLET_OPEN.cmd
                || evt == TimingCmd.LEFT_KEY_OPEN.cmd
                || evt == TimingCmd.MIDDLE_KEY_OPEN.cmd
                || evt == TimingCmd.RIGHT_KEY_OPEN.cmd) {
            TimingActionType.OPEN
        } else if (evt == TimingCmd.LIGHT_CLOSE.cmd
                || evt == TimingCmd.FAN_CLOSE.cmd
                || evt == TimingCmd.OUTLET_CLOSE.cmd
                || evt == TimingCmd.LEFT_KEY_CLOSE.cmd
                || evt == TimingCmd.MIDDLE_KEY_CLOSE.cmd
                || evt == TimingCmd.RIGHT_KEY_CLOSE.cmd) {
            TimingActionType.CLOSE
        } else {
            TimingActionType.OPEN_AND_CLOSE
        }
    }

    /**
     * Outlet command lists match no branch, so they fall through to LIGHT, as does any unknown
     * list; for example, RIGHT_KEY_OPEN_AND_CLOSE.cmd gives RIGHT_KEY.
     */
    fun getFunctionType(evt : List<Int>): TimingFunctionType {
        return if (evt == TimingCmd.LIGHT_OPEN.cmd
            || evt == TimingCmd.LIGHT_CLOSE.cmd
            || evt == TimingCmd.LIGHT_OPEN_AND_CLOSE.cmd) {
            TimingFunctionType.LIGHT
        } else if (evt == TimingCmd.FAN_OPEN.cmd
            || evt == TimingCmd.FAN_CLOSE.cmd
            || evt == TimingCmd.FAN_OPEN_AND_CLOSE.cmd) {
            TimingFunctionType.FAN
        } else if (evt == TimingCmd.LEFT_KEY_OPEN.cmd
            || evt == TimingCmd.LEFT_KEY_CLOSE.cmd
            || evt == TimingCmd.LEFT_KEY_OPEN_AND_CLOSE.cmd) {
            TimingFunctionType.LEFT_KEY
        } else if (evt == TimingCmd.MIDDLE_KEY_OPEN.cmd
            || evt == TimingCmd.MIDDLE_KEY_CLOSE.cmd
            || evt == TimingCmd.MIDDLE_KEY_OPEN_AND_CLOSE.cmd) {
            TimingFunctionType.MIDDLE_KEY
        } else if (evt == TimingCmd.RIGHT_KEY_OPEN.cmd
            || evt == TimingCmd.RIGHT_KEY_CLOSE.cmd
            || evt == TimingCmd.RIGHT_KEY_OPEN_AND_CLOSE.cmd) {
            TimingFunctionType.RIGHT_KEY
        } else {
            TimingFunctionType.LIGHT
        }
    }

    /**
     * Chooses the first controllable function for the current timingModel: fan lights start on the
     * light, two- and three-key switches on the left key, and one-key switches on the middle key.
     * For example, SWITCH_ONE_KEY with CLOSE gives MIDDLE_KEY_CLOSE.
     */
    fun getDefaultCmd(actionType : TimingActionType): TimingCmd {
        return when (actionType) {
            TimingActionType.OPEN -> {
                when (timingModel) {
                    TimingModel.LIGHT -> TimingCmd.LIGHT_OPEN
                    TimingModel.OUTLET -> TimingCmd.OUTLET_OPEN
                    TimingModel.FAN_LIGHT -> TimingCmd.LIGHT_OPEN
                    TimingModel.SWITCH_THREE_KEY -> TimingCmd.LEFT_KEY_OPEN
                    TimingModel.SWITCH_TWO_KEY -> TimingCmd.LEFT_KEY_OPEN
                    TimingModel.SWITCH_ONE_KEY -> TimingCmd.MIDDLE_KEY_OPEN
                }
            }
            TimingActionType.CLOSE -> {
                when (timingModel) {
                    TimingModel.LIGHT -> TimingCmd.LIGHT_CLOSE
                    TimingModel.OUTLET -> TimingCmd.OUTLET_CLOSE
                    TimingModel.FAN_LIGHT -> TimingCmd.LIGHT_CLOSE
                    TimingModel.SWITCH_THREE_KEY -> TimingCmd.LEFT_KEY_CLOSE
                    TimingModel.SWITCH_TWO_KEY -> TimingCmd.LEFT_KEY_CLOSE
                    TimingModel.SWITCH_ONE_KEY -> TimingCmd.MIDDLE_KEY_CLOSE
                }
            }
            TimingActionType.OPEN_AND_CLOSE -> {
                when (timingModel) {
                    TimingModel.LIGHT -> TimingCmd.LIGHT_OPEN_AND_CLOSE
                    TimingModel.OUTLET -> TimingCmd.OUTLET_OPEN_AND_CLOSE
                    TimingModel.FAN_LIGHT -> TimingCmd.LIGHT_OPEN_AND_CLOSE
                    TimingModel.SWITCH_THREE_KEY -> TimingCmd.LEFT_KEY_OPEN_AND_CLOSE
                    TimingModel.SWITCH_TWO_KEY -> TimingCmd.LEFT_KEY_OPEN_AND_CLOSE
                    TimingModel.SWITCH_ONE_KEY -> TimingCmd.MIDDLE_KEY_OPEN_AND_CLOSE
                }
            }
        }
    }

    /**
     * Covers every action and function pair, so the nested when needs no else. (CLOSE, RIGHT_KEY)
     * gives RIGHT_KEY_CLOSE, and passing its cmd back through getActionType and getFunctionType
     * returns CLOSE and RIGHT_KEY; outlet commands come back with the LIGHT function instead.
     */
    fun getCmd(actionType : TimingActionType, functionType : TimingFunctionType): TimingCmd {
        return when (functionType) {
            TimingFunctionType.LIGHT -> {
                when (actionType) {
                    TimingActionType.OPEN -> TimingCmd.LIGHT_OPEN
                    TimingActionType.CLOSE -> TimingCmd.LIGHT_CLOSE
                    TimingActionType.OPEN_AND_CLOSE -> TimingCmd.LIGHT_OPEN_AND_CLOSE
                }
            }
            TimingFunctionType.FAN -> {
                when (actionType) {
                    TimingActionType.OPEN -> TimingCmd.FAN_OPEN
                    TimingActionType.CLOSE -> TimingCmd.FAN_CLOSE
                    TimingActionType.OPEN_AND_CLOSE -> TimingCmd.FAN_OPEN_AND_CLOSE
                }
            }
            TimingFunctionType.OUTLET -> {
                when (actionType) {
                    TimingActionType.OPEN -> TimingCmd.OUTLET_OPEN
                    TimingActionType.CLOSE -> TimingCmd.OUTLET_CLOSE
                    TimingActionType.OPEN_AND_CLOSE -> TimingCmd.OUTLET_OPEN_AND_CLOSE
                }
            }
            TimingFunctionType.LEFT_KEY -> {
                when (actionType) {
                    TimingActionType.OPEN -> TimingCmd.LEFT_KEY_OPEN
                    TimingActionType.CLOSE -> TimingCmd.LEFT_KEY_CLOSE
                    TimingActionType.OPEN_AND_CLOSE -> TimingCmd.LEFT_KEY_OPEN_AND_CLOSE
                }
            }
            TimingFunctionType.MIDDLE_KEY -> {
                when (actionType) {
                    TimingActionType.OPEN -> TimingCmd.MIDDLE_KEY_OPEN
                    TimingActionType.CLOSE -> TimingCmd.MIDDLE_KEY_CLOSE
                    TimingActionType.OPEN_AND_CLOSE -> TimingCmd.MIDDLE_KEY_OPEN_AND_CLOSE
                }
            }
            TimingFunctionType.RIGHT_KEY -> {
                when (actionType) {
                    TimingActionType.OPEN -> TimingCmd.RIGHT_KEY_OPEN
                    TimingActionType.CLOSE -> TimingCmd.RIGHT_KEY_CLOSE
                    TimingActionType.OPEN_AND_CLOSE -> TimingCmd.RIGHT_KEY_OPEN_AND_CLOSE
                }
            }
        }
    }

    private fun fetchTimingList(deviceId: String) {
        LogUtil.i(TAG, "fetchTimingList: $deviceId")
        //加载设备定时任务数据
        TimingTaskManager.loadTimingInfo(deviceId) { code, bean ->
            showLoading.value = false
            // A null code is treated the same as any non-zero code; the error toast gets that
            // code, and timingList keeps whatever it held before.
            if (code == null || code != 0) {
                stateFlow.value = STATE_EMPTY
                val app = SmartHomeApp.getApp()
                ToastUtils.showErrorTip(app, code)
                return@loadTimingInfo
            }
            // A null bean, null timings or an empty list all end in STATE_EMPTY with timingList
            // reset to empty.
            if (bean == null || bean.timings == null || bean.timings!!.isEmpty()) {
                timingList.value = listOf()
                stateFlow.value = STATE_EMPTY
            } else {
                timingList.value = bean.timings!!
                stateFlow.value = STATE_SHOW_TIMING_LIST
            }
        }
    }

    /**
     * Saves a task for the loaded device through addTimingInfo. On failure it clears loading
     * itself and shows a generic error; on success it leaves loading on until the refetch answers.
     */
    fun onTimingChange(timing: TimingTaskBean.Timing) {
        LogUtil.i(TAG, "onTimingChange : $timing")
        showLoading.value = true
        TimingTaskManager.addTimingInfo(_deviceId, "", timing) { success ->
            if (!success) {
                showLoading.value = false
                ToastUtils.showToast(
                    SmartHomeApp.getApp(),
                    StringUtil.getString(R.string.operate_error)
                )
                return@addTimingInfo
            }
            // Refetching, rather than patching timingList locally, keeps the list identical to
            // what the manager returns and is also what turns loading off.
            fetchTimingList(_deviceId)
        }
    }

    /**
     * Same flow as onTimingChange, but removes the given timing ids through deleteTimingTask
     * before refetching.
     */
    fun onTimingDelete(timingIds: List<Long>) {
        LogUtil.i(TAG, "onTimingDelete : $timingIds")
        showLoading.value = true
        TimingTaskManager.deleteTimingTask(_deviceId, "", timingIds) { success ->
            if (!success) {
                showLoading.value = false
                ToastUtils.showToast(
                    SmartHomeApp.getApp(),
                    StringUtil.getString(R.string.operate_error)
                )
                return@deleteTimingTask
            }
            fetchTimingList(_deviceId)
        }
    }

    /**
     * Category checks run in order (fan light, then outlet, then switch), so a model matching
     * several is classed by the first. fetchTimingList is started right after the device info
     * request rather than inside its callback, so fetching the list does not wait for timingModel
     * to be set.
     */
    fun load(deviceId: String) {
        if (_deviceId.isEmpty()) {
            _deviceId = deviceId
            DeviceManager.getDeviceInfo(deviceId) {
                if (it != null) {
                    _deviceInfo = it
                    if (DeviceCategoryManager.isFanLight(it.deviceModel)) {
                        timingModel = TimingModel.FAN_LIGHT
                    } else if (DeviceCategoryManager.isOutlet(it.deviceModel)) {
                        timingModel = TimingModel.OUTLET
                    } else if (DeviceCategoryManager.isSwitch(it.deviceModel)) {
                        val status = it.status
                        if (status is SwitchDeviceStatus) {
                            // The panel count decides the key layout: for example, 2 entries give
                            // SWITCH_TWO_KEY, while a count outside 1 to 3 or a non-switch status
                            // leaves timingModel at its previous value.
                            val keyCount = status.panelInfo.size
                            when (keyCount) {
                                1 -> {
                                    timingModel = TimingModel.SWITCH_ONE_KEY
                                }
                                2 -> {
                                    timingModel = TimingModel.SWITCH_TWO_KEY
                                }
                                3 -> {
                                    timingModel = TimingModel.SWITCH_THREE_KEY
                                }
                            }
                        }
                    } else {
                        timingModel = TimingModel.LIGHT
                    }
                }
            }
            fetchTimingList(deviceId)
        }
    }

    /**
     * Only an Activity context gets a dialog; any other context returns without showing anything.
     * The clock format follows the system 24-hour setting, and the chosen time is handed to
     * onTimeSet unchanged.
     */
    fun showTimePickerDialog(context: Context, hourOfDay : Int, minute : Int, onTimeSet : (hour : Int, minutes : Int) -> Unit) {
        if (context is Activity) {
            LogUtil.i(TAG, "showTimePickerDialog.")
            _timeDialog = AppTimePickerDialog(context, R.style.AppAlertDialog, { view: TimePicker?, newHourOfDay: Int, newMinute: Int ->
                LogUtil.i(TAG, "onTimeSet : newHourOfDay $newHourOfDay, newMinute $newMinute")
                onTimeSet(newHourOfDay, newMinute)
            }
                ,hourOfDay,minute, DateFormat.is24HourFormat(context))
            _timeDialog?.show()
            // A local copy is captured so that the observer dismisses the dialog it was created
            // with, even if _timeDialog is later replaced.
            val dialog = _timeDialog
            (context as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    dialog?.dismiss()
                    // The identity check keeps an older observer from clearing a newer dialog that
                    // is still showing.
                    if (_timeDialog === dialog) _timeDialog = null
                }
            })
        }
    }

    /**
     * Dismisses any picker still held, so it does not outlive the ViewModel, before the base
     * cleanup runs.
     */
    override fun onCleared() {
        _timeDialog?.dismiss()
        _timeDialog = null
        super.onCleared()
    }

    /**
     * Returns true when the panel entry for the key that evt targets has mode 1. A one-key panel
     * maps the middle key to index 0, a two-key panel maps left and right to 0 and 1, and a
     * three-key panel maps left, middle and right to 0, 1 and 2. For example, two entries with
     * panelInfo[1].mode 1 and RIGHT_KEY_OPEN.cmd give true; a missing device, non-switch status or
     * other count gives false.
     */
    fun onCheckSwitchKeyMode(evt : List<Int>) : Boolean {
        val tmp = _deviceInfo ?: return false
        val functionType = getFunctionType(evt)
        val status = tmp.status as? SwitchDeviceStatus ?: return false
        // mode 1 marks a key in cycle mode
        if (status.panelInfo.size == 1) {
            when (functionType) {
                TimingFunctionType.MIDDLE_KEY -> {
                    if (status.panelInfo[0].mode == 1) {
                        return true
                    }
                }
                else -> {}
            }
        } else if (status.panelInfo.size == 2) {
            when (functionType) {
                TimingFunctionType.LEFT_KEY -> {
                    if (status.panelInfo[0].mode == 1) {
                        return true
                    }
                }
                TimingFunctionType.RIGHT_KEY -> {
                    if (status.panelInfo[1].mode == 1) {
                        return true
                    }
                }
                else -> {}
            }
        } else if (status.panelInfo.size == 3) {
            when (functionType) {
                TimingFunctionType.LEFT_KEY -> {
                    if (status.panelInfo[0].mode == 1) {
                        return true
                    }
                }
                TimingFunctionType.MIDDLE_KEY -> {
                    if (status.panelInfo[1].mode == 1) {
                        return true
                    }
                }
                TimingFunctionType.RIGHT_KEY -> {
                    if (status.panelInfo[2].mode == 1) {
                        return true
                    }
                }
                else -> {}
            }
        }

        return false
    }

    /**
     * Runs callback only when a new task fits. The local list is checked first (10 listed tasks
     * already reach MAX_TASK_NUM), then, for devices whose config reports BLE control, the
     * gateway's own schedule count. Without a matching device, a config or a gateway, the gateway
     * check is skipped and callback runs.
     */
    fun onCreateTimingConfirm(callback: () -> Unit) {
        if (timingList.value.size >= MAX_TASK_NUM) {
            ToastUtils.showToast(SmartHomeApp.getApp(), StringUtil.getString(R.string.txt_timing_max_count_tip))
        } else {
            DeviceManager.getAllDevices { devices ->
                val device: DeviceInfo?
                val tmp = devices.find { sub ->
                    sub.deviceId == _deviceId
                }
                device = tmp
                val config = DeviceConfigLoader.getByDeviceInfo(device)
                // Comparing with true makes a null config count as not BLE-controlled.
                if (config?.isBleControl() == true) {
                    var gateway: DeviceInfo? = null
                    device?.let {
                        for (info in devices) {
                            if (DeviceCategoryManager.isGateway(info.deviceModel)) {
                                val status = info.status
                                // The gateway is matched by its status deviceId against the
                                // gatewayDeviceId in the device's status, not by the DeviceInfo
                                // deviceId; the first match wins.
                                if (status is GatewayDeviceStatus && status.deviceId == device.status.gatewayDeviceId) {
                                    gateway = info
                                    break
                                }
                            }
                        }
                    }
                    //找到网关
                    gateway?.let {
                        // The cast holds because gateway is only assigned after the is-check on
                        // its status.
                        val status = it.status as GatewayDeviceStatus
                        // For example, schCount 100 reaches MAX_GATEWAY_TASK_NUM, so the tip shows
                        // and the return skips callback.
                        if (status.schCount >= MAX_GATEWAY_TASK_NUM) {
                            ToastUtils.showToast(SmartHomeApp.getApp(), "网关定时任务已达上限，请删除空闲任务后再添加")
                            return@getAllDevices
                        }
                    }
                }
                // Runs inside the getAllDevices callback, so callback fires only after the device
                // list has arrived.
                callback()
            }
        }
    }
}
