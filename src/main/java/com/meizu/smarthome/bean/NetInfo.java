/*
 * Records one network snapshot (net type, Wi-Fi RSSI and SSID, IP, BLE MAC, gateway MAC) and can
 * copy itself or travel through a Parcel. The string fields start empty and netType starts at -1.
 * The getters for bleMac, ip and wifiSsid turn a null field into "" and store it, so callers of
 * those three getters never get null. The Parcel constructor reads fields in the exact order
 * writeToParcel writes them.
 */
package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class NetInfo implements Parcelable {

    /**
     * Stays at -1 until setNetType is called or a Parcel supplies a value.
     */
    private int netType = -1;//net type
    private int wifiRssi;//wifi rssi
    private String wifiSsid = "";//wifi name
    private String ip = "";//ip
    private String bleMac = "";//device mac address
    private String gatewayMac = "";//gatewayMac

    public NetInfo() {}

    /**
     * Builds a fixed sample with net type 0, RSSI -76 and an empty gateway MAC, for use where real
     * network data is absent.
     */
    public static NetInfo getTestData() {
        NetInfo testData = new NetInfo();
        testData.setWifiSsid("HOME_WIFI");
        testData.setBleMac("AA:BB:CC:DD:EE:FF");
        testData.setIp("192.168.1.1");
        testData.setNetType(0);
        testData.setWifiRssi(-76);
        testData.setGatewayMac("");
        return testData;
    }

    /**
     * Copies the raw fields through the setters, not the getters, so a null field stays null in
     * the copy. Strings are immutable, and the setters replace references, so later edits to
     * either object do not reach the other.
     */
    public NetInfo deepCopy() {
        NetInfo netInfo = new NetInfo();
        netInfo.setNetType(netType);
        netInfo.setWifiRssi(wifiRssi);
        netInfo.setWifiSsid(wifiSsid);
        netInfo.setIp(ip);
        netInfo.setBleMac(bleMac);
        netInfo.setGatewayMac(gatewayMac);
        return netInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null field is replaced with "" in place. The result is upper-cased with Locale.ROOT, so
     * "ab:cd" gives "AB:CD" whatever the device locale. The stored field keeps its original case.
     */
    public String getBleMac() {
        if (null == bleMac) {
            bleMac = "";
        }
        return bleMac.toUpperCase(Locale.ROOT);
    }

    /**
     * Unlike the other string getters, this one returns the field as is, so it can be null after
     * setGatewayMac(null) or a Parcel read.
     */
    public String getGatewayMac() {
        return gatewayMac;
    }

    public String getIp() {
        if (null == ip) {
            ip = "";
        }
        return ip;
    }

    public int getNetType() {
        return netType;
    }

    public int getWifiRssi() {
        return wifiRssi;
    }

    public String getWifiSsid() {
        if (null == wifiSsid) {
            wifiSsid = "";
        }
        return wifiSsid;
    }

    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    public void setGatewayMac(String gatewayMac) {
        this.gatewayMac = gatewayMac;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public void setWifiRssi(int wifiRssi) {
        this.wifiRssi = wifiRssi;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    /**
     * Prints the raw fields, so a null string shows as null here even though the matching getter
     * would return "".
     */
    @Override
    public String toString() {
        return "NetInfo{" +
                "netType=" + netType +
                ", wifiRssi=" + wifiRssi +
                ", wifiSsid='" + wifiSsid + '\'' +
                ", ip='" + ip + '\'' +
                ", bleMac='" + bleMac + '\'' +
                ", gatewayMac='" + gatewayMac + '\'' +
                '}';
    }

    /**
     * The order here must match the Parcel constructor below: netType, wifiRssi, wifiSsid, ip,
     * bleMac, gatewayMac.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.netType);
        dest.writeInt(this.wifiRssi);
        dest.writeString(this.wifiSsid);
        dest.writeString(this.ip);
        dest.writeString(this.bleMac);
        dest.writeString(this.gatewayMac);
    }

    /**
     * readString can return null, and the getters above normalize that later.
     */
    protected NetInfo(Parcel in) {
        this.netType = in.readInt();
        this.wifiRssi = in.readInt();
        this.wifiSsid = in.readString();
        this.ip = in.readString();
        this.bleMac = in.readString();
        this.gatewayMac = in.readString();
    }

    public static final Creator<NetInfo> CREATOR = new Creator<NetInfo>() {
        @Override
        public NetInfo createFromParcel(Parcel source) {
            return new NetInfo(source);
        }

        @Override
        public NetInfo[] newArray(int size) {
            return new NetInfo[size];
        }
    };
}
