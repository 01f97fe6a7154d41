/*
 * LiveEvent carrying one GatewayInfo, fixed at construction and read through the public final
 * field.
 */
package com.meizu.smarthome.iot.mesh.provision.event;

import com.jeremyliao.liveeventbus.core.LiveEvent;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;

public class ChooseGatewayEvent implements LiveEvent {
    public final GatewayInfo gatewayInfo;

    public ChooseGatewayEvent(GatewayInfo gatewayInfo) {
        this.gatewayInfo = gatewayInfo;
    }
}
