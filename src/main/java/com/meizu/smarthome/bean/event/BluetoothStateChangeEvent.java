/*
 * Event posted through LiveEventBus carrying whether the Bluetooth connection is now up. The flag
 * is fixed at construction.
 */
package com.meizu.smarthome.bean.event;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class BluetoothStateChangeEvent implements LiveEvent {
    public final boolean isConnected;

    public BluetoothStateChangeEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
