/*
 * Picks the OTA prepare, start and end flag values from the shared static sCurType. When it equals
 * OTA_TYPE_BLE the getters return the 0xFF0x values, otherwise the 0xAB1x constants, so sCurType
 * must be set before the flags are read.
 */
package com.meizu.smarthome.telink.util;

public class KvBleUtil {

    private static final int OTA_PREPARE = 0xAB10;
    private static final int OTA_START = 0xAB11;
    private static final int OTA_END = 0xAB12;
    /**
     * Any value other than 1 makes the getters return the mesh constants.
     */
    public  static int sCurType = 1;//1：ble，2：mesh
    public static final int OTA_TYPE_MESH = 2;
    public static final int OTA_TYPE_BLE = 1;

    public static int getOtaStartFlag() {
        return isOtaBle() ? 0xFF01 : OTA_START;
    }

    public static int getOtaPrepareFlag() {
        return isOtaBle() ? 0xFF00 : OTA_PREPARE;
    }

    public static int getOtaEndFlag() {
        return isOtaBle() ? 0xFF02 : OTA_END;
    }

    private static boolean isOtaBle() {
        return OTA_TYPE_BLE == sCurType;
    }
}
