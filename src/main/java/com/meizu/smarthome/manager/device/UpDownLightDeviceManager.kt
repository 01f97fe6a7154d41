/*
 * Exposes suspending setters for a two-light device, each of which logs the request and hands
 * DeviceManager.setDeviceRawState a property builder, a status applier and a callback, with the
 * builder and applier carrying the same value. The builder produces the property string, the
 * applier writes the matching fields into an UpDownLightDeviceStatus, and the callback resumes the
 * caller with the Int that DeviceManager reports. Each setter suspends until that callback runs,
 * so the caller waits on setDeviceRawState invoking it.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.util.LogUtil
import kotlin.coroutines.suspendCoroutine

object UpDownLightDeviceManager {
    private const val TAG = "SM_UpDownLightDeviceManager"

    /**
     * If setDeviceRawState never invokes the callback, the caller stays suspended.
     */
    suspend fun setDownBrightness(deviceId: String, downBrightness: Int) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setDownBrightness $downBrightness")
        DeviceManager.setDeviceRawState(
            "", "setDownBrightness", deviceId, 
            DownBrightnessPropertyBuilder(downBrightness), DownBrightnessApplier(downBrightness),
            SetDownBrightnessCallback(it)
        )
    }

    suspend fun setDownLightSwitch(deviceId: String, on: Boolean) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setDownLightSwitch $on")
        DeviceManager.setDeviceRawState(
            "", "setDownLightSwitch", deviceId, 
            DownLightSwitchPropertyBuilder(on), DownLightSwitchApplier(on),
            SetDownLightSwitchCallback(it)
        )
    }

    /**
     * Takes no value because infant mode fixes all three settings inside its builder and applier
     * singletons.
     */
    suspend fun setInfantMode(deviceId: String) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setInfantMode")
        DeviceManager.setDeviceRawState(
            "", "setInfantMode", deviceId, 
            InfantModePropertyBuilder, InfantModeApplier,
            SetInfantModeCallback(it)
        )
    }

    suspend fun setUpperBrightness(deviceId: String, upperBrightness: Int) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setUpperBrightness $upperBrightness")
        DeviceManager.setDeviceRawState(
            "", "setUpperBrightness", deviceId, 
            UpperBrightnessPropertyBuilder(upperBrightness), UpperBrightnessApplier(upperBrightness),
            SetUpperBrightnessCallback(it)
        )
    }

    suspend fun setUpperLightSwitch(deviceId: String, on: Boolean) = suspendCoroutine<Int> {
        LogUtil.i(TAG, "setUpperLightSwitch $on")
        DeviceManager.setDeviceRawState(
            "", "setUpperLightSwitch", deviceId, 
            UpperLightSwitchPropertyBuilder(on), UpperLightSwitchApplier(on),
            SetUpperLightSwitchCallback(it)
        )
    }

}
