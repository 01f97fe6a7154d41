/*
 * Carries one device found during scanning: identifiers, binding and network state flags, an
 * optional lighting device and the mesh nodes attached to it. It is Parcelable, so it can travel
 * in Intents or Bundles. Its equals and hashCode are identity-based, so two beans with identical
 * fields still count as different entries in collections. The field order in writeToParcel must
 * match the Parcel constructor exactly.
 */
package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.meizu.iot.sdk.lighting.LightingDevice;

import java.util.ArrayList;

@Keep
public class ScannedDeviceBean implements Parcelable{
    public String iotId;
    public String iotType;
    public String iotName;
    public String sn;
    public String meshDeviceType;
    public int subDeviceType;
    public boolean isBond;
    public boolean isRcBound;
    public boolean isMeshProvisioned;
    public boolean isMeshEnable;
    public boolean etherConnected;
    public boolean isFactoryMode;
    public boolean isWifiEnable;
    @Nullable
    public LightingDevice realDevice;
    /**
     * Starts empty rather than null, and the Parcel constructor fills this same list in place.
     */
    public ArrayList<MeshNode> meshNodeList = new ArrayList<>();

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Reference equality, consistent with the Object hashCode used above.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public String toString() {
        // Prints only identifiers and realDevice, leaving out the flags and mesh nodes.
        return "ScannedDeviceBean{" +
                "iotId='" + iotId + '\'' +
                ", iotType='" + iotType + '\'' +
                ", iotName='" + iotName + '\'' +
                ", sn='" + sn + '\'' +
                ", realDevice='" + realDevice + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.iotId);
        dest.writeString(this.iotType);
        dest.writeString(this.iotName);
        dest.writeString(this.sn);
        dest.writeString(this.meshDeviceType);
        dest.writeInt(this.isBond? 1:0);
        dest.writeInt(this.isRcBound? 1:0);
        dest.writeInt(this.isMeshProvisioned? 1:0);
        dest.writeInt(this.isMeshEnable? 1:0);
        dest.writeInt(this.etherConnected? 1:0);
        dest.writeInt(this.isFactoryMode? 1:0);
        dest.writeInt(this.isWifiEnable? 1:0);
        // subDeviceType is declared before the booleans but written after them, and the reader
        // follows this write order.
        dest.writeInt(this.subDeviceType);
        dest.writeParcelable(this.realDevice, flags);
        // writeTypedList writes each MeshNode through its own writeToParcel, so MeshNode's layout
        // is nested inside this one.
        dest.writeTypedList(this.meshNodeList);
    }

    public ScannedDeviceBean() {
    }

    protected ScannedDeviceBean(Parcel in) {
        this.iotId = in.readString();
        this.iotType = in.readString();
        this.iotName = in.readString();
        this.sn = in.readString();
        this.meshDeviceType = in.readString();
        this.isBond = in.readInt() == 1;
        this.isRcBound = in.readInt() == 1;
        this.isMeshProvisioned = in.readInt() == 1;
        this.isMeshEnable = in.readInt() == 1;
        this.etherConnected = in.readInt() == 1;
        this.isFactoryMode = in.readInt() == 1;
        this.isWifiEnable = in.readInt() == 1;
        this.subDeviceType = in.readInt();
        // Null when no realDevice was written, matching the @Nullable field.
        this.realDevice = in.readParcelable(LightingDevice.class.getClassLoader());
        // Appends into the list created by the field initializer, rebuilding each element with
        // MeshNode.CREATOR.
        in.readTypedList(this.meshNodeList, MeshNode.CREATOR);
    }

    public static final Parcelable.Creator<ScannedDeviceBean> CREATOR = new Parcelable.Creator<ScannedDeviceBean>() {
        @Override
        public ScannedDeviceBean createFromParcel(Parcel source) {
            return new ScannedDeviceBean(source);
        }

        @Override
        public ScannedDeviceBean[] newArray(int size) {
            return new ScannedDeviceBean[size];
        }
    };
}
