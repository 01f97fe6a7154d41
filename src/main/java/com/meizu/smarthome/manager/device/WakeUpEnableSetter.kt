/*
 * Stores on as a Boolean in wakeUpEnable, while WakeUpEnableRequest sends it as 1 or 0.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.status.NaturalLightDeviceStatus
import rx.functions.Action1

internal class WakeUpEnableSetter(val on: Boolean) : Action1<NaturalLightDeviceStatus> {
    override fun call(t: NaturalLightDeviceStatus) {
        t.wakeUpEnable = on
    }
}
