/*
 * Immutable LiveEvent carrying the deviceId string, set once in the constructor; kept by @Keep.
 */
package com.meizu.smarthome.event.custom;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class MeshInfoChangeEvent implements LiveEvent {
    public final String deviceId;

    public MeshInfoChangeEvent(String deviceId) {
        this.deviceId = deviceId;
    }
}
