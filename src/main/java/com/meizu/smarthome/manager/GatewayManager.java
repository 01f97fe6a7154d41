package com.meizu.smarthome.manager;

import com.meizu.smarthome.bean.DeviceInfo;

public class GatewayManager {

    public static boolean isGateway(String iotName) {
        return DeviceCategoryManager.isGateway(iotName);
    }

    /**
     * Whether the gateway's firmware can send infrared codes: such firmware reports the irSwitch
     * property (see DeviceStatus.isSupportIrSwitch). Unknown status counts as not supported.
     */
    public static boolean isSupportIrEmit(DeviceInfo deviceInfo) {
        return deviceInfo != null && deviceInfo.status != null && deviceInfo.status.isSupportIrSwitch;
    }
}
