package com.meizu.smarthome.iot.wifi.pick;

import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import com.meizu.smarthome.iot.wifi.WifiPickHelper;

import java.util.Objects;

/**
 * One Wi-Fi network of the picker: its name (SSID without the quotes WifiInfo adds), the key
 * remembered for it, and what the scan found (usable for pairing, 5 GHz, signal level 0..2,
 * secured, currently connected). Two NetInfo are equal when their names are.
 */
public class NetInfo {
    private final String name;
    private String key;
    private boolean available;
    private boolean is5G;
    private int signalLevel;
    private boolean withPwd;
    private boolean connected;

    public NetInfo(String ssid) {
        this(ssid, null);
    }

    public NetInfo(String name, String key) {
        this.name = stripQuotes(name);
        this.key = key;
    }

    private static String stripQuotes(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Loads the key remembered for this network. networkId is the id of the connected network,
     * or -1 for a scan result; neither the platform nor the id reveals a stored key, so only the
     * remembered one is used.
     */
    public NetInfo initNetKey(WifiManager wifiManager, int networkId) {
        key = WifiPickHelper.getWifiKey(name);
        return this;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean is5G() {
        return is5G;
    }

    public void setIs5G(boolean is5G) {
        this.is5G = is5G;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public boolean withPwd() {
        return withPwd;
    }

    public void setWithPwd(boolean withPwd) {
        this.withPwd = withPwd;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Sorting key of the picker list: the connected network first, then usable ones, then by
     * signal (strongest first), then by name.
     */
    public String getSortKey() {
        return (connected ? "0" : "1") + (available ? "0" : "1") + (9 - signalLevel) + name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NetInfo)) {
            return false;
        }
        return Objects.equals(name, ((NetInfo) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @NonNull
    @Override
    public String toString() {
        return "NetInfo{name='" + name + "', available=" + available + ", is5G=" + is5G
                + ", signalLevel=" + signalLevel + ", withPwd=" + withPwd + ", connected=" + connected + '}';
    }
}
