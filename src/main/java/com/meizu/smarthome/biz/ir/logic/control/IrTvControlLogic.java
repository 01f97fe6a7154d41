/*
 * Supplies the TV control logic's settings to BaseIrControlLogic: the key code list and the
 * component interface type to bind.
 */
package com.meizu.smarthome.biz.ir.logic.control;

import androidx.annotation.NonNull;

import com.meizu.smarthome.biz.ir.base.control.BaseIrControlLogic;
import com.meizu.smarthome.biz.ir.component.control.tv.IIrTvControlComponent;
import com.meizu.smarthome.component.base.IComponent;

import java.util.Arrays;
import java.util.List;

public class IrTvControlLogic extends BaseIrControlLogic {
    @NonNull
    @Override
    protected List<Integer> getBaseKeys() {
        // Same codes in the same order as the Stb control logic; each call returns a new
        // fixed-size list.
        return Arrays.asList(
                800,
                1010,
                822,
                806, 804,
                817, 818, 819,
                820, 821,
                809, 810,
                807, 808
        );
    }

    @Override
    protected Class<? extends IComponent> setupComponentType() {
        // Only this type differs from the Stb control logic.
        return IIrTvControlComponent.class;
    }
}
