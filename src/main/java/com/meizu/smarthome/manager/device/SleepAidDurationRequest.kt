/*
 * Builds the IoT property string that sets aidT to duration's decimal text, e.g. 45 gives "45";
 * both call arguments are ignored, even when null.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.status.NaturalLightDeviceStatus
import com.meizu.smarthome.net.NetRequest
import rx.functions.Func2

internal class SleepAidDurationRequest(val duration: Int) : Func2<DeviceInfo?, NaturalLightDeviceStatus?, String?> {
    override fun call(p0: DeviceInfo?, p1: NaturalLightDeviceStatus?): String? {
        return NetRequest.buildIotProperty("aidT", duration.toString())
    }
}
