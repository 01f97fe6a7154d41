/*
 * Renders a control card for a wall switch panel with up to three key buttons, and forwards taps
 * on those buttons to a listener. onCreate inflates the layout and wires each button to its
 * zero-based key index, and setKeyCount then decides which buttons show and initialises them.
 * updateKeyStatus fills each button from a SwitchKeyStatus, taking text, icon and room either from
 * the key's own settings or from its bound device. updateKeyLabel and updateTipVisible ask
 * SwitchManager which parts to show for a given remote string. The setters use views found in
 * initView, so onCreate must run before any of them.
 */
package com.meizu.smarthome.component.control.smswitch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.component.base.BaseControlComponent;
import com.meizu.smarthome.manager.SwitchManager;
import com.meizu.smarthome.view.SwitchButton;

/**
 * Registers this class as a provider of ISwitchControlComponent through AutoService, which
 * generates the ServiceLoader entry for it.
 */
@AutoService(ISwitchControlComponent.class)
public class SwitchControlComponent extends BaseControlComponent implements ISwitchControlComponent {

    private ViewGroup mBgLayout;
    private TextView mTvDeviceName;
    private TextView mTvState;
    private TextView mTvSettingTip;
    private SwitchButton mK1;
    private SwitchButton mK2;
    private SwitchButton mK3;

    /**
     * Null until setOnViewListener is called; until then clicks and long presses are dropped,
     * though a click still gives haptic feedback.
     */
    private ISwitchControlComponent.OnViewListener mListener;

    @Override
    public void onCreate(Context context, ViewGroup parentView) {
        super.onCreate(context, parentView);
        // With attachToRoot true, inflate adds the layout to parentView and returns parentView
        // itself, so initView searches the whole parent for the ids.
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_component_control_switch, parentView, true);
        initView(layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView(View layout) {
        mTvDeviceName = layout.findViewById(R.id.tv_device_name);
        mTvState = layout.findViewById(R.id.tv_state);
        mTvSettingTip = layout.findViewById(R.id.tv_setting_tip);
        mK1 = layout.findViewById(R.id.sw_k1);
        mK2 = layout.findViewById(R.id.sw_k2);
        mK3 = layout.findViewById(R.id.sw_k3);
        // Buttons map to zero-based key indexes: sw_k1 is 0, sw_k2 is 1 and sw_k3 is 2. The same
        // indexes reach the listener and match SwitchKeyStatus.getIndex in updateKeyStatus.
        mK1.setButtonOnClickListener(v -> {
            onButtonClick(v, 0);
        });
        mK2.setButtonOnClickListener(v -> {
            onButtonClick(v, 1);
        });
        mK3.setButtonOnClickListener(v -> {
            onButtonClick(v, 2);
        });
        mK1.setButtonOnLongClickListener(v -> {
            return onButtonLongClick(0);
        });
        mK2.setButtonOnLongClickListener(v -> {
            return onButtonLongClick(1);
        });
        mK3.setButtonOnLongClickListener(v -> {
            return onButtonLongClick(2);
        });
    }

    private void onButtonClick(View v, int index) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        if (mListener != null) {
            mListener.onKeyClick(index);
        }
    }

    /**
     * Returns true, so the long press is reported as handled even when no listener is set; unlike
     * a click it gives no haptic feedback.
     */
    private boolean onButtonLongClick(int index) {
        if (mListener != null) {
            mListener.onKeyLongClick(index);
        }
        return true;
    }

    @Override
    public void setDeviceName(String deviceName) {
        mTvDeviceName.setText(deviceName);
    }

    @Override
    public void setDeviceState(String state) {
        mTvState.setText(state);
    }

    /**
     * Applies to all three buttons, including ones hidden by setKeyCount.
     */
    @Override
    public void setEnable(boolean enable) {
        mK1.setDisable(!enable);
        mK2.setDisable(!enable);
        mK3.setDisable(!enable);
    }

