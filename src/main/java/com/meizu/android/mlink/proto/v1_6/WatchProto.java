/*
 * Represents a watch as a watch-specific common header plus a device id section and a MAC address
 * section, parcelable as three byte arrays. The default constructor registers both subsections
 * with the base class, the add methods replace and register one, and the getters look them up by
 * key. writeToParcel builds the subsection bytes itself from their deviceId and macAddress fields,
 * while the Parcel constructor hands 10, 8 and 6 byte arrays to each section's parse.
 */
package com.meizu.android.mlink.proto.v1_6;

import android.os.Parcel;
import android.os.Parcelable;

import com.meizu.android.mlink.proto.base.BaseProto;
import com.meizu.android.mlink.proto.base.DeviceIdSubProto;
import com.meizu.android.mlink.proto.base.MacAddressSubProto;
import com.meizu.android.mlink.proto.base.WatchCommonProto;
import com.meizu.mlink.companion.util.MacAddressUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class WatchProto
extends BaseProto
implements Parcelable {
    public static final Parcelable.Creator<WatchProto> CREATOR = new Parcelable.Creator<WatchProto>(){

        @Override
        public WatchProto createFromParcel(Parcel parcel) {
            return new WatchProto(parcel);
        }

        public WatchProto[] newArray(int size) {
            return new WatchProto[size];
        }
    };
    /**
     * Initialized at declaration so both constructors find a section to fill.
     */
    private DeviceIdSubProto deviceIdSubProto = new DeviceIdSubProto();
    private MacAddressSubProto macAddressSubProto = new MacAddressSubProto();

    public WatchProto() {
        super(new WatchCommonProto());
        this.setOrderAsAdd(this.deviceIdSubProto);
        this.setOrderAsAdd(this.macAddressSubProto);
    }

    public WatchProto(Parcel parcel) {
        super(new WatchCommonProto());
        // Sections are read in the same order writeToParcel writes them.
        byte[] bytes = new byte[10];
        parcel.readByteArray(bytes);
        this.commonProto.parse(bytes);
        bytes = new byte[8];
        parcel.readByteArray(bytes);
        this.deviceIdSubProto.parse(bytes);
        bytes = new byte[6];
        parcel.readByteArray(bytes);
        this.macAddressSubProto.parse(bytes);
    }

    public void addDeviceIdProto(DeviceIdSubProto deviceIdSubProto) {
        this.deviceIdSubProto = deviceIdSubProto;
        this.registerProto(deviceIdSubProto);
    }

    public void addMacAddressProto(MacAddressSubProto macAddressSubProto) {
        this.macAddressSubProto = macAddressSubProto;
        this.registerProto(macAddressSubProto);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        // Equality follows the toString text of the header and both subsections.
        if (object instanceof WatchProto) {
            return this.toString().equals(object.toString());
        }
        return false;
    }

    public DeviceIdSubProto getDeviceIdSubProto() {
        return (DeviceIdSubProto)this.getProtoFromList(this.getKey(this.deviceIdSubProto));
    }

    public MacAddressSubProto getMacAddressSubProto() {
        return (MacAddressSubProto)this.getProtoFromList(this.getKey(this.macAddressSubProto));
    }

    public String toString() {
        return "WatchProto{deviceIdSubProto=" + this.deviceIdSubProto + ", macAddressSubProto=" + this.macAddressSubProto + ", commonProto=" + this.commonProto + '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(this.commonProto.getBytes());
        DeviceIdSubProto deviceIdProto = this.deviceIdSubProto;
        // Big-endian by ByteBuffer default: a deviceId of 1 becomes 00 00 00 00 00 00 00 01, the 8
        // bytes the Parcel constructor expects.
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.putLong(deviceIdProto.deviceId);
        byteBuffer.flip();
        // array() returns the whole backing array regardless of flip, so exactly 8 bytes are
        // written.
        parcel.writeByteArray(byteBuffer.array());
        MacAddressSubProto macAddressProto = this.macAddressSubProto;
        ByteBuffer byteBuffer2 = ByteBuffer.allocate(6);
        // If toBytes yields more than 6 bytes, put throws BufferOverflowException; fewer bytes
        // leave trailing zeros in the 6-byte array.
        byteBuffer2.put(MacAddressUtils.toBytes(macAddressProto.macAddress));
        ((Buffer)byteBuffer2).flip();
        parcel.writeByteArray(byteBuffer2.array());
    }
}
