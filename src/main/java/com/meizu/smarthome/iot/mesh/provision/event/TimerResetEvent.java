/*
 * Field-less LiveEvent used purely as a signal; @Keep stops code shrinking from removing or
 * renaming it.
 */
package com.meizu.smarthome.iot.mesh.provision.event;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class TimerResetEvent implements LiveEvent {

    public TimerResetEvent() {

    }
}
