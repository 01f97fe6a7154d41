/*
 * Gates device discovery on permissions, location, Wi‑Fi, Bluetooth and network, then runs a
 * native SDK scan and a mesh scan and passes the results to subclasses. requestPermissions leads
 * to openWifiAndOthersIfNeed, which runs checkOpenWifiAndOthers on an IO worker. Its result code
 * comes back on the main thread and is either stored in mPendingOpenResult or handled at once, by
 * showing a settings dialog or calling doStartScanDevice. Broadcast receivers and a network
 * listener call checkNeedStartScan when a condition comes up, and mScanHasStarted,
 * mScanStartPending and mDoScanTime stop duplicate starts. Found devices pass through
 * WeakScanListener, which filters them against mBoundUnAddedDevices, and doDestroy decides from
 * mGoingToPair what to stop.
 */
package com.meizu.smarthome;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.Nullable;

import com.espressif.blemesh.bean.MeshScanResult;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.NativeDeviceSdk;
import com.meizu.smarthome.manager.RealNativeDeviceSdk;
import com.meizu.smarthome.manager.mesh.MeshDeviceScanner;
import com.meizu.smarthome.util.BluetoothUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.PermissionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Subclasses provide the scan callbacks and may set mGoingToPair, mPendingOpenResult and the stop
 * flags that the shared flow here reads.
 */
@SuppressLint("LogNotTimber")
public abstract class ScanBaseActivity extends BaseActivity {

    protected static final int REQUEST_CODE_PAIR_GUIDE = 1;
    protected static final int REQUEST_CODE_SCAN_DEVICE = 2;

    private static final String TAG = "SM_ScanBaseActivity";

    /**
     * The SDK listener holds the activity only weakly, so the scan SDK does not keep a finished
     * activity alive. Callbacks that arrive after the activity is finishing or destroyed are
     * dropped.
     */
    private static final class WeakScanListener implements NativeDeviceSdk.OnScanListener {

        private WeakReference<ScanBaseActivity> activityRef;

        public WeakScanListener(ScanBaseActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onDeviceFound(ScannedDeviceBean bean) {
            ScanBaseActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // Time is measured from mStartScanTime, which startScanDevices sets. Mesh results
                // also come through this method, from startMeshScan, so the cost is relative to
                // the most recent native scan start.
                long scanCost = SystemClock.elapsedRealtime() - activity.mStartScanTime;
                LogUtil.i(TAG, "startScanDevices cost=" + scanCost + ", found=" + bean);
                if (bean == null) {
                    LogUtil.w(TAG, "onScanDeviceFound. Null");
                    return;
                }

                if (bean.isMeshEnable) {
                    LogUtil.i(TAG, "found mesh device : " + bean.sn);
                }

                //使用假设备时不进行此判断
                boolean canBeAdded = DebugActivity.useFakeDevice() || activity.realDeviceCouldBeAdded(bean);
                if (!canBeAdded) {
                    LogUtil.w(TAG, "onScanDeviceFound. Can NOT be added :" + bean);
                    return;
                }
                // Only devices that are not null and that pass the add check reach the subclass.
                activity.onScanDeviceFound(bean);
            }
        }

