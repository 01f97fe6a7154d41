/*
 * Rx function that ignores both device arguments and builds the "lab_func" IoT property, with
 * value "3" when enabled and "1" otherwise.
 */
package com.meizu.smarthome.compose.biz.feature

import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.DeviceStatus
import com.meizu.smarthome.net.NetRequest
import rx.functions.Func2

internal class LabFuncPropertyBuilder(private val enable: Boolean) : Func2<DeviceInfo, DeviceStatus, String> {
    override fun call(p1: DeviceInfo?, p2: DeviceStatus?): String {
        return NetRequest.buildIotProperty("lab_func", if (enable) "3" else "1")
    }

}
