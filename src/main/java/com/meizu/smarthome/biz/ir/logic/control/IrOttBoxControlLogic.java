/*
 * Configures a BaseIrControlLogic subclass with twelve base key codes and
 * IIrOttBoxControlComponent as its component type. The base class consumes these overrides and
 * supplies all key sending and lifecycle handling.
 */
package com.meizu.smarthome.biz.ir.logic.control;

import androidx.annotation.NonNull;

import com.meizu.smarthome.biz.ir.base.control.BaseIrControlLogic;
import com.meizu.smarthome.biz.ir.component.control.ottbox.IIrOttBoxControlComponent;
import com.meizu.smarthome.component.base.IComponent;

import java.util.Arrays;
import java.util.List;

public class IrOttBoxControlLogic extends BaseIrControlLogic {
    @NonNull
    @Override
    protected List<Integer> getBaseKeys() {
        return Arrays.asList(800, 1010, 804, 806, 822, 817, 818, 819, 820, 821, 809, 810);
    }

    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IIrOttBoxControlComponent.class;
    }
}
