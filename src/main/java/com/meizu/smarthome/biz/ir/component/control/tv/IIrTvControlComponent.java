/*
 * Marker type for TV remote panels; adds no members to IIrControlComponent.
 */
package com.meizu.smarthome.biz.ir.component.control.tv;

import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;

public interface IIrTvControlComponent extends IIrControlComponent {
}
