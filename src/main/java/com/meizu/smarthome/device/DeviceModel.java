/*
 * Maps device type strings onto a fixed set of device models from either of two inputs: a type tag
 * matching the constants' own values, or an IoT model code from IotName plus a virtual flag. Both
 * parsers fall back to LIGHT for empty or unrecognized input, so neither ever returns UNKNOWN or
 * null.
 */
package com.meizu.smarthome.device;

import android.text.TextUtils;

public enum DeviceModel {
    LIGHT("light"),
    FAN_LIGHT("fanLight"),
    CURTAIN("curtain"),
    DOOR_SENSOR("doorSensor"),
    BODY_SENSOR("bodySensor"),
    HEATER("heater"),
    GATEWAY("gateway"),
    SWITCH("switch"),
    OUTLET("outlet"),
    UP_DOWN_LIGHT("floorLight"),
    IR_REMOTE("irRemote"),
    UNKNOWN("UNKNOWN"),
    ;


    /**
     * The string getValue returns; parse maps each of these back to its own constant except
     * UNKNOWN, which falls to LIGHT.
     */
    private final String value;

    DeviceModel(String value) {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive: "floorLight" gives UP_DOWN_LIGHT, while "FloorLight"
     * or "UNKNOWN" reaches the default and gives LIGHT.
     */
    public static DeviceModel parse(String value) {
        if (TextUtils.isEmpty(value)) {
            return LIGHT;
        }
        switch (value) {
            case "fanLight":
                return FAN_LIGHT;
            case "curtain":
                return CURTAIN;
            case "doorSensor":
                return DOOR_SENSOR;
            case "bodySensor":
                return BODY_SENSOR;
            case "heater":
                return HEATER;
            case "gateway":
                return GATEWAY;
            case "switch":
                return SWITCH;
            case "outlet":
                return OUTLET;
            case "irRemote":
                return IR_REMOTE;
            case "floorLight":
                return UP_DOWN_LIGHT;
            case "light":
            default:
                return LIGHT;
        }
    }

    /**
     * The virtual flag is checked before the name, so any virtual device is IR_REMOTE even with an
     * empty name. Codes in none of the cases, such as LIGHT_23x1, become LIGHT.
     */
    public static DeviceModel parseByIotName(String iotName, boolean isVirtual) {
        if (isVirtual) {
            return IR_REMOTE;
        }
        if (TextUtils.isEmpty(iotName)) {
            return LIGHT;
        }
        switch (iotName) {
            case IotName.SENSOR_T22N1:
            case IotName.SENSOR_22N1:
                return DOOR_SENSOR;
            case IotName.SENSOR_T2N2:
            case IotName.SENSOR_T22N2:
                return BODY_SENSOR;
            case IotName.SWITCH:
            case IotName.SWITCH_L:
                return SWITCH;
            case IotName.OUTLET_21J9:
                return OUTLET;
            case IotName.HEATER_E3U1:
                return HEATER;
            case IotName.LIGHT_FAN:
            case IotName.LIGHT_23F4:
                return FAN_LIGHT;
            case IotName.GATEWAY:
                return GATEWAY;
            case IotName.CURTAIN:
                return CURTAIN;
            case IotName.GATEWAY_REMOTE:
                return IR_REMOTE;
            default:
                return LIGHT;
        }
    }

    public String getValue() {
        return value;
    }
}
