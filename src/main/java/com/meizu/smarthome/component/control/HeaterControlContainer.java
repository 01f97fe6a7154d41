/*
 * Renders and drives the control panel for a heater device that also has a main light, a night
 * light, wind and aeration gears and special modes. onCreateView inflates the layout, binds the
 * views and sends every click to onClick, which turns the tapped control into a
 * HeaterDeviceManager request. onDeviceStatusLoaded, onDeviceInfoLoaded and onNetworkChanged all
 * go through updateShowState; it picks a state with showWhichState and either enables and fills
 * every control from mDeviceStatus or disables them all. Each request carries a callback built
 * from mLivedRef; on a non-zero result the callback shows an error and restores the selection from
 * the last known status. mPrvContractOn links rendering to click handling, and every onResume
 * after the first may show a one-time tip dialog.
 */
package com.meizu.smarthome.component.control;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.component.base.BaseControlContainer;
import com.meizu.smarthome.manager.HeaterDeviceManager;
import com.meizu.smarthome.report.DeviceControlAction;
import com.meizu.smarthome.report.Reporter;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.view.StateImageView;

import flyme.support.v7.app.AlertDialog;

@SuppressLint({"LogNotTimber", "SetTextI18n"})
public class HeaterControlContainer extends BaseControlContainer implements View.OnClickListener {
    // Passed as the first argument of every HeaterDeviceManager request and used for logging.
    private static final String TAG = "SM_HeaterControlContainer";

    private TextView mDeviceName;
    private TextView mDeviceState;

    private TextView mBtnHeater;
    private View mBtnHeaterContainer;

    private TextView mBtnMainLight;
    private View mBtnMainLightContainer;

    private TextView mBtnNightLight;
    private View mBtnNightLightContainer;

    private View mBtnGentleWind;
    private View mBtnDemist;
    private View mBtnDry;

    private Dialog mDialog;

    // Every request callback is built from this ref as a method reference that takes the
    // container, so callbacks never capture this directly.
    private final LivedRef<HeaterControlContainer> mLivedRef = new LivedRef<>(this);
    // Makes the first onResume after creation skip the tip dialog; later resumes show it if
    // needed.
    private boolean mFirstEnter = true;

