/*
 * Drives the firmware update of Bluetooth controllers on one screen. On creation it asks
 * TeLinkOtaHelper for the list of updatable controllers and passes it to the component. Tapping an
 * item checks that Bluetooth is on and permissions are granted, creates a fresh TeLinkOtaDevice,
 * gets the firmware file and starts the update, and the device listener forwards progress and
 * results to the component. mUpdating is set between onOtaStart and onOtaResult so a back press
 * shows a tip instead of leaving. Each dialog is kept in its own field so it can be dismissed
 * before it is shown again and on destroy, and the query, permission, download and failure-timer
 * callbacks are one-shot actions built from mLivedRef, which onDestroy clears first.
 */
package com.meizu.smarthome.biz.controller.logic;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.ControllerOtaBean;
import com.meizu.smarthome.biz.controller.component.IControllerOtaComponent;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.iot.ota.controller.TeLinkOtaDevice;
import com.meizu.smarthome.logic.base.BaseModuleLogic;
import com.meizu.smarthome.util.BluetoothUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.PermissionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;

public class ControllerOtaLogic extends BaseModuleLogic {
    private static final String TAG = "SM_ControllerOtaLogic";

    /**
     * Wraps this logic; the one-shot actions built from it receive it as the first lambda
     * argument, named me or controllerOtaLogic in the callbacks below.
     */
    private final LivedRef<ControllerOtaLogic> mLivedRef = new LivedRef<>(this);
    private IControllerOtaComponent mComponent;

    @Nullable
    private Dialog mOpenBluetoothDialog;
    @Nullable
    private Dialog mAllowPermissionDialog;
    @Nullable
    private Dialog mOtaFailedDialog;
    @Nullable
    private Dialog mGattOtaTipDialog;
    @Nullable
    private Dialog mHasNesestControllerDialog;