        @Override
        public void onScanError(int errorCode) {
            ScanBaseActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // The error code is passed on unchanged, and only while the activity is still
                // alive.
                activity.onScanError(errorCode);
            }
        }

    }

    private BroadcastReceiver mWifiReceiver;
    private BroadcastReceiver mBluetoothReceiver;
    /**
     * Makes doDestroy run its stop logic only once.
     */
    protected boolean mDestroyed;
    /**
     * This class only ever sets it to true, in startScanDevices. Once true, checkNeedStartScan
     * never schedules another start.
     */
    protected boolean mScanHasStarted;
    /**
     * Chooses what doDestroy stops: a partial stop when true, stopAll otherwise.
     * stopCmdDeviceIfNeed also reports success as its negation.
     */
    protected boolean mGoingToPair;

    /**
     * Stays null until handleOpenWifiAndOthersResult sees bit 1 (or bit 2 for Bluetooth); it is
     * only ever set to true. resetWifiAndBluetoothIfNeed treats null as false.
     */
    private Boolean mOpenedWifiByMe;
    private Boolean mOpenedBluetoothByMe;

    private WeakScanListener mListener;
    /**
     * onBoundNotAddDevicesFetched copies, clears and refills this list through addScanDevice,
     * keeping only entries that pass realDeviceCouldBeAdded.
     */
    protected final List<ScannedDeviceBean> mBoundDevices = new ArrayList<>();
    protected Dialog mResetDeviceDialog;

    /**
     * Set when the user is sent to Bluetooth settings. After that, onResume finishes the activity
     * if Bluetooth is still off. It is never cleared.
     */
    private boolean mHasPromptOpenBluetooth;
    /**
     * Set when the user is sent to Wi‑Fi settings. After that, onResume finishes the activity if
     * Wi‑Fi is off or there is no network. Bluetooth takes precedence when both are set.
     */
    private boolean mHasPromptOpenNetwork;
    protected Handler mHandler;
    protected boolean mScanTimeOut;
    /**
     * Elapsed-realtime timestamp of the last native scan start. startScanDevices ignores any call
     * made within 10 s of it.
     */
    protected long mDoScanTime;
    protected boolean mNeedStopCmdDevice;
    protected boolean mNeedStopScanDevice;
    /**
     * iotIds of devices that are bound but not yet added. It is replaced wholesale by a copy on
     * each fetch, and a null result becomes empty.
     */
    protected List<String> mBoundUnAddedDevices = new ArrayList<>();
    /**
     * Set only when both permissions are granted, and cleared in onDestroy. checkNeedStartScan
     * does nothing while it is false.
     */
    private boolean mPermissionsGranted;
    private Dialog mOpenWifiDialog;
    private Dialog mOpenBluetoothDialog;
    private Dialog mOpenLocationDialog;
    private Dialog mEnableLocationDialog;
    private Dialog mNoNetworkDialog;
    private Dialog mAllowPermissionDialog;
    private NetWorkUtil.OnNetworkChangedListener mNetworkListener;
    /**
     * Callbacks built from this receive the activity as their first argument. onDestroy clears it,
     * so asynchronous results that arrive later have no activity to act on.
     */
    private final LivedRef<ScanBaseActivity> mBaseLivedRef = new LivedRef<>(this);
    /**
     * A 5 s timer started after Wi‑Fi was opened here with no network yet. The network listener
     * cancels it and nulls it, and onWaitNetworkTimeout returns early when it is null.
     */
    private Subscription mWaitNetworkRun;
    /**
     * -1 means no deferred result. onOpenWifiAndOthersResult stores the code here when the window
     * lacks focus, and handleOpenWifiAndOthersResult resets it.
     */
    protected int mPendingOpenResult = -1;
    private long mOpenResultTime;
    private long mStartScanTime;
    /**
     * True from the moment a delayed start is posted until it runs, so only one start is queued at
     * a time.
     */
    private boolean mScanStartPending;

    /**
     * With these false, checkOpenWifiAndOthers returns 64, 16 or 32 as soon as location, Wi‑Fi or
     * Bluetooth is off, instead of enabling it. Bits 1 and 2 are therefore never set in its
     * result.
     */
    private static final boolean OPEN_WIFI_AUTO = false;
    private static final boolean OPEN_BLUETOOTH_AUTO = false;
    private static final boolean OPEN_LOCATION_AUTO = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener and handler exist only after onCreate. Scan starts, delayed posts and
        // onDestroy all dereference them.
        mListener = new WeakScanListener(this);
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the pending 1 s scan start and the 60 s mesh stop, so neither runs against a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        mBaseLivedRef.clear();

        mPermissionsGranted = false;

        // unregisterReceiver throws for a receiver that is not registered, so each receiver is
        // unregistered only if registerEventReceiver created it, and then nulled.
        if (mBluetoothReceiver != null) {
            unregisterReceiver(mBluetoothReceiver);
            mBluetoothReceiver = null;
        }
        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
        if (mNetworkListener != null) {
            NetWorkUtil.unRegisterNetworkChanges(getApplication(), mNetworkListener);
            mNetworkListener = null;
        }
        // Each dialog still showing is dismissed so the window is not leaked after destroy.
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

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(TAG, "onResume");
        // This runs when the user returns from the settings screen opened by a dialog. If the
        // condition they were asked to fix still fails, the activity finishes instead of waiting.
        if (mHasPromptOpenBluetooth) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                LogUtil.i(TAG, "check bluetooth state: Bluetooth is not opened!");
                finish();
            }
        } else if (mHasPromptOpenNetwork) {
            // A null WifiManager skips the Wi‑Fi test and goes straight to the network
            // availability test.
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                LogUtil.i(TAG, "check wifi state: Wifi is not opened!");
                finish();
            } else if (!NetWorkUtil.isNetworkAvailable(this)) {
                LogUtil.i(TAG, "check wifi state: Network is not Available!");
                finish();
            }
        }
    }

    /**
     * Returns 64/16/32 when location/wifi/bluetooth must be opened by the user, 65536 when everything is ready,
     * otherwise a bit set: 1 = wifi opened here, 2 = bluetooth opened here, 0x30 = network not available.
     */
    public Integer checkOpenWifiAndOthers(Application app, WeakReference activityRef, Integer integer) {
        // Bits are ORed into this and returned only when some condition is not fully met. It can
        // stay 0, for example with no LocationManager and location mode off while everything else
        // is on.
        int openResult = 0;
        //首先检测定位是否开启
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on if the GPS or network provider is enabled, or if the secure
        // LOCATION_MODE setting is anything but off. The non-short-circuit `|` means the setting
        // is always read.
        boolean locationEnable = (locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
                | Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
        // 64 is returned only when a LocationManager exists. Without one, location can still be
        // off, which only keeps the final result from being 65536.
        if (!locationEnable && !OPEN_LOCATION_AUTO && locationManager != null) {
            LogUtil.w(TAG, "Location is Disable and OPEN_LOCATION_AUTO is false");
            return 64;
        }

        // check wifi
        android.net.wifi.WifiManager
                wifiManager = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        //获取WIFI管理器
        boolean wifiEnabled = wifiManager != null && wifiManager.isWifiEnabled();
        // Checks run in a fixed order (location, Wi‑Fi, Bluetooth, network), and the first
        // blocking one decides the code. With location and Wi‑Fi both off, the result is 64, not
        // 16.
        if (!wifiEnabled && !OPEN_WIFI_AUTO) {
            LogUtil.w(TAG, "wifi is Disable and OPEN_WIFI_AUTO is false! androidOs=" + Build.VERSION.SDK_INT);
            return 16;
        }
        if (!wifiEnabled && wifiManager != null) {
            LogUtil.i(TAG, "start wifiManager.setWifiEnabled(true)");
            // The result of setWifiEnabled is what counts here, not the later Wi‑Fi state. A false
            // result is reported as 16, the same code as Wi‑Fi being off.
            boolean wifiOpen = wifiManager.setWifiEnabled(true);
            if (!wifiOpen) {
                LogUtil.w(TAG, "wifiManager.setWifiEnabled(true) result=false");
                return 16;
            }

            LogUtil.i(TAG, "wifiManager.setWifiEnabled(true) result=true");
            // Bit 1 records that Wi‑Fi was turned on here, so handleOpenWifiAndOthersResult can
            // mark mOpenedWifiByMe.
            openResult = openResult | 1;
        }

        // check bluetooth
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();//获取蓝牙适配器
        boolean bluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        if (!bluetoothEnabled && !OPEN_BLUETOOTH_AUTO) {
            LogUtil.w(TAG, "Bluetooth is Disable and OPEN_BLUETOOTH_AUTO is false");
            return 32;
        }
        if (!bluetoothEnabled && bluetoothAdapter != null) {
            LogUtil.i(TAG, "start bluetoothAdapter.enable()");
            // A false return from enable() is reported as 32, the same code as Bluetooth being
            // off.
            boolean bleOpen = bluetoothAdapter.enable();//打开蓝牙
            if (!bleOpen) {
                LogUtil.w(TAG, "bluetoothAdapter.enable() result=false");
                return 32;
            }

            LogUtil.i(TAG, "bluetoothAdapter.enable() result=true");
            openResult = openResult | 2;
        }

        boolean networkAvailable = NetWorkUtil.isNetworkAvailable(app);
        if (!networkAvailable) {
            LogUtil.w(TAG, "NetWorkUtil is NOT Available!");
            // 0x30 sets both the 16 and 32 bits. With Wi‑Fi and Bluetooth on but no network the
            // result is 48, which is neither 16 nor 32, so the handler takes its (result & 0x30)
            // branch.
            openResult = openResult | 0x30;
        }
        // wifiEnabled and bluetoothEnabled hold the state before any enabling here. With the auto
        // flags false, every path that reaches this line already had both on.
        return wifiEnabled && bluetoothEnabled && networkAvailable && locationEnable
                ? 65536 : openResult;
    }

    /**
     * Only a change to the enabled state triggers anything. checkNeedStartScan then rechecks every
     * condition itself, so a Wi‑Fi event alone cannot start a scan.
     */
    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra falls back to 0, which is not WIFI_STATE_ENABLED, so it is
                // treated as not opened.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                boolean opened = state == WifiManager.WIFI_STATE_ENABLED;
                LogUtil.i(TAG, "onReceive: " + intent + ", state=" + state + ", opened=" + opened);
                if (opened) {
                    checkNeedStartScan();
                }
            }
        };
        registerReceiver(mWifiReceiver, filter);
    }

    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to STATE_OFF, so only an explicit STATE_ON triggers a
                // scan check.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                boolean opened = state == BluetoothAdapter.STATE_ON;
                LogUtil.i(TAG, "onReceive: " + intent + ", state=" + state + ", opened=" + opened);
                if (opened) {
                    checkNeedStartScan();
                }
            }
        };
        registerReceiver(mBluetoothReceiver, filter);
    }

    private void registerNetworkListener() {
        Application app = getApplication();
        // The wait timer is cancelled and nulled before checkNeedStartScan, so
        // onWaitNetworkTimeout will not show a no-network dialog once the network is back.
        mNetworkListener = () -> {
            boolean available = NetWorkUtil.isNetworkAvailable(app);
            LogUtil.i(TAG, "OnNetworkChanged: " + available);
            if (available) {
                if (mWaitNetworkRun != null) {
                    mWaitNetworkRun.unsubscribe();
                    mWaitNetworkRun = null;
                }
                checkNeedStartScan();
            }
        };
        NetWorkUtil.registerNetworkChanges(app, mNetworkListener);
    }

    /**
     * Turns a radio back off only if this activity recorded enabling it and it is still on. Each
     * switch-off runs on the IO single worker.
     */
    @SuppressLint("MissingPermission")
    private void resetWifiAndBluetoothIfNeed() {
        if (mOpenedWifiByMe != null && mOpenedWifiByMe) {
            //noinspection ResultOfMethodCallIgnored
            Observable.just(getApplication())
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe((app) -> {
                        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null && wifiManager.isWifiEnabled()) {
                            LogUtil.w(TAG, "Wifi has been opened by me. reset it!");
                            wifiManager.setWifiEnabled(false);
                        }
                    });
        }
        if (mOpenedBluetoothByMe != null && mOpenedBluetoothByMe) {
            //noinspection ResultOfMethodCallIgnored
            Observable.just(getApplication())
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe((app) -> {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            LogUtil.w(TAG, "Bluetooth has been opened by me. reset it!");
                            bluetoothAdapter.disable();
                        }
                    });
        }
    }

    /**
     * Receives native SDK error codes through WeakScanListener, only while the activity is alive.
     */
    protected abstract void onScanError(int errorCode);

    /**
     * Called only for devices that are not null and that pass the fake-device or
     * realDeviceCouldBeAdded check.
     */
    protected abstract void onScanDeviceFound(ScannedDeviceBean device);

    /**
     * Receives raw mesh results from startMeshScan, only while the activity is alive.
     */
    protected abstract void onMeshDeviceFound(MeshScanResult bean);

    /**
     * onBoundNotAddDevicesFetched calls this to re-add buffered bound devices that now pass the
     * add check.
     */
    protected abstract void addScanDevice(ScannedDeviceBean device);

    protected void requestPermissions() {
        PermissionUtil.requestBluetoothPermission(this, true, mBaseLivedRef.createOneshotAction2(
                (activity, locationGranted, bluetoothGranted) -> {
                    // Both permissions are needed for a scan. Only then is the flag set, and the
                    // location, Wi‑Fi and Bluetooth check begins.
                    if (locationGranted && bluetoothGranted) {
                        mPermissionsGranted = true;

                        openWifiAndOthersIfNeed();
                    } else {
                        if (mAllowPermissionDialog != null) {
                            mAllowPermissionDialog.dismiss();
                            mAllowPermissionDialog = null;
                        }
                        // If location was granted, Bluetooth must be the missing permission, so
                        // the Bluetooth message is shown. Otherwise the location message is shown.
                        // Dismissing the dialog in any way finishes the activity.
                        mAllowPermissionDialog = ConfirmDialog.show(this, getString(locationGranted ? R.string
                                        .please_open_location_permission : R.string.please_open_blue_permission), null,
                                getString(android.R.string.ok), null, (positive) -> {
                                    mAllowPermissionDialog = null;
                                    LogUtil.i(TAG, "Dismiss AllowPermissionDialog. positive=" + positive);
                                    finish();
                                });
                    }
                }));
    }

    /**
     * This is the single entry point for the receivers and the listener. It returns before doing
     * anything if a scan already started or permissions are pending.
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

        // The conditions are read on the IO single worker, and the decision is delivered on the
        // main thread through the lived reference.
        Application app = getApplication();
        //noinspection ResultOfMethodCallIgnored
        Observable.just(0)
                .map((integer) -> {
                    /*
                    1.wifi
                    2.蓝牙
                    3.网络
                    以上条件全部满足才进行扫描设备
                     */
                    WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                    // A null WifiManager is not treated as blocking, whereas a null
                    // BluetoothAdapter is. Location is not rechecked here.
                    if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                        LogUtil.i(TAG, "checkNeedStartScan. Wifi is not opened!");
                        return false;
                    }
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        LogUtil.i(TAG, "checkNeedStartScan. Bluetooth is not opened!");
                        return false;
                    }
                    if (!NetWorkUtil.isNetworkAvailable(app)) {
                        LogUtil.i(TAG, "checkNeedStartScan. Network is not Available!");
                        return false;
                    }

                    return true;
                })
                .subscribeOn(WorkerScheduler.IOSingle.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(mBaseLivedRef.createOneshotAction1((activity, startScan) -> {
                    LogUtil.i(TAG, "checkNeedStartScan result=" + String.valueOf(startScan));
                    if (startScan) {
                        // The start is only scheduled here, and mScanHasStarted stays false for
                        // the 1 s delay. Repeated events in that window are absorbed by
                        // mScanStartPending.
                        activity.doStartScanDevice();
                    }
                }));
    }

    /**
     * Call this at most once per activity. A second call replaces the fields, and onDestroy would
     * unregister only the newer receivers and listener.
     */
    public void registerEventReceiver() {
        registerWifiReceiver();
        registerBluetoothReceiver();
        registerNetworkListener();
    }

    protected void doStartScanDevice() {

        // During this 1 s delay mScanHasStarted is still false, so checkNeedStartScan can call
        // again. Only one start is kept pending at a time.
        if (mScanStartPending) {
            return;
        }
        mScanStartPending = true;
        // The runnable starts the mesh scan before the native scan and clears mScanTimeOut.
        // Because it runs on mHandler, onDestroy can cancel it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanStartPending = false;
                mScanTimeOut = false;
                startMeshScan();  //mesh搜索
                startScanDevices();  //客户端开始搜索
            }
        }, 1000);
    }

    protected void doDestroy() {
        // Repeat calls do nothing once mDestroyed is set.
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;

        // When leaving to pair, only the native scan and command session flagged as needing a stop
        // are stopped. The mesh scanner and NativeDeviceSdk.stopAll are left alone.
        if (mGoingToPair) {
            stopScanDeviceIfNeed();
            stopCmdDeviceIfNeed();
        } else {
            stopAll();
        }
    }

    private void startScanDevices() {
        // Any call within 10 s of the last start is rejected. For example, a start at t=100 s
        // followed by another at t=104 s logs an error and returns. mDoScanTime starts at 0, so
        // the first call passes.
        if (SystemClock.elapsedRealtime() - mDoScanTime < 10 * 1000L) {
            LogUtil.e(TAG, "startScanDevices but already in scanning!");
            return;
        }
        // The flags are set before the SDK call, so stopScanDeviceIfNeed knows a stop is needed
        // even if results are still arriving.
        mScanHasStarted = true;
        mNeedStopScanDevice = true;
        mDoScanTime = SystemClock.elapsedRealtime();
        mStartScanTime = SystemClock.elapsedRealtime();
        //noinspection ConstantConditions
        NativeDeviceSdk.startScanDevices(getApplication(), mListener);
    }

    /**
     * 未绑定的设备可添加；已绑定的设备只有在"已绑定未添加"列表中时才可添加
     */
    protected boolean realDeviceCouldBeAdded(ScannedDeviceBean exist) {
        // Without a realDevice, the bean's own isBond decides. With one, the device's isBonded
        // decides, and a bonded device is allowed only if its iotId is in mBoundUnAddedDevices.
        // Objects.equals is used, so a null iotId matches a null entry.
        if (exist.realDevice == null) {
            return !exist.isBond;
        } else {
            if (!exist.realDevice.isBonded()) {
                return true;
            }

            boolean added = false;
            for (String id : mBoundUnAddedDevices) {
                if (Objects.equals(exist.iotId, id)) {
                    added = true;
                    break;
                }
            }

            return added;
        }
    }

    protected void fetchBoundNotAddDevices() {
        // The result is delivered through the lived reference and handled on the activity it
        // refers to.
        DeviceManager.iotQueryBoundNotAddDevices(mBaseLivedRef.createOneshotAction1((activity, list) -> {
            activity.onBoundNotAddDevicesFetched(list);
        }));
    }

    private void onBoundNotAddDevicesFetched(List<String> result) {
        // Storing a copy keeps later changes to the caller's list from affecting the add checks.
        mBoundUnAddedDevices = result != null ? new ArrayList<>(result) : new ArrayList<>();
        // The loop runs over a snapshot and mBoundDevices is cleared first, so addScanDevice can
        // add to mBoundDevices without disturbing the iteration.
        ArrayList<ScannedDeviceBean> temp = new ArrayList<>(mBoundDevices);
        mBoundDevices.clear();
        for (ScannedDeviceBean exist : temp) {
            if (realDeviceCouldBeAdded(exist)) {
                addScanDevice(exist);
            }
        }
    }

    private void stopAll() {
        // Clearing both flags makes any later stopScanDeviceIfNeed or stopCmdDeviceIfNeed call do
        // nothing.
        mNeedStopScanDevice = false;
        mNeedStopCmdDevice = false;
        NativeDeviceSdk.stopAll();
        MeshDeviceScanner.getInstance().stop(this);
    }

    @SuppressLint("MissingPermission")
    protected void openWifiAndOthersIfNeed() {
        Application app = getApplication();
        // The check runs on the IO single worker, and any result other than -1 is handed to
        // onOpenWifiAndOthersResult on the main thread.
        WeakReference activityRef = new WeakReference<>(ScanBaseActivity.this);
        //noinspection ResultOfMethodCallIgnored
        Observable
                .just(0)
                .map((i) -> checkOpenWifiAndOthers(app, activityRef, i))
                .subscribeOn(WorkerScheduler.IOSingle.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(mBaseLivedRef.createOneshotAction1((activity, open) -> {
                    if (open != -1) {
                        activity.onOpenWifiAndOthersResult(open);
                    }
                }));
    }

    private void onOpenWifiAndOthersResult(int result) {
        // The timestamp is kept so handleOpenWifiAndOthersResult can log how long a deferred
        // result waited.
        mOpenResultTime = SystemClock.elapsedRealtime();
        // Without window focus, for example while a system permission prompt is still on top, the
        // code is stored instead of showing a dialog. Nothing here replays it; it stays stored
        // until handleOpenWifiAndOthersResult runs and resets it.
        if (!hasWindowFocus()) {
            LogUtil.i(TAG, "onOpenWifiAndOthersResult But No Window focus!");
            mPendingOpenResult = result;
        } else {
            handleOpenWifiAndOthersResult(result);
        }
    }

    protected void handleOpenWifiAndOthersResult(int result) {
        // When there was no stored timestamp, -1 is logged.
        long timeSinceResult = mOpenResultTime > 0 ? SystemClock.elapsedRealtime() - mOpenResultTime : -1;
        mPendingOpenResult = -1;
        mOpenResultTime = 0;
        LogUtil.i(TAG, String.format("onOpenWifiAndOthersResult result=0x%x. timeSinceResult=%d", result,
                timeSinceResult));

        // Bits 1 and 2 are recorded before branching, so the opened-here flags are set whichever
        // branch follows.
        boolean openedWifi = (result & 1) != 0;
        if (openedWifi) {
            mOpenedWifiByMe = true;
        }
        boolean openedBluetooth = (result & 2) != 0;
        if (openedBluetooth) {
            mOpenedBluetoothByMe = true;
        }

        // The exact codes 16 and 32 are tested before the 0x30 mask. A lone Wi‑Fi or Bluetooth
        // failure gets its own dialog, while 48 (no network) or 49 (no network after opening
        // Wi‑Fi) reaches the network branch.
        if (result == 16) {
            LogUtil.i(TAG, "Show OpenWifiDialog. (result=" + result + ")");
            mOpenWifiDialog = ConfirmDialog.show(this,
                    getString(R.string.no_network_please_check_setting),
                    null,
                    getString(R.string.network_setting),
                    getString(android.R.string.cancel),
                    (positive) -> {
                        if (mOpenWifiDialog != null) {
                            mOpenWifiDialog.dismiss();
                            mOpenWifiDialog = null;
                        }
                        LogUtil.i(TAG, "On OpenWifiDialog dismiss!");
                        // Going to settings sets mHasPromptOpenNetwork, so onResume finishes the
                        // activity if Wi‑Fi or the network is still missing. Cancel finishes at
                        // once.
                        if (positive) {
                            mHasPromptOpenNetwork = true;
                            NetWorkUtil.startWifiSettingsActivity(ScanBaseActivity.this);
                        } else {
                            finish();
                        }
                    });
        } else if (result == 32) {
            LogUtil.i(TAG, "Show OpenBluetoothDialog. (result=" + result + ")");
            mOpenBluetoothDialog = ConfirmDialog.show(this,
                    getString(R.string.open_bluetooth),
                    null,
                    getString(R.string.open),
                    getString(android.R.string.cancel),
                    (positive) -> {
                        if (mOpenBluetoothDialog != null) {
                            mOpenBluetoothDialog.dismiss();
                            mOpenBluetoothDialog = null;
                        }
                        LogUtil.i(TAG, "On OpenBluetoothDialog dismiss!");
                        if (positive) {
                            // onResume then finishes the activity if Bluetooth is still off when
                            // the user comes back.
                            mHasPromptOpenBluetooth = true;
                            BluetoothUtil.startBluetoothSettingsActivity(ScanBaseActivity.this);
                        } else {
                            finish();
                        }
                    });
        } else if ((result & 0x30) != 0) {
            // Without bit 1, the network is missing with nothing opened here, so the user is sent
            // to settings. With bit 1, Wi‑Fi was just enabled and may still be connecting.
            if (!openedWifi) {
                LogUtil.i(TAG, "Show No network dialog. (Can't open wifi by me)");
                if (mNoNetworkDialog != null) {
                    mNoNetworkDialog.dismiss();
                    mNoNetworkDialog = null;
                }
                // Any earlier no-network dialog is dismissed first, so only one is ever showing.
                mNoNetworkDialog = ConfirmDialog.show(this,
                        getString(R.string.no_network),
                        getString(R.string.please_open_network_and_retry),
                        getString(R.string.network_setting),
                        getString(android.R.string.cancel),
                        (positive) -> {
                            if (mNoNetworkDialog != null) {
                                mNoNetworkDialog.dismiss();
                                mNoNetworkDialog = null;
                            }
                            LogUtil.i(TAG, "On NoNetworkDialog dismiss!");
                            if (positive) {
                                mHasPromptOpenNetwork = true;
                                NetWorkUtil.startWifiSettingsActivity(ScanBaseActivity.this);
                            } else {
                                finish();
                            }
                        });
            } else {
                LogUtil.i(TAG, "Open wifi by me. wait for network!");
                // Waits 5 s on the main thread. If the network listener sees connectivity first,
                // it cancels this timer and checks for a scan start instead.
                mWaitNetworkRun = Observable
                        .timer(5000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                        .subscribe(mBaseLivedRef.createOneshotAction1((activity, t) -> activity.onWaitNetworkTimeout()));
            }
        } else if (result == 64) {
            LogUtil.i(TAG, "Show OpenLocationDialog. (result=" + result + ")");
            // The only button finishes the activity. Location is never enabled from here.
            mOpenLocationDialog = ConfirmDialog.show(this,
                    getString(R.string.open_location),
                    getString(R.string.please_open_location_and_retry),
                    getString(android.R.string.ok),
                    null,
                    (positive) -> {
                        mOpenLocationDialog = null;
                        LogUtil.i(TAG, "On OpenLocationDialog dismiss!");
                        finish();
                    });
        } else if (result == 1024) {
            LogUtil.i(TAG, "User cancel location dialog. finish activity.");
            finish();
        } else if (result < 0) {
            LogUtil.w(TAG, "OpenWifiAndBle failed: " + result);
        } else if ((result & 65536) != 0) {
            // 65536 means every condition held, so the delayed scan start is scheduled. Codes such
            // as 0 match no branch and do nothing.
            doStartScanDevice();
        }
    }

    protected void onWaitNetworkTimeout() {
        // A null subscription means the network listener already cancelled the wait, so no dialog
        // is shown.
        if (mWaitNetworkRun == null) {
            return;
        }

        mWaitNetworkRun = null;
        if (mNoNetworkDialog != null) {
            mNoNetworkDialog.dismiss();
            mNoNetworkDialog = null;
        }
        // Shows the same no-network dialog as the direct branch: settings sets
        // mHasPromptOpenNetwork, cancel finishes.
        mNoNetworkDialog = ConfirmDialog.show(this,
                getString(R.string.no_network),
                getString(R.string.please_open_network_and_retry),
                getString(R.string.network_setting),
                getString(android.R.string.cancel),
                (positive) -> {
                    if (mNoNetworkDialog != null) {
                        mNoNetworkDialog.dismiss();
                        mNoNetworkDialog = null;
                    }
                    LogUtil.i(TAG, "On NoNetworkDialog dismiss!");
                    if (positive) {
                        mHasPromptOpenNetwork = true;
                        NetWorkUtil.startWifiSettingsActivity(ScanBaseActivity.this);
                    } else {
                        finish();
                    }
                });
    }

    private void stopScanDeviceIfNeed() {
        if (mNeedStopScanDevice) {
            mNeedStopScanDevice = false;
            // The flag is cleared before the SDK call, so repeat calls cannot stop twice.
            NativeDeviceSdk.stopScanDevices();
        }
    }

    private void stopCmdDeviceIfNeed() {
        if (mNeedStopCmdDevice) {
            mNeedStopCmdDevice = false;
            // Success is reported as the negation of mGoingToPair. From doDestroy this method runs
            // only when mGoingToPair is true, so there it reports false.
            boolean success = !mGoingToPair;
            RealNativeDeviceSdk.stopCmdDevice(success);
        }
    }

    /**
     * Moves the dialog onto the main thread through the lived reference, so it is not shown once
     * the activity is gone.
     */
    private void dialogToConfirmLocation(Action1<Boolean> listener) {
        //noinspection ResultOfMethodCallIgnored
        Observable.just(0)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(mBaseLivedRef.createOneshotAction1((activity, t) -> activity.showConfirmLocationDialog(listener)));
    }

    private void showConfirmLocationDialog(Action1<Boolean> listener) {
        mEnableLocationDialog = ConfirmDialog.show(this, getApplication().getString(R.string
                        .enable_location_dialog_title),
                null, getApplication().getString(R.string.enable), (b) -> {
                    // The field is cleared before the listener runs, so the listener may show a
                    // new dialog without it being overwritten afterwards.
                    mEnableLocationDialog = null;
                    listener.call(b);
                });
    }

    private static void enableLocation(Application app, Action1<Boolean> listener) {
        //noinspection ResultOfMethodCallIgnored
        Observable.just(0)
                .map((o) -> {
                    // Stays false unless WRITE_SECURE_SETTINGS is granted, high-accuracy mode is
                    // written, and reading it back shows it is not off. Any exception also leaves
                    // it false.
                    boolean enabled = false;
                    try {
                        ContentResolver contentResolver = app.getContentResolver();
                        if (app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager
                                .PERMISSION_GRANTED) {
                            Settings.Secure.putInt(contentResolver, Settings.Secure.LOCATION_MODE,
                                    Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                            int locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE,
                                    Settings.Secure.LOCATION_MODE_OFF);
                            enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
                        } else {
                            LogUtil.w(TAG, "Permission denial: " + Manifest.permission.WRITE_SECURE_SETTINGS);
                        }
                    } catch (Exception e) {
                        LogUtil.i(TAG, e.getMessage() + "");
                    }
                    return enabled;
                })
                .subscribeOn(WorkerScheduler.IOSingle.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe((enabled) -> Observable
                        .timer(500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                        .subscribe(tick -> listener.call(enabled)));
    }

    private void startMeshScan() {
        WeakReference activityRef = new WeakReference<>(ScanBaseActivity.this);
        MeshDeviceScanner.getInstance().start(this, new MeshDeviceScanner.OnScanCallback() {
            @Override
            public void onGetScannedDeviceBean(ScannedDeviceBean bean) {
                // Mesh-found beans go through the same listener as native results, so they get the
                // same null, liveness and add-check filtering.
                ScanBaseActivity.this.mListener.onDeviceFound(bean);
            }

            @Override
            public void onMeshDeviceFound(MeshScanResult bean) {
                ScanBaseActivity activity = (ScanBaseActivity) activityRef.get();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.onMeshDeviceFound(bean);
                }
            }

            @Override
            public void onError(int i) {
                // Mesh scan errors are only logged and never reach onScanError.
                LogUtil.w("SM_MeshConfig", "mesh scan error");
            }
        });
        // The mesh scan is stopped after 60 s. This post is on mHandler, so onDestroy removes it,
        // and the mesh scan is then stopped only through stopAll.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MeshDeviceScanner.getInstance().stop(ScanBaseActivity.this);
            }
        }, 60000);
    }
}