    // The array order sets the gear numbers: the view at index i stands for gear i + 1, so
    // hot_wind_auto at index 2 is gear 3. onCreateView fills it, and both onClick and the
    // rendering use that order.
    private View[] mWindViews = new View[5];
    // Uses the same index-to-gear rule: aeration_strong is gear 1 and aeration_weak is gear 2.
    private View[] mAerationViews = new View[2];

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_heater_container: {
                // A null status means none has loaded yet, and the tap then does nothing.
                HeaterDeviceStatus deviceStatus = (HeaterDeviceStatus) mDeviceStatus;
                if (deviceStatus != null) {
                    // The new value comes from the last reported status, not from the button's
                    // selected state.
                    boolean switchOn = !deviceStatus.heaterSwitch;
                    HeaterDeviceManager.setHeaterSwitch(TAG, mDeviceId, switchOn, mLivedRef.createOneshotAction1(HeaterControlContainer::callbackOfSetHeater));
                }
                break;
            }
            case R.id.btn_main_light_container: {
                // The button's selected state comes from lightMode == 1, so a selected main light
                // is closed and an unselected one opens light mode 1. closeLight takes no mode, so
                // it closes whichever light is on.
                if (mBtnMainLight.isSelected()) {
                    Reporter.onActionDeviceControl(getDeviceIotName(), DeviceControlAction.CLOSE_LIGHT);
                    HeaterDeviceManager.closeLight(TAG, mDeviceId, mLivedRef.createOneshotAction1(HeaterControlContainer::callbackOfSetLight));
                } else {
                    Reporter.onActionDeviceControl(getDeviceIotName(), DeviceControlAction.OPEN_LIGHT);
                    HeaterDeviceManager.openLight(TAG, mDeviceId, 1, mLivedRef.createOneshotAction1(HeaterControlContainer::callbackOfSetLight));
                }
                break;
            }
            case R.id.btn_night_light_container: {
                // Follows the same pattern as the main light, using light mode 2.
                if (mBtnNightLight.isSelected()) {
                    Reporter.onActionDeviceControl(getDeviceIotName(), DeviceControlAction.CLOSE_LIGHT);
                    HeaterDeviceManager.closeLight(TAG, mDeviceId, mLivedRef.createOneshotAction1(HeaterControlContainer::callbackOfSetLight));
                } else {
                    Reporter.onActionDeviceControl(getDeviceIotName(), DeviceControlAction.OPEN_LIGHT);
                    HeaterDeviceManager.openLight(TAG, mDeviceId, 2, mLivedRef.createOneshotAction1(HeaterControlContainer::callbackOfSetLight));
                }
                break;
            }
            case R.id.hot_wind_strong:
            case R.id.hot_wind_weak:
            case R.id.hot_wind_auto:
            case R.id.nature_wind_strong:
            case R.id.nature_wind_weak: {
                // -1 marks "no gear found". An unselected view sends its own gear and a selected
                // view sends 0, which turns the wind off. Tapping an unselected nature_wind_weak
                // (index 4) sends 5, and tapping it again while it is selected sends 0.
                int windGear = -1;
                if (!v.isSelected()) {
                    for (int i = 0; i < mWindViews.length; i++) {
                        if (v == mWindViews[i]) {
                            windGear = i + 1;
                            break;
                        }
                    }
                } else {
                    windGear = 0;
                }
                // Skips the request when the view was not found in mWindViews.
                if (windGear >= 0) {
                    HeaterDeviceManager.setWindGear(TAG, mDeviceId, windGear, mLivedRef.createOneshotAction1(HeaterControlContainer::callbackOfSetWindGear));
                }
                break;
            }
            case R.id.aeration_strong:
            case R.id.aeration_weak: {
                // Aeration is refused while the flag set during rendering is on, matching its
                // disabled look.
                if (mPrvContractOn) {
                    return;
                }
                int aerationGear = -1;
                if (!v.isSelected()) {
                    for (int i = 0; i < mAerationViews.length; i++) {
                        if (v == mAerationViews[i]) {
                            aerationGear = i + 1;
                            break;
                        }
                    }
                } else {
                    aerationGear = 0;
                }
                if (aerationGear >= 0) {
                    HeaterDeviceManager.setAerationGear(TAG, mDeviceId, aerationGear, mLivedRef.createOneshotAction1(HeaterControlContainer::callbackOfSetAerationGear));
                }
                break;
            }
            case R.id.tv_gentle_wind: {
                // The mode numbers are 0 for none, 1 for demist, 2 for dry and 3 for gentle wind,
                // the same values rendering compares with heaterMode. Tapping the selected mode
                // sends 0.
                int mode = v.isSelected() ? 0 : 3;
                HeaterDeviceManager.setHeaterMode(TAG, mDeviceId, mode, mLivedRef.createOneshotAction1(HeaterControlContainer::callbackOfSetMode));
                break;
            }
            case R.id.demist: {
                // Demist and dry are blocked by the same flag as aeration; gentle wind is not.
                if (mPrvContractOn) {
                    return;
                }
                int mode = v.isSelected() ? 0 : 1;
                HeaterDeviceManager.setHeaterMode(TAG, mDeviceId, mode, mLivedRef.createOneshotAction1(HeaterControlContainer::callbackOfSetMode));
                break;
            }
            case R.id.dry: {
                if (mPrvContractOn) {
                    return;
                }
                int mode = v.isSelected() ? 0 : 2;
                HeaterDeviceManager.setHeaterMode(TAG, mDeviceId, mode, mLivedRef.createOneshotAction1(HeaterControlContainer::callbackOfSetMode));
                break;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected View onCreateView(ViewGroup viewGroup) {
        // With attachToRoot set to true, inflate returns the parent viewGroup itself, so the
        // lookups below search the whole parent.
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View rootView = inflater.inflate(R.layout.layout_device_control_heater, viewGroup, true);

        mDeviceName = rootView.findViewById(R.id.device_name);
        mDeviceState = rootView.findViewById(R.id.device_state);

        mBtnHeater = rootView.findViewById(R.id.btn_heater);
        mBtnHeaterContainer = rootView.findViewById(R.id.btn_heater_container);

        mBtnMainLight = rootView.findViewById(R.id.btn_main_light);
        mBtnMainLightContainer = rootView.findViewById(R.id.btn_main_light_container);

        mBtnNightLight = rootView.findViewById(R.id.btn_night_light);
        mBtnNightLightContainer = rootView.findViewById(R.id.btn_night_light_container);

        // This assignment order fixes the wind gear numbers 1 to 5 used by onClick and by
        // rendering.
        mWindViews[0] = rootView.findViewById(R.id.hot_wind_strong);
        mWindViews[1] = rootView.findViewById(R.id.hot_wind_weak);
        mWindViews[2] = rootView.findViewById(R.id.hot_wind_auto);
        mWindViews[3] = rootView.findViewById(R.id.nature_wind_strong);
        mWindViews[4] = rootView.findViewById(R.id.nature_wind_weak);

        mAerationViews[0] = rootView.findViewById(R.id.aeration_strong);
        mAerationViews[1] = rootView.findViewById(R.id.aeration_weak);

        mBtnGentleWind = rootView.findViewById(R.id.tv_gentle_wind);
        mBtnDemist = rootView.findViewById(R.id.demist);
        mBtnDry = rootView.findViewById(R.id.dry);


        // Each row gives an image view id and then its disabled, on and off drawables, in the
        // order setStateListImage receives them. The auto row uses its edit drawable for the on
        // state.
        int[][] imageIds = new int[][]{
                {R.id.hot_wind_strong_img, R.drawable.hot_wind_strong_disable, R.drawable.hot_wind_strong_on, R.drawable.hot_wind_strong_off},
                {R.id.hot_wind_weak_img, R.drawable.hot_wind_weak_disable, R.drawable.hot_wind_weak_on, R.drawable.hot_wind_weak_off},
                {R.id.hot_wind_auto_img, R.drawable.hot_wind_auto_disable, R.drawable.hot_wind_auto_edit, R.drawable.hot_wind_auto_off},
                {R.id.nature_wind_strong_img,R.drawable.nature_wind_strong_disable, R.drawable.nature_wind_strong_on, R.drawable.nature_wind_strong_off},
                {R.id.nature_wind_weak_img,R.drawable.nature_wind_weak_disable, R.drawable.nature_wind_weak_on, R.drawable.nature_wind_weak_off},
                {R.id.aeration_strong_img, R.drawable.aeration_strong_disable, R.drawable.aeration_strong_on, R.drawable.aeration_strong_off},
                {R.id.aeration_weak_img, R.drawable.aeration_weak_disable, R.drawable.aeration_weak_on, R.drawable.aeration_weak_off}
        };
        for (int[] item : imageIds) {
            StateImageView imageView = rootView.findViewById(item[0]);
            // Rows whose image view is missing from the layout are skipped.
            if (imageView != null) {
                imageView.setStateListImage(item[1], item[2], item[3]);
            }
        }

        // Every clickable control uses this container as its listener, and onClick tells them
        // apart by view id.
        mBtnHeaterContainer.setOnClickListener(this);
        mBtnMainLightContainer.setOnClickListener(this);
        mBtnNightLightContainer.setOnClickListener(this);

        for (View view : mWindViews) {
            view.setOnClickListener(this);
        }

        for (View view : mAerationViews) {
            view.setOnClickListener(this);
        }

        mBtnGentleWind.setOnClickListener(this);
        mBtnDemist.setOnClickListener(this);
        mBtnDry.setOnClickListener(this);

        return rootView;
    }

    @Override
    protected void onDeviceStatusLoaded(Context context) {
        // Statuses of any other type render nothing.
        if (!(mDeviceStatus instanceof HeaterDeviceStatus)) {
            return;
        }
        LogUtil.i(TAG, "onDeviceStatusLoaded.");
        // force makes it render again even when the show state has not changed, so new status
        // values appear.
        updateShowState(true);
    }


    @Override
    public void onDeviceInfoLoaded(Context context) {
        if (mDeviceInfo != null) {
            mDeviceName.setText(mDeviceInfo.deviceName);
        }
        // This call is not forced, so the controls render only if the state changed or is OK.
        updateShowState(false);
    }

    @Override
    protected void onNetworkChanged() {
        // The network change is noticed because showWhichState checks network availability on
        // every call.
        updateShowState(false);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        super.onResume(owner);
        // The first resume only clears the flag; later resumes go on to the tip check.
        if (mFirstEnter) {
            mFirstEnter = false;
            return;
        }
        showCustomDialog();
    }

    @Override
    protected void showCustomDialog() {
        showDialogTipIfNeed();
    }

    // Shows the tip only for devices whose status reports isSupportPrvContract. The stored flag is
    // per device and reads true until the user presses the button, which stores false. Despite its
    // name, needShowDialog is true once the tip has been acknowledged, and the method then returns
    // early.
    private void showDialogTipIfNeed() {
        LogUtil.i(TAG, "showDialogTipIfNeed");
        if (mDeviceStatus instanceof HeaterDeviceStatus) {
            String key = mDeviceId + "_dialog_tip";
            boolean needShowDialog = !KvUtil.decodeBoolean(key, true);
            HeaterDeviceStatus status = ((HeaterDeviceStatus) mDeviceStatus);
            if (needShowDialog || !status.isSupportPrvContract) {
                return;
            }
            // Stops a second dialog from stacking on one that is still showing.
            if (mDialog != null && mDialog.isShowing()) {
                return;
            }
            // The dialog cannot be cancelled, so only the positive button closes it; that button
            // stores the acknowledgement and clears mDialog.
            mDialog = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialog)
                    .setTitle(getString(R.string.txt_heater_dialog_title))
                    .setMessage(getString(R.string.txt_heater_dialog_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.btn_know), (dialog, which) -> {
                        KvUtil.encode(key, Boolean.FALSE);
                        mDialog = null;
                    })
                    .create();
            mDialog.show();
        }
    }

