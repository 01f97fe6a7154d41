/*
 * Turns a mesh status report from a body-motion sensor into a status object. DeviceStatus.from
 * fills the shared fields, then four helpers read the lowBattery, human and dark flags and the
 * changeTime report time. Each flag is true only for the exact string "1", so a missing or other
 * value reads as false.
 */
package com.meizu.smarthome.bean.status;

import androidx.annotation.WorkerThread;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotMeshStatusBean;

import java.util.Objects;

/**
 * 人体传感器状态
 */
public class BodySensorStatus extends DeviceStatus {
    /**
     * Numeric counterparts of the "1" strings that the flag readers compare against.
     */
    public static final int ACTIVATED = 1;
    public static final int DARK = 1;

    /**
     * 电池状态
     * true 低电
     * false 正常
     */
    public boolean lowBattery;

    /**
     * 是否检测到
     * false 未检测到
     * true 检测到
     */
    public boolean activated;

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

        DeviceStatus state = DeviceStatus.from(property, info, new BodySensorStatus());
        BodySensorStatus status = (BodySensorStatus) state;
        status.lowBattery = getBatteryState(property);
        status.activated = getActivateState(property);
        status.dark = getLightState(property);
        status.changeTime = getReportTime(property);

        return state;
    }

    public static boolean getActivateState(IotMeshStatusBean status) {
        String value = status.findPropertyValue("human");
        return "1".equals(value);
    }

    public static boolean getBatteryState(IotMeshStatusBean status) {
        String value = status.findPropertyValue("lowBattery");
        return "1".equals(value);
    }

    /**
     * Integer division drops the milliseconds: 12,345,678 ms gives 12,345 s.
     */
    public static long getCurrentChangeSecondTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static boolean getLightState(IotMeshStatusBean status) {
        String value = status.findPropertyValue("dark");
        return "1".equals(value);
    }

    /**
     * Uses the reported changeTime in seconds, with the current time in seconds as the fallback
     * passed to parseLong.
     */
    public static long getReportTime(IotMeshStatusBean property) {
        return DeviceStatus.parseLong(
                property.findPropertyValue("changeTime"),
                getCurrentChangeSecondTime());
    }

    /**
     * Compares only the three flags. changeTime and the inherited fields are ignored, so two
     * reports at different times with the same flags are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BodySensorStatus status = (BodySensorStatus) o;
        return lowBattery == status.lowBattery &&
                activated == status.activated &&
                dark == status.dark;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lowBattery, activated, dark);
    }

    /**
     * Converts the stored seconds back to milliseconds, so 12,345 gives 12,345,000, with the
     * sub-second part already lost.
     */
    public long getCurrentChangeMillSecondTime() {
        return changeTime * 1000;
    }
}
