/*
 * Builds the TV remote's button panel and converts taps into numeric key codes for a listener.
 * onCreate inflates the layout, wires fifteen buttons and keeps the root that setKeyEnable
 * searches to enable or dim a button by code. Volume codes also toggle the volume container, and
 * program codes toggle the channel container. Taps are ignored until setOnViewListener supplies a
 * listener. IrStbControlComponent extends this class, so changes here also reach the set-top box
 * panel.
 */
package com.meizu.smarthome.biz.ir.component.control.tv;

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

@AutoService({IIrTvControlComponent.class})
public class IrTvControlComponent extends BaseIrControlComponent implements IIrTvControlComponent, View.OnClickListener {
    // Receiver for key codes and extra-key events; null until setOnViewListener, and while null
    // onClick does nothing.
    private IIrControlComponent.OnViewListener mListener;
    // Root returned by inflate in onCreate; while it is still null, setKeyEnable does nothing.
    private View mRoot;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint({"NonConstantResourceId"})
    public void onClick(View v) {
        if (this.mListener != null) {
            // Stays -1 for an id no case matches; that -1 is still passed to onBaseKeyClick.
            int keyCode = -1;
            switch (v.getId()) {
                case R.id.v_back:
                    keyCode = 806;
                    break;
                case com.meizu.smarthome.ir.R.id.v_bottom:
                    keyCode = 819;
                    break;
                case R.id.v_home:
                    keyCode = 1010;
                    break;
                case com.meizu.smarthome.ir.R.id.v_left:
                    keyCode = 820;
                    break;
                case R.id.v_menu:
                    keyCode = 822;
                    break;
                // The more button returns before haptic feedback and asks the listener for extra
                // keys rather than sending a code.
                case R.id.v_more:
                    this.mListener.onExtraButtonClick();
                    return;
                case R.id.v_mute:
                    keyCode = 804;
                    break;
                case com.meizu.smarthome.ir.R.id.v_ok:
                    keyCode = 817;
                    break;
                case R.id.v_power:
                    keyCode = 800;
                    break;
                // Program down and up send 808 and 807, the two codes this panel adds over the OTT
                // box panel.
                case R.id.v_pro_down:
                    keyCode = 808;
                    break;
                case R.id.v_pro_up:
                    keyCode = 807;
                    break;
                case com.meizu.smarthome.ir.R.id.v_right:
                    keyCode = 821;
                    break;
                case com.meizu.smarthome.ir.R.id.v_top:
                    keyCode = 818;
                    break;
                case R.id.v_vol_down:
                    keyCode = 810;
                    break;
                case R.id.v_vol_up:
                    keyCode = 809;
                    break;
            }
            // Every base key, including an unmatched -1, gets haptic feedback before the listener
            // call.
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
        // With attachToRoot true, inflate returns rootView itself, so later lookups cover the
        // whole host container.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_component_ir_tv_control, rootView, true);
        // Results are used without null checks, so the layout must contain all fifteen ids or
        // onCreate throws.
        root.findViewById(R.id.v_power).setOnClickListener(this);
        root.findViewById(R.id.v_menu).setOnClickListener(this);
        root.findViewById(R.id.v_home).setOnClickListener(this);
        root.findViewById(R.id.v_back).setOnClickListener(this);
        root.findViewById(R.id.v_mute).setOnClickListener(this);
        root.findViewById(R.id.v_more).setOnClickListener(this);
        root.findViewById(com.meizu.smarthome.ir.R.id.v_ok).setOnClickListener(this);
        root.findViewById(com.meizu.smarthome.ir.R.id.v_top).setOnClickListener(this);
        root.findViewById(com.meizu.smarthome.ir.R.id.v_bottom).setOnClickListener(this);
        root.findViewById(com.meizu.smarthome.ir.R.id.v_left).setOnClickListener(this);
        root.findViewById(com.meizu.smarthome.ir.R.id.v_right).setOnClickListener(this);
        root.findViewById(R.id.v_vol_up).setOnClickListener(this);
        root.findViewById(R.id.v_vol_down).setOnClickListener(this);
        root.findViewById(R.id.v_pro_up).setOnClickListener(this);
        root.findViewById(R.id.v_pro_down).setOnClickListener(this);
        this.mRoot = root;
    }

    public void setOnViewListener(OnViewListener listener) {
        this.mListener = listener;
    }

    public void setEnable(boolean enable) {
    }

    // Example: setKeyEnable(807, false) finds v_pro_up, disables it at alpha 0.5, and then dims
    // and disables the ch_cfl channel container as well. Setting 807 back to true restores both.
    public void setKeyEnable(int keyCode, boolean enable) {
        View keyView;
        float f;
        View root = this.mRoot;
        if (root != null) {
            // The codes 800, 804, 806 and 1010 are tested first. Codes 807 to 810 come next, then
            // 817 to 822 in the nested switch. Any other code leaves keyView null and nothing
            // changes.
            if (keyCode != 800) {
                if (keyCode != 804) {
                    if (keyCode != 806) {
                        if (keyCode != 1010) {
                            switch (keyCode) {
                                case 807:
                                    keyView = root.findViewById(R.id.v_pro_up);
                                    break;
                                case 808:
                                    keyView = root.findViewById(R.id.v_pro_down);
                                    break;
                                case 809:
                                    keyView = root.findViewById(R.id.v_vol_up);
                                    break;
                                case 810:
                                    keyView = root.findViewById(R.id.v_vol_down);
                                    break;
                                default:
                                    switch (keyCode) {
                                        case 817:
                                            keyView = root.findViewById(com.meizu.smarthome.ir.R.id.v_ok);
                                            break;
                                        case 818:
                                            keyView = root.findViewById(com.meizu.smarthome.ir.R.id.v_top);
                                            break;
                                        case 819:
                                            keyView = root.findViewById(com.meizu.smarthome.ir.R.id.v_bottom);
                                            break;
                                        case 820:
                                            keyView = root.findViewById(com.meizu.smarthome.ir.R.id.v_left);
                                            break;
                                        case 821:
                                            keyView = root.findViewById(com.meizu.smarthome.ir.R.id.v_right);
                                            break;
                                        case 822:
                                            keyView = root.findViewById(R.id.v_menu);
                                            break;
                                        default:
                                            keyView = null;
                                            break;
                                    }
                            }
                        } else {
                            keyView = root.findViewById(R.id.v_home);
                        }
                    } else {
                        keyView = root.findViewById(R.id.v_back);
                    }
                } else {
                    keyView = root.findViewById(R.id.v_mute);
                }
            } else {
                keyView = root.findViewById(R.id.v_power);
            }
            if (keyView != null) {
                keyView.setEnabled(enable);
                if (enable) {
                    f = 1.0f;
                } else {
                    f = 0.5f;
                }
                keyView.setAlpha(f);
                // Reached only when a button was found, so unknown codes never touch either
                // container.
                changeViewGroupEnableIfNeed(keyCode, enable);
            }
        }
    }

    // Each container mirrors the last key of its pair that was changed. Disabling 808 after
    // enabling 807 leaves ch_cfl disabled. mRoot is non-null here because setKeyEnable checks it
    // before calling.
    private void changeViewGroupEnableIfNeed(int keyCode, boolean enable) {
        View groupChannelControl;
        float f;
        // Volume up and down (809, 810) share the v_vol_control container.
        if (809 == keyCode || 810 == keyCode) {
            View groupVolControl = this.mRoot.findViewById(R.id.v_vol_control);
            if (groupVolControl != null) {
                groupVolControl.setEnabled(enable);
                if (enable) {
                    f = 1.0f;
                } else {
                    f = 0.5f;
                }
                groupVolControl.setAlpha(f);
            }
        }
        // The lookup sits inside the condition, so ch_cfl is searched only for 807 or 808, and a
        // missing container is skipped.
        if ((807 == keyCode || 808 == keyCode) && (groupChannelControl = this.mRoot.findViewById(R.id.ch_cfl)) != null) {
            groupChannelControl.setEnabled(enable);
            groupChannelControl.setAlpha(enable ? 1.0f : 0.5f);
        }
    }
}
