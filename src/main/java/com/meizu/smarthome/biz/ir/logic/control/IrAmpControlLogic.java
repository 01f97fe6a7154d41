/*
 * Configures a BaseIrControlLogic subclass with eight base key codes and IIrAmpControlComponent as
 * its component type. The base class reads these two overrides, and sending keys and all other
 * behavior are inherited from it.
 */
package com.meizu.smarthome.biz.ir.logic.control;

import androidx.annotation.NonNull;

import com.meizu.smarthome.biz.ir.base.control.BaseIrControlLogic;
import com.meizu.smarthome.biz.ir.component.control.amp.IIrAmpControlComponent;
import com.meizu.smarthome.component.base.IComponent;

import java.util.Arrays;
import java.util.List;

public class IrAmpControlLogic extends BaseIrControlLogic {

    @NonNull
    @Override
    protected List<Integer> getBaseKeys() {
        return Arrays.asList(800, 809, 810, 817, 818, 819, 820, 821);
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IIrAmpControlComponent.class;
    }
}
