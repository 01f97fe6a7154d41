/*
 * Immutable event carrying a NetInfo reference, stored as given.
 */
package com.meizu.smarthome.bean.event;

import com.meizu.iot.sdk.netconfig.NetInfo;

public class NetConfigRetryEvent {
    public final NetInfo netInfo;
    public NetConfigRetryEvent(NetInfo netInfo) {
        this.netInfo = netInfo;
    }
}
