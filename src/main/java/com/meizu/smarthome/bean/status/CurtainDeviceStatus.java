/*
 * Builds a curtain motor's status from a cloud IotDeviceStatusBean rather than a mesh report,
 * reading each named property with getProperty and parsing it with a default. Shared fields such
 * as connection, version and sync time are set first, then the curtain-specific ones.
 * parseDeviceStatus and parseNetInfo run last, on the filled object.
 */
package com.meizu.smarthome.bean.status;

import androidx.annotation.NonNull;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotDeviceStatusBean;

public class CurtainDeviceStatus extends DeviceStatus {
    /**
     * 是否校准
     */
    public boolean hasTrip;
    /**
     * 开合状态 1关闭 2打开 3未知
     */
    public int state;
    /**
     * 电机开合方向 0反向 1正向
     */
    public int direction;

    /**
     * 手动模式是否开启 1开启
     */
    public int munualStartEnable;

    public int progress;

    public String schedule;

    public static CurtainDeviceStatus from(IotDeviceStatusBean property, DeviceConfigBean config) {
        if (property == null) {
            return null;
        }

        CurtainDeviceStatus status = new CurtainDeviceStatus();
        // Only the string "1" counts as connected; a missing property leaves connectState false.
        status.connectState = "1".equals(DeviceStatus.getProperty(property, "connectState"));
        status.version = DeviceStatus.getProperty(property, "version");
        status.latestSyncTimestamp = DeviceStatus.parseLong(DeviceStatus.getProperty(property, "latestSyncTimestamp"), 0L);
        // 140101 表示设备已重置
        status.deviceReset = 140101 == (status.code = property.code);
        status.hasTrip = "1".equals(DeviceStatus.getProperty(property, "hasTrip"));

        // Falls back to 3 (unknown, per the field note) when state cannot be parsed. Direction,
        // manual start and progress default to 1, 1 and 50.
        status.state = DeviceStatus.parseInt(getProperty(property, "state"),
                3);
        status.direction = DeviceStatus.parseInt(getProperty(property, "direction"),
                1);
        status.munualStartEnable = DeviceStatus.parseInt(getProperty(property, "munualStartEnable"),
                1);
        status.progress = DeviceStatus.parseInt(getProperty(property, "progress"),
                50);
        // Kept as the raw string; it is not parsed here.
        status.schedule = getProperty(property, "schedule");//周定时
        status.deviceId = property.deviceId;
        parseDeviceStatus(property, config, status);
        parseNetInfo(property, config, status);
        return status;
    }

    @NonNull
    @Override
    public String toString() {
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
