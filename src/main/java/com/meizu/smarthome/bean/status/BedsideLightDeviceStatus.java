/*
 * Status for a light with a battery: DeviceStatus.from fills the shared mesh fields, and the
 * battery details are then handed to MeshInfoParser.
 */
package com.meizu.smarthome.bean.status;

import androidx.annotation.WorkerThread;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotMeshStatusBean;
import com.meizu.smarthome.manager.mesh.MeshInfoParser;

public class BedsideLightDeviceStatus extends DeviceStatus {
    /**
     * 电池电量
     */
    public int battery;
    public boolean charging;
    /**
     * 充电指示灯控制状态
     */
    public boolean chargeIndicator;


    @WorkerThread
    public static DeviceStatus from(IotMeshStatusBean property, DeviceInfo info) {
        if (property == null) {
            return null;
        }

        // The cast expects DeviceStatus.from to return a BedsideLightDeviceStatus. getBatteryState
        // then runs on that returned object and its meshInfo.
        BedsideLightDeviceStatus baby = (BedsideLightDeviceStatus) DeviceStatus.from(property, info,
                new BedsideLightDeviceStatus());
        MeshInfoParser.getBatteryState(baby, baby.meshInfo);
        return baby;
    }
}
