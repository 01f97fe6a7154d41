/*
 * LiveEvent holding a List of Integer stored as given, without copying, so later changes to that
 * list are visible through the event.
 */
package com.meizu.smarthome.event.custom;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

import java.util.List;

@Keep
public class TimerListChangeEvent implements LiveEvent {
    public final List<Integer> timerList;

    public TimerListChangeEvent(List<Integer> timerList) {
        this.timerList = timerList;
    }
}
