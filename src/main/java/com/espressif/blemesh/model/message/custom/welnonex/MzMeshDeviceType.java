/*
 * Integer device-type codes, one per kind of mesh device, numbered 1 through 10 without gaps; the
 * two sensor codes, 8 and 10, are not adjacent.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

public interface MzMeshDeviceType {

    /**
     * led
     */
    int MZ_DEVICE_TYPE_LED = 1;

    int MZ_DEVICE_TYPE_CURTAIN = 2;

    int MZ_DEVICE_TYPE_PANEL = 3;

    int MZ_DEVICE_TYPE_FAN_LIGHT = 4;

    int MZ_DEVICE_TYPE_CEILING_LAMP = 5;

    int MZ_DEVICE_TYPE_OUTLET = 6;

    int MZ_DEVICE_TYPE_HEATER = 7;

    int MZ_DEVICE_TYPE_T22N1_M1_SENSOR = 8;

    int MZ_DEVICE_TYPE_DESK_LAMP = 9;

    int MZ_DEVICE_TYPE_T22N1_D1_SENSOR = 10;
}
