/*
 * Contract for a view that lists fabrics, accepts removals and reports chosen fabrics.
 */
package com.meizu.smarthome.biz.matter.unbind.component;

import com.meizu.smarthome.bean.MatterFabric;
import com.meizu.smarthome.component.base.IComponent;

import java.util.List;

public interface IMatterUnbindComponent extends IComponent {

    /**
     * idx is a fabric's idx field, not a row position.
     */
    void removeFabric(int idx);

    void setMatterFabrics(List<MatterFabric> list);

    void setOnViewListener(OnViewListener listener);

    interface OnViewListener {
        void onItemClick(int idx);
    }
}
