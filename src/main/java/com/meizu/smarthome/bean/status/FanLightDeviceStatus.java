/*
 * Reads fan state from a mesh report on top of the shared light fields, keeping the gear within 0
 * to 10.
 */
package com.meizu.smarthome.bean.status;

import androidx.annotation.WorkerThread;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotMeshStatusBean;

public class FanLightDeviceStatus extends DeviceStatus{
    public boolean fanOnOff = false;
    public int fanGear = 0;
    public int fanMode = 0;

    @WorkerThread
    public static DeviceStatus from(IotMeshStatusBean property, DeviceInfo info) {
        if (property == null) {
            return null;
        }
        FanLightDeviceStatus status = (FanLightDeviceStatus) DeviceStatus.from(property, info, new FanLightDeviceStatus());
        status.fanOnOff = property.getFanOnOff();
        status.fanMode = property.getFanMode();
        status.fanGear = property.getFanGear();
        // A gear of 0 or below becomes 0 and forces the fan off. A gear above 10 is capped at 10
        // and the on flag is kept, so -1 gives 0 and off, and 12 gives 10.
        if (status.fanGear <= 0) {
            status.fanGear = 0;
            status.fanOnOff = false;
        }
        if (status.fanGear > 10){
            status.fanGear=10;
        }
        return status;
    }
}
