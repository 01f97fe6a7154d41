/*
 * Projector remote panel that reuses the OTT box layout, key codes and button enabling unchanged,
 * registered as the IIrProjectorControlComponent provider.
 */
package com.meizu.smarthome.biz.ir.component.control.projector;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.biz.ir.component.control.ottbox.IrOttBoxControlComponent;

@AutoService({IIrProjectorControlComponent.class})
public class IrProjectorControlComponent extends IrOttBoxControlComponent implements IIrProjectorControlComponent {
    public IrProjectorControlComponent() {
    }
}
