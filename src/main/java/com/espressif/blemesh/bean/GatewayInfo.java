/*
 * Holds one gateway device's MAC, type, signal strength and an address value, and can cross
 * Android component boundaries as a Parcelable. Identity rests on the MAC alone, so equals and
 * hashCode treat two instances with the same MAC as one even when their rssi or type differ. A set
 * or map can therefore keep one entry per device while its readings change. The write order in
 * writeToParcel and the read order in the Parcel constructor must stay identical.
 */
package com.espressif.blemesh.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class GatewayInfo implements Parcelable {
    //device mac
    private String mac;
    //device deviceType
    private int deviceType;
    //rssi
    private int rssi;

    /**
     * Starts at -1 and keeps that value until setAddress is called. It is also written to the
     * Parcel, so a restored copy keeps it.
     */
    private long address = -1;

    /**
     * Argument order is mac, rssi, deviceType, which differs from the order used for parceling.
     */
    public GatewayInfo(String mac, int rssi, int deviceType) {
        this.mac = mac;
        this.rssi = rssi;
        this.deviceType = deviceType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || GatewayInfo.class != obj.getClass()) {
            return false;
        }
        GatewayInfo deviceInfo = (GatewayInfo) obj;
        return Objects.equals(mac, deviceInfo.mac);
    }

    public long getAddress() {
        return address;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mac);
    }

    public void setAddress(long address) {
        this.address = address;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "GatewayInfo{" +
                "deviceType=" + deviceType +
                ", mac='" + mac + '\'' +
                ", rssi=" + rssi +
                ", address=" + address +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields go out as int, String, int, long, and the Parcel constructor reads them back in
     * exactly this sequence. Adding or reordering a field means changing both places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.deviceType);
        dest.writeString(this.mac);
        dest.writeInt(this.rssi);
        dest.writeLong(this.address);
    }

    public static final Creator<GatewayInfo> CREATOR = new Creator<GatewayInfo>() {
        @Override
        public GatewayInfo createFromParcel(Parcel source) {
            return new GatewayInfo(source);
        }

        @Override
        public GatewayInfo[] newArray(int size) {
            return new GatewayInfo[size];
        }
    };

    protected GatewayInfo(Parcel in) {
        this.deviceType = in.readInt();
        this.mac = in.readString();
        this.rssi = in.readInt();
        this.address = in.readLong();
    }
}
