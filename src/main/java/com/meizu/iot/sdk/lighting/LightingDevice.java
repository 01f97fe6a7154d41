/*
 * Carries a lighting device's identity and scan data. An instance is built from an M-Link device
 * by from or set up with chained setters, and travels between Android components as a Parcelable.
 * Two instances are equal when both id and address match, and hashCode uses the same pair.
 */
package com.meizu.iot.sdk.lighting;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.meizu.mlink.sdk.MLinkDevice;

import java.util.Objects;

/**
 * 灯光设备对象，包含设备的id、名称、类型等信息
 */
@Keep
public class LightingDevice implements Parcelable {
    private String id;
    private String address;
    private String name;
    private int type;
    private boolean isBonded = false;
    private byte[] scanRecord;

    public LightingDevice() {

    }

    /**
     * Fields must be read in the exact order writeToParcel wrote them. scanRecord is not in the
     * parcel, so an instance rebuilt here has a null scanRecord.
     */
    public LightingDevice(Parcel parcel) {
        id = parcel.readString();
        address = parcel.readString();
        name = parcel.readString();
        type = parcel.readInt();
        isBonded = parcel.readInt() == 1;
    }

    /**
     * 将{@link MLinkDevice}设备对象转为{@link LightingDevice}设备对象
     *
     * @param mlinkDevice M-Link设备对象
     * @return 灯光设备对象
     */
    public static LightingDevice from(MLinkDevice mlinkDevice) {
        LightingDevice device = new LightingDevice();
        device.id = mlinkDevice.getId();
        device.name = mlinkDevice.getName();
        device.address = mlinkDevice.getBrAddress();
        // Subtracting the negative constant shifts the raw type up by 16777216; for example, a raw
        // type of -16777215 becomes 1.
        device.type = mlinkDevice.getDeviceType() - (-16777216);
        device.isBonded = mlinkDevice.isBonded();
        device.scanRecord = mlinkDevice.getBytes();
        return device;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || LightingDevice.class != obj.getClass())
            return false;
        LightingDevice device = (LightingDevice) obj;
        // Name, type, the bonded flag and scanRecord are ignored. The id on this side must be
        // non-null because equals is called on it.
        return getId().equals(device.getId()) && getAddress().equals(device.getAddress());
    }

    public String getAddress() {
        return address;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public String getTestId() {
        String testId;
        // A switch on a String needs a non-null address, otherwise it throws NullPointerException.
        // Two fixed addresses map to fixed ids, and every other address is returned unchanged.
        switch (this.address) {
            case "8C:AA:B5:B5:A2:AE":
                testId = "03ab8caab5b5a2ac";
                break;
            case "24:0A:C4:09:8F:1A":
                testId = "03ab240ac4098f18";
                break;
            default:
                testId = this.address;
                break;
        }

        return testId;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts a null id or address. Hashing exactly the fields compared in equals
        // puts equal devices in the same hash bucket.
        return Objects.hash(getId(), getAddress());
    }

    public boolean isBonded() {
        return isBonded;
    }

    /**
     * The setters other than setBonded return this so calls can be chained.
     */
    public LightingDevice setAddress(String address) {
        this.address = address;
        return this;
    }

    public void setBonded(boolean bonded) {
        isBonded = bonded;
    }

    public LightingDevice setId(String id) {
        this.id = id;
        return this;
    }

    public LightingDevice setName(String name) {
        this.name = name;
        return this;
    }

    public LightingDevice setType(int type) {
        this.type = type;
        return this;
    }

    @Override
    public String toString() {
        return "LightingDevice{" +
                "id='" + id + '\'' +
                ", address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", bonded=" + isBonded +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(address);
        parcel.writeString(name);
        parcel.writeInt(type);
        // The boolean is written as 1 or 0 because the parcel constructor reads it back with
        // readInt() == 1.
        parcel.writeInt(isBonded ? 1 : 0);
    }

    public static final Parcelable.Creator<LightingDevice> CREATOR
            = new Parcelable.Creator<LightingDevice>() {
        public LightingDevice createFromParcel(Parcel in) {
            return new LightingDevice(in);
        }

        public LightingDevice[] newArray(int size) {
            return new LightingDevice[size];
        }
    };

}
