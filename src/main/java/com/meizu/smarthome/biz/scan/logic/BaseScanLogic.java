/*
 * Gates a BLE device scan behind runtime permissions and the on-state of location, Wi-Fi,
 * Bluetooth and network, prompting with dialogs and finishing the screen when the user declines.
 * onCreate registers Wi-Fi, Bluetooth and network listeners, then requests permissions; a full
 * grant runs openWifiAndOthersIfNeed on an IO scheduler, and its result code is handled on the
 * main thread, deferred while the window lacks focus. Later radio-on or network-available events
 * call checkNeedStartScan, which starts the scan once all radios are up. doStartScanDevice waits
 * one second, then realStartScan hands a callback to MzIot that forwards found devices and
 * timeouts to the subclass hooks. onDestroy releases every receiver, subscription and dialog
 * through clear().
 */
package com.meizu.smarthome.biz.scan.logic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.common.IMzScanCallback;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.logic.base.BaseModuleLogic;
import com.meizu.smarthome.util.BluetoothUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.PermissionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Subclasses supply onScanDeviceFound and onScanTimeout and may override needStartScan and
 * onStartScan. A result deferred for lack of window focus is replayed through
 * onWindowFocusChanged, so the host activity has to forward that event.
 */
@SuppressLint("MissingPermission")
public abstract class BaseScanLogic extends BaseModuleLogic {
    private static final String TAG = "SM_BaseScanLogic";
    private static final boolean OPEN_WIFI_AUTO = false;
    private static final boolean OPEN_BLUETOOTH_AUTO = false;
    /**
     * While false, a disabled location setting yields LOCATION_RESULT directly instead of showing
     * the in-app enable-location dialog.
     */
    private static final boolean OPEN_LOCATION_AUTO = false;

    /**
     * Each dialog field holds the dialog currently shown so clear() can dismiss it; the dialog
     * callbacks null their field once the dialog closes.
     */
    private Dialog mAllowPermissionDialog;
    private BroadcastReceiver mWifiReceiver;
    private BroadcastReceiver mBluetoothReceiver;
    private Subscription mWaitNetworkRun;
    /**
     * Protected so subclasses can show a reset-device dialog here; clear() dismisses it on
     * destroy.
     */
    protected Dialog mResetDeviceDialog;
    private Dialog mOpenWifiDialog;
    private Dialog mOpenBluetoothDialog;
    private Dialog mOpenLocationDialog;
    private Dialog mEnableLocationDialog;
    private Dialog mNoNetworkDialog;

    /**
     * Set only when both Bluetooth and location permissions are granted; checkNeedStartScan does
     * nothing until then, so radio events arriving before the permission answer are ignored.
     */
    private boolean mPermissionsGranted;
    /**
     * True from realStartScan until the scan callback reports a timeout; blocks checkNeedStartScan
     * from starting a second scan.
     */
    private boolean mScanHasStarted;
    /**
     * elapsedRealtime of the last scan start, reset to 0 on timeout; realStartScan rejects a new
     * start within 10 seconds of it.
     */
    private long mDoScanTime;
    private Subscription mScanSub;

