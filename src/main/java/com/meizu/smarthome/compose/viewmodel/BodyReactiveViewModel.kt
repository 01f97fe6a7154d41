/*
 * Keeps a floor task lamp's body-sensing settings in four state flows for a Compose screen and
 * writes user changes back to the device. load binds a device id, fills the flows from the device
 * status, and subscribes to bus events for distance and no-body time. Each change updates its flow
 * at once, sends the request in viewModelScope, and, when the returned code is not zero, shows an
 * error toast and restores the earlier value. load must run before any change, because each
 * request reads the bound id with a non-null assertion.
 */
package com.meizu.smarthome.compose.viewmodel

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jeremyliao.liveeventbus.LiveEventBus
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.bean.status.FloorTaskLampDeviceStatus
import com.meizu.smarthome.compose.ComposeActivity
import com.meizu.smarthome.compose.ComposePageType
import com.meizu.smarthome.event.custom.BodyReactiveDistanceChangeEvent
import com.meizu.smarthome.event.custom.NoBodyTimeChangeEvent
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.device.FloorTaskLampDeviceManager
import com.meizu.smarthome.util.ToastUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class BodyReactiveViewModel : ViewModel() {

    private var _deviceId: String? = null

    private var _eventContext: WeakReference<Context>? = null

    /**
     * The four flows start at true, true, 1 and 2 and keep these values until updateState finds a
     * floor task lamp status.
     */
    val bodyReactiveFlow = MutableStateFlow(true)

    val bodyReactiveLedFlow = MutableStateFlow(true)

    val bodyReactiveDistanceFlow = MutableStateFlow(1)

    val noBodyTimeFlow = MutableStateFlow(2)

    private fun initEvent(context: Context) {
        // Only a LifecycleOwner context gets observers, which LiveData stops when that lifecycle
        // ends; with any other context, distance and time events are not received.
        if (context is LifecycleOwner) {
            LiveEventBus.get<BodyReactiveDistanceChangeEvent>("body_reactive_distance_change").observe(context) {
                onBodyReactiveDistanceChange(it.distance)
            }
            LiveEventBus.get<NoBodyTimeChangeEvent>("no_body_time_change").observe(context) {
                onNoBodyTimeChange(it.time)
            }
        }
    }

    private fun onBodyReactiveDistanceChange(distance: Int) {
        // The old value is saved so a failed request can restore it: with 1 shown and 3 chosen, a
        // nonzero code puts the flow back to 1.
        val oldDistance = bodyReactiveDistanceFlow.value
        bodyReactiveDistanceFlow.value = distance
        viewModelScope.launch {
            val code = FloorTaskLampDeviceManager.setBodyReactiveLedDistance(_deviceId!!, distance)
            if (code != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), code)
                // set value if request fail
                bodyReactiveDistanceFlow.value = oldDistance
            }
        }
    }

    private fun onNoBodyTimeChange(time: Int) {
        val oldNoBodyTime = noBodyTimeFlow.value
        noBodyTimeFlow.value = time
        viewModelScope.launch {
            val code = FloorTaskLampDeviceManager.setNoBodyTime(_deviceId!!, time)
            if (code != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), code)
                // set value if request fail
                noBodyTimeFlow.value = oldNoBodyTime
            }
        }
    }

    private fun updateState() {
        // If the device has no status, or a status of another type, the flows keep their current
        // values.
        DeviceManager.getDeviceInfo(_deviceId) {
            val status = it?.status
            if (status is FloorTaskLampDeviceStatus) {
                bodyReactiveFlow.value = status.bodyReactive
                bodyReactiveLedFlow.value = status.bodyReactiveLed
                bodyReactiveDistanceFlow.value = status.bodyReactiveDistance
                noBodyTimeFlow.value = status.noBodyTime
            }
        }
    }

    fun load(context: Context, deviceId: String) {
        // The device id and initial state are bound once, and later calls with another id are
        // ignored; observers are bound again for each new context.
        if (_deviceId == null) {
            _deviceId = deviceId
            updateState()
        }
        // This compares by identity; once the weak reference is cleared, get() returns null, which
        // matches no context, so the next call registers observers again.
        if (_eventContext?.get() !== context) {
            _eventContext = WeakReference(context)
            initEvent(context)
        }
    }

    fun onBodyReactiveChange(bodyReactive: Boolean) {
        bodyReactiveFlow.value = bodyReactive
        viewModelScope.launch {
            val code =
                FloorTaskLampDeviceManager.setBodyReactive(_deviceId!!, bodyReactive)
            if (code != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), code)
                // set value if request fail
                bodyReactiveFlow.value = !bodyReactive
            }
        }
    }

    fun onBodyReactiveLedChange(bodyReactiveLed: Boolean) {
        bodyReactiveLedFlow.value = bodyReactiveLed
        viewModelScope.launch {
            val code = FloorTaskLampDeviceManager.setBodyReactiveLed(_deviceId!!, bodyReactiveLed)
            if (code != 0) {
                ToastUtils.showErrorTip(SmartHomeApp.getApp(), code)
                // set value if request fail
                bodyReactiveLedFlow.value = !bodyReactiveLed
            }
        }
    }

    fun onJumpToBodyReactiveDistancePage(context: Context) {
        val bundle = Bundle()
        bundle.putInt("body_reactive_distance", bodyReactiveDistanceFlow.value)
        ComposeActivity.startForResult(
            context, ComposePageType.SENSE_DISTANCE,
            bundle,
        ) {
            // A null result leaves the flow as it is, and a missing extra falls back to the
            // current value. The result only sets the flow and sends no request from here.
            if (it != null) {
                val result = it.getIntExtra(
                    "body_reactive_distance",
                    bodyReactiveDistanceFlow.value
                )
                bodyReactiveDistanceFlow.value = result
            }
        }
    }

    fun onJumpToNoBodyTimePage(context: Context) {
        val bundle = Bundle()
        // The same key carries the current value to the page and reads the chosen value back from
        // its result.
        bundle.putInt("no_body_time", noBodyTimeFlow.value)
        ComposeActivity.startForResult(
            context, ComposePageType.SENSE_DURATION,
            bundle,
        ) {
            if (it != null) {
                val result = it.getIntExtra("no_body_time", noBodyTimeFlow.value)
                noBodyTimeFlow.value = result
            }
        }
    }

}
