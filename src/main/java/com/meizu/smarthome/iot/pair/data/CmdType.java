/*
 * Integer codes for the cmd_t field of device commands and responses; UNKNOWN (-1) is what a
 * command holds until a factory sets its type.
 */
package com.meizu.smarthome.iot.pair.data;

public interface CmdType {
     int WIFI_CONFIG = 0;
    int LIGHT_ONOFF = 1;
    int LIGHT_COLOR_TEMPERATURE = 2;
    int LIGHT_BRIGHTNESS = 3;
    int LIGHT_TEMPERATURE_BRIGHTNESS = 4;
    int LIGHT_SET_GEARS = 5;
    int DEVICE_STATUS = 6;
    int LIGHT_RESET = 7;
    int LIGHT_OTA_UPGRADE = 8;
    int LIGHT_SET_CURRENT_GEAR = 9;

    int BIND_DEVICE = 100;

    int UNKNOWN = -1;
}
