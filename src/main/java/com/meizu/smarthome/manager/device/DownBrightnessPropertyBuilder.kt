/*
 * Turns the constructor brightness into a down_bri property via NetRequest.buildIotProperty, as
 * decimal text (40 gives "40"); the device info and status passed in are ignored.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.status.UpDownLightDeviceStatus
import com.meizu.smarthome.net.NetRequest
import rx.functions.Func2

internal class DownBrightnessPropertyBuilder(private val brightness: Int) : Func2<DeviceInfo, UpDownLightDeviceStatus, String> {
    override fun call(deviceInfo: DeviceInfo, deviceStatus: UpDownLightDeviceStatus): String {
        return NetRequest.buildIotProperty("down_bri", brightness.toString())
    }

}
