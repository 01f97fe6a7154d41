/*
 * Describes one mesh device during setup: identity strings, capability flags, the scan result and
 * lighting device it came from, a nested MeshInfo with address and group, and a list of relay node
 * addresses. Equality and hashing use only sn, which getMac also returns, so two nodes with the
 * same sn count as one in sets and maps. The object is Parcelable, and writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.espressif.blemesh.bean.MeshScanResult;
import com.meizu.iot.sdk.lighting.LightingDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MeshNode implements Parcelable {
    public String iotId;
    public String iotType;
    public String iotName;
    public String sn;
    public String name;
    public String iconUrl;
    public String pairUrl;
    public String deviceType;
    public String productId;
    public boolean isSearchAndSetGateway;
    public boolean isSetGroupRoot;
    public boolean isSupportGroup;
    public boolean isNetConfigByMesh;
    public LightingDevice lightingDevice;
    public MeshScanResult scanResult;
    public MeshInfo info = new MeshInfo();
    /**
     * Kept private so callers append through addRelayNode and read through the read-only list from
     * getRelayNodes.
     */
    private ArrayList<Long> relayNodes = new ArrayList<>();

    public MeshNode() {
    }

    public void addRelayNode(long nodeAddress) {
        relayNodes.add(nodeAddress);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Exact class comparison, not instanceof, so a subclass instance never equals a plain
        // MeshNode.
        if (obj == null || obj.getClass() != MeshNode.class) {
            return false;
        }

        final MeshNode node = (MeshNode) obj;

        return sn.equals(node.sn);
    }

    public String getMac() {
        return sn;
    }

    /**
     * Returns a read-only view over the live list, so later addRelayNode calls show through it but
     * callers cannot modify it.
     */
    public List<Long> getRelayNodes() {
        return Collections.unmodifiableList(relayNodes);
    }

    public int getRssi() {
        return scanResult.getRssi();
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal nodes always land in the
        // same hash bucket.
        return Objects.hash(sn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes defines the parcel layout, and the Parcel constructor reads in exactly
     * this sequence. The four booleans go out as 1/0 ints in an order that differs from their
     * declaration. A new field has to be added at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.iotId);
        dest.writeString(this.iotType);
        dest.writeString(this.iotName);
        dest.writeString(this.sn);
        dest.writeString(this.name);
        dest.writeString(this.iconUrl);
        dest.writeString(this.pairUrl);
        dest.writeString(this.deviceType);
        dest.writeString(this.productId);
        dest.writeInt(this.isSetGroupRoot? 1:0);
        dest.writeInt(this.isSupportGroup? 1:0);
        dest.writeInt(this.isNetConfigByMesh? 1:0);
        dest.writeInt(this.isSearchAndSetGateway? 1:0);
        dest.writeList(this.relayNodes);
        dest.writeParcelable(this.scanResult, flags);
        dest.writeParcelable(this.lightingDevice, flags);
        dest.writeParcelable(this.info, flags);
    }


    protected MeshNode(Parcel in) {
        this.iotId = in.readString();
        this.iotType = in.readString();
        this.iotName = in.readString();
        this.sn = in.readString();
        this.name= in.readString();
        this.iconUrl= in.readString();
        this.pairUrl= in.readString();
        this.deviceType= in.readString();
        this.productId= in.readString();
        // Any value other than 1 reads as false, mirroring the 1/0 encoding in writeToParcel.
        this.isSetGroupRoot= in.readInt() == 1;
        this.isSupportGroup = in.readInt() == 1;
        this.isNetConfigByMesh = in.readInt() == 1;
        this.isSearchAndSetGateway = in.readInt() == 1;
        this.relayNodes = in.readArrayList(Integer.class.getClassLoader());
        this.scanResult = in.readParcelable(MeshScanResult.class.getClassLoader());
        this.lightingDevice = in.readParcelable(LightingDevice.class.getClassLoader());
        // Replaces the default MeshInfo with whatever was written, which is null if the writer's
        // info was null.
        this.info = in.readParcelable(MeshInfo.class.getClassLoader());
    }

    public static final Creator<MeshNode> CREATOR = new Creator<MeshNode>() {
        @Override
        public MeshNode createFromParcel(Parcel source) {
            return new MeshNode(source);
        }

        @Override
        public MeshNode[] newArray(int size) {
            return new MeshNode[size];
        }
    };

    /**
     * Address and group of a node, written inside MeshNode's parcel through its own writeToParcel
     * and rebuilt through its CREATOR.
     */
    public static class MeshInfo implements Parcelable {
        public long address;
        public String groupId;

        protected MeshInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // address first, then groupId; the Parcel constructor below reads them in that order.
            dest.writeLong(this.address);
            dest.writeString(this.groupId);
        }

        protected MeshInfo(Parcel in) {
            this.address = in.readLong();
            this.groupId = in.readString();
        }

        public static final Creator<MeshNode.MeshInfo> CREATOR = new Creator<MeshNode.MeshInfo>() {
            @Override
            public MeshNode.MeshInfo createFromParcel(Parcel source) {
                return new MeshNode.MeshInfo(source);
            }

            @Override
            public MeshNode.MeshInfo[] newArray(int size) {
                return new MeshNode.MeshInfo[size];
            }
        };
    }
}
