/*
 * Drives the control screen of a gateway device: it turns clicks on the component into navigation
 * to IR remote, sub-device and FAQ screens, and refreshes the component from the loaded device
 * info and status. onCreate fetches the component and registers its listener. onDeviceInfoLoaded
 * shows the name and checks IR emit support, which loads the remote list. onDeviceStatusLoaded
 * sets the enabled state and status texts, then may show a one-time Matter tip dialog. The methods
 * share the cached IR support flag, the open dialog, and key-value entries keyed by device id that
 * store the last seen firmware version and whether the tip was shown.
 */
package com.meizu.smarthome.logic.control;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.FAQDetailActivity;
import com.meizu.smarthome.activity.gateway.SubDeviceListActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.FAQBean;
import com.meizu.smarthome.bean.NetInfo;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.activity.IrChooseBrandActivity;
import com.meizu.smarthome.biz.ir.activity.IrChooseTvProviderActivity;
import com.meizu.smarthome.biz.ir.activity.IrRemoteControlActivity;
import com.meizu.smarthome.biz.ir.bean.RemoteCategory;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.component.control.gateway.IGatewayControlComponent;
import com.meizu.smarthome.loader.FAQLoader;
import com.meizu.smarthome.logic.control.abs.BaseControlLogic;
import com.meizu.smarthome.manager.GatewayManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.util.VersionUtil;

import flyme.support.v7.app.AlertDialog;

import java.util.List;

public class GatewayControlLogic extends BaseControlLogic {

    private static final String TAG = "SM_GatewayControlLogic";
    private static final String KEY_LAST_VERSION = "key_last_version_";
    private static final String KEY_MATTER_TIP = "key_matter_tip_";

