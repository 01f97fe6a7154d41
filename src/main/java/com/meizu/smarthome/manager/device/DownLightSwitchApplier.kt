/*
 * Sets the lower light's on flag in a status object to the constructor value, matching
 * DownLightSwitchPropertyBuilder.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.status.UpDownLightDeviceStatus
import rx.functions.Action1

internal class DownLightSwitchApplier(private val on: Boolean) : Action1<UpDownLightDeviceStatus> {
    override fun call(status: UpDownLightDeviceStatus) {
        status.downLightOn = on
    }

}
