package com.meizu.smarthome.iot.wifi.pick;

import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.meizu.smarthome.iot.wifi.WifiPickHelper;

import java.util.Objects;

/**
 * One Wi-Fi network in the picker: its SSID (without the quotes WifiInfo adds), the saved
 * password, signal level and whether the device can join it.
 */
public class NetInfo {
    private final String name;
    private String key;
    private int signalLevel;
    private boolean available;
    private boolean connected;
    private boolean is5G;
    private boolean withPwd;

    public NetInfo(String ssid) {
        this(ssid, null);
    }

    public NetInfo(String ssid, String key) {
        String n = ssid == null ? "" : ssid;
        if (n.length() >= 2 && n.startsWith("\"") && n.endsWith("\"")) {
            n = n.substring(1, n.length() - 1);
        }
        this.name = n;
        this.key = key;
        this.available = true;
    }

    /**
     * Fills in the password saved for this network, if any.
     */
    public NetInfo initNetKey(WifiManager wifiManager, int networkId) {
        if (TextUtils.isEmpty(key)) {
            key = WifiPickHelper.getWifiPwd(name);
        }
        return this;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean is5G() {
        return is5G;
    }

    public void setIs5G(boolean is5G) {
        this.is5G = is5G;
    }

    public boolean withPwd() {
        return withPwd;
    }

    public void setWithPwd(boolean withPwd) {
        this.withPwd = withPwd;
    }

    /**
     * Orders the connected network first, then stronger signals, then by name.
     */
    public String getSortKey() {
        return (connected ? "0" : "1") + (9 - Math.min(9, Math.max(0, signalLevel))) + name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NetInfo && Objects.equals(name, ((NetInfo) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "NetInfo{name=" + name + ", level=" + signalLevel + ", available=" + available
                + ", connected=" + connected + ", 5G=" + is5G + ", withPwd=" + withPwd + '}';
    }
}
