/*
 * Immutable LiveEvent carrying one int errCode; @Keep keeps the class through shrinking.
 */
package com.meizu.smarthome.event.custom;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class PairErrorEvent implements LiveEvent {
    public final int errCode;

    public PairErrorEvent(int errCode) {
        this.errCode = errCode;
    }
}
