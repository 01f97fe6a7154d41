/*
 * Runs the automatic scan screen. On create it connects the component's view callbacks to
 * navigation and loads device configs into the component. Scan callbacks from the base class are
 * passed to the component once it exists. Every navigation path starts another activity and
 * finishes this one, except the manual-item path, which opens a guide screen for a result.
 * onActivityResult then either pairs a matching found device or opens the manual scan with the
 * found devices. mNeedStopScan decides on destroy whether the scan is stopped or only this
 * listener is removed, so flows that pass found devices onward keep the scan running.
 */
package com.meizu.smarthome.biz.scan.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.pair.activity.DevicePairActivity;
import com.meizu.smarthome.biz.scan.activity.DeviceGuideActivity;
import com.meizu.smarthome.biz.scan.activity.ManualScanActivity;
import com.meizu.smarthome.biz.scan.activity.MeshNodeListActivity;
import com.meizu.smarthome.biz.scan.activity.ScanMoreDevicesActivity;
import com.meizu.smarthome.biz.scan.component.IAutoScanComponent;
import com.meizu.smarthome.biz.scan.model.ScanDeviceItem;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AutoScanLogic extends BaseScanLogic {
    public static final String TAG = "SM_AutoScanLogic";

    /**
     * Links the DeviceGuideActivity launch in jumpToManualScanItem to its result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_PAIR_GUIDE = 1;

    private IAutoScanComponent mComponent;
    private OnMenuListener mMenuListener;
    private final LivedRef<AutoScanLogic> mLivedRef = new LivedRef<>(this);

    private final long mToRoomId;
    private final String mFromSource;

    /**
     * Set to false by jumps that pass found devices to the next screen; onDestroy then calls
     * removeScanCall instead of stopScan.
     */
    private boolean mNeedStopScan = true;

    /**
     * Without a network nothing is loaded. A cached list of two or fewer entries is treated as
     * incomplete and refetched, e.g. size 2 triggers fetchAll while size 3 goes straight to the
     * component.
     */
    private void fetchConfigs() {
        if (!NetWorkUtil.isNetworkAvailable(getContext())) {
            LogUtil.i(TAG, "fetchConfigs no network!");
            return;
        }

        List<DeviceConfigBean> data = DeviceConfigLoader.getTypeSortedData();
        if (data.size() <= 2) {
            LogUtil.i(TAG, "retry fetch config.");
            // The callback is routed through mLivedRef. On success it rereads getTypeSortedData
            // rather than using data1, and on failure the component is left as it was.
            DeviceConfigLoader.fetchAll(mLivedRef.createOneshotAction2((owner, suc, data1) -> {
                if (suc) {
                    mComponent.updateConfig(DeviceConfigLoader.getTypeSortedData());
                }
            }));
        } else {
            mComponent.updateConfig(data);
        }
    }

    public AutoScanLogic(long roomId, String intentFrom, OnMenuListener listener) {
        mToRoomId = roomId;
        mFromSource = intentFrom;
        mMenuListener = listener;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        // The cast relies on getComponent returning the type given by setupComponentType.
        mComponent = (IAutoScanComponent) getComponent();
        mComponent.setOnViewListener(new IAutoScanComponent.OnViewListener() {
            @Override
            public void onItemClick(ScanDeviceItem device) {
                onDeviceItemClick(device);
            }

            @Override
            public void onManualItemClick(DeviceConfigBean config) {
                jumpToManualScanItem(config);
            }

            @Override
            public void onMoreItemClick(List<ScanDeviceItem> devices) {
                jumpToScanList(devices);
            }

            @Override
            public void onRescanClick() {
                openWifiAndOthersIfNeed();
            }

            @Override
            public void showMenuItem(boolean show) {
                mMenuListener.showMenu(show);
            }
        });

        // Must run after mComponent is assigned, because both branches of fetchConfigs call
        // updateConfig on it.
        fetchConfigs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only an OK result from the guide screen is handled. A null intent or a missing config
        // bean is logged and ignored.
        if (requestCode == REQUEST_CODE_PAIR_GUIDE && resultCode == Activity.RESULT_OK) {
            DeviceConfigBean config = data == null ? null : data.getParcelableExtra("device_config_bean");
            if (config == null) {
                LogUtil.w(TAG, "jumpToManualScan config == null!");
                return;
            }

            // The first found item whose config type equals the returned type takes the returned
            // config and name and is paired as if it were clicked. For example, if the guide
            // returns type X and an item of type X was found, onDeviceItemClick runs; otherwise
            // the manual scan opens with all found items.
            final List<ScanDeviceItem> devices = mComponent.getFoundDevices();
            ScanDeviceItem target = null;
            for (ScanDeviceItem item : devices) {
                if (Objects.equals(item.getConfig().type, config.type)) {
                    item.setConfig(config);
                    item.getDevice().setDeviceName(config.name);
                    target = item;
                    break;
                }
            }

            if (target != null) {
                onDeviceItemClick(target);
            } else {
                jumpToManualScan(config, devices);
            }
        }
    }

    @Override
    protected void onScanDeviceFound(MzBleDevice device) {
        // Scan events that arrive before onCreate assigns mComponent are dropped.
        if (mComponent != null) {
            mComponent.onScanDeviceFound(device);
        }
    }

    @Override
    protected void onScanTimeout() {
        if (mComponent != null) {
            mComponent.onScanTimeout();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (mNeedStopScan) {
            MzIot.stopScan();
        } else {
            MzIot.removeScanCall(this);
        }
        super.onDestroy(owner);
    }

    /**
     * A mesh item with more than one node opens the node list. Otherwise pairing gets all the mesh
     * nodes when mesh is enabled, or else the single device. mNeedStopScan stays true, so destroy
     * stops the scan.
     */
    private void onDeviceItemClick(ScanDeviceItem item) {
        Intent intent;
        if (item.getMeshNodeCount() > 1) {
            intent = MeshNodeListActivity.makeIntent(getContext(),
                    TAG, mToRoomId, mFromSource, item.getConfig(),
                    item.getMeshNodes());
        } else {
            List<MzBleDevice> devices = item.isMeshEnable() ?
                    item.getMeshNodes() : Collections.singletonList(item.getDevice());
            intent = DevicePairActivity.makeIntent(
                    getContext(), mToRoomId, mFromSource, false, false,
                    false, false, item.getConfig(), devices);
        }

        ActivityJumpUtils.startActivitySafely(getContext(), intent);
        finish();
    }

    /**
     * Keeps the scan running and passes the found items to the more-devices screen with no target
     * config.
     */
    private void jumpToScanList(List<ScanDeviceItem> devices) {
        mNeedStopScan = false;
        Intent intent = ScanMoreDevicesActivity.makeIntent(
                getContext(), TAG, null, mToRoomId, mFromSource, devices);
        ActivityJumpUtils.startActivitySafely(getContext(), intent);
        finish();
    }

    private void jumpToManualScan(final DeviceConfigBean targetConfig, final List<ScanDeviceItem> devices) {
        LogUtil.i(TAG, "jumpToManualScan");
        // The scan is kept alive only when there are found devices to pass on; with an empty list
        // onDestroy stops it.
        final boolean needContinue = !devices.isEmpty();
        if (needContinue) {
            mNeedStopScan = false;
        }
        Intent intent = ManualScanActivity.makeIntent(
                getContext(), mToRoomId, mFromSource, targetConfig, devices, null);
        ActivityJumpUtils.startActivitySafely(getContext(), intent);

        finish();
    }

    private void jumpToManualScanItem(DeviceConfigBean config) {
        final Context context = getContext();
        // startActivityForResult needs an Activity context; with any other context the click does
        // nothing. Launch errors are logged, not rethrown.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Intent intent = DeviceGuideActivity.makeIntent(getContext(), config);
            try {
                activity.startActivityForResult(intent, REQUEST_CODE_PAIR_GUIDE);
            } catch (Exception e) {
                LogUtil.e(TAG, "jumpToManualScan error.", e);
            }
        }
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IAutoScanComponent.class;
    }

    /**
     * Lets the host show or hide its menu when the component asks through showMenuItem.
     */
    public interface OnMenuListener {
        void showMenu(boolean show);
    }
}
