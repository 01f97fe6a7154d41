/*
 * Keeps one DeviceStatus per device id in a static map and guards the map by synchronizing on the
 * map itself. A status is created lazily on first lookup, replaced or removed explicitly, dropped
 * on disconnect, and updated in place when a reply arrives. So a disconnected device starts again
 * from an empty status on its next lookup.
 */
package com.meizu.iot.sdk.lighting;

import android.text.TextUtils;

import com.meizu.iot.sdk.MLog;
import com.meizu.iot.sdk.lighting.device.data.DeviceCmdResponse;

import java.util.HashMap;

/**
 * 设备状态管理器，管理多个设备的状态
 */
public final class DeviceStatusManager {
    static final HashMap<String, DeviceStatus> STATUS_MAP = new HashMap<>();

    private DeviceStatusManager() {}

    /**
     * 添加或移除设备状态对象
     * @param device 灯设备
     * @param deviceStatus 设备状态对象
     */
    public static void addDeviceStatus(LightingDevice device, DeviceStatus deviceStatus) {
        if (device == null) {
            return;
        }
        synchronized (STATUS_MAP) {
            // A null status removes the entry instead of storing null, so no code here puts a null
            // value into the map.
            if (deviceStatus == null) {
                STATUS_MAP.remove(device.getId());
                MLog.d("removeDeviceStatus() device@" + device.getId());
            } else {
                STATUS_MAP.put(device.getId(), deviceStatus);
                MLog.d("addDeviceStatus()  device@" + device.getId());
            }
        }
    }

    /**
     * 获取设备的状态信息
     * 在设备连接成功之前获取的状态为空状态，无任何状态信息
     * @param deviceId 设备id
     * @return 设备对应的{@link DeviceStatus}对象
     */
    static DeviceStatus getDeviceStatus(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        synchronized (STATUS_MAP) {
            DeviceStatus deviceStatus = STATUS_MAP.get(deviceId);
            //若设备不存在则创建
            if (deviceStatus == null) {
                // Only an empty id gives null. Any other id gets an entry that stays until it is
                // removed or the device disconnects.
                deviceStatus = new DeviceStatus();
                MLog.d("getDeviceStatus() create DeviceStatus");
                STATUS_MAP.put(deviceId, deviceStatus);
            }
            return deviceStatus;
        }
    }

    /**
     * 设备断开连接时移除设备状态对象
     * @param device 灯设备
     */
    static void onDeviceDisconnected(LightingDevice device) {
        if (device == null) {
            MLog.d("onDeviceDisconnected() device is null");
            return;
        }
        MLog.d("onDeviceDisconnected() device@" + device.getId());
        synchronized (STATUS_MAP) {
            DeviceStatus deviceStatus = STATUS_MAP.get(device.getId());
            if (deviceStatus != null) {
                STATUS_MAP.remove(device.getId());
            }
        }
    }

    /**
     * 接收到设备发送的状态信息，更新设备状态
     * @param device 灯设备
     * @param cmdResponse 设备消息
     */
    static void onReceiveDeviceStatus(LightingDevice device, DeviceCmdResponse cmdResponse) {
        if (device == null) {
            MLog.d("onReceiveDeviceStatus() device is null");
            return;
        }
        synchronized (STATUS_MAP) {
            // Lookup and update run under one lock, so no other map user sees the entry between
            // creation and update, and Java lets getDeviceStatus re-enter the same monitor. A null
            // response still creates the entry, but update ignores it.
            getDeviceStatus(device.getId()).update(cmdResponse);
        }
        MLog.d("onReceiveDeviceStatus() device@" + device.getId() + " resp success? "
                + (cmdResponse == null ? "null" : String.valueOf(cmdResponse.isSuccess())));
    }
}
