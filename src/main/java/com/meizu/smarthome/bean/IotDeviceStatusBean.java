/*
 * Raw device status: properties is a list of string key/value pairs scanned linearly by
 * DeviceStatus.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.List;
import java.util.Map;

@Keep
public class IotDeviceStatusBean {

    public String deviceId;
    public int code;
    public String message;

    public List<DeviceProperty> properties;

    /**
     * Filled lazily by DeviceStatus.getDeviceInfoProperty from the deviceInfo property and cached
     * here.
     */
    public Map<String, Object> deviceInfo;

    @Keep
    public static class DeviceProperty {
        public String key;
        public String value;
    }

    @Keep
    public static class GearBean {
        public int temperature;
        public int brightness;
    }
}
