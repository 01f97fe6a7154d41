/*
 * Marker type for OTT box remote panels; adds no members to IIrControlComponent.
 */
package com.meizu.smarthome.biz.ir.component.control.ottbox;

import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;

public interface IIrOttBoxControlComponent extends IIrControlComponent {
}
