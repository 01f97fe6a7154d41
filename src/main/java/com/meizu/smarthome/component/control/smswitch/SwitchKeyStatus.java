/*
 * Holds the state of one switch key, which SwitchControlComponent reads to draw a button. It
 * records which slot the key fills, its own icon, name and room, an optional bound device, a mesh
 * address, a mode and an on/off flag. It is a plain mutable holder with no checks on the values
 * set.
 */
package com.meizu.smarthome.component.control.smswitch;

import com.meizu.smarthome.bean.DeviceInfo;

public class SwitchKeyStatus {
    private DeviceInfo boundDeviceInfo;
    /**
     * Starts at -1, so a status whose index was never set matches no button slot.
     */
    private int index = -1;
    private int keyIconIndex;
    private String keyName;
    private String keyRoomName;
    private long meshAddress;
    private int mode;
    private boolean switchOn;

    public DeviceInfo getBoundDeviceInfo() {
        return boundDeviceInfo;
    }

    public int getIndex() {
        return index;
    }

    public int getKeyIconIndex() {
        return keyIconIndex;
    }

    /**
     * Returns an empty string rather than null, here and for the room name.
     */
    public String getKeyName() {
        return keyName == null ? "" : keyName;
    }

    public String getKeyRoomName() {
        return keyRoomName == null ? "" : keyRoomName;
    }

    public long getMeshAddress() {
        return meshAddress;
    }

    public int getMode() {
        return mode;
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    public void setBoundDeviceInfo(DeviceInfo boundDeviceInfo) {
        this.boundDeviceInfo = boundDeviceInfo;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setKeyIconIndex(int keyIconIndex) {
        this.keyIconIndex = keyIconIndex;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setKeyRoomName(String keyRoomName) {
        this.keyRoomName = keyRoomName;
    }

    public void setMeshAddress(long meshAddress) {
        this.meshAddress = meshAddress;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSwitchOn(boolean switchOn) {
        this.switchOn = switchOn;
    }

    /**
     * Flips only the stored flag; nothing is sent or redrawn.
     */
    public void toggle() {
        switchOn = !switchOn;
    }
}
