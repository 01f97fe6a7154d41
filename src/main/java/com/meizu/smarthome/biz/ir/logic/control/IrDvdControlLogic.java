/*
 * Configures a BaseIrControlLogic subclass with thirteen base key codes and IIrDvdControlComponent
 * as its component type. The base class reads these overrides and provides all sending and
 * lifecycle behavior.
 */
package com.meizu.smarthome.biz.ir.logic.control;

import androidx.annotation.NonNull;

import com.meizu.smarthome.biz.ir.base.control.BaseIrControlLogic;
import com.meizu.smarthome.biz.ir.component.control.dvd.IIrDvdControlComponent;
import com.meizu.smarthome.component.base.IComponent;

import java.util.Arrays;
import java.util.List;

public class IrDvdControlLogic extends BaseIrControlLogic {
    @NonNull
    @Override
    protected List<Integer> getBaseKeys() {
        return Arrays.asList(800, 826, 824, 825, 830, 831, 809, 810, 817, 818, 819, 820, 821);
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IIrDvdControlComponent.class;
    }
}