    // This is read by onClick to block aeration, demist and dry. It is refreshed only in
    // onSetDeviceStatusEnable, from the same status that sets the buttons' enabled state.
    private boolean mPrvContractOn = false;

    // showState is only logged. Every control is enabled and filled from mDeviceStatus, which is
    // cast to HeaterDeviceStatus.
    private void onSetDeviceStatusEnable(int showState) {
        LogUtil.i(TAG, "onSetDeviceStatusEnable : " + showState);
        HeaterDeviceStatus deviceStatus = (HeaterDeviceStatus) mDeviceStatus;

        mDeviceState.setText(getString(R.string.device_is_online));
        // lightMode selects at most one light: 1 selects the main light, 2 the night light, and
        // any other value selects neither.
        setBtnHeaderState(true, deviceStatus.heaterSwitch);
        setMainLightState(true, deviceStatus.lightMode == 1);
        setNightLightState(true, deviceStatus.lightMode == 2);

        for (int i = 0; i < mWindViews.length; i++) {
            View windView = mWindViews[i];
            setViewEnable(windView, true);
            setChildrenEnabled(windView, true);
            // A windGear of 0 leaves every wind view unselected.
            windView.setSelected(deviceStatus.windGear == i + 1);
        }

        // While this is on, aeration, demist and dry are disabled and dimmed; wind and gentle wind
        // stay enabled.
        boolean prvContractOn = deviceStatus.prvContractOn;

        for (int i = 0; i < mAerationViews.length; i++) {
            View aerationView = mAerationViews[i];
            setViewEnable(aerationView, !prvContractOn);
            setChildrenEnabled(aerationView, !prvContractOn);
            aerationView.setSelected(deviceStatus.aerationGear == i + 1);
        }

        // Gentle wind is shown only on devices that support it, but it is enabled either way.
        if (deviceStatus.isSupportGentleWind()) {
            mBtnGentleWind.setVisibility(View.VISIBLE);
        } else {
            mBtnGentleWind.setVisibility(View.GONE);
        }
        setViewEnable(mBtnGentleWind, true);
        setViewEnable(mBtnDemist, !prvContractOn);
        setViewEnable(mBtnDry, !prvContractOn);

        mBtnGentleWind.setSelected(deviceStatus.heaterMode == 3);
        mBtnDemist.setSelected(deviceStatus.heaterMode == 1);
        mBtnDry.setSelected(deviceStatus.heaterMode == 2);

        // Stored after rendering, so the blocks in onClick match the enabled state just drawn.
        mPrvContractOn = prvContractOn;
    }

