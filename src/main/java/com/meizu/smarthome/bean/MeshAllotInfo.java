/*
 * Carries a group address allotment across processes: an int group address, a group id and a list
 * of node address and MAC pairs. Each pair is Parcelable itself, so the whole list can be written
 * with writeTypedList and rebuilt with createTypedArrayList.
 */
package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Parcelable carrier of a group's allotted address. writeToParcel and the Parcel constructor must
 * keep the same field order, groupAddress, groupId, then macAddressList.
 */
@Keep
public class MeshAllotInfo implements Parcelable {

    @Keep
    public static class AddressInfo implements Parcelable {

        public long address;
        public String mac;

        public AddressInfo() {
        }

        /**
         * Returns 0 because no file descriptors are written.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "AddressList{" +
                    "address=" + address +
                    ", mac='" + mac + '\'' +
                    '}';
        }

        /**
         * Writes address as a long and then mac; the Parcel constructor must read them back in
         * this order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.address);
            dest.writeString(this.mac);
        }

        /**
         * Reads address and then mac, matching writeToParcel. Swapping the order or the types
         * would misread every later field in the parcel.
         */
        protected AddressInfo(Parcel in) {
            this.address = in.readLong();
            this.mac = in.readString();
        }

        /**
         * Android looks up this static field by name to rebuild instances, and the outer class
         * passes it to createTypedArrayList.
         */
        public static final Parcelable.Creator<AddressInfo> CREATOR = new Parcelable.Creator<AddressInfo>() {
            @Override
            public AddressInfo createFromParcel(Parcel source) {
                return new AddressInfo(source);
            }

            @Override
            public AddressInfo[] newArray(int size) {
                return new AddressInfo[size];
            }
        };
    }

    public int groupAddress;
    public String groupId;
    public List<AddressInfo> macAddressList;

    public MeshAllotInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "MeshAllotInfo{" +
                ", groupAddress=" + groupAddress +
                ", groupId='" + groupId + '\'' +
                ", macAddressList=" + macAddressList +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // groupAddress is written as an int, whereas AddressInfo.address is a long, so each reader
        // must use the matching width.
        dest.writeInt(this.groupAddress);
        dest.writeString(this.groupId);
        dest.writeTypedList(this.macAddressList);
    }

    protected MeshAllotInfo(Parcel in) {
        this.groupAddress = in.readInt();
        this.groupId = in.readString();
        // A null list written by writeTypedList comes back as null, and an empty list comes back
        // as an empty ArrayList.
        this.macAddressList = in.createTypedArrayList(AddressInfo.CREATOR);
    }

    public static final Parcelable.Creator<MeshAllotInfo> CREATOR = new Parcelable.Creator<MeshAllotInfo>() {
        @Override
        public MeshAllotInfo createFromParcel(Parcel source) {
            return new MeshAllotInfo(source);
        }

        @Override
        public MeshAllotInfo[] newArray(int size) {
            return new MeshAllotInfo[size];
        }
    };
}
