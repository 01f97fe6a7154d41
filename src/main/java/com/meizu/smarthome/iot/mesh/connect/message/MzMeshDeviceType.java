/*
 * Integer codes for mesh device types, running from 1 through 11 without gaps, read by name
 * wherever a device type is compared or stored.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

public interface MzMeshDeviceType {
    /**
     * The first five codes are written in hex and the rest in decimal, but all eleven are plain
     * consecutive ints, so no two types share a code.
     */
    int MZ_DEVICE_TYPE_LED = 0x01;
    int MZ_DEVICE_TYPE_CURTAIN = 0x02;
    int MZ_DEVICE_TYPE_PANEL = 0x03;
    int MZ_DEVICE_TYPE_FAN_LIGHT = 0x04;
    int MZ_DEVICE_TYPE_CEILING_LAMP = 0x05;

    /** 物联插座 - Mesh */
    int MZ_DEVICE_TYPE_OUTLET = 6;

    /** 取暖器 - Mesh */
    int MZ_DEVICE_TYPE_HEATER = 7;

    /** T22N1-M1传感器 */
    int MZ_DEVICE_TYPE_T22N1_M1_SENSOR = 8;

    /** 桌面台灯 */
    int MZ_DEVICE_TYPE_DESK_LAMP = 9;

    /** T22N1-D1传感器 */
    int MZ_DEVICE_TYPE_T22N1_D1_SENSOR = 10;

    /** 网关Mesh */
    int MZ_DEVICE_TYPE_GATEWAY = 11;
}