    /**
     * Each shown button is initialised with the total key count and its own label, e.g. 2 gives k1
     * and k2 init(2, ...) and hides the third. Any count outside 1 to 3 hides every button and
     * initialises none.
     */
    @Override
    public void setKeyCount(int keyCount) {
        switch (keyCount) {
            case 1:
                mK1.init(1, "k1");
                mK1.setVisibility(View.VISIBLE);
                mK2.setVisibility(View.GONE);
                mK3.setVisibility(View.GONE);
                break;
            case 2:
                mK1.init(2, "k1");
                mK2.init(2, "k2");
                mK1.setVisibility(View.VISIBLE);
                mK2.setVisibility(View.VISIBLE);
                mK3.setVisibility(View.GONE);
                break;
            case 3:
                mK1.init(3, "k1");
                mK2.init(3, "k2");
                mK3.init(3, "k3");
                mK1.setVisibility(View.VISIBLE);
                mK2.setVisibility(View.VISIBLE);
                mK3.setVisibility(View.VISIBLE);
                break;
            default:
                mK1.setVisibility(View.GONE);
                mK2.setVisibility(View.GONE);
                mK3.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void setOnViewListener(ISwitchControlComponent.OnViewListener listener) {
        this.mListener = listener;
    }

    /**
     * For each key, SwitchManager decides from the remote string and key index whether room, icon
     * and name show. Hidden parts use INVISIBLE, so they keep their space in the layout.
     */
    @Override
    public void updateKeyLabel(String remote) {
        mK1.setRoomVisible(SwitchManager.getPanelRoomVisible(remote, 0) ? View.VISIBLE : View.INVISIBLE);
        mK2.setRoomVisible(SwitchManager.getPanelRoomVisible(remote, 1) ? View.VISIBLE : View.INVISIBLE);
        mK3.setRoomVisible(SwitchManager.getPanelRoomVisible(remote, 2) ? View.VISIBLE : View.INVISIBLE);
        mK1.setButtonIconVisible(SwitchManager.getPanelIconVisible(remote, 0) ? View.VISIBLE : View.INVISIBLE);
        mK2.setButtonIconVisible(SwitchManager.getPanelIconVisible(remote, 1) ? View.VISIBLE : View.INVISIBLE);
        mK3.setButtonIconVisible(SwitchManager.getPanelIconVisible(remote, 2) ? View.VISIBLE : View.INVISIBLE);
        mK1.setDeviceNameVisible(SwitchManager.getPanelNameVisible(remote, 0) ? View.VISIBLE : View.INVISIBLE);
        mK2.setDeviceNameVisible(SwitchManager.getPanelNameVisible(remote, 1) ? View.VISIBLE : View.INVISIBLE);
        mK3.setDeviceNameVisible(SwitchManager.getPanelNameVisible(remote, 2) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void updateKeyStatus(SparseArray<SwitchKeyStatus> statusList) {
        // An empty array clears text and icons on all three buttons but leaves their status and
        // visibility as they were.
        if (statusList.size() != 0) {
            for (int i = 0; i < statusList.size(); i++) {
                // get looks up by key, not by position, so only keys 0 to size()-1 are visited;
                // e.g. one entry stored under key 2 is never read. The slot that gets updated
                // comes from getIndex, and an index outside 0 to 2, such as the default -1,
                // updates nothing.
                SwitchKeyStatus keyStatus = statusList.get(i);
                if (keyStatus != null) {
                    int index = keyStatus.getIndex();
                    boolean isSwitchOn = keyStatus.isSwitchOn();
                    boolean bindHome = keyStatus.getMode() == 0;
                    DeviceInfo deviceInfo = keyStatus.getBoundDeviceInfo();
                    boolean hasBoundDevice = deviceInfo != null;
                    // A key counts as connected when mode is 0, or when its bound device reports
                    // connectState. With mode 0 or no bound device, icon, room and name come from
                    // the key's own settings; otherwise they come from the bound device.
                    boolean connected = (hasBoundDevice && deviceInfo.status.connectState) || bindHome;
                    Pair<Drawable, Drawable> iconSrc = bindHome || !hasBoundDevice ? SwitchManager.getPanelIconByIndex(keyStatus.getKeyIconIndex()) : SwitchManager.getPanelIconByIotName(deviceInfo.iotName);
                    String room = bindHome || !hasBoundDevice ? keyStatus.getKeyRoomName() : deviceInfo.room;
                    String deviceName = bindHome || !hasBoundDevice ? keyStatus.getKeyName() : deviceInfo.deviceName;
                    // getKeyName returns an empty string instead of null, so this catches unnamed
                    // keys: with a mesh address above 0 the name becomes the not-found text,
                    // otherwise null.
                    if (TextUtils.isEmpty(deviceName)) deviceName = keyStatus.getMeshAddress() > 0 ? getString(R.string.txt_device_not_found) : null;
                    switch (index) {
                        case 0:
                            mK1.setDeviceName(deviceName);
                            mK1.setButtonIconDrawablePair(iconSrc, isSwitchOn);
                            mK1.setRoomName(room);
                            // The status passed to the button is 1 when connected and on, 2 when
                            // connected and off, and 3 when not connected, whatever the switch
                            // state.
                            if (connected) {
                                mK1.setStatus(isSwitchOn ? 1 : 2);
                            } else {
                                mK1.setStatus(3);
                            }
                            break;
                        case 1:
                            mK2.setDeviceName(deviceName);
                            mK2.setButtonIconDrawablePair(iconSrc, isSwitchOn);
                            mK2.setRoomName(room);
                            if (connected) {
                                mK2.setStatus(isSwitchOn ? 1 : 2);
                            } else {
                                mK2.setStatus(3);
                            }
                            break;
                        case 2:
                            mK3.setDeviceName(deviceName);
                            mK3.setButtonIconDrawablePair(iconSrc, isSwitchOn);
                            mK3.setRoomName(room);
                            if (connected) {
                                mK3.setStatus(isSwitchOn ? 1 : 2);
                            } else {
                                mK3.setStatus(3);
                            }
                            break;
                    }
                }
            }
        } else {
            // cleanup
            mK1.setDeviceName(null);
            mK1.setRoomName(null);
            mK1.setButtonIconDrawablePair(null, false);
            mK2.setDeviceName(null);
            mK2.setRoomName(null);
            mK2.setButtonIconDrawablePair(null, false);
            mK3.setDeviceName(null);
            mK3.setRoomName(null);
            mK3.setButtonIconDrawablePair(null, false);
        }
    }

    @Override
    public void updateTipVisible(String remote) {
        // Uses INVISIBLE rather than GONE, so the tip's space stays reserved.
        mTvSettingTip.setVisibility(SwitchManager.getSettingTipVisible(remote) ? View.VISIBLE : View.INVISIBLE);
    }
}
