/*
 * Builds the up_on property through NetRequest.buildIotProperty, encoding true as "1" and false as
 * "0"; the device info and status arguments play no part.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.status.UpDownLightDeviceStatus
import com.meizu.smarthome.net.NetRequest
import rx.functions.Func2

internal class UpperLightSwitchPropertyBuilder(private val on: Boolean) : Func2<DeviceInfo, UpDownLightDeviceStatus, String> {
    override fun call(deviceInfo: DeviceInfo, deviceStatus: UpDownLightDeviceStatus): String {
        return NetRequest.buildIotProperty("up_on", if (on) "1" else "0")
    }

}
