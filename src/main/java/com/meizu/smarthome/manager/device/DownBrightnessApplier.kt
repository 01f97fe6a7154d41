/*
 * Copies the requested lower-light brightness into a status object, matching the down_bri value
 * DownBrightnessPropertyBuilder produces.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.status.UpDownLightDeviceStatus
import rx.functions.Action1

internal class DownBrightnessApplier(private val brightness: Int) : Action1<UpDownLightDeviceStatus> {
    override fun call(status: UpDownLightDeviceStatus) {
        status.downBrightness = brightness
    }

}
