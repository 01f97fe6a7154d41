/*
 * Immutable event carrying the Wi-Fi password string it was built with.
 */
package com.meizu.smarthome.bean.event;

public class NetConfigPasswordErrEvent {
    public final String wifiPwd;

    public NetConfigPasswordErrEvent(String wifiPwd) {
        this.wifiPwd = wifiPwd;
    }
}
