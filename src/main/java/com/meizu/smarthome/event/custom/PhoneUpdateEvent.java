/*
 * Immutable LiveEvent carrying one phone string fixed at construction; @Keep keeps it through
 * shrinking.
 */
package com.meizu.smarthome.event.custom;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class PhoneUpdateEvent implements LiveEvent {
    public final String phone;

    public PhoneUpdateEvent(String phone) {
        this.phone = phone;
    }

}
