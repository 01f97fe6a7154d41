/*
 * Parcelable value object that describes a remote device: its id, name, address, node type, signal
 * strength, nearby and bonded flags, and an optional byte payload. The constructors and
 * readFromParcel keep the enum type and the numeric deviceType in step. writeToParcel and
 * readFromParcel must list the fields in the same order, or unmarshalling reads values into the
 * wrong fields.
 */
package com.meizu.mlink.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.meizu.mlink.NodeProtos;
import com.meizu.mlink.sdk.utils.NodeUtil;

public class MLinkDevice implements Parcelable, Node {
    /**
     * Numeric form of type; it is the only type value that is parcelled.
     */
    private int deviceType;
    /**
     * Null when deviceType has no matching enum constant, because protobuf's forNumber returns
     * null for unknown numbers.
     */
    private NodeProtos.NodeType type;
    private String name, brAddress, id;
    private int rssi;
    private boolean isNearby;
    private boolean isBonded;
    private byte[] bytes;

    public static final Creator<MLinkDevice> CREATOR = new Creator() {
        public MLinkDevice createFromParcel(Parcel in) {
            return new MLinkDevice(in);
        }

        public MLinkDevice[] newArray(int size) {
            return new MLinkDevice[size];
        }
    };

    public MLinkDevice() {

    }

    public MLinkDevice(Parcel parcel) {
        readFromParcel(parcel);
    }

    public MLinkDevice(String id, int type, String brAddress, String name) {
        this.deviceType = type;
        this.name = name;
        this.id = id;
        this.brAddress = brAddress;
        this.type = NodeProtos.NodeType.forNumber(type);
    }

    public MLinkDevice(String id, NodeProtos.NodeType type, String brAddress, String name) {
        this.type = type;
        this.name = name;
        this.id = id;
        this.brAddress = brAddress;
        // With a null type, deviceType stays 0.
        if (type != null) {
            this.deviceType = type.getNumber();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBrAddress() {
        return brAddress;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public NodeProtos.NodeType getType() {
        return type;
    }

    /**
     * Returns only the stored flag from setBonded or the parcel; the Context overload asks
     * NodeUtil instead.
     */
    public boolean isBonded() {
        return isBonded;
    }

    @Override
    public boolean isBonded(Context context) {
        return NodeUtil.isBonded(context, this);
    }

    @Override
    public boolean isNearby() {
        return isNearby;
    }


    public void readFromParcel(Parcel parcel) {
        this.deviceType = parcel.readInt();
        this.type = NodeProtos.NodeType.forNumber(deviceType);
        this.name = parcel.readString();
        this.brAddress = parcel.readString();
        this.id = parcel.readString();
        this.isNearby = parcel.readInt() > 0;
        this.rssi = parcel.readInt();
        this.isBonded = parcel.readInt() > 0;
        // Length prefix written by writeToParcel. When it is 0, bytes stays null, so an empty
        // array comes back as null after a round trip.
        int len = parcel.readInt();
        if (len > 0) {
            this.bytes = new byte[len];
            // readByteArray expects bytes to be pre-sized to the length that writeByteArray
            // recorded, which is why the array is allocated from len first.
            parcel.readByteArray(bytes);
        }
    }

    public void setBonded(boolean bonded) {
        isBonded = bonded;
    }

    public void setBrAddress(String brAddress) {
        this.brAddress = brAddress;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNearby(boolean nearby) {
        isNearby = nearby;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Leaves out deviceType, isNearby and bytes.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MLinkDevice{");
        sb.append("id=").append(id);
        sb.append(", type=").append(type);
        sb.append(", name=").append(name);
        sb.append(", brAddress=").append(brAddress);
        sb.append(", rssi=").append(rssi);
        sb.append(", isBonded=").append(isBonded);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match readFromParcel exactly.
        out.writeInt(deviceType);
        out.writeString(name);
        out.writeString(brAddress);
        out.writeString(id);
        out.writeInt(isNearby ? 1 : 0);
        out.writeInt(rssi);
        out.writeInt(isBonded ? 1 : 0);
        // The length is always written, even for null, so the reader knows whether an array
        // follows.
        out.writeInt(bytes == null ? 0 : bytes.length);
        if (bytes != null && bytes.length > 0)
            out.writeByteArray(bytes);
    }

}
