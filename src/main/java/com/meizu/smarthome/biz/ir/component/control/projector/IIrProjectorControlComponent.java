/*
 * Marker type for projector remote panels; adds no members to IIrControlComponent.
 */
package com.meizu.smarthome.biz.ir.component.control.projector;

import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;

public interface IIrProjectorControlComponent extends IIrControlComponent {
}
