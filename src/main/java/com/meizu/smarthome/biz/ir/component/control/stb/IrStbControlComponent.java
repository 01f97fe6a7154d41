/*
 * Set-top box remote panel that inherits the TV panel's layout, key codes and enabling as-is,
 * registered as the IIrStbControlComponent provider.
 */
package com.meizu.smarthome.biz.ir.component.control.stb;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.biz.ir.component.control.tv.IrTvControlComponent;

@AutoService({IIrStbControlComponent.class})
public class IrStbControlComponent extends IrTvControlComponent implements IIrStbControlComponent {
    public IrStbControlComponent() {
    }
}
