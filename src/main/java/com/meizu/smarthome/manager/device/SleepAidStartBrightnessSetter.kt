/*
 * Writes brightness into sleepAidStartBrightness on the status object it is handed, matching what
 * SleepAidStartBrightnessRequest sends to the device.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.status.NaturalLightDeviceStatus
import rx.functions.Action1

internal class SleepAidStartBrightnessSetter(val brightness: Int) : Action1<NaturalLightDeviceStatus> {
    override fun call(t: NaturalLightDeviceStatus) {
        t.sleepAidStartBrightness = brightness
    }
}
