/*
 * Builds a curtain status snapshot from a raw IoT status bean. It first fills the fields shared
 * with other devices (connection flag, version, sync timestamp, result code, reset flag), then the
 * curtain fields. Each numeric curtain field is read with a fallback value passed to parseInt.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.NonNull;

public class CurtainDeviceStatus extends DeviceStatus {

    public boolean hasTrip;

    public int state;

    public int direction;

    public int munualStartEnable;

    public int progress;


    public static CurtainDeviceStatus from(IotDeviceStatusBean iotStatus, DeviceConfigBean config) {
        // A null input gives a null result, not a default status, so callers must null-check.
        if (iotStatus == null)
            return null;

        CurtainDeviceStatus status = new CurtainDeviceStatus();

        /*
            common
         */
        status.connectState = "1".equals(getProperty(iotStatus, "connectState"));
        status.version = getProperty(iotStatus, "version");
        status.latestSyncTimestamp = parseLong(getProperty(iotStatus, "latestSyncTimestamp"), 0L);
        status.code = iotStatus.code;
        // 140101: device has been reset
        status.deviceReset = 140101 == iotStatus.code;

        /*
            curtain
         */
        status.hasTrip = "1".equals(getProperty(iotStatus, "hasTrip"));
        // The second argument is the fallback handed to parseInt for each property, for example 50
        // for progress and 3 for state.
        status.state = parseInt(getProperty(iotStatus, "state"), 3);
        status.direction = parseInt(getProperty(iotStatus, "direction"), 1);
        status.munualStartEnable = parseInt(getProperty(iotStatus, "munualStartEnable"), 1);
        status.progress = parseInt(getProperty(iotStatus, "progress"), 50);

        return status;
    }

    @NonNull
    @Override
    public String toString() {
        // Also prints inherited fields such as switchOn and the lastSet values, which from() never
        // assigns, so they show their inherited values.
        return "CurtainDeviceStatus{" +
                "hasTrip=" + hasTrip +
                ", state='" + state + '\'' +
                ", direction='" + direction + '\'' +
                ", munualStartEnable=" + munualStartEnable +
                ", progress=" + progress +
                ", connectState=" + connectState +
                ", switchOn=" + switchOn +
                ", version='" + version + '\'' +
                ", latestSyncTimestamp=" + latestSyncTimestamp +
                ", lastSetType=" + lastSetType +
                ", lastSetServerTime=" + lastSetServerTime +
                ", lastSetNativeTime=" + lastSetNativeTime +
                ", code=" + code +
                '}';
    }
}
