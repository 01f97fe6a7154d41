/*
 * Holds one key of a switch panel (panel address and serial, key position, relay flag, label, icon
 * and room) and lets Android pass it between components as a Parcel. writeToParcel and the Parcel
 * constructor handle the eight fields in one fixed order, and CREATOR rebuilds instances through
 * that constructor.
 */
package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SwitchPanelInfo implements Parcelable {
    /**
     * index 0-5 第几路
     * addr是面板主地址
     * mac是面板主设备序列号
     */
    private int mode;
    private long addr;
    private String mac = "";
    /**
     * Starts at -1, outside the 0–5 range, until setIndex or a Parcel supplies a value.
     */
    private int index = -1;
    private boolean relay;
    private String keyName = "";
    private int iconIndex;
    // 面板设备关联的房间
    private long roomId;

    public SwitchPanelInfo() {
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getAddr() {
        return addr;
    }

    public void setAddr(long addr) {
        this.addr = addr;
    }


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isRelay() {
        return relay;
    }

    public void setRelay(boolean relay) {
        this.relay = relay;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public long getRoomId() {
        return roomId;
    }

    /**
     * Upper-cases the stored serial on every read, so "ab12" comes back as "AB12". A null, which
     * setMac or a Parcel can store, is returned as an empty string.
     */
    public String getMac() {
        return mac != null ? mac.toUpperCase() : "";
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        // Shows only mode, addr and mac. Index, relay, key name, icon and room are left out.
        return "SwitchPanelInfo{" +
                "mode=" + mode +
                ", addr=" + addr +
                ", mac='" + mac +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * The order here (mode, addr, mac, index, relay, keyName, iconIndex, roomId) must match the
     * Parcel constructor exactly, because Parcel values carry no names. A new field must go at the
     * same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode);
        dest.writeLong(this.addr);
        dest.writeString(this.mac);
        dest.writeInt(this.index);
        dest.writeInt(this.relay ? 1 : 0);
        dest.writeString(this.keyName);
        dest.writeInt(this.iconIndex);
        dest.writeLong(this.roomId);
    }

    protected SwitchPanelInfo(Parcel in) {
        this.mode = in.readInt();
        this.addr = in.readLong();
        this.mac = in.readString();
        this.index = in.readInt();
        this.relay = in.readInt() == 1;
        this.keyName = in.readString();
        this.iconIndex = in.readInt();
        this.roomId = in.readLong();
    }

    public static final Creator<SwitchPanelInfo> CREATOR = new Creator<SwitchPanelInfo>() {
        @Override
        public SwitchPanelInfo createFromParcel(Parcel source) {
            return new SwitchPanelInfo(source);
        }

        @Override
        public SwitchPanelInfo[] newArray(int size) {
            return new SwitchPanelInfo[size];
        }
    };
}
