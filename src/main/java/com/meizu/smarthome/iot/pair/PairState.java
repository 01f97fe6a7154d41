/*
 * Stage codes 1 to 6 for onStateChanged: MzMqttPair sends 1 and 2 itself, and PairStateParser maps
 * device replies to 3, 4 and 5.
 */
package com.meizu.smarthome.iot.pair;

public interface PairState {
    /**
     * 1 : "设备连接中"
     */
    public static final int CONNECTING_DEVICE = 1;

    /**
     * 2 : "设备已连接"
     */
    public static final int DEVICE_CONNECTED = 2;

    /**
     * 3 : "WiFi连接中"
     */
    public static final int CONNECTING_WIFI = 3;

    /**
     * 4 : "WiFi已连接"
     */
    public static final int WIFI_CONNECTED = 4;

    /**
     * 5 : "IP获取中"
     */
    public static final int GET_IP = 5;

    /**
     * 6 : "其他"
     */
    public static final int OTHER = 6;
}
