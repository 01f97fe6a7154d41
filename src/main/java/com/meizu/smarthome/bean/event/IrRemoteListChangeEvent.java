/*
 * LiveEventBus event saying the IR remote list changed, with only the optFrom source string
 * attached.
 */
package com.meizu.smarthome.bean.event;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class IrRemoteListChangeEvent implements LiveEvent {
    public final String optFrom;

    public IrRemoteListChangeEvent(String optFrom) {
        this.optFrom = optFrom;
    }
}
