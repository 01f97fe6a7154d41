/*
 * Immutable LiveEvent carrying one int time value; @Keep keeps the class through code shrinking.
 */
package com.meizu.smarthome.event.custom;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class NoBodyTimeChangeEvent implements LiveEvent {
    public final int time;

    public NoBodyTimeChangeEvent(int time) {
        this.time = time;
    }

}