    // The text depends on the state code; STATE_BIND_OFFLINE and any other code show
    // device_disable. The heater and lights are drawn as off, while wind, aeration and mode views
    // keep their selection but are disabled and dimmed.
    private void onSetDeviceStatusDisable(int showState) {
        if (showState == STATE_NET_UNAVAILABLE) {
            mDeviceState.setText(R.string.mobile_no_network);
        } else if (showState == STATE_DEVICE_OFFLINE) {
            mDeviceState.setText(R.string.device_is_offline);
        } else if (showState == STATE_DEVICE_RESET) {
            mDeviceState.setText(R.string.device_is_reset);
        } else {
            mDeviceState.setText(R.string.device_disable);
        }

        setBtnHeaderState(false, false);
        setMainLightState(false, false);
        setNightLightState(false, false);
        for (View windView : mWindViews) {
            setViewEnable(windView, false);
            setChildrenEnabled(windView, false);
        }
        for (View aerationView : mAerationViews) {
            setViewEnable(aerationView, false);
            setChildrenEnabled(aerationView, false);
        }
        setViewEnable(mBtnGentleWind, false);
        setViewEnable(mBtnDemist, false);
        setViewEnable(mBtnDry, false);
    }


    // Updates the text and its container together. The label reads close when on, and the icon is
    // chosen in the order disabled, then on, then off.
    private void setBtnHeaderState(boolean enabled, boolean on) {
        mBtnHeater.setEnabled(enabled);
        mBtnHeaterContainer.setEnabled(enabled);

        mBtnHeater.setSelected(on);
        mBtnHeaterContainer.setSelected(on);

        mBtnHeater.setText(getString(on ? R.string.close_heater : R.string.open_heater));

        int drawable;
        if (!enabled) {
            drawable = R.drawable.heater_disable;
        } else if (on) {
            drawable = R.drawable.heater_on;
        } else {
            drawable = R.drawable.heater_off;
        }
        Drawable btnDrawable = ResourcesCompat.getDrawable(mBtnHeater.getResources(), drawable, null);
        // setCompoundDrawables draws a drawable only with bounds already set, so the intrinsic
        // size is applied first; a null drawable removes the left icon.
        if (btnDrawable != null) {
            btnDrawable.setBounds(0, 0, btnDrawable.getIntrinsicWidth(), btnDrawable.getIntrinsicHeight());
        }
        mBtnHeater.setCompoundDrawables(btnDrawable, null, null, null);
    }

