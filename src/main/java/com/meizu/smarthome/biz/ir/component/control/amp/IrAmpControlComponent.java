/*
 * Presents the amplifier remote's button panel and turns taps into integer key codes for an
 * OnViewListener. onCreate inflates the layout into the parent and routes each button to onClick,
 * which reports either the extra-button event or a base key code. setKeyEnable maps the same codes
 * back to single buttons to enable or dim them. AutoService lists the class as an
 * IIrAmpControlComponent provider for ServiceLoader lookup.
 */
package com.meizu.smarthome.biz.ir.component.control.amp;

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

@AutoService(IIrAmpControlComponent.class)
public class IrAmpControlComponent extends BaseIrControlComponent implements IIrAmpControlComponent, View.OnClickListener {
    /**
     * Receives all click events; while null, onClick drops every tap and onExtraKeyClick drops
     * forwarded keys.
     */
    private OnViewListener mListener;
    /**
     * Set at the end of onCreate; null until then, which makes setKeyEnable a no-op.
     */
    private View mRoot;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Returning here also skips the haptic feedback, so without a listener a tap gives no
        // response at all.
        if (mListener == null) return;
        // Stays -1 only for a view with no case below; every view wired in onCreate except v_more
        // has one.
        int key = -1;
        // v_more is checked before the switch and never produces a key code.
        if (v.getId() == R.id.v_more) {
            mListener.onExtraButtonClick();
            return;
        }
        // IR base key codes
        switch (v.getId()) {
            case R.id.v_power:
                key = 800;
                break;
            case R.id.v_vol_up:
                key = 809;
                break;
            case R.id.v_vol_down:
                key = 810;
                break;
            case com.meizu.smarthome.ir.R.id.v_ok:
                key = 817;
                break;
            case com.meizu.smarthome.ir.R.id.v_top:
                key = 818;
                break;
            case com.meizu.smarthome.ir.R.id.v_bottom:
                key = 819;
                break;
            case com.meizu.smarthome.ir.R.id.v_left:
                key = 820;
                break;
            case com.meizu.smarthome.ir.R.id.v_right:
                key = 821;
                break;
        }
        performHapticFeedback(v);
        mListener.onBaseKeyClick(key);
    }

    @Override
    public void onCreate(Context context, ViewGroup parent) {
        super.onCreate(context, parent);
        // With attachToRoot true, inflate returns parent itself rather than the layout's root, so
        // view and later mRoot are the parent group and lookups search everything under it.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_component_ir_ctrl_amp, parent, true);
        view.findViewById(com.meizu.smarthome.ir.R.id.v_ok).setOnClickListener(this);
        view.findViewById(com.meizu.smarthome.ir.R.id.v_top).setOnClickListener(this);
        view.findViewById(com.meizu.smarthome.ir.R.id.v_bottom).setOnClickListener(this);
        view.findViewById(com.meizu.smarthome.ir.R.id.v_left).setOnClickListener(this);
        view.findViewById(com.meizu.smarthome.ir.R.id.v_right).setOnClickListener(this);
        view.findViewById(R.id.v_power).setOnClickListener(this);
        view.findViewById(R.id.v_more).setOnClickListener(this);
        view.findViewById(R.id.v_vol_up).setOnClickListener(this);
        view.findViewById(R.id.v_vol_down).setOnClickListener(this);
        mRoot = view;
    }

    @Override
    protected void onExtraKeyClick(RemoteKey remoteKey) {
        // Keys from the base class hook are dropped when no listener is set.
        if (mListener != null) mListener.onExtraKeyClick(remoteKey);
    }

    @Override
    public void setOnViewListener(OnViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setEnable(boolean enable) {

    }

    @Override
    public void setKeyEnable(int key, boolean enable) {
        // Calls before onCreate are ignored.
        if (mRoot == null) return;
        View view = null;
        switch (key) {
            case 817:
                view = mRoot.findViewById(com.meizu.smarthome.ir.R.id.v_ok);
                break;
            case 818:
                view = mRoot.findViewById(com.meizu.smarthome.ir.R.id.v_top);
                break;
            case 819:
                view = mRoot.findViewById(com.meizu.smarthome.ir.R.id.v_bottom);
                break;
            case 820:
                view = mRoot.findViewById(com.meizu.smarthome.ir.R.id.v_left);
                break;
            case 821:
                view = mRoot.findViewById(com.meizu.smarthome.ir.R.id.v_right);
                break;
            case 800:
                view = mRoot.findViewById(R.id.v_power);
                break;
            case 809:
                view = mRoot.findViewById(R.id.v_vol_up);
                break;
            case 810:
                view = mRoot.findViewById(R.id.v_vol_down);
                break;
            default:
                break;
        }
        // Codes without a case, and ids absent from the layout, leave view null and change
        // nothing.
        if (view == null) return;
        view.setEnabled(enable);
        // A disabled key is dimmed to half opacity and restored to full when re-enabled; e.g.
        // setKeyEnable(809, false) disables and dims v_vol_up.
        view.setAlpha(enable ? 1f : 0.5f);
    }
}
