/*
 * Converts a door sensor's mesh status report into a status object. DeviceStatus.from fills the
 * shared fields, then helpers read the lowBattery, doorOpen and dark flags and the changeTime
 * report time in seconds. Each flag is true only when its property is exactly "1"; absent or other
 * values give false.
 */
package com.meizu.smarthome.bean.status;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotMeshStatusBean;

/**
 * 门磁状态
 */
public class DoorSensorStatus extends DeviceStatus {
    /**
     * Numeric forms of the door and light states. The flag readers below compare strings rather
     * than these constants.
     */
    public static final int DOOR_CLOSE = 0;
    public static final int DOOR_OPEN = 1;

    public static final int BRIGHTNESS = 0;
    public static final int DARK = 1;
    /**
     * 电池状态
     * true 低电
     * false 正常
     */
    public boolean lowBattery;

    /**
     * 门磁状态
     * false 关闭
     * true 打开
     */
    public boolean doorOpen;

    /**
     * 环境光状态
     * false 正常光线
     * true 暗
     */
    public boolean dark;

    public long changeTime;

    @WorkerThread
    public static DeviceStatus from(IotMeshStatusBean property, DeviceInfo info) {
        if (property == null) {
            return null;
        }

        // The cast to DoorSensorStatus expects DeviceStatus.from to return an object of that type.
        DeviceStatus state = DeviceStatus.from(property, info, new DoorSensorStatus());
        DoorSensorStatus status = (DoorSensorStatus) state;
        status.lowBattery = getBatteryState(property);
        status.doorOpen = getDoorState(property);
        status.dark = getLightState(property);
        status.changeTime = getReportTime(property);

        return state;
    }

    public static boolean getBatteryState(IotMeshStatusBean status) {
        String value = status.findPropertyValue("lowBattery");
        return "1".equals(value);
    }

    public static boolean getDoorState(IotMeshStatusBean status) {
        String value = status.findPropertyValue("doorOpen");
        return "1".equals(value);
    }

    public static boolean getLightState(IotMeshStatusBean status) {
        String value = status.findPropertyValue("dark");
        return "1".equals(value);
    }

    /**
     * Reads changeTime in seconds, with the current time in seconds as the fallback passed to
     * parseLong when the report lacks it.
     */
    public static long getReportTime(IotMeshStatusBean property) {
        return DeviceStatus.parseLong(
                property.findPropertyValue("changeTime"),
                getCurrentChangeSecondTime());
    }

    public static long getCurrentChangeSecondTime() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Seconds to milliseconds: changeTime 1,500 gives 1,500,000.
     */
    public long getCurrentChangeMillSecondTime() {
        return changeTime * 1000;
    }

    @NonNull
    @Override
    public String toString() {
        // Prefixes the inherited toString, then lists the sensor fields.
        return "DoorSensorStatus{" +
                super.toString() +
                ",lowBattery=" + lowBattery +
                ", dark=" + dark +
                ", doorOpen=" + doorOpen +
                ", changeTime=" + changeTime +
                "}";
    }
}