    /**
     * True from the device's onOtaStart until onOtaResult; onControllerNotFound leaves it
     * untouched, and only onBackPressed reads it.
     */
    private boolean mUpdating;
    /**
     * Device for the current attempt: replaced after releasing the old one on each start, and
     * released and nulled on cancel, so startOta does nothing for a download that finishes after a
     * cancel.
     */
    @Nullable
    private TeLinkOtaDevice mDevice;

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        // The cast holds because setupComponentType asks for IControllerOtaComponent.
        mComponent = (IControllerOtaComponent) getComponent();
        mComponent.setOnViewListener(new IControllerOtaComponent.OnViewListener() {
            @Override
            public void onOtaItemClick(ControllerOtaBean controllerOtaBean) {
                checkPermissionAndStart(controllerOtaBean);
            }

            @Override
            public void onOtaCancel() {
                // Nulling the device matters because startOta checks it, so a cancel made while
                // the file is still downloading stops the update from starting.
                if (mDevice != null) {
                    mDevice.stopScan();
                    mDevice.release();
                    mDevice = null;
                }
            }
        });
        // The query starts only after the listener is set, so taps on the list shown from its
        // result are always handled.
        startQueryOtaInfo();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        mLivedRef.clear();
        if (mDevice != null) {
            mDevice.release();
        }
        dismissGattOtaTipDialog();
        dismissOtaFailDialog();
        dismissHasNewestControllerDialog();
        dismissPermissionDialog();
        dismissOpenBluetoothDialog();
        super.onDestroy(owner);
    }

    @Override
    public boolean onBackPressed() {
        // While an update runs the press is consumed and only the tip dialog appears; otherwise
        // false leaves the default back handling in place.
        if (mUpdating) {
            showGattOtaTipDialog();
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IControllerOtaComponent.class;
    }

    private void checkPermissionAndStart(ControllerOtaBean controllerOtaBean) {
        // getDefaultAdapter returns null on hardware without Bluetooth, and that case shares the
        // open-Bluetooth prompt with a disabled adapter.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            showOpenBluetoothDialog();
            return;
        }
        // The result arrives as two flags, and the update only goes ahead when both are granted;
        // the context must be a FragmentActivity for this cast.
        PermissionUtil.requestBluetoothPermission((FragmentActivity) getContext(), false,
                mLivedRef.createOneshotAction2((me, locationPermission, bluetoothPermission) -> {
                    if (locationPermission && bluetoothPermission) {
                        // 如果启动ota，创建一个新的。
                        if (mDevice != null) {
                            mDevice.release();
                        }
                        mDevice = new TeLinkOtaDevice();
                        // The component is told to prepare before the download, with the count
                        // chosen by getClickCount for this model.
                        mComponent.onOtaPrepare(getClickCount(controllerOtaBean));
                        downloadOtaFile(controllerOtaBean);
                    } else {
                        // The permission dialog finishes the screen when closed, so a denied
                        // permission ends the flow here.
                        showPermissionDialog(locationPermission
                                ? R.string.please_open_location_permission
                                : R.string.please_open_blue_permission);
                    }
                }));
    }

    private void dismissGattOtaTipDialog() {
        if (mGattOtaTipDialog != null) {
            mGattOtaTipDialog.dismiss();
            mGattOtaTipDialog = null;
        }
    }

    private void dismissHasNewestControllerDialog() {
        if (mHasNesestControllerDialog != null) {
            mHasNesestControllerDialog.dismiss();
            mHasNesestControllerDialog = null;
        }
    }

    private void dismissOpenBluetoothDialog() {
        if (mOpenBluetoothDialog != null) {
            mOpenBluetoothDialog.dismiss();
            mOpenBluetoothDialog = null;
        }
    }

    private void dismissOtaFailDialog() {
        if (mOtaFailedDialog != null) {
            mOtaFailedDialog.dismiss();
            mOtaFailedDialog = null;
        }
    }

    private void dismissPermissionDialog() {
        if (mAllowPermissionDialog != null) {
            mAllowPermissionDialog.dismiss();
            mAllowPermissionDialog = null;
        }
    }

    private void downloadOtaFile(final ControllerOtaBean controllerOtaBean) {
        // A null or empty path is how the helper reports a failed download.
        TeLinkOtaHelper.downloadOtaFile(controllerOtaBean.getModel(), controllerOtaBean.getVersion(), controllerOtaBean.getFirmwareUrl(),
                mLivedRef.createOneshotAction1((controllerOtaLogic, filePath) -> {
                    if (TextUtils.isEmpty(filePath)) {
                        onOtaPrepareFailed(controllerOtaBean);
                    } else {
                        startOta(controllerOtaBean, filePath);
                    }
                }));
    }

    /**
     * Returns 14 only when the model is exactly "Welnonex T21K1" and 6 for every other model or a
     * null bean; the value is used only by onOtaPrepare.
     */
    private int getClickCount(ControllerOtaBean controllerOtaBean) {
        if (controllerOtaBean != null && Objects.equals(controllerOtaBean.getModel(), "Welnonex T21K1")) {
            return 14;
        }
        return 6;
    }

    private void onOtaPrepareFailed(ControllerOtaBean controllerOtaBean) {
        // Waits 1500 ms on the main thread before restoring the component and offering a retry;
        // the one-shot action does not run once mLivedRef is cleared.
        Observable.timer(1500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((controllerOtaLogic, aLong) -> {
                    LogUtil.w(TAG, "download ota file failed!");
                    mComponent.onOtaRestore();
                    showOtaFailDialog(controllerOtaBean);
                }));
    }

    private void showGattOtaTipDialog() {
        dismissGattOtaTipDialog();
        // One OK button; its callback dismisses the dialog and clears the field so the next back
        // press builds a new one.
        mGattOtaTipDialog = ConfirmDialog.show(getContext(), getString(R.string.txt_gatt_ota_tip), null, getString(android.R.string.ok), null, positive -> {
            dismissGattOtaTipDialog();
        });
    }

    private void showHasNewestControllerDialog() {
        dismissOtaFailDialog();
        mHasNesestControllerDialog = ConfirmDialog.show(getContext(), getString(R.string.txt_newest_firmware), null, getString(android.R.string.ok), null, positive -> {
            dismissHasNewestControllerDialog();
        });
    }

    private void showOpenBluetoothDialog() {
        // Open sends the user to the Bluetooth settings screen, while Cancel finishes this screen.
        mOpenBluetoothDialog = ConfirmDialog.show(getContext(), getString(R.string.open_bluetooth), null, getString(R.string.open), getString(android.R.string.cancel), positive -> {
            dismissOpenBluetoothDialog();
            LogUtil.i(TAG, "On OpenBluetoothDialog dismiss!");
            if (positive) {
                BluetoothUtil.startBluetoothSettingsActivity(getContext());
            } else {
                finish();
            }
        });
    }

    private void showOtaFailDialog(ControllerOtaBean controllerOtaBean) {
        dismissOtaFailDialog();
        // Retry reruns the full flow, so the Bluetooth and permission checks happen again, a new
        // device is created and the file is looked up again, normally hitting the local copy.
        mOtaFailedDialog = ConfirmDialog.show(getContext(), getString(R.string.update_failed), null, getString(R.string.retry), getString(android.R.string.cancel), positive -> {
            dismissOtaFailDialog();
            if (positive) {
                mComponent.onOtaPrepare(getClickCount(controllerOtaBean));
                checkPermissionAndStart(controllerOtaBean);
            }
        });
    }

    private void showPermissionDialog(int resId) {
        dismissPermissionDialog();
        // Only an OK button; any way the dialog closes finishes the screen.
        mAllowPermissionDialog = ConfirmDialog.show(getContext(), getString(resId), null, getString(android.R.string.ok),
                null, positive -> {
                    mAllowPermissionDialog = null;
                    LogUtil.i(TAG, "Dismiss AllowPermissionDialog. positive=" + positive);
                    finish();
                });
    }

    private void startOta(ControllerOtaBean controllerOtaBean, String filePath) {
        LogUtil.i(TAG, "startOta: " + controllerOtaBean.toJson());
        // A null device means the user cancelled during the download, so the file is not used.
        if (mDevice != null) {
            mDevice.setPath(filePath);
            mDevice.start(controllerOtaBean.getModel(), controllerOtaBean.getVersion(), new TeLinkOtaDevice.OnOtaListener() {
                @Override
                public void onControllerNotFound(boolean upToDate) {
                    LogUtil.w(TAG, "onControllerNotFound");
                    // upToDate separates a controller that needs no update from one that could not
                    // be found; both end by restoring the component.
                    if (upToDate) {
                        showHasNewestControllerDialog();
                    } else {
                        showOtaFailDialog(controllerOtaBean);
                    }
                    mComponent.onOtaRestore();
                }

                @Override
                public void onOtaProgressChange(int progress) {
                    mComponent.onProgressChanged(progress);
                }

                @Override
                public void onOtaResult(boolean succeed) {
                    // Cleared before reporting, so once the result shows a back press leaves the
                    // screen normally.
                    mUpdating = false;
                    if (succeed) {
                        mComponent.onOtaSucceed();
                    } else {
                        mComponent.onOtaFailed();
                    }
                }

                @Override
                public void onOtaStart() {
                    mUpdating = true;
                    mComponent.onOtaStart();
                }
            });
        }
    }

    private void startQueryOtaInfo() {
        // Loading stays until the callback; the helper yields null when there is no token, on an
        // error or on an unsuccessful response, which all show the empty tip here.
        mComponent.showLoading();
        TeLinkOtaHelper.queryOtaInfo(mLivedRef.createOneshotAction1((controllerOtaLogic, controllerOtaBeans) -> {
            mComponent.dismissLoading();
            if (controllerOtaBeans != null && !controllerOtaBeans.isEmpty()) {
                mComponent.showControllerList(controllerOtaBeans);
            } else {
                mComponent.showEmptyTip();
            }
        }));
    }

    /**
     * Fakes an update for the progress view: starting from 95 it adds 1 every 500 ms and reports
     * 96 to 100, and at 101 it reports failure and stops. The AtomicReference lets the subscriber
     * cancel its own subscription, and getAndSet(null) makes it unsubscribe only once.
     */
    private void testAnim() {
        mComponent.onOtaStart();
        final int[] progress = {95};
        final AtomicReference<Subscription> subref = new AtomicReference<>();
        subref.set(Observable.interval(500, TimeUnit.MILLISECONDS)
                .subscribeOn(WorkerScheduler.AndroidMain.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(aLong -> {
                    progress[0] += 1;
                    if (progress[0] > 100) {
                        mComponent.onOtaFailed();
                        Subscription old = subref.getAndSet(null);
                        if (old != null) {
                            old.unsubscribe();
                        }
                    } else {
                        mComponent.onProgressChanged(progress[0]);
                    }
                }));
    }

}
