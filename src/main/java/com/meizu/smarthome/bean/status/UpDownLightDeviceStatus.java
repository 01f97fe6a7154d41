/*
 * Holds the status of a lamp with separately switched upper and lower lights. from lets
 * DeviceStatus.from fill the base fields and then calls copy. copy reads the on flags and
 * brightness of both lights from device-info properties and derives switchOn. Subclasses reuse
 * copy and the two protected parsers after setting their own fields.
 */
package com.meizu.smarthome.bean.status;

import androidx.annotation.WorkerThread;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotMeshStatusBean;

import java.util.Objects;

public class UpDownLightDeviceStatus extends DeviceStatus {

    public boolean upperLightOn = false;
    public boolean downLightOn = false;
    public int upperBrightness = 100;
    public int downBrightness = 100;

    @WorkerThread
    public static DeviceStatus from(IotMeshStatusBean statusBean, DeviceInfo deviceInfo) {
        if (statusBean == null) {
            return null;
        }
        UpDownLightDeviceStatus status = DeviceStatus.from(statusBean, deviceInfo, new FloorTaskLampDeviceStatus());

        return copy(statusBean, status);
    }

    /**
     * Mutates and returns the passed object. switchOn is true when either light is on, and 100 is
     * passed as the default brightness.
     */
    public static DeviceStatus copy(IotMeshStatusBean statusBean, UpDownLightDeviceStatus status) {
        status.upperLightOn = parseBooleanValue(statusBean, "up_on");
        status.downLightOn = parseBooleanValue(statusBean, "down_on");
        status.upperBrightness = parseIntValue(statusBean, "up_bri", 100);
        status.downBrightness = parseIntValue(statusBean, "down_bri", 100);

        status.switchOn = status.downLightOn || status.upperLightOn;

        return status;
    }

    protected static boolean parseBooleanValue(IotMeshStatusBean statusBean, String propId) {
        // Only the exact string "1" is true; null, "0" and "1.0" are all false.
        return Objects.equals(statusBean.findDeviceInfoProperty(propId), "1");
    }

    protected static int parseIntValue(IotMeshStatusBean statusBean, String propId, int defaultValue) {
        return parseInt(statusBean.findDeviceInfoProperty(propId), defaultValue);
    }

}
