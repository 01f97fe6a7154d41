/*
 * Numeric property identifiers for the mesh user-property messages. The message classes write the
 * id they target as a 2-byte little-endian field in their parameters. The gaps between values are
 * left unfilled, so a new id must not reuse an existing number.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

public interface MzMeshPropId {
    int MZ_MESH_LARGE_PROP_VALUES_ALL = 0;
    int MZ_MESH_LARGE_PROP_VALUES_STATIC = 1;
    int MZ_MESH_LARGE_PROP_VALUES_DYNAMIC = 2;
    int MZ_MESH_LARGE_PROP_VALUES_RC_LIST = 3;
    int MZ_MESH_LARGE_PROP_ADDR_LIST = 6;
    int MZ_MESH_PROP_GET_GATEWAY_INFO = 8;
    int MZ_MESH_PROP_SINGLE_GROUP_ADDR = 9;
    int MZ_MESH_PROP_UNSUB_GROUP_ADDR = 10;
    int MZ_MESH_PROP_GATEWAY_ADDR = 11;
    int MZ_MESH_PROP_SUB_GROUP_ADDR = 12;
    int MZ_MESH_PROP_GATEWAY_STARTED = 13;
    int MZ_MESH_PROP_RELAY_NODE_LIST = 14;
    int MZ_MESH_PROP_NET_CONFIG = 15;

    //OTA
    int MZ_MESH_PROP_OTA_PROGRESS = 20;
    int MZ_MESH_PROP_OTA_UPDATE = 21;
    int MZ_MESH_PROP_RESET = 22;
    //RC
    int MZ_MESH_PROP_REMOVE_RC = 23;
    //light
    int MZ_MESH_PROP_ONOFF = 24;
    int MZ_MESH_PROP_LIGHT = 25;
    int MZ_MESH_PROP_TEMPERATURE = 26;
    int MZ_MESH_PROP_GEAR_LIST = 27;
    int MZ_MESH_PROP_SETTING_FADE = 28;
    int MZ_MESH_PROP_SETTING_SWITCH_GEAR = 29;
    int MZ_MESH_PROP_GEAR_INDEX_TEMPERATURE = 37;
    int MZ_MESH_PROP_TOGGLE_LIGHT = 38;
    int MZ_MESH_PROP_PANEL_SET = 39;
    int MZ_MESH_PROP_IR_SWITCH = 40;
    int MZ_MESH_PROP_FAN_MODE = 41;
    int MZ_MESH_PROP_FAN_GEAR = 42;
    int MZ_MESH_PROP_FAN_ONOFF = 43;
    int MZ_MESH_PROP_PIR_STATE = 44;
    int MZ_MESH_PROP_PIR_SCAN_TIME = 45;
    int MZ_MESH_PROP_AUTO_DODGE_STATE = 46;
    int MZ_MESH_PROP_HEATER_STATE = 47;
    int MZ_MESH_PROP_AUTO_TEMPERATURE = 48;
    int MZ_MESH_PROP_BEEP_ONOFF = 49;
    int MZ_MESH_PROP_FUEL_CMD = 50;
    int MZ_MESH_PROP_ROOT_NODE = 51;
    /**
     * Written as the leading 2-byte field (0x34 0x00) of the LED set payloads, ahead of the id of
     * the property actually being changed.
     */
    int MZ_MESH_GROUP_CONTROL = 52;
    int MZ_MATTER_BRIDGE_SET = 59;
    /**
     * These two ids are written in hex: 0x003E is 62 and 0x0044 is 68, so both fall between
     * MZ_MATTER_BRIDGE_SET (59) and the bed ids starting at 69.
     */
    int MZ_MESH_PROP_FEATURE = 0x003E;
    int MZ_MESH_PROP_DEFAULT_POWER_STATE = 0x0044;
    //bed
    int MZ_MESH_PROP_BED_TIMER = 69;
    int MZ_MESH_PROP_BED_NIGHT_LIGHT = 70;
    int MZ_MESH_PROP_BED_LIGHT_SLEEP = 71;
    int MZ_MESH_PROP_BED_TIME_ADJUST = 72;
    int MZ_MESH_PROP_BED_BATTERY = 73;


}
