/*
 * Holds the hardware model codes as string constants, the keys that DeviceModel.parseByIotName and
 * DevicePropManager match with exact, case-sensitive switch cases. The values mix upper and lower
 * case, so a code read from elsewhere must match a constant's case exactly to be recognized.
 */
package com.meizu.smarthome.device;

public interface IotName {

    /**
     * These three codes, together with LIGHT_23F4, are the lights that
     * DevicePropManager.isNetConfigByMesh marks for mesh setup.
     */
    String LIGHT_23x1 = "23x1";
    String LIGHT_23x2 = "23x2";
    String LIGHT_23x3 = "23x3";
    //风扇灯
    String LIGHT_23F4 = "23f4";
    String LIGHT_LED_BULB = "22Q1";
    String LIGHT_T2T3 = "T2T3";
    String LIGHT_T2T2 = "T2T2";
    String LIGHT_BEDSIDE = "T25N";

    String LIGHT_STRIP = "21P3";
    String LIGHT_DROP = "21A1";
    String LIGHT_TRACK = "21G1";
    String LIGHT_TRACK_2 = "21G2";
    String LIGHT_BULB = "21Q1";
    String LIGHT_DOWN = "21P1";
    String LIGHT_LED_DOWN = "21O1";
    String LIGHT_LED_DOWN_2 = "21O2";
    String LIGHT_LED_DOWN_3 = "22T2";
    String LIGHT_SPOT = "21P2";
    String LIGHT_DROP2 = "24a2";
    String LIGHT_DROP3 = "25A1";
    String LIGHT_NATURAL = "25b1";
    String LIGHT_TABLE = "22Z1";
    String LIGHT_CEILING = "20X1";
    //风扇灯
    String LIGHT_FAN = "21F1";
    String LIGHT_T2G2 = "T2G2";

    String LIGHT_E3B1 = "E3B1";

    String LIGHT_T3D2 = "r3p3";
    String LIGHT_T2S2 = "T2S2";
    String LIGHT_T2S5 = "T2S5";
    String LIGHT_T2P3 = "T2P3";
    String LIGHT_T2P4 = "T2P4";
    String LIGHT_T2P5 = "T2P5";
    String LIGHT_T2P8 = "T2P8";
    String LIGHT_T2PA = "T2PA";
    String LIGHT_T2PB = "T2PB";
    String LIGHT_T2PC = "T2PC";
    String LIGHT_T2PD = "T2PD";
    String LIGHT_T2P6 = "T2P6";
    String LIGHT_FLOOR_TASK_LAMP = "e4z3";
    String LIGHT_23T2 = "23T2";

    /**
     * This code maps to the CURTAIN model, which notControlByGroup keeps out of group control.
     */
    String CURTAIN = "21L1";

    String SWITCH = "21J8";
    String SWITCH_L = "21JD";

    String SENSOR_22N1 = "22N1";
    String SENSOR_T22N1 = "T22N1";
    String SENSOR_T22N2 = "T22N2";
    String SENSOR_T2N2 = "T2N2";

    String OUTLET_21J9 = "21J9";
    String HEATER_E3U1 = "E3U1";

    String GATEWAY = "M2W1";
    /**
     * The gateway code with a suffix; parseByIotName maps it to IR_REMOTE, while the bare GATEWAY
     * code maps to GATEWAY.
     */
    String GATEWAY_REMOTE = "M2W1_RM";

}
