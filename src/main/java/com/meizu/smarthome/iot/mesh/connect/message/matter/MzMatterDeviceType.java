/*
 * Named integer codes for endpoint device kinds. Fields in an interface are implicitly public,
 * static and final, so the modifiers written here change nothing. Every value lies between 0x0002
 * and 0x000b.
 */
package com.meizu.smarthome.iot.mesh.connect.message.matter;

public interface MzMatterDeviceType {
    static final int MZ_ENDPOINT_DEVICE_TYPE_BOOLSTAT_SENSOR = 0x0009;  //BooleanSateSensor
    static final int MZ_ENDPOINT_DEVICE_TYPE_CURTAIN = 0x000a;          //Curtain
    static final int MZ_ENDPOINT_DEVICE_TYPE_EVENT_PANEL = 0x000b;


    static final int MZ_ENDPOINT_DEVICE_TYPE_ONOFF_PANEL = 0x0002;
    static final int MZ_ENDPOINT_DEVICE_TYPE_BRI_LED = 0x0003;
    static final int MZ_ENDPOINT_DEVICE_TYPE_BRI_HEATER = 0x0004;
    static final int MZ_ENDPOINT_DEVICE_TYPE_TEMP_LED = 0x0005;
    static final int MZ_ENDPOINT_DEVICE_TYPE_ONOFF_OUTLET = 0x0006;


    static final int MZ_ENDPOINT_DEVICE_TYPE_THERMOSTAT_HEATER = 0x0007;
}
