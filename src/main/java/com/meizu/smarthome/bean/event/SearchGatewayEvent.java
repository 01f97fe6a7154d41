/*
 * Event holding a GatewayInfo list; only the reference is final, and the list is kept as passed.
 */
package com.meizu.smarthome.bean.event;

import com.espressif.blemesh.bean.GatewayInfo;

import java.util.List;

public class SearchGatewayEvent {
    public final List<GatewayInfo> gatewayInfoList;

    public SearchGatewayEvent(List<GatewayInfo> gatewayInfoList) {
        this.gatewayInfoList = gatewayInfoList;
    }
}
