/*
 * Immutable LiveEvent carrying a single wifiPwd string set at construction; @Keep keeps it through
 * shrinking.
 */
package com.meizu.smarthome.event.custom;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class NetConfigPasswordErrEvent implements LiveEvent {
    public final String wifiPwd;

    public NetConfigPasswordErrEvent(String wifiPwd) {
        this.wifiPwd = wifiPwd;
    }

}
