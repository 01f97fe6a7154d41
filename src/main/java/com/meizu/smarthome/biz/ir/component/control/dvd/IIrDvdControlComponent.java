/*
 * Marker interface for the DVD remote control component.
 */
package com.meizu.smarthome.biz.ir.component.control.dvd;

import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;

public interface IIrDvdControlComponent extends IIrControlComponent {
}
