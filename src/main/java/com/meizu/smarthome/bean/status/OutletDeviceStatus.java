/*
 * Builds an outlet's status: DeviceStatus.from fills the shared fields into a new
 * OutletDeviceStatus, then memory is taken from the bean's getMemory. A null bean gives null.
 */
package com.meizu.smarthome.bean.status;

import androidx.annotation.WorkerThread;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotMeshStatusBean;

public class OutletDeviceStatus extends DeviceStatus{

    public boolean memory;

    @WorkerThread
    public static DeviceStatus from(IotMeshStatusBean statusBean, DeviceInfo deviceInfo) {
        if (statusBean == null) {
            return null;
        }
        OutletDeviceStatus deviceStatus = DeviceStatus.from(statusBean, deviceInfo, new OutletDeviceStatus());
        deviceStatus.memory = statusBean.getMemory();
        return deviceStatus;
    }
}