    /**
     * Async callbacks below are created through this reference; it is cleared in onDestroy.
     */
    private final LivedRef<GatewayControlLogic> mLivedRef = new LivedRef<>(this);
    /**
     * Set in onCreate by casting getComponent(); the cast holds because setupComponentType returns
     * IGatewayControlComponent.class.
     */
    private IGatewayControlComponent mComponent;
    private Dialog mMatterDialog;
    /**
     * Cached result of the last checkIrSupport call; while false, every status update checks
     * support again.
     */
    private boolean mIsSupportIrEmit;

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        mComponent = (IGatewayControlComponent) getComponent();
        mComponent.setOnViewListener(new IGatewayControlComponent.OnViewListener() {
            @Override
            public void onIrCategoryClick(RemoteCategory category) {
                // Support is checked afresh from deviceInfo here rather than read from
                // mIsSupportIrEmit, so a click is refused with a toast whenever the current info
                // lacks support.
                if (!GatewayManager.isSupportIrEmit(deviceInfo)) {
                    Toast.makeText(getContext(), "当前固件版本不支持红外遥控功能，请升级最新固件", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the listed type codes lead to a chooser; any other code shows a toast and
                // opens nothing.
                int remoteType = category.getType();
                switch (remoteType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 9:
                    case 11:
                        jumpToChooseBrand(remoteType);
                        break;
                    default:
                        Toast.makeText(getContext(), "暂未开发", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onIrRemoteClick(DeviceInfo deviceInfo) {
                jumpToRemoteControl(deviceInfo);
            }

            @Override
            public void onSubDeviceClick() {
                ActivityJumpUtils.startActivitySafely(getContext(), SubDeviceListActivity.makeIntent(getContext(), deviceId));
            }

        });
    }

    /**
     * Once support is known and the gateway id is non-empty, the remote list is fetched
     * asynchronously; the list is shown only when it has at least one entry. Without support or an
     * id, IR control is just disabled.
     */
    private void checkIrSupport() {
        mIsSupportIrEmit = GatewayManager.isSupportIrEmit(deviceInfo);
        LogUtil.i(TAG, "checkIrSupport supportIrEmit = " + mIsSupportIrEmit);
        String gatewayDeviceId = deviceInfo != null && deviceInfo.status != null ? deviceInfo.status.deviceId : "";
        if (mIsSupportIrEmit && !TextUtils.isEmpty(gatewayDeviceId)) {
            IrRemoteManager.getIrRemoteListByGateway(gatewayDeviceId, mLivedRef.createOneshotAction1(
                    (logic, irRemoteInfo) -> {
                        boolean visible = !irRemoteInfo.isEmpty();
                        mComponent.setRemoteListVisible(visible);
                        mComponent.setRemoteListData(irRemoteInfo);
                        mComponent.setIrRemoteEnable(mIsSupportIrEmit);
                    }));
        } else {
            mComponent.setIrRemoteEnable(false);
        }
    }

    /**
     * RSSI values are in dBm: -80 gives the poor-network text, while -75 and anything higher give
     * the good-network text.
     */
    private String parseNetStatus(int rssi) {
        if (rssi < -75) {
            return getString(R.string.txt_poor_network);
        } else {
            return getString(R.string.txt_good_network);
        }
    }

    /**
     * A null status disables the whole component and leaves the state texts unchanged.
     */
    private void updateDeviceUiState(DeviceStatus deviceStatus) {
        LogUtil.i(TAG, "updateDeviceUiState.");
        if (deviceStatus != null) {
            if (!mIsSupportIrEmit) {
                checkIrSupport();
            }
            boolean hasNet = NetWorkUtil.isNetworkAvailable(getContext());
            boolean isDeviceReset = deviceStatus.deviceReset;
            boolean isOnline = deviceStatus.connectState;
            // Controls are enabled only when the phone has a network, the device is online and it
            // is not reset.
            boolean enable = isOnline && hasNet && !isDeviceReset;
            mComponent.setEnable(enable);
            // Placeholder kept as the network state in every case except online.
            String wifiState = "- - -";
            String deviceState;
            // The order of checks sets which message wins: no phone network first, then reset,
            // then offline. For example, a reset device seen while the phone is offline shows the
            // no-network text.
            if (!hasNet) {
                deviceState = getString(R.string.mobile_no_network);
            } else if (isDeviceReset) {
                deviceState = getString(R.string.device_reset_state);
            } else if (!isOnline) {
                deviceState = getString(R.string.device_is_offline);
            } else {
                NetInfo netInfo = deviceStatus.netInfo;
                // Only wireless (type 0) is graded by RSSI; wired and unknown types always show
                // the good-network text. Example: online, type 0, RSSI -80 gives "online｜wireless"
                // and the poor-network text.
                if (netInfo.getNetType() == 0) {
                    wifiState = parseNetStatus(netInfo.getWifiRssi());
                } else {
                    wifiState = getString(R.string.txt_good_network);
                }
                int netType = netInfo.getNetType();
                String netTypeState;
                switch (netType) {
                    case 0:
                        netTypeState = getString(R.string.txt_wireless);
                        break;
                    case 1:
                        netTypeState = getString(R.string.txt_wired);
                        break;
                    default:
                        netTypeState = "UNKNOWN";
                        break;
                }
                deviceState = getString(R.string.device_is_online) + "｜" + netTypeState;
            }
            mComponent.setDeviceState(deviceState);
            mComponent.setNetState(wifiState);
        } else {
            mComponent.setEnable(false);
        }
    }

    /**
     * Needs a non-empty gateway device id from deviceInfo.status; otherwise it only logs a
     * warning.
     */
    private void jumpToChooseBrand(int remoteType) {
        if (deviceInfo == null || deviceInfo.status == null || TextUtils.isEmpty(deviceInfo.status.deviceId)) {
            LogUtil.w(TAG, "jumpToChooseBrand gatewayDeviceId is invalid!");
            return;
        }
        String gatewayDeviceId = deviceInfo.status.deviceId;
        // Type 5 needs a city first, so it shows a loading dialog, fetches the city, and opens the
        // provider chooser instead of the brand chooser. On an empty city the error code is shown
        // as a tip. The loading dialog is dismissed in both cases.
        if (remoteType == 5) {
            showLoadingDialog();
            IrRemoteManager.getCity(mLivedRef.createOneshotAction2((logic, errorCode, selectCity) -> {
                if (!TextUtils.isEmpty(selectCity)) {
                    // 先选运营商（机顶盒）
                    jumpToChooseTvProvider(selectCity, gatewayDeviceId);
                } else {
                    ToastUtils.showErrorTip(getActivity(), errorCode);
                }
                dismissLoadingDialog();
            }));
            return;
        }
        // The last argument -1L is passed for the fourth parameter of makeIntent.
        Intent intent = IrChooseBrandActivity.makeIntent(getContext(), remoteType, gatewayDeviceId, -1L);
        ActivityJumpUtils.startActivitySafely(getContext(), intent);
    }

    private void jumpToChooseTvProvider(String city, String gatewayDeviceId) {
        Intent intent = IrChooseTvProviderActivity.makeIntent(getContext(), city, gatewayDeviceId);
        ActivityJumpUtils.startActivitySafely(getContext(), intent);
    }

    /**
     * The app remote id, the real remote id and the gateway id are all parsed out of the remote's
     * iotDeviceId. If parsing throws NumberFormatException, the trace is printed and no screen
     * opens.
     */
    private void jumpToRemoteControl(DeviceInfo deviceInfo) {
        try {
            String irId = deviceInfo.deviceId;
            String appRemoteId = IrRemoteManager.parseAppRemoteId(deviceInfo.iotDeviceId);
            String realRemoteId = IrRemoteManager.parseRealRemoteId(deviceInfo.iotDeviceId);
            String gatewayDeviceId = IrRemoteManager.parseGatewayDeviceId(deviceInfo.iotDeviceId);
            int remoteType = deviceInfo.getDeviceType();
            Intent intent = IrRemoteControlActivity.makeIntent(getContext(), remoteType, appRemoteId, irId, realRemoteId, gatewayDeviceId);
            ActivityJumpUtils.startActivitySafely(getContext(), intent);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDeviceInfoLoaded() {
        LogUtil.i(TAG, "onDeviceInfoLoaded");
        if (deviceInfo != null) {
            mComponent.setDeviceName(deviceInfo.deviceName);
        }
        // Runs even when deviceInfo is null; the support check then leaves IR remote control
        // disabled.
        checkIrSupport();
    }

    @Override
    protected void onDeviceStatusLoaded() {
        updateDeviceUiState(deviceStatus);
        if (deviceStatus != null) {
            // checkMatterEnable compares the current version with the one stored earlier under
            // this device's key; only then is the current version stored there.
            checkMatterEnable();
            KvUtil.encode(KEY_LAST_VERSION + deviceId, deviceStatus.version);
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        super.onResume(owner);
        // Called again on every resume, so the tip can appear when returning to the screen;
        // showMatterTipDialog still limits it to once per device.
        checkMatterEnable();
    }

    /**
     * An empty device id counts as already shown, so no tip appears and no flag is stored under
     * the bare key prefix.
     */
    private static boolean hasShowMatterTip(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return true;
        }
        return KvUtil.decodeBoolean(KEY_MATTER_TIP + deviceId);
    }

    /**
     * The tip is considered only for a Matter-enabled gateway status, when a previous version is
     * stored and the new one is non-empty. The new version must also be newer than the stored one,
     * and the stored one must be below 7.2.20. Example: stored 7.2.10 and current 7.2.20 triggers
     * it. A first load with nothing stored never does.
     */
    private void checkMatterEnable() {
        if (deviceStatus instanceof GatewayDeviceStatus) {
            GatewayDeviceStatus gatewayDeviceStatus = (GatewayDeviceStatus) deviceStatus;
            String newVersion = gatewayDeviceStatus.version;
            String lastVersion = KvUtil.decodeString(KEY_LAST_VERSION + deviceId);
            if (!TextUtils.isEmpty(lastVersion) && !TextUtils.isEmpty(newVersion)) {
                if (gatewayDeviceStatus.isMatterEnable && VersionUtil.compare(newVersion, lastVersion) > 0
                        && VersionUtil.compare(lastVersion, "7.2.20") < 0) {
                    showMatterTipDialog();
                }
            }
        }
    }

    private void jumpToMatterFaq() {
        // The full FAQ list is fetched first; its error code and result are ignored, and the entry
        // with id 129 is then looked up. Only the first match opens a detail screen.
        FAQLoader.fetchAll(mLivedRef.createOneshotAction2((logic, errorCode, faqBeans) -> {
            FAQLoader.getById(129, mLivedRef.createOneshotAction1((faqLogic, faqs) -> {
                if (!faqs.isEmpty()) {
                    realJumpToMatterFaq((FAQBean) faqs.get(0));
                } else {
                    LogUtil.w(TAG, "matter faq not found.");
                }
            }));
        }));
    }

    private void realJumpToMatterFaq(@NonNull FAQBean faqBean) {
        Intent intent = FAQDetailActivity.makeIntent(getContext(), faqBean);
        ActivityJumpUtils.startActivitySafely(getActivity(), intent);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Clearing first stops pending callbacks from acting on this logic; the tip dialog is then
        // closed so it does not outlive the screen.
        mLivedRef.clear();
        dismissMatterTipDialog();
        super.onDestroy(owner);
    }

    private void dismissMatterTipDialog() {
        if (mMatterDialog != null) {
            mMatterDialog.dismiss();
            mMatterDialog = null;
        }
    }

    /**
     * Skips when the tip was already recorded for this device, when there is no context, or when a
     * tip is already showing.
     */
    private void showMatterTipDialog() {
        Context context = getContext();
        if (hasShowMatterTip(deviceId) || context == null) {
            return;
        }
        if (mMatterDialog != null && mMatterDialog.isShowing()) {
            return;
        }
        // 显示一次就不显示了
        dismissMatterTipDialog();
        // The shown flag is stored before the dialog is built, so the tip is never offered again
        // for this device, even if it is closed right away.
        KvUtil.encode(KEY_MATTER_TIP + deviceId, true);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_matter_update_tip, null);
        mMatterDialog = new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setView(contentView)
                .setPositiveButton(getString(R.string.btn_know), null)
                .setCancelable(true)
                .show();
        // The FAQ row inside the custom layout opens the Matter FAQ; the positive button only
        // closes the dialog.
        View faqLy = contentView.findViewById(R.id.ly_matter_faq);
        faqLy.setOnClickListener(v -> jumpToMatterFaq());
        mMatterDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IGatewayControlComponent.class;
    }
}
