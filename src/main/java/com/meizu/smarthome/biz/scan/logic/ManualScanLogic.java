/*
 * Runs a scan for one target device type, optionally narrowed to one iotId, and decides where to
 * go next. Each found device is resolved to a config. Matches of the target type collect in
 * mScannedDevices, while other devices of the same category are cached for five seconds and then
 * shown. handleScanResult acts once, guarded by mScanEventEnd: a single match goes to pairing, and
 * at the 10 s check or the scan timeout several matches go to a list and none shows a failure
 * dialog. A separate 300 ms interval animates progress over 60 s. Found devices passed in by the
 * caller turn off needStartScan and are filtered to the target category in onStartScan.
 */
package com.meizu.smarthome.biz.scan.logic;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.pair.activity.DevicePairActivity;
import com.meizu.smarthome.biz.scan.activity.AutoScanActivity;
import com.meizu.smarthome.biz.scan.activity.ManualScanListActivity;
import com.meizu.smarthome.biz.scan.activity.MeshNodeListActivity;
import com.meizu.smarthome.biz.scan.activity.ScanMoreDevicesActivity;
import com.meizu.smarthome.biz.scan.component.IManualScanComponent;
import com.meizu.smarthome.biz.scan.model.ScanDeviceItem;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

public class ManualScanLogic extends BaseScanLogic {
    public static final String TAG = "SM_ManualScanLogic";

    /**
     * Time after onStartScan at which handleScanResult(false) runs again; it still acts only if
     * exactly one match has been collected.
     */
    private static final int SCAN_RESULT_TIME = 10_000;

    private IManualScanComponent mComponent;
    private final LivedRef<ManualScanLogic> mLivedRef = new LivedRef<>(this);

    private final long mToRoomId;
    private final String mFromSource;
    private final DeviceConfigBean mTargetConfig;
    // 指定要配对的设备iotId，可为空
    private final @Nullable
    String mToIotDeviceId;

    /**
     * Cleared only by jumpToScanList; onDestroy then detaches this listener instead of stopping
     * the scan.
     */
    private boolean mNeedStopScan = true;
    private boolean mNeedStartScan = true;

    /**
     * Set once a result is acted on, so later device events, the 10 s timer or the timeout cannot
     * navigate a second time.
     */
    private boolean mScanEventEnd;
    private Dialog mScanFailedDialog;

    /**
     * False for the first five seconds after onStartScan; during that time same-category devices
     * go to mOtherDevicesCache instead of the component.
     */
    private boolean mCanShowOtherDevices;
    private final List<MzBleDevice> mScannedDevices = new ArrayList<>();
    private final List<MzBleDevice> mOtherDevicesCache = new ArrayList<>();
    private Subscription mDelayShowOtherDevicesSub;
    private Subscription mIntervalSub;

    /**
     * May be null. When it is non-null and non-empty, needStartScan returns false. onStartScan
     * removes entries from this same list object in place.
     */
    private final List<ScanDeviceItem> mFoundDevices;

    public ManualScanLogic(long roomId, String intentFrom, DeviceConfigBean config, @Nullable List<ScanDeviceItem> foundDevices, @Nullable String iotId) {
        mToRoomId = roomId;
        mFromSource = intentFrom;
        mTargetConfig = config;
        mFoundDevices = foundDevices;
        mToIotDeviceId = iotId;
    }

    /**
     * Clears the reference so that showFailedScanDialog creates a new dialog next time.
     */
    private void dismissFailedScanDialog() {
        if (mScanFailedDialog != null) {
            mScanFailedDialog.dismiss();
            mScanFailedDialog = null;
        }
    }

    @Override
    protected boolean needStartScan() {
        return mFoundDevices == null || mFoundDevices.isEmpty();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        mComponent = (IManualScanComponent) getComponent();
        mComponent.setOnViewListener(new IManualScanComponent.OnViewListener() {
            @Override
            public void onDeviceItemClick(ScanDeviceItem device) {
                ManualScanLogic.this.onDeviceItemClick(device);
            }

            @Override
            public void onMoreItemClick(List<ScanDeviceItem> devices) {
                jumpToScanList(devices);
            }
        });
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Dismisses the dialog, the progress interval and the 5 s subscription. The 10 s timer
        // subscription is not stored; it is only wrapped by mLivedRef, which is cleared here.
        dismissFailedScanDialog();
        stopInterval();

        mLivedRef.clear();
        if (mNeedStopScan) {
            MzIot.stopScan();
        } else {
            MzIot.removeScanCall(this);
        }

        if (mDelayShowOtherDevicesSub != null) {
            mDelayShowOtherDevicesSub.unsubscribe();
            mDelayShowOtherDevicesSub = null;
        }

        super.onDestroy(owner);
    }