    // Follows the same pattern as the heater button, without a text change.
    private void setMainLightState(boolean enabled, boolean on) {
        mBtnMainLight.setEnabled(enabled);
        mBtnMainLightContainer.setEnabled(enabled);

        mBtnMainLight.setSelected(on);
        mBtnMainLightContainer.setSelected(on);

        int drawable;
        if (!enabled) {
            drawable = R.drawable.main_light_disable;
        } else if (on) {
            drawable = R.drawable.main_light_on;
        } else {
            drawable = R.drawable.main_light_off;
        }
        Drawable btnDrawable = ResourcesCompat.getDrawable(mBtnMainLight.getResources(), drawable, null);
        if (btnDrawable != null) {
            btnDrawable.setBounds(0, 0, btnDrawable.getIntrinsicWidth(), btnDrawable.getIntrinsicHeight());
        }
        mBtnMainLight.setCompoundDrawables(btnDrawable, null, null, null);
    }

    // Follows the same pattern as the main light, using the night light drawables.
    private void setNightLightState(boolean enabled, boolean on) {
        mBtnNightLight.setEnabled(enabled);
        mBtnNightLightContainer.setEnabled(enabled);

        mBtnNightLight.setSelected(on);
        mBtnNightLightContainer.setSelected(on);

        int drawable;
        if (!enabled) {
            drawable = R.drawable.night_light_disable;
        } else if (on) {
            drawable = R.drawable.night_light_on;
        } else {
            drawable = R.drawable.night_light_off;
        }
        Drawable btnDrawable = ResourcesCompat.getDrawable(mBtnNightLight.getResources(), drawable, null);
        if (btnDrawable != null) {
            btnDrawable.setBounds(0, 0, btnDrawable.getIntrinsicWidth(), btnDrawable.getIntrinsicHeight());
        }
        mBtnNightLight.setCompoundDrawables(btnDrawable, null, null, null);
    }

    // Disabled views are also dimmed to half alpha, because a plain View may not look different
    // when disabled.
    private static void setViewEnable(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    // Only direct children are changed, so icons and labels inside the gear views follow the
    // enabled state; a view that is not a ViewGroup is left alone.
    private static void setChildrenEnabled(View view, boolean enabled) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }

    // State codes returned by showWhichState. STATE_NONE is only the starting value, so the first
    // update always renders.
    private static final int STATE_NONE = -1;
    private static final int STATE_OK = 0;
    private static final int STATE_NET_UNAVAILABLE = 1;
    private static final int STATE_DEVICE_OFFLINE = 2;
    private static final int STATE_DEVICE_RESET = 5;
    private static final int STATE_BIND_OFFLINE = 4;

