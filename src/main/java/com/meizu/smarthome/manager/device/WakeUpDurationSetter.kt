/*
 * Writes duration into wakeUpDuration on the status object it is handed, matching what
 * WakeUpDurationRequest sends.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.status.NaturalLightDeviceStatus
import rx.functions.Action1

internal class WakeUpDurationSetter(val duration: Int) : Action1<NaturalLightDeviceStatus> {
    override fun call(t: NaturalLightDeviceStatus) {
        t.wakeUpDuration = duration
    }
}