    /**
     * Callbacks created with createOneshotAction1/2 receive this logic as their first argument;
     * clear() clears the reference first on destroy.
     */
    private final LivedRef<BaseScanLogic> mLivedRef = new LivedRef<>(this);
    private NetWorkUtil.OnNetworkChangedListener mNetworkListener;
    private Subscription mOpenWifiAndOthersSub;
    private long mOpenResultTime;
    /**
     * -1 means no result is waiting for window focus; any other value is replayed by
     * onWindowFocusChanged.
     */
    private int mPendingOpenResult = -1;
    /**
     * Set when the user is sent to Bluetooth or Wi-Fi settings; onResume then checks the state and
     * finishes if it is still off. Nothing in this class resets them, so every later resume
     * repeats the check.
     */
    private boolean mHasPromptOpenBluetooth;
    private boolean mHasPromptOpenNetwork;
    private Subscription mCheckNeedStartScanSub;

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        // Receivers are registered before the permission request, but their events only take
        // effect after mPermissionsGranted becomes true.
        registerEventReceiver();
        requestPermissions();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        super.onResume(owner);
        LogUtil.i(TAG, "onResume");
        // The Bluetooth check takes precedence: if both prompt flags are set, only Bluetooth is
        // checked on resume.
        if (mHasPromptOpenBluetooth) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                LogUtil.i(TAG, "check bluetooth state: Bluetooth is not opened!");
                finish();
            }
        } else if (mHasPromptOpenNetwork) {
            WifiManager wifiMgr = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            // A null WifiManager counts as enabled, so only the network-availability check applies
            // in that case.
            if (wifiMgr != null && !wifiMgr.isWifiEnabled()) {
                LogUtil.i(TAG, "check wifi state: Wifi is not opened!");
                finish();
            } else if (!NetWorkUtil.isNetworkAvailable(getContext())) {
                LogUtil.i(TAG, "check wifi state: Network is not Available!");
                finish();
            }
        }
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        LogUtil.i(TAG, "onDestroy");
        // Resources are released before the base class handles destroy.
        clear();
        super.onDestroy(owner);
    }

    /**
     * Each resource is null-checked and then nulled, so a second call releases nothing twice.
     */
    private void clear() {
        mLivedRef.clear();
        if (mBluetoothReceiver != null) {
            getContext().unregisterReceiver(mBluetoothReceiver);
            mBluetoothReceiver = null;
        }
        if (mWifiReceiver != null) {
            getContext().unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
        if (mNetworkListener != null) {
            NetWorkUtil.unRegisterNetworkChanges(getContext(), mNetworkListener);
            mNetworkListener = null;
        }
        if (mScanSub != null) {
            mScanSub.unsubscribe();
            mScanSub = null;
        }
        if (mWaitNetworkRun != null) {
            mWaitNetworkRun.unsubscribe();
            mWaitNetworkRun = null;
        }
        if (mOpenWifiAndOthersSub != null) {
            mOpenWifiAndOthersSub.unsubscribe();
            mOpenWifiAndOthersSub = null;
        }
        if (mCheckNeedStartScanSub != null) {
            mCheckNeedStartScanSub.unsubscribe();
            mCheckNeedStartScanSub = null;
        }
        if (mOpenWifiDialog != null) {
            mOpenWifiDialog.dismiss();
            mOpenWifiDialog = null;
        }
        if (mOpenBluetoothDialog != null) {
            mOpenBluetoothDialog.dismiss();
            mOpenBluetoothDialog = null;
        }
        if (mOpenLocationDialog != null) {
            mOpenLocationDialog.dismiss();
            mOpenLocationDialog = null;
        }
        if (mEnableLocationDialog != null) {
            mEnableLocationDialog.dismiss();
            mEnableLocationDialog = null;
        }
        if (mNoNetworkDialog != null) {
            mNoNetworkDialog.dismiss();
            mNoNetworkDialog = null;
        }
        if (mResetDeviceDialog != null) {
            mResetDeviceDialog.dismiss();
            mResetDeviceDialog = null;
        }
        if (mAllowPermissionDialog != null) {
            mAllowPermissionDialog.dismiss();
            mAllowPermissionDialog = null;
        }
    }

    private void registerEventReceiver() {
        LogUtil.i(TAG, "registerEventReceiver.");
        registerWifiReceiver();
        registerBluetoothReceiver();
        registerNetworkListener();
    }

    private void registerWifiReceiver() {
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to WIFI_STATE_DISABLING, which counts as not opened;
                // only WIFI_STATE_ENABLED triggers a scan check.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING);
                boolean opened = (state == WifiManager.WIFI_STATE_ENABLED);
                LogUtil.i(TAG, "onReceive: " + intent + ", state=" + state + ", opened=" + opened);
                if (opened) {
                    checkNeedStartScan();
                }
            }
        };
        getContext().registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    private void registerBluetoothReceiver() {
        mBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to STATE_OFF; only STATE_ON triggers a scan check.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                boolean opened = (state == BluetoothAdapter.STATE_ON);
                LogUtil.i(TAG, "onReceive: " + intent + ", state=" + state + ", opened=" + opened);
                if (opened) {
                    checkNeedStartScan();
                }
            }
        };
        getContext().registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void registerNetworkListener() {
        // When the network returns, the pending 5-second wait timer is cancelled so
        // onWaitNetworkTimeout never shows the no-network dialog, and a scan check runs instead.
        mNetworkListener = () -> {
            boolean availableNetwork = NetWorkUtil.isNetworkAvailable(getContext());
            LogUtil.i(TAG, "OnNetworkChanged: " + availableNetwork);
            if (availableNetwork) {
                if (mWaitNetworkRun != null) {
                    mWaitNetworkRun.unsubscribe();
                    mWaitNetworkRun = null;
                }
                checkNeedStartScan();
            }
        };
        NetWorkUtil.registerNetworkChanges(getContext(), mNetworkListener);
    }

    private void requestPermissions() {
        Context context = getContext();
        // Permissions are requested only from a FragmentActivity; with any other context
        // mPermissionsGranted stays false and checkNeedStartScan never proceeds.
        if (context instanceof FragmentActivity) {
            LogUtil.i(TAG, "requestPermissions.");
            PermissionUtil.requestBluetoothPermission((FragmentActivity) context, true,
                mLivedRef.createOneshotAction2(BaseScanLogic::onRequestPermissionsResult));
        }
    }

    /**
     * Both permissions are required. The message names location when Bluetooth was granted, and
     * Bluetooth in every other case, including when both were denied.
     */
    private void onRequestPermissionsResult(boolean bleGranted, boolean locGranted) {
        if (bleGranted && locGranted) {
            mPermissionsGranted = true;
            openWifiAndOthersIfNeed();
        } else {
            if (mAllowPermissionDialog != null) {
                mAllowPermissionDialog.dismiss();
                mAllowPermissionDialog = null;
            }
            int msgId = bleGranted ? R.string.please_open_location_permission : R.string.please_open_blue_permission;
            // The dialog has only an OK button, and every dismissal finishes the screen.
            mAllowPermissionDialog = ConfirmDialog.show(getContext(), getString(msgId), null,
                getString(android.R.string.ok), null,
                result -> {
                    mAllowPermissionDialog = null;
                    LogUtil.i(TAG, "Dismiss AllowPermissionDialog. positive=" + result);
                    finish();
                }
            );
        }
    }

    /**
     * Checks run on the IO scheduler in a fixed order (location, Wi-Fi, Bluetooth, network), and
     * the first disabled one returns its single flag. Examples: location off gives LOCATION_RESULT
     * (0x40); Wi-Fi off gives WIFI_RESULT (0x10); all radios on but no network gives 0 |
     * NETWORK_RESULT = 0x30; everything on gives ALL_OPENED (0x10000). The value is delivered on
     * the main thread to onOpenWifiAndOthersResult.
     */
    protected void openWifiAndOthersIfNeed() {
        mOpenWifiAndOthersSub = Observable.just(0)
            .map(o -> {
                LocationManager locMgr = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                // Location counts as enabled if LOCATION_MODE is not OFF or if either the GPS or
                // the network provider is enabled.
                boolean isGpsEnable = locMgr != null && (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) || locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
                int locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                boolean locationEnable = (locationMode != Settings.Secure.LOCATION_MODE_OFF) | isGpsEnable;
                // With no LocationManager the location check is skipped and the chain moves on to
                // Wi-Fi.
                if (!locationEnable && locMgr != null) {
                    if (OPEN_LOCATION_AUTO) {
                        dialogToConfirmLocation(positive -> {
                            LogUtil.i(TAG, "dialogToConfirmLocation positive=" + positive);
                            if (!positive) {
                                onOpenWifiAndOthersResult(Active.LOCATION_RESULT_USER_CANCEL);
                            } else {
                                // If enabling succeeds, the whole check restarts from location;
                                // otherwise LOCATION_RESULT is reported.
                                enableLocation(mLivedRef.createOneshotAction1((logic, enabled) -> {
                                    if (enabled) {
                                        LogUtil.i(TAG, "Open location result=true");
                                        logic.openWifiAndOthersIfNeed();
                                    } else {
                                        LogUtil.w(TAG, "Open location result=false");
                                        logic.onOpenWifiAndOthersResult(Active.LOCATION_RESULT);
                                    }
                                }));
                            }
                        });
                        // the confirm dialog reports the result by itself
                        return -1;
                    }
                    LogUtil.w(TAG, "Location is Disable and OPEN_LOCATION_AUTO is false");
                    return Active.LOCATION_RESULT;
                }
                WifiManager wifiMgr = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                boolean isWifiEnable = wifiMgr != null && wifiMgr.isWifiEnabled();
                if (!isWifiEnable) {
                    LogUtil.w(TAG, "wifi is Disable and OPEN_WIFI_AUTO is false! androidOs=" + Build.VERSION.SDK_INT);
                    return Active.WIFI_RESULT;
                }
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                boolean isBluetoothEnable = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
                if (!isBluetoothEnable) {
                    LogUtil.w(TAG, "Bluetooth is Disable and OPEN_BLUETOOTH_AUTO is false");
                    return Active.BLUETOOTH_RESULT;
                }
                int result = 0;
                if (!isBluetoothEnable && bluetoothAdapter != null) {
                    LogUtil.i(TAG, "start bluetoothAdapter.enable()");
                    if (!bluetoothAdapter.enable()) {
                        LogUtil.w(TAG, "bluetoothAdapter.enable() result=false");
                        return Active.BLUETOOTH_RESULT;
                    }
                    LogUtil.i(TAG, "bluetoothAdapter.enable() result=true");
                    result = Active.BLUETOOTH_RESULT_OPEN;
                }
                // The network flag is ORed into result. Result is 0 at this point, so a missing
                // network yields exactly 0x30.
                boolean isNetworkAvailable = NetWorkUtil.isNetworkAvailable(getContext());
                if (!isNetworkAvailable) {
                    LogUtil.w(TAG, "NetWorkUtil is NOT Available!");
                    result |= Active.NETWORK_RESULT;
                }
                // Only when all four conditions hold is ALL_OPENED returned alone; otherwise the
                // accumulated flags are returned.
                if (isWifiEnable && isBluetoothEnable && isNetworkAvailable && locationEnable) {
                    return Active.ALL_OPENED;
                }
                return result;
            })
            .subscribeOn(WorkerScheduler.IOSingle.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe(mLivedRef.createOneshotAction1((logic, result) -> {
                // -1 marks the location-dialog path, whose callbacks report the result themselves.
                if (result != -1) {
                    onOpenWifiAndOthersResult(result);
                }
            })
        );
    }

    /**
     * Timestamps the result and defers it while the activity lacks window focus, keeping only the
     * latest value. If the context is not an Activity, the result is dropped.
     */
    private void onOpenWifiAndOthersResult(int result) {
        mOpenResultTime = SystemClock.elapsedRealtime();
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            boolean hasFocus = activity.hasWindowFocus();
            if (!hasFocus) {
                LogUtil.i(TAG, "onOpenWifiAndOthersResult But No Window focus!");
                mPendingOpenResult = result;
            } else {
                handleOpenWifiAndOthersResult(result);
            }
        }
    }

    /**
     * Clears the pending value before dispatching so a later focus change cannot replay it. time
     * stays -1 when no timestamp was recorded. Exact matches are tested first, then the network
     * bits, so a value of 0x10 takes the Wi-Fi branch even though it overlaps NETWORK_RESULT.
     */
    protected void handleOpenWifiAndOthersResult(int result) {
        long time = -1;
        if (mOpenResultTime > 0) {
            time = SystemClock.elapsedRealtime() - mOpenResultTime;
        }
        mPendingOpenResult = -1;
        mOpenResultTime = 0;
        // When this bit is set, the network branch waits for connectivity instead of showing the
        // no-network dialog.
        boolean wifiOpenedByMe = (result & Active.WIFI_RESULT_OPEN) != 0;
        LogUtil.i(TAG, String.format(Locale.US, "onOpenWifiAndOthersResult result=0x%x. timeSinceResult=%d", result, time));
        // Positive opens Wi-Fi settings and sets the prompt flag so onResume re-checks; cancel
        // finishes the screen.
        if (result == Active.WIFI_RESULT) {
            LogUtil.i(TAG, "Show OpenWifiDialog. (result=" + result + ")");
            mOpenWifiDialog = ConfirmDialog.show(getContext(), getString(R.string.no_network_please_check_setting), null,
                getString(R.string.network_setting), getString(android.R.string.cancel),
                positive -> {
                    if (mOpenWifiDialog != null) {
                        mOpenWifiDialog.dismiss();
                        mOpenWifiDialog = null;
                    }
                    LogUtil.i(TAG, "On OpenWifiDialog dismiss!");
                    if (positive) {
                        mHasPromptOpenNetwork = true;
                        NetWorkUtil.startWifiSettingsActivity(getContext());
                    } else {
                        finish();
                    }
                }
            );
        } else if (result == Active.BLUETOOTH_RESULT) {
            LogUtil.i(TAG, "Show OpenBluetoothDialog. (result=" + result + ")");
            mOpenBluetoothDialog = ConfirmDialog.show(getContext(), getString(R.string.open_bluetooth), null,
                getString(R.string.open), getString(android.R.string.cancel),
                positive -> {
                    if (mOpenBluetoothDialog != null) {
                        mOpenBluetoothDialog.dismiss();
                        mOpenBluetoothDialog = null;
                    }
                    LogUtil.i(TAG, "On OpenBluetoothDialog dismiss!");
                    if (positive) {
                        mHasPromptOpenBluetooth = true;
                        BluetoothUtil.startBluetoothSettingsActivity(getContext());
                    } else {
                        finish();
                    }
                }
            );
        } else if ((result & Active.NETWORK_RESULT) != 0) {
            // Any existing no-network dialog is dismissed first, so at most one is shown.
            if (!wifiOpenedByMe) {
                LogUtil.i(TAG, "Show No network dialog. (Can't open wifi by me)");
                if (mNoNetworkDialog != null) {
                    mNoNetworkDialog.dismiss();
                    mNoNetworkDialog = null;
                }
                mNoNetworkDialog = ConfirmDialog.show(getContext(), getString(R.string.no_network),
                    getString(R.string.please_open_network_and_retry), getString(R.string.network_setting),
                    getString(android.R.string.cancel), positive -> {
                        if (mNoNetworkDialog != null) {
                            mNoNetworkDialog.dismiss();
                            mNoNetworkDialog = null;
                        }
                        LogUtil.i(TAG, "On NoNetworkDialog dismiss!");
                        if (positive) {
                            mHasPromptOpenNetwork = true;
                            NetWorkUtil.startWifiSettingsActivity(getContext());
                        } else {
                            finish();
                        }
                    }
                );
            } else {
                LogUtil.i(TAG, "Open wifi by me. wait for network!");
                // The 5-second timer runs on the main thread; the network listener cancels it when
                // connectivity returns, otherwise onWaitNetworkTimeout shows the no-network
                // dialog.
                mWaitNetworkRun = Observable.timer(5000L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(mLivedRef.createOneshotAction1((logic, aLong) -> onWaitNetworkTimeout())
                );
            }
        } else if (result == Active.LOCATION_RESULT) {
            // This dialog offers only OK, and it finishes the screen however it is closed.
            LogUtil.i(TAG, "Show OpenLocationDialog. (result=" + result + ")");
            mOpenLocationDialog = ConfirmDialog.show(getContext(), getString(R.string.open_location),
                getString(R.string.please_open_location_and_retry), getString(android.R.string.ok), null,
                positive -> {
                    mOpenLocationDialog = null;
                    LogUtil.i(TAG, "On OpenLocationDialog dismiss!");
                    finish();
                }
            );
        } else if (result == Active.LOCATION_RESULT_USER_CANCEL) {
            LogUtil.i(TAG, "User cancel location dialog. finish activity.");
            finish();
        } else if (result < 0) {
            LogUtil.w(TAG, "OpenWifiAndBle failed: " + result);
        } else {
            // Only a value carrying the ALL_OPENED bit starts a scan; other non-negative values,
            // such as BLUETOOTH_RESULT_OPEN (0x2), do nothing.
            if ((result & Active.ALL_OPENED) != 0) {
                doStartScanDevice();
            }
        }
    }

    /**
     * Called from the Wi-Fi, Bluetooth and network listeners. It re-checks Wi-Fi (a null manager
     * passes), Bluetooth and network on the IO scheduler, but not location, and starts the scan on
     * the main thread only if all three pass.
     */
    protected void checkNeedStartScan() {
        if (mScanHasStarted) {
            LogUtil.i(TAG, "checkNeedStartScan. Scan has started. Don't start scan again!");
            return;
        }
        if (!mPermissionsGranted) {
            LogUtil.i(TAG, "checkNeedStartScan. Permissions requests not done!");
            return;
        }
        // The application context is used because the checks run off the main thread.
        Application application = SmartHomeApp.getApp();
        mCheckNeedStartScanSub = Observable.just(0)
            .map(integer -> {
                WifiManager wifiMgr = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr != null && !wifiMgr.isWifiEnabled()) {
                    LogUtil.i(TAG, "checkNeedStartScan. Wifi is not opened!");
                    return false;
                }
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    LogUtil.i(TAG, "checkNeedStartScan. Bluetooth is not opened!");
                    return false;
                }
                if (!NetWorkUtil.isNetworkAvailable(application)) {
                    LogUtil.i(TAG, "checkNeedStartScan. Network is not Available!");
                    return false;
                }
                return true;
            })
            .subscribeOn(WorkerScheduler.IOSingle.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe(aBoolean -> {
                if (aBoolean) {
                    doStartScanDevice();
                }
            });
    }

    /**
     * Cancels any pending start, so calls in quick succession collapse into one: Wi-Fi and
     * Bluetooth broadcasts 300 ms apart lead to a single realStartScan, one second after the
     * second call.
     */
    protected void doStartScanDevice() {
        if (mScanSub != null) {
            mScanSub.unsubscribe();
            mScanSub = null;
        }
        mScanSub = Observable.timer(1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
            .subscribe(aLong -> realStartScan(), e ->
                LogUtil.e(TAG, "doStartScanDevice error, permission granted? " + mPermissionsGranted, e)
            );
    }

    private void realStartScan() {
        // Rejects a start within 10 s of the last one. Example: a scan started at 100000 ms
        // rejects a call at 105000 ms (difference 5000 < 10000). With mDoScanTime at 0, the
        // difference equals the time since boot.
        if (SystemClock.elapsedRealtime() - mDoScanTime < 10_000) {
            LogUtil.e(TAG, "startScanDevices but already in scanning!");
            return;
        }
        // The hook runs before the started flag and timestamp are set.
        onStartScan();
        mScanHasStarted = true;
        mDoScanTime = SystemClock.elapsedRealtime();
        IMzScanCallback callback = new IMzScanCallback() {
            @Override
            public void onDeviceFound(MzBleDevice mzBleDevice) {
                BaseScanLogic.this.onScanDeviceFound(mzBleDevice);
            }

            @Override
            public void onTimeout() {
                // Resetting both fields lets the next broadcast or check start a fresh scan right
                // away.
                mDoScanTime = 0;
                mScanHasStarted = false;
                BaseScanLogic.this.onScanTimeout();
            }
        };
        // When needStartScan returns false, the callback is only registered through
        // addScanCallback and no new scan is started.
        if (needStartScan()) {
            MzIot.startScan(this, callback);
        } else {
            MzIot.addScanCallback(this, callback);
        }
    }

    /**
     * Hook deciding between startScan and addScanCallback in realStartScan; defaults to starting a
     * scan.
     */
    protected boolean needStartScan() {
        return true;
    }

    /**
     * Hook called on the main thread just before each accepted scan start.
     */
    protected void onStartScan() {
    }

    protected abstract void onScanTimeout();

    protected abstract void onScanDeviceFound(MzBleDevice mzBleDevice);

    /**
     * The null check skips the dialog if the timer field was already cleared. Any dialog already
     * on screen is replaced, so at most one no-network dialog exists.
     */
    protected void onWaitNetworkTimeout() {
        if (mWaitNetworkRun == null) {
            return;
        }
        mWaitNetworkRun = null;
        if (mNoNetworkDialog != null) {
            mNoNetworkDialog.dismiss();
            mNoNetworkDialog = null;
        }
        mNoNetworkDialog = ConfirmDialog.show(getContext(), getString(R.string.no_network),
            getString(R.string.please_open_network_and_retry), getString(R.string.network_setting),
            getString(android.R.string.cancel),
            positive -> {
                if (mNoNetworkDialog != null) {
                    mNoNetworkDialog.dismiss();
                    mNoNetworkDialog = null;
                }
                LogUtil.i(TAG, "On NoNetworkDialog dismiss!");
                if (positive) {
                    mHasPromptOpenNetwork = true;
                    NetWorkUtil.startWifiSettingsActivity(getContext());
                } else {
                    finish();
                }
            }
        );
    }

    /**
     * Replays a deferred result only when focus is gained and a result is pending;
     * handleOpenWifiAndOthersResult resets the pending value to -1.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        int result = mPendingOpenResult;
        if (hasFocus && result != -1) {
            handleOpenWifiAndOthersResult(result);
        }
    }

    /**
     * Called from the IO-thread check chain, so showing the dialog is posted to the main thread.
     */
    private void dialogToConfirmLocation(Action1<Boolean> onConfirm) {
        Observable.just(0)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe(mLivedRef.createOneshotAction1((locationAction, o) -> showConfirmLocationDialog(onConfirm))
        );
    }

    /**
     * The dialog has a single enable button; the positive flag from any dismissal is passed to
     * onConfirm.
     */
    private void showConfirmLocationDialog(Action1<Boolean> onConfirm) {
        mEnableLocationDialog = ConfirmDialog.show(getContext(),
            getString(R.string.enable_location_dialog_title),
            null,
            getString(R.string.enable),
            positive -> {
                mEnableLocationDialog = null;
                onConfirm.call(positive);
            }
        );
    }

    /**
     * Writes LOCATION_MODE_HIGH_ACCURACY only when WRITE_SECURE_SETTINGS is granted, then reads
     * the mode back: success means the mode is no longer OFF. A missing permission or any
     * exception gives false. The outcome reaches onFinish on the main thread after a further 500
     * ms delay.
     */
    @SuppressWarnings("all")
    private static void enableLocation(Action1<Boolean> onFinish) {
        Application application = SmartHomeApp.getApp();
        Observable.just(0)
            .map(o -> {
                boolean success = false;
                try {
                    ContentResolver resolver = application.getContentResolver();
                    if (application.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                        success = Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
                    } else {
                        LogUtil.w(TAG, "Permission denial: android.permission.WRITE_SECURE_SETTINGS");
                    }
                } catch (Exception e) {
                    LogUtil.i(TAG, e.getMessage() + "");
                }
                return success;
            })
            .subscribeOn(WorkerScheduler.IOSingle.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe(aBoolean -> {
                Observable.timer(500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(aLong -> onFinish.call(aBoolean));
            });
    }

    /** Result flags of the wifi / bluetooth / location / network check. */
    private static class Active {
        // wifi was turned on by this logic
        static final int WIFI_RESULT_OPEN = 1;
        /**
         * Bits 0 and 1 mark a radio turned on by this logic, bits 4 to 6 mark a disabled radio or
         * setting, bit 10 marks a cancelled location dialog and bit 16 means everything is on.
         */
        static final int BLUETOOTH_RESULT_OPEN = 1 << 1;
        static final int WIFI_RESULT = 1 << 4;
        static final int BLUETOOTH_RESULT = 1 << 5;
        /**
         * Equals 0x30, so a pure network failure never equals WIFI_RESULT or BLUETOOTH_RESULT
         * alone and reaches the network branch through the bit test.
         */
        static final int NETWORK_RESULT = WIFI_RESULT | BLUETOOTH_RESULT;
        static final int LOCATION_RESULT = 1 << 6;
        static final int LOCATION_RESULT_USER_CANCEL = 1 << 10;
        /**
         * Returned without other bits; the handler tests it with a bit mask after all the failure
         * branches.
         */
        static final int ALL_OPENED = 1 << 16;
    }
}
