/*
 * Rx action that writes labFunc onto the given device status: 3 when enabled, otherwise 1.
 */
package com.meizu.smarthome.compose.biz.feature

import com.meizu.smarthome.bean.DeviceStatus
import rx.functions.Action1

internal class LabFuncStatusSetter(private val enable: Boolean) : Action1<DeviceStatus> {
    override fun call(status: DeviceStatus) {
        status.labFunc = if (enable) 3 else 1
    }

}
