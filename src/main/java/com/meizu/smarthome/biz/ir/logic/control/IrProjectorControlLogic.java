/*
 * Configures a BaseIrControlLogic subclass with fourteen base key codes and
 * IIrProjectorControlComponent as its component type. Key sending, lifecycle and remote loading
 * all come from the base class, which reads these two overrides.
 */
package com.meizu.smarthome.biz.ir.logic.control;

import androidx.annotation.NonNull;

import com.meizu.smarthome.biz.ir.base.control.BaseIrControlLogic;
import com.meizu.smarthome.biz.ir.component.control.projector.IIrProjectorControlComponent;
import com.meizu.smarthome.component.base.IComponent;

import java.util.Arrays;
import java.util.List;

public class IrProjectorControlLogic extends BaseIrControlLogic {
    @NonNull
    @Override
    protected List<Integer> getBaseKeys() {
        return Arrays.asList(800, 1010, 822, 806, 804, 817, 818, 819, 820, 821, 809, 810, 807, 808);
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IIrProjectorControlComponent.class;
    }
}
