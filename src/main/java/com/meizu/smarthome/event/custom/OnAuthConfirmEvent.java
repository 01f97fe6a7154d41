/*
 * Immutable LiveEvent carrying one boolean, positive, fixed at construction; @Keep keeps it
 * through shrinking.
 */
package com.meizu.smarthome.event.custom;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class OnAuthConfirmEvent implements LiveEvent {
    public final boolean positive;

    public OnAuthConfirmEvent(boolean positive) {
        this.positive = positive;
    }

}
