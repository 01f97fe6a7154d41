/*
 * Contract for a switch panel control card: callers set the key count and listener, push label,
 * status and tip updates, and receive click and long-click events by key index.
 */
package com.meizu.smarthome.component.control.smswitch;

import android.util.SparseArray;

import com.meizu.smarthome.component.base.IControlComponent;

public interface ISwitchControlComponent extends IControlComponent {

    void setKeyCount(int keyCount);

    void setOnViewListener(OnViewListener listener);

    void updateKeyLabel(String remote);

    void updateKeyStatus(SparseArray<SwitchKeyStatus> statusList);

    void updateTipVisible(String remote);

    interface OnViewListener {
        void onKeyClick(int index);

        void onKeyLongClick(int index);
    }
}
