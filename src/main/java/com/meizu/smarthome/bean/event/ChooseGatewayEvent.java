/*
 * Immutable event carrying a single gateway address value.
 */
package com.meizu.smarthome.bean.event;

public class ChooseGatewayEvent {
    public final long gatewayAddress;

    public ChooseGatewayEvent(long gatewayAddress) {
        this.gatewayAddress = gatewayAddress;
    }
}
