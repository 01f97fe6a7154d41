/*
 * Reports whether a device, by exact iot name, is in the fixed two-entry list that supports HTTP
 * OTA.
 */
package com.meizu.smarthome.manager;

import java.util.Arrays;
import java.util.List;

public class DevicePropertyManager {
    private static final List<String> HTTP_OTA_NAME = Arrays.asList("M2W1","21J9");

    /**
     * 是否支持http ota
     */
    public static boolean isSupportHttpOta(String iotName) {
        return HTTP_OTA_NAME.contains(iotName);
    }
}
