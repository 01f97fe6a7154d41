/*
 * Sends single-property writes to a natural-light device and mirrors each one onto its
 * NaturalLightDeviceStatus. Every method gives DeviceManager.setDeviceRawState the same arguments
 * in the same order: an empty first argument, its own name as a string, the device id, a builder
 * that turns one value into an IoT property string through NetRequest.buildIotProperty, an action
 * that writes that value into a status object, and an Int result callback. setWallStateSwitch
 * passes inline lambdas and the caller's Action1 through. The ten suspend methods wrap the
 * companion Request, Setter and ResultCallback classes in suspendCoroutine, so the Int given to
 * the callback becomes their return value.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.status.NaturalLightDeviceStatus
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.net.NetRequest
import com.meizu.smarthome.util.LogUtil
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic
import rx.functions.Action1

object NaturalLightDeviceManager {

    /**
     * Log tag for the LogUtil.i line each suspend setter writes before it starts the write;
     * setWallStateSwitch logs nothing here.
     */
    private const val TAG = "SM_NaturalLightDeviceManager"

    @JvmStatic
    fun setWallStateSwitch(deviceId: String, on: Boolean, callback: Action1<Int>) {
        // The request lambda ignores both arguments and sends on as decimal text under sw_led, so
        // true becomes "1" and false becomes "0".
        DeviceManager.setDeviceRawState<NaturalLightDeviceStatus>(
            "",
            "setWallStateSwitch",
            deviceId,
            { _, _ ->
                NetRequest.buildIotProperty("sw_led", (if (on) 1 else 0).toString())
            },
            {
                it.wallStateSwitch = on
            },
            callback
        )
    }

    /**
     * Suspends until the result callback fires, then returns the Int it was given.
     * If no callback ever comes, the caller stays suspended; a second callback throws on resume.
     */
    suspend fun setSleepAidDuration(deviceId: String, duration: Int) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setSleepAidDuration $duration")
        // Request and Setter both capture duration, so the value sent and the value stored in
        // status stay the same; change both together or they will disagree.
        DeviceManager.setDeviceRawState(
            "",
            "setSleepAidDuration",
            deviceId,
            SleepAidDurationRequest(duration),
            SleepAidDurationSetter(duration),
            SleepAidDurationResultCallback(it)
        )
    }

    /**
     * Suspends until SleepAidEnableResultCallback resumes it with DeviceManager's Int. If that
     * callback never runs, the caller stays suspended, and a second run throws.
     */
    suspend fun setSleepAidEnable(deviceId: String, on: Boolean) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setSleepAidEnable $on")
        DeviceManager.setDeviceRawState(
            "",
            "setSleepAidEnable",
            deviceId,
            SleepAidEnableRequest(on),
            SleepAidEnableSetter(on),
            SleepAidEnableResultCallback(it)
        )
    }

    /**
     * Same suspend-and-resume pattern; time goes out unchanged as decimal text, e.g. 420 becomes
     * "420".
     */
    suspend fun setSleepAidFinishTime(deviceId: String, time: Int) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setSleepAidFinishTime $time")
        DeviceManager.setDeviceRawState(
            "",
            "setSleepAidFinishTime",
            deviceId,
            SleepAidFinishTimeRequest(time),
            SleepAidFinishTimeSetter(time),
            SleepAidFinishTimeResultCallback(it)
        )
    }

    suspend fun setSleepAidRepeatDay(deviceId: String, repeatDay: Int) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setSleepAidRepeatDay $repeatDay")
        DeviceManager.setDeviceRawState(
            "",
            "setSleepAidRepeatDay",
            deviceId,
            SleepAidRepeatDayRequest(repeatDay),
            SleepAidRepeatDaySetter(repeatDay),
            SleepAidRepeatDayResultCallback(it)
        )
    }

    /**
     * No range check happens here: any Int brightness, negative ones included, is sent and stored
     * as given.
     */
    suspend fun setSleepAidStartBrightness(deviceId: String, brightness: Int) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setSleepAidStartBrightness $brightness")
        DeviceManager.setDeviceRawState(
            "",
            "setSleepAidStartBrightness",
            deviceId,
            SleepAidStartBrightnessRequest(brightness),
            SleepAidStartBrightnessSetter(brightness),
            SleepAidStartBrightnessResultCallback(it)
        )
    }

    suspend fun setWakeUpDuration(deviceId: String, duration: Int) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setWakeUpDuration $duration")
        DeviceManager.setDeviceRawState(
            "",
            "setWakeUpDuration",
            deviceId,
            WakeUpDurationRequest(duration),
            WakeUpDurationSetter(duration),
            WakeUpDurationResultCallback(it)
        )
    }

    /**
     * The Boolean is sent as "1" or "0" but stored in status as the Boolean itself.
     */
    suspend fun setWakeUpEnable(deviceId: String, on: Boolean) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setWakeUpEnable $on")
        DeviceManager.setDeviceRawState(
            "",
            "setWakeUpEnable",
            deviceId,
            WakeUpEnableRequest(on),
            WakeUpEnableSetter(on),
            WakeUpEnableResultCallback(it)
        )
    }

    suspend fun setWakeUpFinishTime(deviceId: String, time: Int) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setWakeUpFinishTime $time")
        DeviceManager.setDeviceRawState(
            "",
            "setWakeUpFinishTime",
            deviceId,
            WakeUpFinishTimeRequest(time),
            WakeUpFinishTimeSetter(time),
            WakeUpFinishTimeResultCallback(it)
        )
    }

    suspend fun setWakeUpRepeatDay(deviceId: String, repeatDay: Int) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setWakeUpRepeatDay $repeatDay")
        DeviceManager.setDeviceRawState(
            "",
            "setWakeUpRepeatDay",
            deviceId,
            WakeUpRepeatDayRequest(repeatDay),
            WakeUpRepeatDaySetter(repeatDay),
            WakeUpRepeatDayResultCallback(it)
        )
    }

    /**
     * As with the other suspend setters, the returned Int is whatever DeviceManager passes to the
     * result callback.
     */
    suspend fun setWakeUpTargetBrightness(deviceId: String, brightness: Int) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setWakeUpTargetBrightness $brightness")
        DeviceManager.setDeviceRawState(
            "",
            "setWakeUpTargetBrightness",
            deviceId,
            WakeUpTargetBrightnessRequest(brightness),
            WakeUpTargetBrightnessSetter(brightness),
            WakeUpTargetBrightnessResultCallback(it)
        )
    }
}
