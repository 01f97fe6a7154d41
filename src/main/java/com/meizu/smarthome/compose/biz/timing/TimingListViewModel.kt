/*
 * Runs a single device's timing (schedule) screen. load resolves the device once, picks a
 * TimingPhyModel from its category and switch panel count, and decides whether timings go over the
 * mesh path. It then fetches the list into timingList and stateFlow. Create, edit, toggle and
 * delete go through TimingRepository in viewModelScope with showLoading raised, then refetch. A
 * forever observer on the "mesh_info_change" bus is registered in load, refetches on events for
 * this device, and is removed in onCleared; checkSaveCondition and onCreateTimingConfirm gate
 * saving with toasts.
 */
package com.meizu.smarthome.compose.biz.timing

import android.app.Activity
import android.content.Context
import android.text.format.DateFormat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jeremyliao.liveeventbus.LiveEventBus
import com.meizu.smarthome.R
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.status.GatewayDeviceStatus
import com.meizu.smarthome.bean.status.SwitchDeviceStatus
import com.meizu.smarthome.compose.dialog.dismissOnDestroy
import com.meizu.smarthome.device.DeviceCategoryManager
import com.meizu.smarthome.event.custom.MeshInfoChangeEvent
import com.meizu.smarthome.iot.mesh.connect.MeshConnection
import com.meizu.smarthome.iot.mesh.connect.channel.DeviceMeshChannel
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback
import com.meizu.smarthome.loader.DeviceConfigLoader
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.mesh.MeshInfoParser
import com.meizu.smarthome.repository.TimingRepository
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils
import com.meizu.smarthome.view.AppTimePickerDialog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class TimingListViewModel : ViewModel() {
    companion object {
        private const val TAG = "SM_TimingListViewModel"


        /**
         * Values for stateFlow: it starts at loading and becomes empty or list after every
         * completed fetch.
         */
        const val STATE_LOADING = 1
        const val STATE_EMPTY = 2
        const val STATE_SHOW_TIMING_LIST = 3

        /**
         * General cap checked before creating; mesh-timed devices are also held to
         * MAX_MESH_TASK_NUM, and BLE-controlled devices to their gateway's MAX_GATEWAY_TASK_NUM.
         */
        const val MAX_TASK_NUM = 10

        const val MAX_MESH_TASK_NUM = 5

        const val MAX_GATEWAY_TASK_NUM = 100
    }

    /**
     * Set in load by comparing the device's iotName to a fixed value; it switches local id
     * assignment, list sorting and the refetch condition after saves and deletes.
     */
    internal var isMeshTiming = false

    /**
     * Empty until load runs; once set, later load calls are ignored, even for another device id.
     */
    private var _deviceId: String = ""

    private var _deviceInfo: DeviceInfo? = null

    /**
     * Stays LIGHT until device info arrives; a switch whose panel count is outside 1 to 3 keeps
     * the previous value.
     */
    internal var timingPhyModel: TimingPhyModel = TimingPhyModel.LIGHT

    val stateFlow = MutableStateFlow(STATE_LOADING)

    val timingList = MutableStateFlow<List<Timing>>(emptyList())

    val showLoading = MutableStateFlow(false)

    /**
     * Raised only in load, for a mesh-timed device while the mesh connection is up.
     */
    val showWaring = MutableStateFlow(false)

    /**
     * Default used until load reads the value from the mesh sleep callback or from the device's
     * stored meshInfo.
     */
    var aiSleepTime = 1440

    /**
     * Held so onCleared can dismiss it; cleared when its owning activity is destroyed.
     */
    private var _timeDialog: AppTimePickerDialog? = null


    /**
     * 构建一条默认的定时
     */
    fun getDefaultTiming(actionType: TimingActionType): Timing {
        // Picks the key the new timing targets: single-key switches use the middle key, two- and
        // three-key switches the left key, fan lights the light function.
        val defaultFuncType = when (timingPhyModel) {
            TimingPhyModel.LIGHT -> TimingFunctionType.LIGHT
            TimingPhyModel.OUTLET -> TimingFunctionType.OUTLET
            TimingPhyModel.FAN_LIGHT -> TimingFunctionType.LIGHT
            TimingPhyModel.SWITCH_THREE_KEY -> TimingFunctionType.LEFT_KEY
            TimingPhyModel.SWITCH_TWO_KEY -> TimingFunctionType.LEFT_KEY
            TimingPhyModel.SWITCH_ONE_KEY -> TimingFunctionType.MIDDLE_KEY
        }
        // id -1 marks an unsaved timing; open defaults to 8:00 and close to 18:00, so
        // OPEN_AND_CLOSE gets both, e.g. 8:00 to 18:00 on the default key.
        return when (actionType) {
            TimingActionType.OPEN -> {
                Timing(
                    id = -1L,
                    openHour = 8, openMin = 0,
                    action = actionType, funcType = defaultFuncType,
                )
            }

            TimingActionType.CLOSE -> {
                Timing(
                    id = -1L,
                    closeHour = 18, closeMin = 0,
                    action = actionType, funcType = defaultFuncType,
                )
            }

            TimingActionType.OPEN_AND_CLOSE -> {
                Timing(
                    id = -1L,
                    openHour = 8, openMin = 0,
                    closeHour = 18, closeMin = 0,
                    action = actionType, funcType = defaultFuncType,
                )
            }
        }
    }

    fun load(deviceId: String) {
        // Only the first call takes effect.
        if (_deviceId.isNotEmpty()) {
            return
        }
        _deviceId = deviceId
        // Registered before device info arrives, so mesh events are handled even while the info
        // lookup is pending.
        listenTimerIdSync()

        DeviceManager.getDeviceInfo(deviceId) {
            // With no device info nothing is fetched and stateFlow stays at STATE_LOADING.
            it ?: return@getDeviceInfo
            _deviceInfo = it

            val deviceModel = _deviceInfo!!.deviceModel
            if (DeviceCategoryManager.isFanLight(deviceModel)) {
                timingPhyModel = TimingPhyModel.FAN_LIGHT
            } else if (DeviceCategoryManager.isOutlet(deviceModel)) {
                timingPhyModel = TimingPhyModel.OUTLET
            } else if (DeviceCategoryManager.isSwitch(deviceModel)) {
                val switchDeviceStatus = _deviceInfo!!.status as? SwitchDeviceStatus
                if (switchDeviceStatus != null) {
                    when (switchDeviceStatus.panelInfo.size) {
                        1 -> timingPhyModel = TimingPhyModel.SWITCH_ONE_KEY
                        2 -> timingPhyModel = TimingPhyModel.SWITCH_TWO_KEY
                        3 -> timingPhyModel = TimingPhyModel.SWITCH_THREE_KEY
                    }
                }
            } else {
                timingPhyModel = TimingPhyModel.LIGHT
            }

            isMeshTiming = (_deviceInfo!!.iotName == "T25N")

            if (isMeshTiming) {
                // When connected, the sleep value is read live and the list is fetched from inside
                // the callback; when not, it is taken from the cached meshInfo, decoded as a JSON
                // object of string keys to string values.
                if (MeshConnection.get().isConnected) {
                    showWaring.value = true
                    DeviceMeshChannel.getLightSleepProp(object : IInfoCallback {
                        override fun onGetMeshDeviceLightSleep(
                            enable: Boolean,
                            duration: Int,
                            aiSleepTime: Int
                        ) {
                            LogUtil.d(TAG, "onGetMeshDeviceLightSleep: aiSleepTime, $aiSleepTime")
                            this@TimingListViewModel.aiSleepTime = aiSleepTime
                            fetchTimingList(deviceId)
                        }
                    })
                } else {
                    val mesInfo = _deviceInfo!!.status?.meshInfo ?: ""
                    val infos = Json.decodeFromString(
                        MapSerializer(
                            String.serializer(),
                            String.serializer()
                        ), mesInfo
                    ).toMap()
                    aiSleepTime = MeshInfoParser.getAISleepTime(infos)
                    LogUtil.i(TAG, "aiSleepTime = $aiSleepTime")

                    fetchTimingList(deviceId)
                }


            } else {
                fetchTimingList(deviceId)
            }
        }
    }

    override fun onCleared() {
        _timeDialog?.dismiss()
        _timeDialog = null
        cancelObserver()
        super.onCleared()
    }

    fun onCreateTimingConfirm(callback: () -> Unit) {

        // The general cap is checked first, so a mesh device with 5 timings passes this check and
        // is stopped by the next one.
        if (timingList.value.size >= MAX_TASK_NUM) {
            ToastUtils.showToast(
                SmartHomeApp.getApp(),
                StringUtil.getString(R.string.txt_timing_max_count_tip)
            )
            return
        }

        if (isMeshTiming && timingList.value.size >= MAX_MESH_TASK_NUM) {
            ToastUtils.showToast(
                SmartHomeApp.getApp(),
                StringUtil.getString(R.string.txt_timing_max_count_tip)
            )
            return
        }
        // The callback runs only after this async device lookup, and only if no gateway limit
        // stops it.
        DeviceManager.getAllDevices { list ->
            val sensorDeviceInfo = list.find { it.deviceId == _deviceId }
            if (DeviceConfigLoader.getByDeviceInfo(sensorDeviceInfo)
                    ?.isBleControl() == true && sensorDeviceInfo != null
            ) {
                // For a BLE-controlled device, scans for the gateway whose status deviceId equals
                // the device's gatewayDeviceId; return@run ends the scan at the first match, while
                // return@getAllDevices skips the callback when that gateway's schCount is 100 or
                // more.
                run {
                    list.forEach {
                        if (DeviceCategoryManager.isGateway(it.deviceModel)
                            && it.status is GatewayDeviceStatus
                            && it.status.deviceId == sensorDeviceInfo.status.gatewayDeviceId
                        ) {
                            if ((it.status as GatewayDeviceStatus).schCount >= MAX_GATEWAY_TASK_NUM) {
                                //网关定时任务已达上限，请删除空闲任务后再添加
                                ToastUtils.showToast(
                                    SmartHomeApp.getApp(),
                                    "网关定时任务已达上限，请删除空闲任务后再添加"
                                )
                                return@getAllDevices
                            }
                            return@run
                        }
                    }
                }
            }
            callback.invoke()
        }


    }

    /**
     * 定时项有增、改时的回调
     */
    fun onTimingChange(timing: Timing, assignNewId: Boolean) {
        LogUtil.i(TAG, "onTimingChange : $timing")

        showLoading.value = true

        // Mesh-timed new timings get an id chosen here from the current list before saving; for
        // other devices the id is left as passed.
        if (assignNewId && isMeshTiming) {
            val existingTimerIds = timingList.value.map { it.id }
            val newId = findNewTimingId(existingTimerIds)
            timing.id = newId
            LogUtil.i(TAG, "newId = ${timing.id}")
        }

        viewModelScope.launch {
            val isSuc = TimingRepository.addOrUpdateTiming(_deviceId, timing, assignNewId)

            if (!isSuc) {
                showLoading.value = false
                ToastUtils.showToast(
                    SmartHomeApp.getApp(),
                    StringUtil.getString(R.string.operate_error)
                )
                return@launch
            }

            // fetchTimingList is what clears showLoading on success; it is only called when the
            // mesh is connected or the device is not mesh-timed.
            if (MeshConnection.get().isConnected || !isMeshTiming) {
                fetchTimingList(_deviceId)
            }
        }
    }

    /**
     * Handles an event from the timing list. A switched timing is saved with its new active flag
     * through the edit path, keeping its id; an id no longer in the list is ignored.
     */
    fun dispatchAction(event: TimingEvent) {
        when (event) {
            is TimingEvent.SwitchTimingEvent -> {
                val timing = timingList.value.find { it.id == event.id } ?: return
                onTimingChange(timing.copy(active = event.active), false)
            }
        }
    }

    fun onTimingDelete(timingIds: List<Long>) {
        LogUtil.i(TAG, "onTimingDelete : $timingIds")

        // Same flow as onTimingChange: loading on, repository call, toast and loading off on
        // failure, refetch on success under the same condition.
        showLoading.value = true

        viewModelScope.launch {
            val isSuc = TimingRepository.deleteTiming(_deviceId, timingIds)

            if (!isSuc) {
                showLoading.value = false
                ToastUtils.showToast(
                    SmartHomeApp.getApp(),
                    StringUtil.getString(R.string.operate_error)
                )
                return@launch
            }

            if (MeshConnection.get().isConnected || !isMeshTiming) {
                fetchTimingList(_deviceId)
            }
        }
    }

    fun showTimePickerDialog(
        context: Context,
        hourOfDay: Int,
        minute: Int,
        onTimeSet: (Int, Int) -> Unit
    ) {
        // A non-Activity context shows nothing and onTimeSet is never called.
        if (context is Activity) {
            LogUtil.i(TAG, "showTimePickerDialog.")
            val dialog =
                AppTimePickerDialog(
                    context,
                    R.style.AppAlertDialog,
                    { _, newHourOfDay, newMinute ->
                        LogUtil.i(
                            TAG,
                            "onTimeSet : newHourOfDay $newHourOfDay, newMinute $newMinute"
                        )
                        onTimeSet.invoke(newHourOfDay, newMinute)
                    },
                    hourOfDay, minute,
                    DateFormat.is24HourFormat(context)
                )
            _timeDialog = dialog
            dialog.show()
            // The identity check keeps a newer dialog's reference from being cleared when an older
            // dialog's activity is destroyed.
            dialog.dismissOnDestroy(context) { if (_timeDialog === it) _timeDialog = null }
        }
    }

    private fun fetchTimingList(deviceId: String) {
        LogUtil.i(TAG, "fetchTimingList: $deviceId")

        viewModelScope.launch {
            val list = TimingRepository.loadTimingInfo(deviceId)
            // Only mesh-timed lists are sorted; others keep the repository order.
            timingList.value = if (isMeshTiming) sortTimingList(list) else list

            showLoading.value = false
            // Decided from the stored list, so an empty result shows the empty state and clears
            // loading.
            stateFlow.value =
                if (timingList.value.isEmpty()) STATE_EMPTY else STATE_SHOW_TIMING_LIST
        }
    }

    /**
     * Returns the first gap above the smallest id, else one past the largest: [1,2,4] gives 3,
     * [2,3] gives 4 (ids below the smallest are not reused), [1,1,3] gives 2, and an empty list
     * gives 1.
     */
    private fun findNewTimingId(existingIds: List<Long>): Long {
        val sortedIds = existingIds.sorted()
        var newId: Long = -1

        for (i in 1 until sortedIds.size) {
            if (sortedIds[i] - sortedIds[i - 1] > 1) {
                newId = sortedIds[i - 1] + 1
                break
            }
        }

        if (newId == -1L) {
            newId = if (sortedIds.isNotEmpty()) sortedIds.last() + 1 else 1
        }

        return newId
    }

    /**
     * Bus events carry a deviceId; only events for this device trigger a refetch.
     */
    private val _mqttObserver = Observer<MeshInfoChangeEvent> {
        if (it.deviceId == _deviceId) {
            fetchTimingList(_deviceId)
        }
    }

    private fun listenTimerIdSync() {
        // observeForever is not tied to a lifecycle, which is why cancelObserver runs in
        // onCleared.
        LiveEventBus.get<MeshInfoChangeEvent>("mesh_info_change").observeForever(_mqttObserver)
    }

    private fun cancelObserver() {
        LiveEventBus.get<MeshInfoChangeEvent>("mesh_info_change").removeObserver(_mqttObserver)
    }

    /**
     * Returns true when the panel behind the chosen key has mode 1, which blocks saving. Index
     * mapping: one panel uses index 0 for the middle key; two panels use 0 for left and 1 for
     * right; three panels use 0, 1, 2 for left, middle, right. Any other key or panel count gives
     * false.
     */
    private fun onCheckSwitchKeyMode(funcType: TimingFunctionType): Boolean {
        val status = _deviceInfo?.status as? SwitchDeviceStatus ?: return false
        val size = status.panelInfo.size
        if (size == 1) {
            return if (funcType == TimingFunctionType.MIDDLE_KEY) {
                status.panelInfo[0].mode == 1
            } else false
        } else if (size == 2) {
            when (funcType) {
                TimingFunctionType.LEFT_KEY -> {
                    return status.panelInfo[0].mode == 1
                }

                TimingFunctionType.RIGHT_KEY -> {
                    return status.panelInfo[1].mode == 1
                }

                else -> {}
            }
        } else if (size == 3) {
            when (funcType) {
                TimingFunctionType.MIDDLE_KEY -> {
                    return status.panelInfo[1].mode == 1
                }

                TimingFunctionType.LEFT_KEY -> {
                    return status.panelInfo[0].mode == 1
                }

                TimingFunctionType.RIGHT_KEY -> {
                    return status.panelInfo[2].mode == 1
                }

                else -> {}
            }
        }
        return false
    }


    /**
     * Compares binary strings: a=13 ("1101") and b=5 ("101") give true, a=3 ("11") and b=2 ("10")
     * give false.
     */
    private fun isBinarySuffix(a: Int, b: Int): Boolean {
        val binaryA = a.toString(2)
        val binaryB = b.toString(2)
        return binaryA.endsWith(binaryB)
    }
    
    fun checkSaveCondition(newTiming: Timing):Boolean {
        val context = SmartHomeApp.getApp()

        // 判断是否已存在相同定时
        val isExist = timingList.value.filter {
            // A match needs equal open and close times, weekday flag and funcType; id and action
            // are not compared.
            newTiming.openHour == it.openHour && newTiming.openMin == it.openMin
                    && newTiming.closeHour == it.closeHour && newTiming.closeMin == it.closeMin
                    && newTiming.weekdayFlag == it.weekdayFlag && newTiming.funcType == it.funcType
        }.any()

        // Checks run in order (duplicate, equal open and close time, switch key mode); the first
        // failure shows its toast and returns false.
        if (isExist) {
            ToastUtils.showToast(
                context,
                StringUtil.getString(R.string.txt_exist_timing_tip)
            )
            return false
        }

        // 开启和关闭时间不能相同
        if (newTiming.openHour == newTiming.closeHour && newTiming.openMin == newTiming.closeMin) {
            ToastUtils.showToast(
                context,
                StringUtil.getString(R.string.txr_timing_period_tip)
            )
            return false
        }

        if (onCheckSwitchKeyMode(newTiming.funcType)) {
            ToastUtils.showToast(context, "该模式下无法执行定时功能，请在设置->按键设置->选择通过电线连接或无线连接")
            return false
        }
        return true
    }

    internal fun sortTimingList(timingList: List<Timing>): List<Timing> {
        if (timingList.isEmpty()) return emptyList()
        LogUtil.d(TAG, "sortTimingList..")
        // Primary key is minutes of the day: the open time when both open fields are non-negative,
        // else the close time, e.g. open 8:00 gives 480 and a close-only 18:00 gives 1080.
        return timingList.sortedWith(compareBy<Timing> {
            // 检查是否存在openHour, openMin, closeHour, closeMin
            if (it.openHour >= 0 && it.openMin >= 0) {
                // 如果存在openHour, openMin, closeHour, closeMin字段，则只使用openHour, openMin字段排序
                it.openHour * 60 + it.openMin
            } else {
                // 如果不存在openHour, openMin字段，则使用closeHour, closeMin字段排序
                it.closeHour * 60 + it.closeMin
            }
        }.thenComparator { o1, o2 ->
            val weekdayAll = listOf(1, 2, 4, 8, 16, 32, 64)
            // Walks the seven weekday bits from lowest to highest; the first bit set in only one
            // flag decides. If o1 has it, o1 goes after o2 when o1's binary ends with o2's, else
            // before. Example: o1=3, o2=1 differ first at bit 2 and "11" ends with "1", so o2
            // comes first; o1=3, o2=2 differ at bit 1 and "11" does not end with "10", so o1 comes
            // first.
            for (everyday in weekdayAll) {
                if (o1.weekdayFlag and everyday != 0 && o2.weekdayFlag and everyday == 0) {
                    return@thenComparator if (isBinarySuffix(
                            o1.weekdayFlag,
                            o2.weekdayFlag
                        )
                    ) 1 else -1
                } else if (o1.weekdayFlag and everyday == 0 && o2.weekdayFlag and everyday != 0) {
                    return@thenComparator if (isBinarySuffix(
                            o2.weekdayFlag,
                            o1.weekdayFlag
                        )
                    ) -1 else 1
                }
            }
            // Reached only when the flags agree on all seven bits, giving 0 for equal flags.
            o1.weekdayFlag - o2.weekdayFlag
        })
    }
}
