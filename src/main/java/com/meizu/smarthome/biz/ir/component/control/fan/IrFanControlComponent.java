/*
 * Builds the fan remote's button panel inside a host container and turns button taps into numeric
 * key codes for a listener. onCreate inflates the layout, wires four buttons to onClick and keeps
 * the root that setKeyEnable later searches to enable or dim one button. Taps do nothing until
 * setOnViewListener supplies a listener, and the more button asks for extra keys instead of
 * sending a code.
 */
package com.meizu.smarthome.biz.ir.component.control.fan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.base.control.BaseIrControlComponent;
import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;
import com.meizu.smarthome.biz.ir.bean.RemoteKey;

/**
 * AutoService registers this class as a provider of IIrFanControlComponent, so a ServiceLoader
 * lookup by that interface can build it through the no-argument constructor.
 */
@AutoService({IIrFanControlComponent.class})
public class IrFanControlComponent extends BaseIrControlComponent implements IIrFanControlComponent, View.OnClickListener {
    // Receiver for key codes and extra-key events; while null, onClick ignores every tap.
    private IIrControlComponent.OnViewListener mListener;
    private View mRoot;

    public IrFanControlComponent() {
    }

    @SuppressLint({"NonConstantResourceId"})
    public void onClick(View v) {
        if (this.mListener != null) {
            // Stays -1 for an id no case matches, and that value still goes to onBaseKeyClick.
            int keyCode = -1;
            int id = v.getId();
            switch (id) {
                case R.id.v_head_shaking:
                    keyCode = 836;
                    break;
                // The more button takes the extra-key path and returns early, so it gets no haptic
                // feedback and sends no base key.
                case R.id.v_more:
                    this.mListener.onExtraButtonClick();
                    return;
                case R.id.v_power:
                    keyCode = 800;
                    break;
                case R.id.v_wind_vel:
                    keyCode = 838;
                    break;
            }
            performHapticFeedback(v);
            this.mListener.onBaseKeyClick(keyCode);
        }
    }

    @Override
    protected void onExtraKeyClick(RemoteKey key) {
        IIrControlComponent.OnViewListener onViewListener = this.mListener;
        if (onViewListener != null) {
            onViewListener.onExtraKeyClick(key);
        }
    }

    public void onCreate(Context context, ViewGroup rootView) {
        super.onCreate(context, rootView);
        // With attachToRoot true, inflate returns rootView itself, so later lookups search the
        // whole host container.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_component_ir_ctrl_fan, rootView, true);
        root.findViewById(R.id.v_power).setOnClickListener(this);
        root.findViewById(R.id.v_more).setOnClickListener(this);
        root.findViewById(R.id.v_wind_vel).setOnClickListener(this);
        root.findViewById(R.id.v_head_shaking).setOnClickListener(this);
        this.mRoot = root;
    }

    public void setOnViewListener(OnViewListener listener) {
        this.mListener = listener;
    }

    public void setEnable(boolean enable) {
    }

    // Maps 800, 836 or 838 back to its button, sets its enabled state and shows a disabled button
    // at half opacity. Any other code, or a call before onCreate while mRoot is null, changes
    // nothing.
    public void setKeyEnable(int keyCode, boolean enable) {
        View keyView;
        float f;
        View root = this.mRoot;
        if (root != null) {
            if (keyCode == 800) {
                keyView = root.findViewById(R.id.v_power);
            } else if (keyCode == 836) {
                keyView = root.findViewById(R.id.v_head_shaking);
            } else if (keyCode != 838) {
                keyView = null;
            } else {
                keyView = root.findViewById(R.id.v_wind_vel);
            }
            if (keyView != null) {
                keyView.setEnabled(enable);
                if (enable) {
                    f = 1.0f;
                } else {
                    f = 0.5f;
                }
                keyView.setAlpha(f);
            }
        }
    }
}
