/*
 * Immutable LiveEvent carrying one int state value; @Keep keeps the class through code shrinking.
 */
package com.meizu.smarthome.event.custom;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class MqttPairStateChangeEvent implements LiveEvent {
    public final int state;

    public MqttPairStateChangeEvent(int state) {
        this.state = state;
    }
}
