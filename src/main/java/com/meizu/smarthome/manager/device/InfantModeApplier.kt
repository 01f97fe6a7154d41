/*
 * Sets the status fields for infant mode: upper light on at brightness 1, lower light off,
 * mirroring InfantModePropertyBuilder.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.status.UpDownLightDeviceStatus
import rx.functions.Action1

internal object InfantModeApplier : Action1<UpDownLightDeviceStatus> {
    override fun call(status: UpDownLightDeviceStatus) {
        status.upperLightOn = true
        status.upperBrightness = 1
        status.downLightOn = false
    }

}
