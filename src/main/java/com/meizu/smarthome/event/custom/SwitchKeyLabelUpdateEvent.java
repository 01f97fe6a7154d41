/*
 * LiveEvent with no fields, so only its type carries meaning; @Keep keeps it.
 */
package com.meizu.smarthome.event.custom;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

@Keep
public class SwitchKeyLabelUpdateEvent implements LiveEvent {

}
