/*
 * LiveEventBus event naming where an IR remote change came from and the ids of the affected
 * devices, both fixed once built.
 */
package com.meizu.smarthome.bean.event;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class IrRemoteInfoChangeEvent implements LiveEvent {
    public final String optFrom;
    public final String[] deviceIds;

    public IrRemoteInfoChangeEvent(String optFrom, String[] deviceIds) {
        this.optFrom = optFrom;
        this.deviceIds = deviceIds;
    }
}