    @Override
    protected void onScanDeviceFound(final MzBleDevice device) {
        final DeviceConfigBean config = DeviceConfigLoader.getByIotType("1",
                device.getIotName(), device.getBleMac(),
                device.getSubDeviceType(), device.getPidSku());
        // Devices with no matching config are ignored entirely, neither counted as a match nor
        // shown as another device.
        if (config == null) {
            LogUtil.i(TAG, "isInvalidConfig: onScanDeviceFound ignore it: " + device);
            return;
        }
        device.setDeviceName(config.name);
        device.setIconUrl(config.iconUrl);
        device.setProductId(config.getProductId());
        // A match is always collected; the requested device, once found, replaces earlier matches.
        // It is handled at once only when its iotId equals the requested one or, with no iotId
        // requested, its type does not support groups. Even then handleScanResult acts only
        // if exactly one match has been collected; with two or more it waits for the 10 s timer or
        // the timeout.
        if (Objects.equals(config.type, mTargetConfig.type)) {
            boolean connected = !TextUtils.isEmpty(mToIotDeviceId) && mToIotDeviceId.equals(device.getIotId());
            if (connected) {
                mScannedDevices.clear();
            }
            mScannedDevices.add(device);
            boolean isSingleType = !config.isSupportGroup();
            // 找到指定iotId的设备，或该类型不支持组合时，直接处理扫描结果
            if (connected || (isSingleType && TextUtils.isEmpty(mToIotDeviceId))) {
                LogUtil.i(TAG, "handler request iot id: " + mToIotDeviceId + ", devices size: " + mScannedDevices.size());
                handleScanResult(false);
            }
        } else if (mToIotDeviceId == null && Objects.equals(config.category, mTargetConfig.category)) {
            // 未指定iotId时，才显示同类别的其他设备
            LogUtil.i(TAG, "found other device: " + device.getBleMac());
            // Before the 5 s reveal, devices are only cached; the reveal timer in onStartScan
            // later passes them to the component.
            if (mCanShowOtherDevices) {
                mComponent.onOtherDeviceFound(device);
            } else {
                mOtherDevicesCache.add(device);
            }
        }
    }

    @Override
    protected void onScanTimeout() {
        handleScanResult(true);
    }

    /**
     * Traces for forceJump true (timeout): one match goes to pairing, zero shows the dialog, three
     * go to the list. For forceJump false (a found device or the 10 s timer): one match goes to
     * pairing; any other count does nothing and mScanEventEnd stays false.
     */
    private void handleScanResult(boolean forceJump) {
        if (mScanEventEnd) {
            return;
        }

        final boolean single = mScannedDevices.size() == 1;
        final boolean empty = mScannedDevices.isEmpty();

        if (forceJump) {
            mScanEventEnd = true;
            if (single) {
                jumpToDevicePair();
            } else if (empty) {
                showFailedScanDialog();
            } else {
                jumpToShowDeviceList();
            }
        } else if (single) {
            mScanEventEnd = true;
            jumpToDevicePair();
        }
    }

    private void jumpToDevicePair() {
        // All collected matches are passed with the target config, not with each device's own
        // config.
        Intent i = DevicePairActivity.makeIntent(
                getContext(), mToRoomId, mFromSource, false, true,
                false, false, mTargetConfig, mScannedDevices);
        ActivityJumpUtils.startActivitySafely(getContext(), i);
        finish();
    }

    private void jumpToShowDeviceList() {
        // Reached only on a forced result with two or more matches, so the list screen always gets
        // at least two devices.
        Intent i = ManualScanListActivity.makeIntent(getContext(), mToRoomId, mFromSource,
                mTargetConfig, mScannedDevices);
        ActivityJumpUtils.startActivitySafely(getContext(), i);
        finish();
    }

    private void jumpToScanList(List<ScanDeviceItem> devices) {
        // Keeps the scan running and passes the target config along with the items.
        mNeedStopScan = false;
        Intent intent = ScanMoreDevicesActivity.makeIntent(
                getContext(), TAG, mTargetConfig, mToRoomId, mFromSource, devices);
        ActivityJumpUtils.startActivitySafely(getContext(), intent);
        finish();
    }

