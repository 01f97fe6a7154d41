/*
 * Holds one device's identity, type, model, room and status, and decides from its fields whether
 * the device is controlled as a group. equals and hashCode compare the same thirteen fields and
 * leave status out.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.device.DevicePropManager;

import java.util.Objects;

@Keep
public class DeviceInfo {

    public String iotDeviceId;
    public String deviceId;
    public String deviceType;
    public String deviceName;
    /**
     * Starts as DeviceModel.UNKNOWN rather than null.
     */
    public DeviceModel deviceModel = DeviceModel.UNKNOWN;
    public String iotName;
    public String productId;
    public long roomId;
    public String room;
    public boolean isGroup;
    public boolean isIrRemote;
    public String model;
    public long lastModifyAt;
    /**
     * Left out of equals and hashCode, so two infos differing only in status compare equal.
     */
    public DeviceStatus status;

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceType() {
        // Returns -1 when deviceType is null or not a number, after printing the stack trace; "12"
        // gives 12.
        int devcieType = -1;
        try {
            devcieType = Integer.parseInt(deviceType);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return devcieType;
    }

    public boolean isControlByGroup() {
        // True only for a group whose model DevicePropManager.notControlByGroup does not exclude;
        // a non-group device always gives false.
        return isGroup && !DevicePropManager.notControlByGroup(deviceModel);
    }

    @NonNull
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "iotDeviceId='" + iotDeviceId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", iotName='" + iotName + '\'' +
                ", productId='" + productId + '\'' +
                ", roomId=" + roomId +
                ", room='" + room + '\'' +
                ", isGroup=" + isGroup +
                ", isIrRemote=" + isIrRemote +
                ", model=" + model +
                ", lastModifyAt=" + lastModifyAt +
                ", status=" + status +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance such as AddDeviceItem never
        // equals a plain DeviceInfo with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceInfo that = (DeviceInfo) o;
        return roomId == that.roomId && isGroup == that.isGroup && isIrRemote == that.isIrRemote && lastModifyAt == that.lastModifyAt &&
                Objects.equals(iotDeviceId, that.iotDeviceId) &&
                Objects.equals(deviceId, that.deviceId) && Objects.equals(deviceType, that.deviceType) && Objects.equals(deviceName, that.deviceName) && Objects.equals(iotName, that.iotName) && Objects.equals(productId, that.productId) && Objects.equals(room, that.room) && Objects.equals(model, that.model) && Objects.equals(deviceModel, that.deviceModel);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping equal objects on equal hashes.
        return Objects.hash(iotDeviceId, deviceId, deviceType, deviceName, iotName, productId, roomId, room, isGroup, isIrRemote, model, deviceModel, lastModifyAt);
    }
}
