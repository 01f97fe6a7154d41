/*
 * Classifies a device by its iot name: each check is an exact, case-sensitive match against one
 * literal or a fixed list, and a null name matches nothing.
 */
package com.meizu.smarthome.manager;

import java.util.Arrays;
import java.util.List;

public class DeviceCategoryManager {

    /**
     * Fixed-size list from Arrays.asList; isLight does a linear contains over these entries.
     */
    private static final List<String> LIGHT_IOT_NAMES = Arrays.asList("20X1", "21Q1", "22Q1",
        "21O1", "21O2", "22T2", "21P1", "21P2", "21P3", "21A1", "21G1", "21G2", "21F1", "22Z1",
        "T2P3", "T2P4", "T2P5", "T2P6", "T2P8", "T2PA", "T2PB", "T2PC", "T2PD","T2T2","T2S2","T2G2");
    private static final List<String> SWITCH_IOT_NAMES = Arrays.asList("21J8", "21JD");
    /**
     * Both literals tested by isBodySensor and isDoorSensor are in this list, so isSensor is true
     * for either of them.
     */
    private static final List<String> SENSOR_IOT_NAMES = Arrays.asList("22N1", "T2N2");

    public static boolean isBodySensor(String iotName) {
        return "T2N2".equals(iotName);
    }

    public static boolean isCurtain(String iotName) {
        return "21L1".equals(iotName);
    }

    public static boolean isDoorSensor(String iotName) {
        return "22N1".equals(iotName);
    }

    public static boolean isGateway(String iotName) {
        return "M2W1".equals(iotName);
    }

    public static boolean isLight(String iotName) {
        return LIGHT_IOT_NAMES.contains(iotName);
    }

    public static boolean isOutlet(String iotName) {
        return "21J9".equals(iotName);
    }

    public static boolean isSensor(String iotName) {
        return SENSOR_IOT_NAMES.contains(iotName);
    }

    public static boolean isSwitch(String iotName) {
        return SWITCH_IOT_NAMES.contains(iotName);
    }

}
