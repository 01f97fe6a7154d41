/*
 * Extends the up/down light status with lamp extras: natural-light mode, focus mode and its
 * countdown, presence-sensing options and screen-off settings. These are parsed from named mesh
 * properties after DeviceStatus.from fills the shared fields. The result goes through
 * UpDownLightDeviceStatus.copy, whose return value is what callers receive.
 */
package com.meizu.smarthome.bean.status;

import androidx.annotation.WorkerThread;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotMeshStatusBean;

public class FloorTaskLampDeviceStatus extends UpDownLightDeviceStatus {
    /**
     * 自然光模式
     */
    public boolean autoLed = false;
    /**
     * 自然光模式类型
     */
    public int autoLedMode = 2;
    /**
     * 专注模式
     */
    public boolean focusMode = false;
    /**
     * 专注倒计时
     */
    public int focusRemainTime = 50;
    /**
     * 人体传感器
     */
    public boolean bodyReactive = false;
    /**
     * 没人自动关灯
     */
    public boolean bodyReactiveLed = false;
    /**
     * 人体传感器灵敏度
     */
    public int bodyReactiveDistance = 2;
    /**
     * 无人关灯时间
     */
    public int noBodyTime = 1;
    /**
     * 熄灭屏幕
     */
    public boolean screenClose = false;
    /**
     * 定时熄灭屏幕
     */
    public boolean timerScreenOff = false;
    /**
     * 定时熄灭屏幕时间
     */
    public String screenOffTime = "";


    @WorkerThread
    public static DeviceStatus from(IotMeshStatusBean property, DeviceInfo info) {
        if (property == null) {
            return null;
        }
        FloorTaskLampDeviceStatus status = (FloorTaskLampDeviceStatus) DeviceStatus.from(property, info, new FloorTaskLampDeviceStatus());
        status.autoLed = parseBooleanValue(property, "auto_led");
        // Fallbacks here can differ from the field initializers: auto_led_mode falls back to 1
        // though the field starts at 2, and focus_remain_time falls back to 55 though it starts at
        // 50.
        status.autoLedMode = parseIntValue(property, "auto_led_mode", 1);
        // Focus mode is on only when led_mode parses to 4. A missing led_mode uses 0 and so reads
        // as off.
        status.focusMode = parseIntValue(property, "led_mode", 0) == 4;
        status.focusRemainTime = parseIntValue(property, "focus_remain_time", 55);
        status.bodyReactive = parseBooleanValue(property, "body_reactive");
        status.bodyReactiveLed = parseBooleanValue(property, "body_reactive_led");
        status.bodyReactiveDistance = parseIntValue(property, "body_reactive_distance", 2);
        status.noBodyTime = parseIntValue(property, "no_body_time", 1);
        status.screenClose = parseBooleanValue(property, "screen_close");
        status.timerScreenOff = parseBooleanValue(property, "timer_screen_off");
        status.screenOffTime = property.findDeviceInfoProperty("screen_off_time");
        // switchOn is derived, true when either the down or the upper light is on.
        status.switchOn=status.downLightOn || status.upperLightOn;
        return UpDownLightDeviceStatus.copy(property,status);

    }

}
