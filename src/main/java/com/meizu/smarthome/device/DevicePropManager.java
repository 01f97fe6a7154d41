/*
 * Answers per-model capability questions from an IoT model code or a DeviceModel, using fixed
 * switch lists over IotName constants.
 */
package com.meizu.smarthome.device;

import android.text.TextUtils;

public class DevicePropManager {

    /**
     * Only the listed light codes and the gateway are set up over mesh; an empty or unlisted code
     * gives false.
     */
    public static boolean isNetConfigByMesh(String iotName) {
        if (TextUtils.isEmpty(iotName)) {
            return false;
        }
        switch (iotName) {
            //灯
            case IotName.LIGHT_23x1:
            case IotName.LIGHT_23x2:
            case IotName.LIGHT_23F4:
            case IotName.LIGHT_23x3:
            //网关
            case IotName.GATEWAY:
                return true;
            default:
                return false;
        }
    }

    /**
     * The default here is the opposite: an empty or unlisted code is taken to support group
     * addresses, and only switches, sensors and the gateway are excluded.
     */
    public static boolean isSupportGroupAddress(String iotName) {
        if (TextUtils.isEmpty(iotName)) {
            return true;
        }
        switch (iotName) {
            //开关、传感器、网关
            case IotName.SWITCH:
            case IotName.SWITCH_L:
            case IotName.SENSOR_T2N2:
            case IotName.SENSOR_T22N2:
            case IotName.SENSOR_T22N1:
            case IotName.SENSOR_22N1:
            case IotName.GATEWAY:
                return false;
            default:
                return true;
        }
    }

    /**
     * 暖气和窗帘不参与组控制，需要单独控制
     */
    public static boolean notControlByGroup(DeviceModel model) {
        return model == DeviceModel.HEATER || model == DeviceModel.CURTAIN;
    }
}
