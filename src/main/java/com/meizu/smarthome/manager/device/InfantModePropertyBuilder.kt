/*
 * Builds one property string from three fixed key/value pairs, up_on 1, up_bri 1 and down_on 0,
 * matching the fields InfantModeApplier sets.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.status.UpDownLightDeviceStatus
import com.meizu.smarthome.net.NetRequest
import rx.functions.Func2

internal object InfantModePropertyBuilder : Func2<DeviceInfo, UpDownLightDeviceStatus, String> {
    override fun call(deviceInfo: DeviceInfo, deviceStatus: UpDownLightDeviceStatus): String {
        return NetRequest.buildIotProperty("up_on", "1", "up_bri", "1", "down_on", "0")
    }

}
