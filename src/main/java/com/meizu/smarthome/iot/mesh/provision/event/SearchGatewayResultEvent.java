/*
 * LiveEvent reporting a gateway search outcome as a Wi-Fi flag plus the GatewayInfo list, both
 * fixed at construction; the list reference is stored as given.
 */
package com.meizu.smarthome.iot.mesh.provision.event;

import com.jeremyliao.liveeventbus.core.LiveEvent;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;

import java.util.List;

public class SearchGatewayResultEvent implements LiveEvent {
    public final boolean isWifiEnable;
    public final List<GatewayInfo> gatewayInfoList;

    public SearchGatewayResultEvent(boolean isWifiEnable, List<GatewayInfo> gatewayInfoList) {
        this.isWifiEnable = isWifiEnable;
        this.gatewayInfoList = gatewayInfoList;
    }
}
