/*
 * Immutable LiveEvent carrying one int distance; @Keep keeps the class through code shrinking.
 */
package com.meizu.smarthome.event.custom;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class BodyReactiveDistanceChangeEvent implements LiveEvent {
    public final int distance;

    public BodyReactiveDistanceChangeEvent(int distance) {
        this.distance = distance;
    }
}
