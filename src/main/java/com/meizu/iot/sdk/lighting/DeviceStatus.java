/*
 * Holds one device's latest status reply as a DeviceCmdResponse and answers the bond and WiFi
 * questions from its status_value. Callers look instances up per device id through
 * DeviceStatusManager, which creates an empty one on first request. update then refreshes that
 * instance in place when a reply arrives.
 */
package com.meizu.iot.sdk.lighting;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.meizu.iot.sdk.lighting.device.data.DeviceCmd;
import com.meizu.iot.sdk.lighting.device.data.DeviceCmdResponse;

/**
 * 设备状态对象
 * 包含开关机状态和色温等状态信息
 */
@Keep
public final class DeviceStatus extends DeviceCmdResponse {

    DeviceStatus() {
        status_value = new StatusValue();
        // The gear array length comes from gear_support on the fresh StatusValue. Each slot is
        // filled with Gear(0, 0) so readers find no null entries, and with gear_support 0 the
        // array is simply empty.
        status_value.gear_list = new DeviceCmd.LightColorTemperatureGearsCmd.Gear[status_value.gear_support];

        for (int i = 0; i < status_value.gear_support; i++) {
            status_value.gear_list[i] = new DeviceCmd.LightColorTemperatureGearsCmd.Gear(0, 0);
        }
    }

    /**
     * 返回一个空的{@link DeviceStatus}对象
     * @return 空的{@link DeviceStatus}对象
     */
    public static DeviceStatus empty() {
        return new DeviceStatus();
    }

    /**
     * 获取设备对应的{@link DeviceStatus}对象
     * @param device 打开灯接口返回的设备对象
     * @return 设备对应的{@link DeviceStatus}对象，设备为null时返回null
     */
    public static DeviceStatus get(LightingDevice device) {
        return device != null ? get(device.getId()) : null;
    }

    /**
     * 获取设备对应的{@link DeviceStatus}对象
     * @param deviceId 设备的id
     * @return 设备对应的{@link DeviceStatus}对象，id为空时返回null
     */
    public static DeviceStatus get(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        // The manager creates and stores a new status when none exists, so a non-empty id never
        // yields null here.
        return DeviceStatusManager.getDeviceStatus(deviceId);
    }

    /**
     * 设备是否已绑定，已绑定的设备可直接控制
     * @return true 设备已绑定
     */
    public boolean isDeviceBond() {
        // Only the value 1 counts as bonded, and a null status_value, as left by a reply without
        // one, reads as false.
        return  status_value != null && status_value.bond_state == 1;
    }

    /**
     * 设备是否已进行过WiFi配置
     * @return true 设备已进行过WiFi配置
     */
    public boolean isWifiConfigured() {
        return  status_value != null && status_value.wifi_state == 1;
    }

    /**
     * 用更新的状态信息更新设备状态
     * @param deviceStatus 设备状态
     */
    public void update(DeviceCmdResponse deviceStatus) {
        if (deviceStatus != null) {
            this.cmd_t = deviceStatus.cmd_t;
            this.state = deviceStatus.state;

            // The reply's status_value is taken by reference, not copied. When that reply reports
            // gear support, its status field is reset to 0 in the shared object. A null argument
            // leaves everything unchanged.
            this.status_value = deviceStatus.status_value;
            if (null != status_value && status_value.gear_support > 0) {
                status_value.status = 0;
            }
        }
    }
}
