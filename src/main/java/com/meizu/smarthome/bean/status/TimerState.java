/*
 * States of an alarm timer as returned by TableLightDeviceStatus.getTimerState, which falls back
 * to FREED.
 */
package com.meizu.smarthome.bean.status;

public enum TimerState {
    FREED,
    STARTED,
    PAUSED,
    ENDED,
}
