/*
 * Marker interface for the amplifier remote control component.
 */
package com.meizu.smarthome.biz.ir.component.control.amp;

import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;

public interface IIrAmpControlComponent extends IIrControlComponent {
}
