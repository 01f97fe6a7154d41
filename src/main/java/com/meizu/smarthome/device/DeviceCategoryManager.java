/*
 * Static checks that sort a DeviceModel into device families by identity comparison against enum
 * constants, plus integer constants for mesh types. A null model makes every check return false.
 * FAN_LIGHT counts both as a fan light and as a light.
 */
package com.meizu.smarthome.device;

public class DeviceCategoryManager {

    public static final int MESH_GROUP_TYPE = 0x1;

    public static boolean isSensor(DeviceModel model) {
        return model == DeviceModel.BODY_SENSOR || model == DeviceModel.DOOR_SENSOR;
    }

    public static boolean isOutlet(DeviceModel model) {
        return model == DeviceModel.OUTLET;
    }

    public static boolean isHeater(DeviceModel model) {
        return model == DeviceModel.HEATER;
    }

    public static boolean isFanLight(DeviceModel model) {
        return model == DeviceModel.FAN_LIGHT;
    }

    public static boolean isLight(DeviceModel model) {
        return model == DeviceModel.LIGHT || model == DeviceModel.FAN_LIGHT;
    }

    public static boolean isUpDownLight(DeviceModel model) {
        return model == DeviceModel.UP_DOWN_LIGHT;
    }

    public static boolean isGateway(DeviceModel model) {
        return model == DeviceModel.GATEWAY;
    }

    public static boolean isSwitch(DeviceModel model) {
        return model == DeviceModel.SWITCH;
    }

    public static boolean isIrRemote(DeviceModel model) {
        return model == DeviceModel.IR_REMOTE;
    }

    /**
     * MESH_TYPE_BLE_WIFI has the same value, 0x1, as MESH_GROUP_TYPE, so an int alone can't tell
     * the two apart.
     */
    public static final int MESH_TYPE_BLE_WIFI = 0x1;
    public static final int MESH_TYPE_SINGLE_BLE_MESH = 0x2;
}
