/*
 * Writes time into sleepAidFinishTime on the status object it is handed, matching what
 * SleepAidFinishTimeRequest sends.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.status.NaturalLightDeviceStatus
import rx.functions.Action1

internal class SleepAidFinishTimeSetter(val time: Int) : Action1<NaturalLightDeviceStatus> {
    override fun call(t: NaturalLightDeviceStatus) {
        t.sleepAidFinishTime = time
    }
}