    private int mShowState = STATE_NONE;

    // Renders when the state changed, when forced, or whenever it is OK, so fresh status values
    // are always drawn while online. For example, an offline-to-offline update with force false is
    // skipped.
    private void updateShowState(boolean force) {
        int showIn = showWhichState();
        if (mShowState != showIn || force || showIn == STATE_OK) {
            mShowState = showIn;
            if (showIn == STATE_OK) {
                onSetDeviceStatusEnable(showIn);
            } else {
                onSetDeviceStatusDisable(showIn);
            }
        }
    }

    // Checks run in priority order: no network, then device reset, then device info loaded but
    // status missing or disconnected, then connected. With neither info nor a connected status it
    // returns STATE_BIND_OFFLINE.
    private int showWhichState() {
        DeviceStatus status = mDeviceStatus;
        DeviceInfo deviceInfo = mDeviceInfo;
        boolean networkAvailable = NetWorkUtil.isNetworkAvailable(getActivity().getApplication());
        if (!networkAvailable) {
            return STATE_NET_UNAVAILABLE;
        }
        if (status != null && status.deviceReset) {
            return STATE_DEVICE_RESET;
        }
        if (deviceInfo != null) {
            if (status == null || !status.connectState) {
                return STATE_DEVICE_OFFLINE;
            }
        }
        if (status != null && status.connectState) {
            return STATE_OK;
        }

        return STATE_BIND_OFFLINE;
    }

    // Reads resources through mDeviceName, so it works only after onCreateView has bound the
    // views.
    private String getString(int id) {
        return mDeviceName.getResources().getString(id);
    }

    // A result of 0 returns early and leaves the UI to the next status update. Any other value
    // shows an error and redraws the button from the last known status, keeping its current
    // enabled state.
    private void callbackOfSetHeater(int success) {
        if (success == 0) {
            return;
        }
        showErrorTip(success);
        HeaterDeviceStatus deviceStatus = (HeaterDeviceStatus) mDeviceStatus;
        boolean on = (deviceStatus != null && deviceStatus.heaterSwitch);
        setBtnHeaderState(mBtnHeater.isEnabled(), on);
    }

    private void callbackOfSetLight(int success) {
        if (success == 0) {
            return;
        }
        showErrorTip(success);
        HeaterDeviceStatus deviceStatus = (HeaterDeviceStatus) mDeviceStatus;
        // Both lights are redrawn, because either button may have sent the failed request.
        setMainLightState(mBtnMainLight.isEnabled(), deviceStatus != null && deviceStatus.lightMode == 1);
        setNightLightState(mBtnNightLight.isEnabled(), deviceStatus != null && deviceStatus.lightMode == 2);
    }

    private void callbackOfSetWindGear(int success) {
        if (success == 0) {
            return;
        }
        showErrorTip(success);
        // Restores the wind selection from the last reported windGear, undoing any selection the
        // failed tap would have made.
        HeaterDeviceStatus deviceStatus = (HeaterDeviceStatus) mDeviceStatus;
        for (int i = 0; i < mWindViews.length; i++) {
            View windView = mWindViews[i];
            windView.setSelected(deviceStatus.windGear == i + 1);
        }
    }

    private void callbackOfSetAerationGear(int success) {
        if (success == 0) {
            return;
        }
        showErrorTip(success);
        // Restores the aeration selection from the last reported aerationGear.
        HeaterDeviceStatus deviceStatus = (HeaterDeviceStatus) mDeviceStatus;
        for (int i = 0; i < mAerationViews.length; i++) {
            mAerationViews[i].setSelected(deviceStatus.aerationGear == i + 1);
        }
    }

    private void callbackOfSetMode(int success) {
        if (success == 0) {
            return;
        }
        showErrorTip(success);
        // Redraws all three mode buttons, because a failed mode change may have come from any one
        // of them.
        HeaterDeviceStatus deviceStatus = (HeaterDeviceStatus) mDeviceStatus;
        mBtnDemist.setSelected(deviceStatus.heaterMode == 1);
        mBtnDry.setSelected(deviceStatus.heaterMode == 2);
        mBtnGentleWind.setSelected(deviceStatus.heaterMode == 3);

    }
}