    private void showFailedScanDialog() {
        // Returns early while a failure dialog is already showing, so repeated timeouts do not
        // stack dialogs.
        if (mScanFailedDialog != null && mScanFailedDialog.isShowing()) {
            return;
        }

        LogUtil.i(TAG, "showFailedScanDevices");
        mScanFailedDialog = ConfirmDialog.show(
                getContext(),
                StringUtil.getString(R.string.scan_not_found_device),
                StringUtil.getString(R.string.scan_not_found_device_summary),
                StringUtil.getString(R.string.i_know), null,
                positive -> {
                    LogUtil.i(TAG, "Confirm FailedScanDevices. positive=" + positive);
                    // When a specific iotId was requested, confirming just closes the screen.
                    // Otherwise it reopens the automatic scan before finishing, and launch errors
                    // are logged.
                    if (!TextUtils.isEmpty(mToIotDeviceId)) {
                        finish();
                    } else {
                        try {
                            Intent intent = AutoScanActivity.makeIntent(getContext(), mToRoomId, mFromSource);
                            ActivityJumpUtils.startActivitySafely(getContext(), intent);
                            finish();
                        } catch (Exception e) {
                            LogUtil.e(TAG, "dismiss dialog err", e);
                        }
                    }
                });
    }

    @Override
    protected void onStartScan() {
        LogUtil.i(TAG, "onStartScan");
        // The timer is not stored, so each call to onStartScan schedules another 10 s check;
        // mScanEventEnd prevents a second navigation.
        Observable.timer(SCAN_RESULT_TIME, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(
                        mLivedRef.createOneshotAction1(
                                (owner, aLong) -> handleScanResult(false)));
        intervalUpdateProgress();
        // The null check means the 5 s reveal timer and the found-device filtering happen only on
        // the first onStartScan.
        if (mDelayShowOtherDevicesSub == null) {
            mDelayShowOtherDevicesSub =
                    Observable.timer(5_000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                            .subscribe(
                                    mLivedRef.createOneshotAction1(
                                            (owner, aLong) -> {
                                                mCanShowOtherDevices = true;
                                                // Sends every device cached before the reveal, in
                                                // arrival order; later ones go straight to the
                                                // component.
                                                mOtherDevicesCache.forEach(device -> {
                                                    if (mComponent != null) {
                                                        mComponent.onOtherDeviceFound(device);
                                                    }
                                                });
                                            }));
            if (mComponent != null && mFoundDevices != null) {
                // Iterates backwards so that removing by index does not skip the entry that shifts
                // into the freed slot.
                for (int i = mFoundDevices.size() - 1; i >= 0; i--) {
                    if (!Objects.equals(mFoundDevices.get(i).getConfig().category, mTargetConfig.category)) {
                        mFoundDevices.remove(i);
                    }
                }
                // An empty result after filtering leaves the component as it was.
                if (!mFoundDevices.isEmpty()) {
                    mComponent.setFoundDevices(mFoundDevices);
                }
            }
        }
    }

    private void onDeviceItemClick(ScanDeviceItem item) {
        Intent intent;
        if (item.getMeshNodeCount() > 1) {
            intent = MeshNodeListActivity.makeIntent(getContext(),
                    ManualScanLogic.TAG, mToRoomId, mFromSource, item.getConfig(),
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
     * Progress is a percentage with integer truncation. At 5 s it is 5000*75/10000 = 37. At 35 s
     * it is 25000*25/50000 + 75 = 87. The interval stops once 59.8 s have passed, and that last
     * tick still sets 99.
     */
    private void intervalUpdateProgress() {
        final long startTime = SystemClock.elapsedRealtime();
        final long totalTime = 60_000;
        // 前10秒进度走到75，其余时间走完剩下的25
        final long phase1Mills = 10_000;
        mComponent.setScanProgress(0);

        stopInterval();
        // Any earlier interval is cancelled first, so a restart resets progress to 0 without two
        // tickers writing to it.
        mIntervalSub = Observable.interval(300, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(aLong -> {
                    long timeDistance = SystemClock.elapsedRealtime() - startTime;
                    if (timeDistance >= totalTime - 200) {
                        stopInterval();
                    }

                    long p;
                    if (timeDistance <= phase1Mills) {
                        p = timeDistance * 75 / phase1Mills;
                    } else {
                        p = (timeDistance - phase1Mills) * 25 / (totalTime - phase1Mills) + 75;
                    }

                    mComponent.setScanProgress((int) p);
                });
    }

    private void stopInterval() {
        // Nulls the field so that later calls, such as from onDestroy after the interval has
        // stopped itself, do nothing.
        if (mIntervalSub != null) {
            mIntervalSub.unsubscribe();
            mIntervalSub = null;
        }
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        // Tells the base class which component interface to supply; onCreate casts getComponent to
        // this type.
        return IManualScanComponent.class;
    }
}
