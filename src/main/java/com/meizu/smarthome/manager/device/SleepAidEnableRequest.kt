/*
 * Builds the IoT property string for aidOn and sends on as "1" when true and "0" when false; the
 * device info and status arguments are ignored.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.status.NaturalLightDeviceStatus
import com.meizu.smarthome.net.NetRequest
import rx.functions.Func2

internal class SleepAidEnableRequest(val on: Boolean) : Func2<DeviceInfo?, NaturalLightDeviceStatus?, String?> {
    override fun call(p0: DeviceInfo?, p1: NaturalLightDeviceStatus?): String? {
        return NetRequest.buildIotProperty("aidOn", (if (on) 1 else 0).toString())
    }
}
