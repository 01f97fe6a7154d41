/*
 * Configures a BaseIrControlLogic subclass with three base key codes (800, 836, 838) and
 * IIrFanControlComponent as its component. Everything else is inherited from the base class.
 */
package com.meizu.smarthome.biz.ir.logic.control;

import androidx.annotation.NonNull;

import com.meizu.smarthome.biz.ir.base.control.BaseIrControlLogic;
import com.meizu.smarthome.biz.ir.component.control.fan.IIrFanControlComponent;
import com.meizu.smarthome.component.base.IComponent;

import java.util.Arrays;
import java.util.List;

public class IrFanControlLogic extends BaseIrControlLogic {
    @NonNull
    @Override
    protected List<Integer> getBaseKeys() {
        return Arrays.asList(800, 836, 838);
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IIrFanControlComponent.class;
    }
}
