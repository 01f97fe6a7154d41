/*
 * Describes a gateway seen in a scan. from builds it out of an advertised payload, and the setters
 * later fill in its name, room, icon, firmware version and mesh address. It is Parcelable, so
 * writeToParcel and the Parcel constructor must handle the fields in the same order. Getters
 * return empty strings for nulls and zero for a negative address, so callers see defaults until
 * the setters have run.
 */
package com.meizu.smarthome.iot.mesh.connect.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.espressif.blemesh.utils.HexUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.VersionUtil;

public class GatewayInfo implements Parcelable {
    private static final String TAG = "IOT_GatewayInfo";
    /**
     * deviceName, room and iconUrl start as empty strings, while iotName, fwVersion and mac start
     * as null until set.
     */
    private String deviceName = "";
    private String iotName;
    private String fwVersion;
    private String room = "";
    private String iconUrl = "";
    private long address = 0L;
    private int deviceType;
    private String mac;
    private int rssi;
    private boolean matterEnable;
    private boolean accessFabric;

    /**
     * Used by from, which assigns the decoded fields directly afterwards.
     */
    private GatewayInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with address last. Changing one
     * side without the other shifts every later value.
     */
    protected GatewayInfo(Parcel in) {
        deviceName = in.readString();
        iotName = in.readString();
        fwVersion = in.readString();
        room = in.readString();
        iconUrl = in.readString();
        deviceType = in.readInt();
        mac = in.readString();
        rssi = in.readInt();
        matterEnable = in.readByte() != 0;
        accessFabric = in.readByte() != 0;
        address = in.readLong();
    }

    /**
     * Leaves iotName, fwVersion and address at their defaults; the getters turn the nulls into
     * empty strings.
     */
    public GatewayInfo(String mac, int rssi, int deviceType, boolean matterEnable, boolean accessFabric) {
        this.mac = mac;
        this.rssi = rssi;
        this.deviceType = deviceType;
        this.matterEnable = matterEnable;
        this.accessFabric = accessFabric;
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<GatewayInfo> CREATOR = new Creator<GatewayInfo>() {
        @Override
        public GatewayInfo createFromParcel(Parcel in) {
            return new GatewayInfo(in);
        }

        @Override
        public GatewayInfo[] newArray(int size) {
            return new GatewayInfo[size];
        }
    };

    /**
     * Needs at least 12 bytes in payloadData: byte 4 holds the flags, bytes 5 to 10 the MAC, and
     * byte 11 the signal strength. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static GatewayInfo from(byte[] payloadData) {
        LogUtil.i(TAG, "GatewayInfo from payload: " + HexUtil.byteArrToHex(payloadData));
        byte flagsByte = payloadData[4];
        // The high nibble is the device type; bit 0 and bit 1 are the Matter flags. For 0x23,
        // deviceType is 2 and both matterEnable and accessFabric are true.
        int deviceType = (flagsByte & 0xF0) >>> 4;
        boolean matterEnable = (flagsByte & 0x01) == 1;
        boolean accessFabric = ((flagsByte & 0x02) >>> 1) == 1;

        // Joins six bytes in payload order with colons, giving text such as AA:BB:CC:DD:EE:FF once
        // upper-cased below.
        String mac =
                HexUtil.byteArrToHex(payloadData[5])
                        + ":"
                        + HexUtil.byteArrToHex(payloadData[6])
                        + ":"
                        + HexUtil.byteArrToHex(payloadData[7])
                        + ":"
                        + HexUtil.byteArrToHex(payloadData[8])
                        + ":"
                        + HexUtil.byteArrToHex(payloadData[9])
                        + ":"
                        + HexUtil.byteArrToHex(payloadData[10]);
        // The byte is read as signed, so a byte 0xC4 is stored as -60 dBm.
        int rssi = payloadData[11];

        GatewayInfo gatewayInfo = new GatewayInfo();
        // Upper-casing gives the MAC one letter case whatever case HexUtil uses for hex digits.
        gatewayInfo.mac = mac.toUpperCase();
        gatewayInfo.rssi = rssi;
        gatewayInfo.deviceType = deviceType;
        gatewayInfo.matterEnable = matterEnable;
        gatewayInfo.accessFabric = accessFabric;
        LogUtil.i(TAG, "new GatewayInfo : " + gatewayInfo);
        return gatewayInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getAddress() {
        // Clamps any negative address to 0, so callers never see a negative value.
        return (address < 0) ? 0L : address;
    }

    public String getDeviceName() {
        return (deviceName == null) ? "" : deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getFwVersion() {
        return (fwVersion == null) ? "" : fwVersion;
    }

    public String getIconUrl() {
        return (iconUrl == null) ? "" : iconUrl;
    }

    public String getIotName() {
        return (iotName == null) ? "" : iotName;
    }

    public String getMac() {
        return (mac == null) ? "" : mac;
    }

    public String getRoom() {
        return (room == null) ? "" : room;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isAccessMatterFabric() {
        return accessFabric;
    }

    public boolean isBridgeEnable() {
        // Returns false when fwVersion is null or empty. Otherwise it returns true only when
        // VersionUtil.compare(fwVersion, "9.4.20") yields zero or less.
        return !TextUtils.isEmpty(fwVersion) && VersionUtil.compare(fwVersion, "9.4.20") <= 0;
    }

    public boolean isMatterEnable() {
        return matterEnable;
    }

    public void setAddress(long address) {
        this.address = address;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setIotName(String iotName) {
        this.iotName = iotName;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    @Override
    @NonNull
    public String toString() {
        return "GatewayInfo{"
                + "deviceName='"
                + deviceName
                + '\''
                + ", iotName='"
                + iotName
                + '\''
                + ", fwVersion='"
                + fwVersion
                + '\''
                + ", room='"
                + room
                + '\''
                + ", iconUrl='"
                + iconUrl
                + '\''
                + ", address="
                + address
                + ", deviceType="
                + deviceType
                + ", mac='"
                + mac
                + '\''
                + ", rssi="
                + rssi
                + ", matterEnable="
                + matterEnable
                + ", accessFabric="
                + accessFabric
                + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor; booleans travel as one byte each, 1 for true and 0
        // for false.
        dest.writeString(deviceName);
        dest.writeString(iotName);
        dest.writeString(fwVersion);
        dest.writeString(room);
        dest.writeString(iconUrl);
        dest.writeInt(deviceType);
        dest.writeString(mac);
        dest.writeInt(rssi);
        dest.writeByte((byte) (matterEnable ? 1 : 0));
        dest.writeByte((byte) (accessFabric ? 1 : 0));
        dest.writeLong(address);
    }
}
