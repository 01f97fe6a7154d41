/*
 * Builds the gateway's settings entries for sub-devices and Matter binding, and keeps them in step
 * with each device-info update. onGetDeviceInfo enables or hides the entries and fills their
 * summaries; clicks then either open a sub-device list or run the Matter flow. When a bind request
 * succeeds, a polling loop refetches status every two seconds until the gateway reports a window
 * bind, then opens the Matter screen. mSub and mLoadingDialog are shared by the loop and the HUD
 * helpers, and cancelQueryLoop clears both.
 */
package com.meizu.smarthome.component.setting;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.SparseArray;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.gateway.SubDeviceListActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.biz.matter.activity.MatterOperationActivity;
import com.meizu.smarthome.component.base.BaseDeviceSettingComponent;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.matter.MatterManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscription;

public class GatewaySettingComponent extends BaseDeviceSettingComponent
        implements Preference.OnPreferenceClickListener {
    private static final String TAG = "SM_GatewaySettingComponent";

    /**
     * Created in getPrefItem; setEnable and onGetDeviceInfo dereference both entries, so
     * getPrefItem must run before any device-info callback.
     */
    private PreferenceScreen mSubDevicesPref;
    private PreferenceScreen mMatterPref;
    private KProgressHUD mLoadingDialog;
    private Subscription mSub;
    /**
     * Null until a status with Matter enabled arrives, then true when the gateway's fabric list is
     * non-empty; onMatterPrefClick treats null like false.
     */
    private Boolean mHasFabric;

    @Override
    public SparseArray<List<Preference>> getPrefItem() {
        // Group 0 holds the clickable entries; group 1 is left empty for this device type.
        SparseArray<List<Preference>> prefs = new SparseArray<>();
        List<Preference> normal = new ArrayList<>();
        List<Preference> readOnly = new ArrayList<>();
        //sub devices
        mSubDevicesPref = getPreferenceManager().createPreferenceScreen(getContext());
        mSubDevicesPref.setKey("sub_devices");
        mSubDevicesPref.setTitle(getString(R.string.txt_sub_device));
        mSubDevicesPref.setOrder(3);
        mSubDevicesPref.setOnPreferenceClickListener(this);
        normal.add(mSubDevicesPref);
        //matter
        mMatterPref = getPreferenceManager().createPreferenceScreen(getContext());
        mMatterPref.setKey("matter");
        mMatterPref.setTitle(getString(R.string.txt_matter_bind));
        mMatterPref.setOrder(4);
        mMatterPref.setOnPreferenceClickListener(this);
        normal.add(mMatterPref);

        prefs.append(0, normal);
        prefs.append(1, readOnly);
        return prefs;
    }

    @Override
    public void onDestroy() {
        // cancelQueryLoop stops further polling ticks and also dismisses the HUD before the base
        // class is torn down.
        cancelQueryLoop();
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    protected void onGetDeviceInfo(DeviceInfo info) {
        super.onGetDeviceInfo(info);
        // Without a gateway status both entries are greyed out rather than hidden.
        if(info == null || !(info.status instanceof GatewayDeviceStatus)) {
            setEnable(false);
            return;
        }
        GatewayDeviceStatus status = (GatewayDeviceStatus) info.status;
        // Entries are usable only when the gateway is connected and has not been reset.
        setEnable(!status.deviceReset && status.connectState);
        //子设备
        final List<String> subDeviceIds = status.subDeviceList;
        // Loads every known device and counts those whose iotDeviceId appears in the gateway's
        // sub-device list; if at least one matches, the summary shows the size of that list,
        // otherwise it is cleared.
        DeviceManager.getAllDevices(mLivedRef.createOneshotAction1((r,list) -> {
            int availableCount = 0;
            for (DeviceInfo info2 : list) {
                if (subDeviceIds.contains(info2.iotDeviceId)) {
                    availableCount++;
                }
            }
            if(availableCount > 0) {
                mSubDevicesPref.setSummary(getString(R.string.txt_count, status.subDeviceList.size()));
            } else {
                mSubDevicesPref.setSummary("");
            }
        }));
        //matter
        if(status.isMatterEnable) {
            mHasFabric = status.fabricList.size() > 0;
            mMatterPref.setSummary(getString(mHasFabric ? R.string.txt_bound : R.string.txt_unbind));
        } else {
            // When Matter is unsupported the entry is removed from the screen entirely, and
            // mHasFabric keeps its previous value.
            mRootPref.removePreference(mMatterPref);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Both entries use click listeners, so there is no value change to accept here.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mSubDevicesPref) {
            //子设备列表
            Intent intent = SubDeviceListActivity.makeIntent(getActivity(), mDeviceId);
            ActivityJumpUtils.startActivitySafely(getActivity(), intent);
            return true;
        } else if (preference == mMatterPref) {
            //matter绑定
            onMatterPrefClick();
            return true;
        }
        return false;
    }

    /**
     * Checks run in order (network, status type, fabric binding, window binding) and only the
     * first matching branch acts.
     */
    private void onMatterPrefClick() {
        if(!NetWorkUtil.isNetworkAvailable(getContext())) {
            LogUtil.w(TAG, "onMatterPrefClick invalid network.");
            showNetworkTipDialog();
        } else if(mDeviceInfo == null || !(mDeviceInfo.status instanceof GatewayDeviceStatus)) {
            LogUtil.w(TAG, "onMatterPrefClick invalid status.");
        } else if(null != mHasFabric && mHasFabric) {
            Intent intent = MatterOperationActivity.makeIntent(getActivity(), true, mDeviceId);
            ActivityJumpUtils.startActivitySafely(getActivity(), intent);
        } else if(!((GatewayDeviceStatus) mDeviceInfo.status).hasWindowBind()) {
            // No window bind yet: ask the gateway to open one; a result code of 0 starts polling
            // for it, and any other code is shown as an error toast.
            MatterManager.startMatterBind(mDeviceId, mLivedRef.createOneshotAction1((r, s) -> {
                if(s == 0) {
                    queryWindowBindState();
                } else {
                    ToastUtils.showErrorTip(getContext(), s);
                }
            }));
        } else {
            // A window is already open: go straight to the operation screen in unbound mode.
            Intent intent = MatterOperationActivity.makeIntent(getActivity(), false, mDeviceId);
            ActivityJumpUtils.startActivitySafely(getActivity(), intent);
        }
    }

    /**
     * Trace: the interval first fires after 2 s; ticks seeing a countdown of 5, 4, 3, 2 and 1 each
     * fetch status (at 2, 4, 6, 8 and 10 s), and the tick at 12 s sees 0 and cancels, so at most
     * five fetches are made. A fetch that reports hasWindowBind ends the loop early and opens the
     * operation screen.
     */
    private void queryWindowBindState() {
        // Clears any earlier loop and HUD so only one poll runs at a time.
        cancelQueryLoop();
        showLoadingDialog();
        AtomicInteger countDown = new AtomicInteger(5);
        mSub = Observable.interval(2, TimeUnit.SECONDS)
                .subscribe(l -> {
                    if(countDown.get() > 0) {
                        DeviceManager.fetchDeviceStatus(TAG, mDeviceId, mLivedRef.createOneshotAction2((r, s, d) -> {
                            if ((d instanceof GatewayDeviceStatus && ((GatewayDeviceStatus) d).hasWindowBind())) {
                                cancelQueryLoop();
                                Intent intent = MatterOperationActivity.makeIntent(getActivity(), false, mDeviceId);
                                ActivityJumpUtils.startActivitySafely(getActivity(), intent);
                            }
                        }));
                    } else {
                        cancelQueryLoop();
                    }
                    // The decrement runs after the check on every tick, including the one that
                    // cancels.
                    countDown.getAndDecrement();
                });
    }

    /**
     * With no active subscription this only dismisses the HUD, so repeated calls have no further
     * effect.
     */
    private void cancelQueryLoop() {
        if(null != mSub) {
            mSub.unsubscribe();
            mSub = null;
        }
        dismissLoadingDialog();
    }

    private void setEnable(boolean enable) {
        mSubDevicesPref.setEnabled(enable);
        mMatterPref.setEnabled(enable);
    }

    private void showLoadingDialog() {
        // Dropping any shown HUD first means mLoadingDialog always refers to the one currently on
        // screen.
        dismissLoadingDialog();
        mLoadingDialog = KProgressHUD.create(getContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    private void dismissLoadingDialog() {
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }
}
