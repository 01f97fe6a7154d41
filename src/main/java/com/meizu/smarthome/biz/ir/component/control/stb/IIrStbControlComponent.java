/*
 * Marker type for set-top box remote panels; adds no members to IIrControlComponent.
 */
package com.meizu.smarthome.biz.ir.component.control.stb;

import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;

public interface IIrStbControlComponent extends IIrControlComponent {
}
