/*
 * Marker type for fan remote panels; adds no members to IIrControlComponent.
 */
package com.meizu.smarthome.biz.ir.component.control.fan;

import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;

public interface IIrFanControlComponent extends IIrControlComponent {
}
