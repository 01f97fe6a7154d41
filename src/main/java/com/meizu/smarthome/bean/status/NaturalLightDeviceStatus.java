/*
 * Extends the up/down light status with sleep-aid and wake-up schedules and a wall-switch LED
 * flag. from lets DeviceStatus.from fill the base fields. It then reads each schedule setting from
 * device-info properties through the inherited parseBooleanValue and parseIntValue helpers,
 * passing a default for each integer. Finally it hands the object to copy, so the upper and lower
 * light fields and switchOn are filled as in the parent class.
 */
package com.meizu.smarthome.bean.status;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotMeshStatusBean;

public class NaturalLightDeviceStatus extends UpDownLightDeviceStatus {

    // 助眠
    public boolean sleepAidEnable = false;
    public boolean sleepAidActive = false;
    /**
     * Finish times are minutes of the day: 1320 = 22 * 60.
     */
    public int sleepAidFinishTime = 1320; //22:00
    public int sleepAidDuration = 30;
    public int sleepAidStartBrightness = 100;
    public int sleepAidRepeatDay = 0;

    // 唤醒
    public boolean wakeUpEnable = false;
    public boolean wakeUpActive = false;
    /**
     * from passes 420 (7 * 60) as the wkFT default, so this initial value only holds until from
     * runs.
     */
    public int wakeUpFinishTime = 1320; //22:00
    public int wakeUpDuration = 30;
    public int wakeUpTargetBrightness = 100;
    public int wakeUpRepeatDay = 0;

    public boolean wallStateSwitch = false;

    @WorkerThread
    public static DeviceStatus from(IotMeshStatusBean statusBean, DeviceInfo deviceInfo) {
        if (statusBean == null) {
            return null;
        }
        NaturalLightDeviceStatus status = DeviceStatus.from(statusBean, deviceInfo, new NaturalLightDeviceStatus());

        // Each boolean flag is true only when its property equals "1" exactly.
        status.sleepAidEnable = parseBooleanValue(statusBean, "aidOn");
        status.sleepAidActive = parseBooleanValue(statusBean, "aidActive");
        status.sleepAidDuration = parseIntValue(statusBean, "aidT", 30);
        status.sleepAidFinishTime = parseIntValue(statusBean, "aidFT", 22 * 60);
        status.sleepAidStartBrightness = parseIntValue(statusBean, "aidBri", 100);
        status.sleepAidRepeatDay = parseIntValue(statusBean, "aidWeek", 0);

        status.wakeUpEnable = parseBooleanValue(statusBean, "wkOn");
        status.wakeUpActive = parseBooleanValue(statusBean, "wkActive");
        status.wakeUpDuration = parseIntValue(statusBean, "wkT", 30);
        status.wakeUpFinishTime = parseIntValue(statusBean, "wkFT", 7 * 60);
        status.wakeUpTargetBrightness = parseIntValue(statusBean, "wkBri", 100);
        status.wakeUpRepeatDay = parseIntValue(statusBean, "wkWeek", 0);

        status.wallStateSwitch = parseBooleanValue(statusBean,"sw_led");

        status.switchOn = status.downLightOn || status.upperLightOn;

        // copy reads up_on, down_on and both brightness values, recomputes switchOn from them and
        // returns this same object.
        return copy(statusBean, status);
    }

    @NonNull
    @Override
    public String toString() {
        return "NaturalLightDeviceStatus{" +
                "sleepAidEnable=" + sleepAidEnable +
                ", sleepAidActive=" + sleepAidActive +
                ", sleepAidFinishTime=" + sleepAidFinishTime +
                ", sleepAidDuration=" + sleepAidDuration +
                ", \nsleepAidStartBrightness=" + sleepAidStartBrightness +
                ", sleepAidRepeatDay=" + sleepAidRepeatDay +
                ", wakeUpEnable=" + wakeUpEnable +
                ", wakeUpActive=" + wakeUpActive +
                ", wakeUpFinishTime=" + wakeUpFinishTime +
                ", \nwakeUpDuration=" + wakeUpDuration +
                ", wakeUpTargetBrightness=" + wakeUpTargetBrightness +
                ", wakeUpRepeatDay=" + wakeUpRepeatDay +
                ", wallStateSwitch=" + wallStateSwitch +
                '}';
    }
}
