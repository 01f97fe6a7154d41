/*
 * Runs the screen that looks for nearby devices of one requested configuration and returns the
 * chosen one to the caller through setResult. Once Bluetooth and location permissions are granted,
 * checkOpenWifiAndOthers tests location, Wi-Fi, Bluetooth and network on an IO thread.
 * handleOpenWifiAndOthersResult then either shows a dialog that finishes the screen or starts the
 * mesh and native scans. Found devices pass through onDeviceFound and addScanDevice into
 * mScanDevices, while two joined server queries decide which already-bonded devices may be listed.
 * A 10 s check, a 60 s timeout and the requested vendor id drive handleScanResult, which returns a
 * match directly, opens SelectScanDeviceActivity, or shows the not-found dialog; doDestroy,
 * reached from finish and onDestroy, tears everything down once.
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
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.espressif.blemesh.bean.MeshScanResult;
import com.meizu.iot.sdk.lighting.LightingDevice;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.NativeDeviceSdk;
import com.meizu.smarthome.manager.mesh.MeshDeviceScanner;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.PermissionUtil;
import com.meizu.smarthome.util.WorkerScheduler.AndroidMain;
import com.meizu.smarthome.util.WorkerScheduler.IOSingle;

import flyme.support.v7.app.ActionBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * The activity's result is RESULT_OK with KEY_SCANNED_DEVICE, RESULT_CANCELED from the select
 * screen, or RESULT_ERROR, which is set before the not-found dialog appears.
 */
@SuppressLint("LogNotTimber")
public class ScanDevicesActivity extends BaseActivity {

    /**
     * All three flags are false, so checkOpenWifiAndOthers reports a disabled location, Wi-Fi or
     * Bluetooth instead of turning it on; the enabling branches run only when a flag is true.
     */
    private static final boolean OPEN_WIFI_AUTO = false;
    private static final boolean OPEN_BLUETOOTH_AUTO = false;
    private static final boolean OPEN_LOCATION_AUTO = false;

    /**
     * Extra keys written by makeIntent and read in onCreate; KEY_SCANNED_DEVICE is public so
     * callers can read the returned bean.
     */
    private static final String KEY_DEVICE_CONFIG = "device_config";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_REQUEST_DEVICE_ID = "request_device_id";
    private static final String KEY_IOT_DEVICE_ID = "iot_device_id";
    public static final String KEY_SCANNED_DEVICE = "scanned_device";
    private static final String KEY_FROM_SOURCE = "from_source";

    private static final String TAG = "SM_ScanDeviceActivity";
    /**
     * Equals 1, the same value onActivityResult compares the select screen's rescan result
     * against.
     */
    public static final int RESULT_ERROR = 1;
    private static final int REQUEST_CODE_SELECT_DEVICE = 1;

    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH = 2;
    private static final int REQUEST_CODE_PERMISSION_WIFI = 3;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 4;

    /**
     * Serves as the checkpoint timer and as the point where the progress bar reaches 75.
     */
    private static final int SCAN_RESULT_TIME = 10 * 1000;//10秒若集齐设备则不再等待
    /**
     * Callbacks created through this receive the activity as their first argument; onDestroy
     * clears it.
     */
    private final LivedRef<ScanDevicesActivity> mLivedRef = new LivedRef<>(this);
    private boolean mDestroyed;

    private String mRequestDeviceId;
    private String mToIotDeviceId;

    private ProgressBar mProgressBar;
    /**
     * Each holds one running ticker or timer so it can be taken with getAndSet(null) and
     * unsubscribed before being replaced or at teardown.
     */
    private final AtomicReference<Subscription> mProgressUpdateSubRef = new AtomicReference<>();
    private final AtomicReference<Subscription> mMiddleTimeoutSubRef = new AtomicReference<>();
    private final AtomicReference<Subscription> mTimeoutSubRef = new AtomicReference<>();

    /**
     * Set by startScanDevices and never cleared, so the radio and network callbacks start the
     * native scan at most once.
     */
    private boolean mScanHasStarted;
    /**
     * True between a native scan start and its first stop, so NativeDeviceSdk.stopScanDevices runs
     * once per start.
     */
    private boolean mNeedStopScanDevice;
    /**
     * Lets onScanTimeout act once per scan and pins the progress bar to 100.
     */
    private boolean mHadTimeout;
    /**
     * Set when any accepted device is mesh-capable; it changes how handleScanResult treats a
     * single result.
     */
    private boolean mIsMeshScan;
    private boolean mIsSingleMesh;
    /**
     * Candidate devices, unique by iotId, in the order they were added.
     */
    private final List<ScannedDeviceBean> mScanDevices = new ArrayList<>();
    /**
     * Mesh advertisements, matched to scanned devices in filterMeshDevices by advert address equal
     * to the device sn.
     */
    private final Set<MeshScanResult> mMeshScanDevices = new HashSet<>();
    /**
     * Bonded devices seen so far, kept so onIotDeviceStatusFetched can re-check them once the
     * server lists arrive.
     */
    private final List<ScannedDeviceBean> mBoundDevices = new ArrayList<>();
    /**
     * iotIds the server reports as bound but not yet added; a bonded device whose iotId is here
     * may be listed.
     */
    private List<String> mBoundUnAddedDevices = new ArrayList<>();

    private BroadcastReceiver mBluetoothReceiver;
    private BroadcastReceiver mWifiReceiver;
    private NetWorkUtil.OnNetworkChangedListener mNetworkListener;
    /**
     * Pending 5 s wait for network after Wi-Fi was turned on here; null when no wait is pending,
     * which onWaitNetworkTimeout checks.
     */
    private Subscription mWaitNetworkRun;
    private Dialog mOpenWifiDialog;
    private Dialog mOpenBluetoothDialog;
    private Dialog mOpenLocationDialog;
    private Dialog mAllowPermissionDialog;
    private Dialog mEnableLocationDialog;
    private Dialog mNoNetworkDialog;
    private Dialog mScanFailedDialog;
    /**
     * Null until handleOpenWifiAndOthersResult sees the matching RESULT_OPENED_* bit;
     * resetWifiAndBluetoothIfNeed turns a radio off only when its flag is true.
     */
    private Boolean mOpenedWifiByMe;
    private Boolean mOpenedBluetoothByMe;
    /**
     * elapsedRealtime of the last onOpenWifiAndOthersResult, 0 when none; it only feeds the delay
     * written to the log.
     */
    private long mOpenResultTime;
    /**
     * -1 means no deferred result; any other value is a result waiting for window focus.
     */
    private int mPendingOpenResult = -1;
    /**
     * Null when no request device id was given; otherwise the value worked out in
     * onIotDeviceStatusFetched.
     */
    private Boolean mDeviceIsMine;

    private DeviceConfigBean mConfig;
    private long mRoomId;
    private String mFromSource;

    /**
     * Set only when both Bluetooth and location permissions were granted; doDestroy clears it so
     * later callbacks cannot start a scan.
     */
    private boolean mPermissionsGranted;
    private int mRequestingPermissionIndex;

    /**
     * requestDeviceId selects the device whose status is fetched; toIotDeviceId is the vendor
     * iotId that is returned as soon as it is scanned.
     */
    public static Intent makeIntent(Context context, DeviceConfigBean config, long roomId,
                                    String requestDeviceId, String toIotDeviceId, String fromSource) {
        return new Intent(context, ScanDevicesActivity.class)
                .putExtra(KEY_DEVICE_CONFIG, config)
                .putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_REQUEST_DEVICE_ID, requestDeviceId)
                .putExtra(KEY_IOT_DEVICE_ID, toIotDeviceId)
                .putExtra(KEY_FROM_SOURCE, fromSource);
    }

    /**
     * Tears down scans, receivers and dialogs as soon as the screen finishes; the later call from
     * onDestroy returns early on mDestroyed.
     */
    @Override
    public void finish() {
        Log.i(TAG, "finish");
        doDestroy();
        super.finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //使用SystemTimer是为了不受系统时差调整影晌
        Log.i(TAG, "onCreate start");
        final long startTime = SystemClock.elapsedRealtime();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_devices);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }
        // A missing intent becomes an empty one, so every extra below reads as null or 0.
        Intent argument = getIntent();
        if (argument == null) argument = new Intent();

        mConfig = argument.getParcelableExtra(KEY_DEVICE_CONFIG);
        mRoomId = argument.getLongExtra(KEY_ROOM_ID, 0);
        mFromSource = argument.getStringExtra(KEY_FROM_SOURCE);
        mRequestDeviceId = argument.getStringExtra(KEY_REQUEST_DEVICE_ID);
        mToIotDeviceId = argument.getStringExtra(KEY_IOT_DEVICE_ID);
        // Without a config there is nothing to match against; finish() runs doDestroy, and the
        // receivers are never registered on this path.
        if (mConfig == null) {
            Log.e(TAG, "onCreate. DeviceConfigBean is null! Finish me!");
            finish();
            return;
        }
        Log.i(TAG, "Request deviceConfigBean is " + DeviceConfigBean.strOfConfigBean(mConfig));
        mDestroyed = false;

        View rootView = findViewById(R.id.root);
        // The device name comes from the requested config, not from any scanned device.
        TextView deviceName = rootView.findViewById(R.id.device_type_name);
        rootView.findViewById(R.id.progress_container);
        mProgressBar = rootView.findViewById(R.id.progress);

        deviceName.setText(mConfig.name);

        // Both permissions are needed before the environment check begins; the callback fires once
        // through mLivedRef.
        PermissionUtil.requestBluetoothPermission(this, true, mLivedRef.createOneshotAction2((activity, bluetoothPermission, locationPermission) -> {
            if (bluetoothPermission && locationPermission) {
                mPermissionsGranted = true;
                openWifiAndOthersIfNeed();
                return;
            }

            //需要允许权限
            if (mAllowPermissionDialog != null) {
                mAllowPermissionDialog.dismiss();
                mAllowPermissionDialog = null;
            }
            // If Bluetooth was granted, location must be the missing one, so the message asks for
            // location, otherwise for Bluetooth; any dismissal finishes the screen.
            mAllowPermissionDialog = ConfirmDialog.show(this,
                    getString(bluetoothPermission ? R.string.please_open_location_permission : R.string.please_open_blue_permission),
                    null,
                    getString(android.R.string.ok),
                    null,
                    positive -> {
                        mAllowPermissionDialog = null;
                        Log.i(TAG, "Dismiss AllowPermissionDialog. positive=" + positive);
                        finish();
                    }
            );
        }));

        // Registered whatever the permission outcome; each calls checkNeedStartScan, which waits
        // for mPermissionsGranted.
        registerWifiReceiver();
        registerBluetoothReceiver();
        registerNetworkListener();

        final long endTime = SystemClock.elapsedRealtime();
        final long totalCost = endTime - startTime;
        Log.i(TAG, "onCreate end. cost=" + totalCost);
        // Starts the server queries alongside the permission request; their result only changes
        // which bonded devices are listed.
        fetchIotDeviceStatus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // onOpenWifiAndOthersResult stores results here while the window lacks focus; regaining
        // focus replays the stored one.
        final int pendingOpenResult = mPendingOpenResult;
        if (hasFocus && pendingOpenResult != -1){
            handleOpenWifiAndOthersResult(pendingOpenResult);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // doDestroy may already have run from finish(); mDestroyed then makes this second call a
        // no-op.
        mLivedRef.clear();
        doDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_DEVICE) {
            if (resultCode == RESULT_OK && data != null) {
                ScannedDeviceBean device = data.getParcelableExtra("select_device");
                setResult(RESULT_OK, new Intent().putExtra(KEY_SCANNED_DEVICE, device));
                finish();
            } else if (resultCode == 1) {
                //rescan
                mScanDevices.clear();
                // Both lists are emptied so deduplication and mesh matching start fresh;
                // startScanDevices also cancels the old timers and resets the mesh flags.
                mMeshScanDevices.clear();
                startMeshScan();
                startScanDevices();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * One-time teardown guarded by mDestroyed; the mesh scan is stopped here and again inside
     * stopScanDevicesIfNeed.
     */
    private void doDestroy() {
        if (mDestroyed) return;
        mDestroyed = true;
        // Stops a late radio or network broadcast from starting a scan through checkNeedStartScan.
        mPermissionsGranted = false;
        Subscription progressSub = mProgressUpdateSubRef.getAndSet(null);
        if (progressSub != null) progressSub.unsubscribe();
        MeshDeviceScanner.getInstance().stop(this);
        stopScanDevicesIfNeed();
        if (mScanFailedDialog != null) {
            mScanFailedDialog.dismiss();
            mScanFailedDialog = null;
        }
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
        if (mAllowPermissionDialog != null) {
            mAllowPermissionDialog.dismiss();
            mAllowPermissionDialog = null;
        }
    }

    /**
     * Accepts a device only if its iotType matches and the config it resolves to has the requested
     * type; a product sharing the iotType but resolving to another type is dropped.
     */
    private void onDeviceFound(ScannedDeviceBean device) {
        Log.i(TAG, "onDeviceFound: " + device);
        if (device == null || !Objects.equals(device.iotType, mConfig.iotType)) {
            Log.w(TAG, "onDeviceFound ignore it. Because iotType is not: " + mConfig.iotType);
            return;
        }
        DeviceConfigBean config = DeviceConfigLoader.getByIotType(device.iotType, device.iotName, device.sn, device.subDeviceType, null);
        if (config == null || !Objects.equals(config.type, mConfig.type)) {
            Log.w(TAG, "onDeviceFound ignore it. Because iotType is not " + mConfig.type + ", But " + DeviceConfigBean.strOfConfigBean(config));
            return;
        }
        final LightingDevice realDevice = device.realDevice;
        // Bonded devices are remembered even when not listed now; if one was already listed,
        // addScanDevice ignores the repeat when onIotDeviceStatusFetched re-checks it.
        if (realDevice != null && realDevice.isBonded()) {
            mBoundDevices.add(device);
        }
        // Once any mesh device is seen, mIsMeshScan stays true until the next startScanDevices,
        // and mIsSingleMesh follows the latest mesh device seen.
        if (device.isMeshEnable) {
            Log.i(TAG, "found mesh device : " + device.sn);
            mIsMeshScan = device.isMeshEnable;
            mIsSingleMesh = DeviceManager.isSingleMeshDevice(device.iotName);
        }

        // The debug fake-device switch bypasses the bonding check.
        final boolean isAddingList = DebugActivity.useFakeDevice() || realDeviceCouldBeAdded(device);
        if (!isAddingList) {
            return;
        }

        addScanDevice(device);
    }

    /**
     * Deduplicates by iotId, keeping the first bean seen; a newly added device matching
     * mToIotDeviceId ends the search at once through handleScanResult(false).
     */
    private void addScanDevice(ScannedDeviceBean device) {
        boolean contains = false;
        for (ScannedDeviceBean aScanDevice : mScanDevices) {
            if (Objects.equals(aScanDevice.iotId, device.iotId)) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            mScanDevices.add(device);
            if (mToIotDeviceId != null && mToIotDeviceId.equals(device.iotId)) {
                Log.i(TAG, "Request device is found: " + device);
                handleScanResult(false);
            }
        }
    }

    /**
     * Prunes mScanDevices in place and returns the surviving adverts in list order. A device stays
     * only if an advert's address equals its sn and, after that advert's subDeviceType is copied
     * onto it, the config resolved again has the requested id. A device whose advert reports
     * another subtype can resolve to a different config id and is removed, even though it passed
     * the type check in onDeviceFound.
     */
    private List<MeshScanResult> filterMeshDevices() {
        List<MeshScanResult> list = new ArrayList<>();
        Iterator<ScannedDeviceBean> iterator = mScanDevices.iterator();
        while (iterator.hasNext()) {
            ScannedDeviceBean device = iterator.next();

            MeshScanResult result = mMeshScanDevices.stream()
                    .filter(meshDevice -> Objects.equals(meshDevice.getAddress(), device.sn))
                    .findFirst().orElse(null);
            if (result == null) {
                iterator.remove();
                continue;
            }
            //update subDeviceType
            device.subDeviceType = result.getSubDeviceType();
            //check the config with this subDeviceType is the requested one
            DeviceConfigBean config = DeviceConfigLoader.getByIotType(device.iotType, device.iotName, device.sn, device.subDeviceType, null);
            if (config != null && Objects.equals(config.id, mConfig.id)) {
                list.add(result);
            } else {
                iterator.remove();
            }

        }
        return list;
    }

    /**
     * Code 1 takes the timeout path; any other code shows the failure dialog only when nothing has
     * been listed yet, and is otherwise just logged.
     */
    private void onScanError(int errorCode) {
        if (errorCode == 1) {
            onScanTimeout();
        } else {
            Log.i(TAG, "onScanError: " + errorCode);
            if (mScanDevices.size() <= 0) {
                setResult(RESULT_ERROR, new Intent());
                showFailedScanDevices();
            }
        }
    }

    /**
     * Called from the Wi-Fi, Bluetooth and network callbacks. It starts the native scan only when
     * permissions are granted, no scan has begun, and Wi-Fi, Bluetooth and network are all up. The
     * system queries run on IOSingle and the start happens on the main thread; unlike
     * handleOpenWifiAndOthersResult it does not start the mesh scan.
     */
    private void checkNeedStartScan() {
        if (mScanHasStarted) {
            Log.i(TAG, "checkNeedStartScan. Scan has started. Don't start scan again!");
            return;
        }
        if (!mPermissionsGranted) {
            Log.i(TAG, "checkNeedStartScan. Permissions requests not done!");
            return;
        }
        final Application app = getApplication();
        Observable.just(0)
                .map(value -> {
                    final WifiManager wifiManager = (WifiManager) app.getSystemService(WIFI_SERVICE);
                    // A null WifiManager is not treated as Wi-Fi being off, whereas a null
                    // Bluetooth adapter counts as Bluetooth being off.
                    if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                        Log.i(TAG, "checkNeedStartScan. Wifi is not opened!");
                        return false;
                    }
                    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Log.i(TAG, "checkNeedStartScan. Bluetooth is not opened!");
                        return false;
                    }
                    if (!NetWorkUtil.isNetworkAvailable(app)) {
                        Log.i(TAG, "checkNeedStartScan. Network is not Available!");
                        return false;
                    }
                    return true;
                })
                .subscribeOn(IOSingle.GET)
                .observeOn(AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((activity, result) -> {
                    Log.i(TAG, "checkNeedStartScan result=" + result);
                    if (result) {
                        activity.startScanDevices();
                    }
                }));
    }

    /**
     * checkOpenWifiAndOthers runs on an IO thread, so the dialog is posted to the main thread;
     * finishAction receives the user's choice.
     */
    private void dialogToConfirmLocation(Action1<Boolean> finishAction) {
        Observable.just(0)
                .observeOn(AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((activity, value) -> {
                    activity.showConfirmLocationDialog(finishAction);
                }));
    }

    /**
     * Cancels any earlier 10 s and 60 s timers so a rescan gets no stale checks, resets the
     * per-scan flags, and starts the native scan. handleScanResult(false) runs at 10 s and
     * onScanTimeout at 60 s, and the progress bar restarts from 0.
     */
    private void startScanDevices() {
        Subscription sub = mMiddleTimeoutSubRef.getAndSet(null);
        if (sub != null) sub.unsubscribe();
        sub = mTimeoutSubRef.getAndSet(null);
        if (sub != null) sub.unsubscribe();
        Log.i(TAG, "startScanDevices");

        // The listener holds the activity weakly and drops callbacks once the activity is
        // finishing or destroyed.
        final WeakReference<ScanDevicesActivity> activityRef = new WeakReference<>(this);
        mScanHasStarted = true;
        mNeedStopScanDevice = true;
        mHadTimeout = false;
        mIsMeshScan = false;
        mIsSingleMesh = false;
        final NativeDeviceSdk.OnScanListener listener = new NativeDeviceSdk.OnScanListener() {
            @Override
            public void onDeviceFound(ScannedDeviceBean scannedDevice) {
                final ScanDevicesActivity activity = activityRef.get();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.onDeviceFound(scannedDevice);
                }
            }

            @Override
            public void onScanError(int code) {
                final ScanDevicesActivity activity = activityRef.get();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.onScanError(code);
                }
            }
        };

        NativeDeviceSdk.startScanDevices(getApplication(), listener);

        sub = Observable.timer(SCAN_RESULT_TIME, TimeUnit.MILLISECONDS, AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((activity, value) -> {
                    activity.onScanMiddleTime();
                }));
        mMiddleTimeoutSubRef.set(sub);

        sub = Observable.timer(60 * 1000, TimeUnit.MILLISECONDS, AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((activity, value) -> {
                    activity.onScanTimeout();
                }));
        mTimeoutSubRef.set(sub);
        intervalUpdateProgress();
    }

    /**
     * Can be called repeatedly: the mesh stop always runs, but the native stop runs only once per
     * startScanDevices.
     */
    private void stopScanDevicesIfNeed() {
        MeshDeviceScanner.getInstance().stop(this);
        if (mNeedStopScanDevice) {
            mNeedStopScanDevice = false;
            NativeDeviceSdk.stopScanDevices();
        }
    }

    /**
     * With no LightingDevice the bean's own isBond flag decides, and an unbonded device is always
     * listed. A bonded one is listed only if the server reported its iotId as bound but unadded,
     * or it is the requested vendor device and mDeviceIsMine is true. Before
     * onIotDeviceStatusFetched runs, the list is empty and mDeviceIsMine is null, so bonded
     * devices are held back.
     */
    private boolean realDeviceCouldBeAdded(ScannedDeviceBean device) {
        final LightingDevice realDevice = device.realDevice;
        if (realDevice == null) {
            return !device.isBond;
        }
        if (!realDevice.isBonded()) {
            return true;
        }
        for (String iotId : mBoundUnAddedDevices) {
            if (Objects.equals(device.iotId, iotId)) {
                return true;
            }
        }
        if ((mToIotDeviceId != null && mToIotDeviceId.equals(device.iotId)) && mDeviceIsMine != null && mDeviceIsMine) {
            return true;
        }
        return false;
    }

    /**
     * Joins two async results: the bound-but-unadded list and, when mRequestDeviceId is non-empty,
     * that device's status. Whichever callback finds the other already done calls
     * onIotDeviceStatusFetched. With no request id, fetchedStatus is set at once, so only the list
     * callback completes the join and the status stays null.
     */
    private void fetchIotDeviceStatus() {
        final AtomicReference<List<String>> resultDevicesRef = new AtomicReference<>();
        final AtomicBoolean fetchedStatus = new AtomicBoolean(false);
        final AtomicReference<DeviceStatus> resultStatusRef = new AtomicReference<>();
        DeviceManager.iotQueryBoundNotAddDevices(mLivedRef.createOneshotAction1((activity, devices) -> {
            // A null list becomes empty, and a non-null value in resultDevicesRef marks the list
            // as fetched.
            final List<String> fixedList = devices == null ? new ArrayList<>() : devices;
            resultDevicesRef.set(fixedList);
            if (fetchedStatus.get()) {
                activity.onIotDeviceStatusFetched(resultDevicesRef.get(), resultStatusRef.get());
            }
        }));
        final String requestDeviceId = mRequestDeviceId;
        if (requestDeviceId == null || requestDeviceId.length() <= 0) {
            fetchedStatus.set(true);
        } else {
            DeviceManager.fetchDeviceStatus("SM_ScanDeviceActivity", requestDeviceId, mLivedRef.createOneshotAction2((activity, errorCode, status) -> {
                // errorCode is not checked; whatever status arrives, possibly null, completes this
                // half of the join.
                fetchedStatus.set(true);
                resultStatusRef.set(status);
                if (resultDevicesRef.get() != null) {
                    activity.onIotDeviceStatusFetched(resultDevicesRef.get(), resultStatusRef.get());
                }
            }));
        }
    }

    /**
     * Stores the server data, then runs realDeviceCouldBeAdded again over the bonded devices
     * buffered so far. The buffer is then cleared, so bonded devices found later rely on
     * onDeviceFound's own check against the stored lists.
     */
    private void onIotDeviceStatusFetched(List<String> notAddDevices, DeviceStatus status) {
        final List<String> list = notAddDevices == null ? new ArrayList<>() : new ArrayList<>(notAddDevices);
        final String requestDeviceId = mRequestDeviceId;
        // Null when no request id was given; otherwise false only for a missing status or a status
        // code of 140101, and true for any other code.
        final Boolean isMine = requestDeviceId == null || requestDeviceId.length() <= 0 ? null : status != null && 140101 != status.code;
        mBoundUnAddedDevices = list;
        mDeviceIsMine = isMine;
        Log.i(TAG, "onIotDeviceStatusFetched. deviceIsMine=" + mDeviceIsMine + ", notAddedDevices=" + list);
        final List<ScannedDeviceBean> bondDevices = new ArrayList<>(mBoundDevices);
        mBoundDevices.clear();
        final int countBefore = mScanDevices.size();
        for (ScannedDeviceBean device : bondDevices) {
            if (realDeviceCouldBeAdded(device)) {
                addScanDevice(device);
            }
        }
        final int countAfter = mScanDevices.size();
        Log.i(TAG, "onBoundNotAddDevicesFetched adapter.count from: " + countBefore + ", to: " + countAfter);
    }

    /**
     * Called with false at 10 s and when the requested device is added, and with true at 60 s or
     * on scan error 1. The branches are tried in order: the requested vendor id, a single non-mesh
     * device, a single device of a single-mesh type before the timeout, and otherwise the timeout
     * handling.
     */
    private void handleScanResult(boolean isTimeout) {
        Log.i(TAG, "handleScanResult finished=" + isTimeout + ", devices.size=" + mScanDevices.size());
        if (mToIotDeviceId != null && mToIotDeviceId.length() > 2) {
            //return the requested device once it is found
            final String bindDeviceId = mToIotDeviceId;
            // With a vendor id only that device can be returned; before the timeout a miss just
            // lets scanning continue.
            ScannedDeviceBean findDevice = null;
            for (ScannedDeviceBean device : mScanDevices) {
                if (Objects.equals(device.iotId, bindDeviceId)) {
                    findDevice = device;
                    break;
                }
            }
            if (findDevice != null) {
                setResult(RESULT_OK, new Intent().putExtra(KEY_SCANNED_DEVICE, findDevice));
                finish();
            } else {
                if (isTimeout) {
                    setResult(RESULT_ERROR, new Intent());
                    showFailedScanDevices();
                }
            }
        } else if (mScanDevices.size() == 1 && !mIsMeshScan) {
            //直接结束全部扫描并选中唯一设备
            setResult(RESULT_OK, new Intent().putExtra(KEY_SCANNED_DEVICE, mScanDevices.get(0)));
            // A single non-mesh device is returned without asking, at either the 10 s check or the
            // timeout.
            finish();
        } else if (mScanDevices.size() == 1 && mIsSingleMesh && !isTimeout) {
            List<MeshScanResult> meshDevices = filterMeshDevices();
            if (meshDevices.isEmpty()) {
                //还没有扫到mesh设备，不进入下一页，继续等待扫描超时
            } else {
                try {
                    startActivityForResult(
                            SelectScanDeviceActivity.makeIntent(this, mScanDevices, meshDevices, mRoomId),
                            REQUEST_CODE_SELECT_DEVICE);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() + "");
                }
                stopScanDevicesIfNeed();
                // The 60 s timer is cancelled so the timeout path cannot fire while the select
                // screen is open.
                Subscription timeoutSub = mTimeoutSubRef.getAndSet(null);
                if (timeoutSub != null) timeoutSub.unsubscribe();
            }

        } else if (isTimeout) {
            // Reached only at the timeout when no earlier branch applied; an empty list means
            // failure.
            if (mScanDevices.size() < 1) {
                setResult(RESULT_ERROR, new Intent());
                showFailedScanDevices();
            } else {
                //filter mesh type
                List<MeshScanResult> meshScanResults = mIsMeshScan ? filterMeshDevices() : new ArrayList<>();

                // For a mesh scan it fails if filtering left no adverts or a mesh-enabled device
                // lacks one; non-mesh devices without an advert were already removed by
                // filterMeshDevices.
                if (mIsMeshScan && (!checkMeshDevice(mScanDevices, meshScanResults) || meshScanResults.isEmpty())) {
                    setResult(RESULT_ERROR, new Intent());
                    showFailedScanDevices();
                    return;
                }

                // The select screen gets the pruned list with its adverts, and its answer comes
                // back through onActivityResult.
                Intent selectDeviceIntent = SelectScanDeviceActivity.makeIntent(this, mScanDevices, meshScanResults, mRoomId);
                try {
                    startActivityForResult(selectDeviceIntent, REQUEST_CODE_SELECT_DEVICE);
                    // Scanning stops only if the launch did not throw.
                    stopScanDevicesIfNeed();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() + "");
                }
            }
        }
    }

    /**
     * True when every mesh-enabled device has an advert whose address is its sn; non-mesh devices
     * are ignored, and an empty device list yields true.
     */
    private boolean checkMeshDevice(List<ScannedDeviceBean> scanDevices, List<MeshScanResult> meshScanResults) {
        boolean hadMeshDeviceNotFoundScanResult = false;

        for (ScannedDeviceBean device : scanDevices) {
            if (device.isMeshEnable) {
                MeshScanResult meshDevice = meshScanResults.stream()
                        .filter(meshResult -> Objects.equals(meshResult.getAddress(), device.sn))
                        .findFirst().orElse(null);
                if (meshDevice == null) {
                    hadMeshDeviceNotFoundScanResult = true;
                    break;
                }
            }
        }

        return !hadMeshDeviceNotFoundScanResult;
    }

    /**
     * Reached from the 60 s timer and from scan error 1; mHadTimeout lets only the first call
     * through until the next startScanDevices.
     */
    private void onScanTimeout() {
        if (mHadTimeout) return;
        Log.i(TAG, "onScanTimeout");
        mHadTimeout = true;
        handleScanResult(true);
    }

    /**
     * With isTimeout false, only the vendor-id branch and the single-device branches can act at
     * this point.
     */
    private void onScanMiddleTime() {
        Log.i(TAG, "onScanMiddleTime");
        handleScanResult(false);
    }

    /**
     * Ticks every 300 ms on the main thread. Progress rises linearly to 75 over the first 10 s,
     * then from 75 to 100 over the remaining 50 s. At 5 s it is 75*5000/10000 = 37, and at 35 s it
     * is 75 + 25*25000/50000 = 75 + 12 = 87, using integer division.
     */
    private void intervalUpdateProgress() {
        Subscription sub = mProgressUpdateSubRef.getAndSet(null);
        if (sub != null) sub.unsubscribe();
        final long startTime = SystemClock.elapsedRealtime();
        mProgressBar.setProgress(0);
        sub = Observable
                .interval(300L, TimeUnit.MILLISECONDS, AndroidMain.GET)
                .subscribe(value -> {
                    final long currentTime = SystemClock.elapsedRealtime();
                    final long costTime = currentTime - startTime;
                    // The ticker stops itself within 200 ms of the 60 s mark, but that last tick
                    // still updates the bar.
                    final boolean finished = costTime >= 60 * 1000 - 200L;
                    if (finished) {
                        Subscription sub2 = mProgressUpdateSubRef.getAndSet(null);
                        if (sub2 != null) sub2.unsubscribe();
                    }
                    long progress;
                    if (costTime <= SCAN_RESULT_TIME) {
                        progress = 75L * costTime / SCAN_RESULT_TIME;
                    } else {
                        progress = 75L + 25L * (costTime - SCAN_RESULT_TIME) / (60000L - SCAN_RESULT_TIME);
                    }
                    // The ticker is not bound through mLivedRef, so it looks the activity up on
                    // each tick and skips the update when none is returned.
                    ScanDevicesActivity activity = mLivedRef.get();
                    if (activity != null) {
                        activity.updateProgress((int) progress);
                    }
                });
        mProgressUpdateSubRef.set(sub);
    }

    private void updateProgress(int progress) {
        // After a timeout the bar shows 100 whatever the elapsed time.
        final int fixProgress = mHadTimeout ? 100 : progress;
        mProgressBar.setProgress(fixProgress, true);
    }

    private void registerWifiReceiver() {
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the wifi_state extra; only the enabled state calls checkNeedStartScan, so
                // turning Wi-Fi off does not stop a running scan.
                int state = intent.getIntExtra("wifi_state", 0);
                boolean opened = state == WifiManager.WIFI_STATE_ENABLED;
                Log.i(TAG, "onReceive: " + intent + ", state=" + state + ", opened=" + opened);
                if (opened) {
                    checkNeedStartScan();
                }
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWifiReceiver, filter);
    }

    private void registerBluetoothReceiver() {

        mBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state defaults to STATE_OFF, and only STATE_ON leads to checkNeedStartScan.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                boolean opened = state == BluetoothAdapter.STATE_ON;
                Log.i(TAG, "onReceive: " + intent + ", state=" + state + ", opened=" + opened);
                if (opened) {
                    checkNeedStartScan();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);
    }

    private void registerNetworkListener() {
        final Application app = getApplication();
        NetWorkUtil.registerNetworkChanges(app, mNetworkListener = () -> {
            // When the network comes back, any pending 5 s wait is cancelled so
            // onWaitNetworkTimeout returns early, then a scan start is attempted; the listener is
            // kept for unregistering in doDestroy.
            final boolean hasNetwork = NetWorkUtil.isNetworkAvailable(app);
            Log.i(TAG, "OnNetworkChanged: " + hasNetwork);
            if (hasNetwork) {
                if (mWaitNetworkRun != null) {
                    mWaitNetworkRun.unsubscribe();
                    mWaitNetworkRun = null;
                }
                checkNeedStartScan();
            }
        });
    }

    /**
     * Turns a radio off on IOSingle only if this screen recorded turning it on and it is still on.
     */
    private void resetWifiAndBluetoothIfNeed() {
        if (mOpenedWifiByMe != null && mOpenedWifiByMe) {
            Observable.just(getApplication())
                    .observeOn(IOSingle.GET)
                    .subscribe(app -> {
                        final WifiManager wifiManager = (WifiManager) app.getSystemService(WIFI_SERVICE);
                        if (wifiManager != null && wifiManager.isWifiEnabled()) {
                            Log.w(TAG, "Wifi has been opened by me. reset it!");
                            wifiManager.setWifiEnabled(false);
                        }
                    });
        }
        if (mOpenedBluetoothByMe != null && mOpenedBluetoothByMe) {
            Observable.just(getApplication())
                    .observeOn(IOSingle.GET)
                    .subscribe(app -> {
                        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            Log.w(TAG, "Bluetooth has been opened by me. reset it!");
                            bluetoothAdapter.disable();
                        }
                    });
        }
    }

    /**
     * Runs checkOpenWifiAndOthers on IOSingle and delivers its code on the main thread; -1 means
     * the location dialog will report later, so nothing is handled now.
     */
    private void openWifiAndOthersIfNeed() {
        final Application app = getApplication();
        final WeakReference<ScanDevicesActivity> activityRef = new WeakReference<>(this);
        Observable.just(0)
                .map(value -> checkOpenWifiAndOthers(app, activityRef, value))
                .subscribeOn(IOSingle.GET)
                .observeOn(AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((activity, result) -> {
                    if (result == -1) return;
                    activity.onOpenWifiAndOthersResult(result);
                }));
    }

    /**
     * Sets the secure location mode to high accuracy only when WRITE_SECURE_SETTINGS is granted,
     * then reads it back. A missing permission or any exception gives false. The result reaches
     * finishAction on the main thread after a further 500 ms.
     */
    private static void enableLocation(Application application, Action1<Boolean> finishAction) {
        Observable.just(0)
                .map(value -> {
                    try {
                        ContentResolver resolver = application.getContentResolver();
                        if (application.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                                == PackageManager.PERMISSION_GRANTED) {
                            Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                            final int flag = Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                            return flag != Settings.Secure.LOCATION_MODE_OFF;
                        } else {
                            Log.w(TAG, "Permission denial: " + Manifest.permission.WRITE_SECURE_SETTINGS);
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "" + e.getMessage());
                    }
                    return false;
                })
                .subscribeOn(IOSingle.GET)
                .observeOn(AndroidMain.GET)
                .subscribe(result -> Observable
                        .timer(500L, TimeUnit.MILLISECONDS, AndroidMain.GET)
                        .subscribe(value -> finishAction.call(result)));
    }

    /**
     * Checks location, Wi-Fi, Bluetooth and network in that order on an IO thread and returns a
     * RESULT_* code. With the OPEN_*_AUTO flags false, a disabled location, Wi-Fi or Bluetooth
     * returns at once with exactly RESULT_LOCATION_UNAVAILABLE, RESULT_WIFI or RESULT_BLUETOOTH. A
     * missing network adds RESULT_NETWORK_UNAVAILABLE, and all four present returns RESULT_SUCCESS
     * alone; -1 means the location dialog path took over.
     */
    public Integer checkOpenWifiAndOthers(Application app,
                                          WeakReference<ScanDevicesActivity> activityRef,
                                          Integer inputValue) {
        int resultValue = 0;
        boolean locationOpened = false;
        final LocationManager locationManager = (LocationManager) app.getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            // Location counts as on if the GPS or network provider is enabled, or if the secure
            // LOCATION_MODE setting is anything but off.
            locationOpened |= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        // 判断Android 5.0 之后, 定位是否开启
        locationOpened |= Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
        // With no LocationManager the location requirement is skipped even when the mode is off.
        if (!locationOpened && locationManager != null) {
            if (!OPEN_LOCATION_AUTO) {
                Log.w(TAG, "Location is Disable and OPEN_LOCATION_AUTO is false");
                return RESULT_LOCATION_UNAVAILABLE;
            } else {
                // Reached only with OPEN_LOCATION_AUTO true: declining reports RESULT_USER_CANCEL,
                // and accepting tries enableLocation, rerunning the whole check on success.
                dialogToConfirmLocation(positive -> {
                    Log.i(TAG, "dialogToConfirmLocation positive=" + positive);
                    if (!positive) {
                        final ScanDevicesActivity activity = activityRef.get();
                        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                            activity.onOpenWifiAndOthersResult(RESULT_USER_CANCEL);
                        }
                    } else {
                        enableLocation(app, mLivedRef.createOneshotAction1((liveActivity, enabled) -> {
                            if (enabled) {
                                Log.i(TAG, "Open location result=true");
                                liveActivity.openWifiAndOthersIfNeed();
                            } else {
                                Log.w(TAG, "Open location result=false");
                                liveActivity.onOpenWifiAndOthersResult(RESULT_LOCATION_UNAVAILABLE);
                            }
                        }));
                    }
                });
                return -1;
            }
        }
        boolean hasWifi = false;
        final WifiManager wifiManager = (WifiManager) app.getSystemService(WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            hasWifi = true;
        }
        if (!hasWifi) {
            if (!OPEN_WIFI_AUTO) {
                Log.w(TAG, "wifi is Disable and OPEN_WIFI_AUTO is false! androidOs=" + Build.VERSION.SDK_INT);
                return RESULT_WIFI;
            }
        }
        // Reached only with OPEN_WIFI_AUTO true; a successful enable adds RESULT_OPENED_WIFI to
        // the returned flags.
        if (!hasWifi && wifiManager != null) {
            Log.i(TAG, "start wifiManager.setWifiEnabled(true)");
            if (!wifiManager.setWifiEnabled(true)) {
                Log.w(TAG, "wifiManager.setWifiEnabled(true) result=false");
                return RESULT_WIFI;
            } else {
                Log.i(TAG, "wifiManager.setWifiEnabled(true) result=true");
                resultValue |= RESULT_OPENED_WIFI;
            }
        }
        boolean hasBluetooth = false;
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            hasBluetooth = true;
        }
        if (!hasBluetooth) {
            if (!OPEN_BLUETOOTH_AUTO) {
                Log.w(TAG, "Bluetooth is Disable and OPEN_BLUETOOTH_AUTO is false");
                return RESULT_BLUETOOTH;
            }
        }
        if (!hasBluetooth && bluetoothAdapter != null) {
            Log.i(TAG, "start bluetoothAdapter.enable()");
            if (!bluetoothAdapter.enable()) {
                Log.w(TAG, "bluetoothAdapter.enable() result=false");
                return RESULT_BLUETOOTH;
            } else {
                Log.i(TAG, "bluetoothAdapter.enable() result=true");
                resultValue |= RESULT_OPENED_BLUETOOTH;
            }
        }
        // With everything on but no network, the code is 0x30 plus any opened bits, for example
        // exactly 0x30, which handleOpenWifiAndOthersResult treats as no network.
        boolean networkAvailable = NetWorkUtil.isNetworkAvailable(app);
        if (!networkAvailable) {
            resultValue |= RESULT_NETWORK_UNAVAILABLE;
            Log.w(TAG, "NetWorkUtil is NOT Available!");
        }

        // SUCCESS replaces all other flags; its bit 0x10000 lies above every other value, so it is
        // tested on its own.
        if (hasWifi && hasBluetooth && networkAvailable && locationOpened) {
            resultValue = RESULT_SUCCESS;
        }
        return resultValue;
    }

    /**
     * Bit values combined in checkOpenWifiAndOthers. RESULT_NETWORK_UNAVAILABLE is 0x30, both
     * radio bits, so handleOpenWifiAndOthersResult tests the exact values 0x10 and 0x20 first:
     * 0x10 alone means Wi-Fi is off, while 0x30 means no network.
     */
    private static final int RESULT_SUCCESS = 0x0001_0000;
    private static final int RESULT_OPENED_WIFI = 0x1;
    private static final int RESULT_OPENED_BLUETOOTH = 0x2;
    private static final int RESULT_WIFI = 0x10;
    private static final int RESULT_BLUETOOTH = 0x20;
    private static final int RESULT_NETWORK_UNAVAILABLE = RESULT_WIFI | RESULT_BLUETOOTH;
    private static final int RESULT_LOCATION_UNAVAILABLE = 0x40;
    private static final int RESULT_USER_CANCEL = 0x400;

    /**
     * Records the opened-radio bits first, then checks in a fixed order: exact RESULT_WIFI, exact
     * RESULT_BLUETOOTH, any network bit, exact location, exact user cancel, negative values, and
     * finally the SUCCESS bit, which starts both scans. Each dialog finishes the screen when
     * dismissed.
     */
    private void handleOpenWifiAndOthersResult(int result) {
        long timeSinceResult = -1;
        if (mOpenResultTime > 0) {
            timeSinceResult = SystemClock.elapsedRealtime() - mOpenResultTime;
        }
        mPendingOpenResult = -1;
        mOpenResultTime = 0;
        Log.i(TAG, String.format("onOpenWifiAndOthersResult result=0x%x. timeSinceResult=%d", result, timeSinceResult));
        boolean openedWifi = (result & RESULT_OPENED_WIFI) != 0;
        if (openedWifi) {
            mOpenedWifiByMe = true;
        }
        boolean openedBluetooth = (result & RESULT_OPENED_BLUETOOTH) != 0;
        if (openedBluetooth) {
            mOpenedBluetoothByMe = true;
        }
        if (result == RESULT_WIFI) {
            Log.i(TAG, "Show OpenWifiDialog. (result=" + result + ")");
            mOpenWifiDialog = ConfirmDialog.show(
                    this,
                    getString(R.string.open_wifi),
                    getString(R.string.please_open_wifi_and_retry),
                    getString(android.R.string.ok),
                    null,
                    positive -> {
                        mOpenWifiDialog = null;
                        Log.i(TAG, "On OpenWifiDialog dismiss!");
                        finish();
                    });
            return;
        }
        if (result == RESULT_BLUETOOTH) {
            Log.i(TAG, "Show OpenBluetoothDialog. (result=" + result + ")");
            mOpenBluetoothDialog = ConfirmDialog.show(
                    this,
                    getString(R.string.open_bluetooth),
                    getString(R.string.please_open_bluetooth_and_retry),
                    getString(android.R.string.ok),
                    null,
                    positive -> {
                        mOpenBluetoothDialog = null;
                        Log.i(TAG, "On OpenBluetoothDialog dismiss!");
                        finish();
                    });
            return;
        }
        // If Wi-Fi was turned on here, for example result 0x31, the connection may still be coming
        // up, so it waits 5 s and the network listener cancels the wait if a connection appears
        // first; for 0x30 the no-network dialog appears at once.
        if ((result & RESULT_NETWORK_UNAVAILABLE) != 0) {
            if (!openedWifi) {
                Log.i(TAG, "Show No network dialog. (Can't open wifi by me)");
                if (mNoNetworkDialog != null) {
                    mNoNetworkDialog.dismiss();
                    mNoNetworkDialog = null;
                }
                mNoNetworkDialog = ConfirmDialog.show(
                        this,
                        getString(R.string.no_network),
                        getString(R.string.please_open_network_and_retry),
                        getString(android.R.string.ok),
                        null,
                        positive -> {
                            mNoNetworkDialog = null;
                            Log.i(TAG, "On NoNetworkDialog dismiss!");
                            finish();
                        });
            } else {
                Log.i(TAG, "Open wifi by me. wait for network!");
                mWaitNetworkRun = Observable
                        .timer(5000L, TimeUnit.MILLISECONDS, AndroidMain.GET)
                        .subscribe(mLivedRef.createOneshotAction1((activity, value) -> {
                            activity.onWaitNetworkTimeout();
                        }));
            }
            return;
        }
        if (result == RESULT_LOCATION_UNAVAILABLE) {
            Log.i(TAG, "Show OpenLocationDialog. (result=" + result + ")");
            mOpenLocationDialog = ConfirmDialog.show(
                    this,
                    getString(R.string.open_location),
                    getString(R.string.please_open_location_and_retry),
                    getString(android.R.string.ok),
                    null,
                    positive -> {
                        mOpenLocationDialog = null;
                        Log.i(TAG, "On OpenLocationDialog dismiss!");
                        finish();
                    });
            return;
        }
        if (result == RESULT_USER_CANCEL) {
            Log.i(TAG, "User cancel location dialog. finish activity.");
            finish();
            return;
        }
        if (result < 0) {
            Log.w(TAG, "OpenWifiAndBle failed: " + result);
            return;
        }
        // Both scans start together; a later checkNeedStartScan sees mScanHasStarted and does
        // nothing.
        if ((result & RESULT_SUCCESS) != 0) {
            startMeshScan();
            startScanDevices();
        }
    }

    /**
     * Returns early when the network listener has already cleared mWaitNetworkRun; otherwise any
     * existing no-network dialog is replaced by a fresh one.
     */
    private void onWaitNetworkTimeout() {
        if (mWaitNetworkRun == null) return;
        mWaitNetworkRun = null;
        if (mNoNetworkDialog != null) {
            mNoNetworkDialog.dismiss();
            mNoNetworkDialog = null;
        }
        mNoNetworkDialog = ConfirmDialog.show(
                this,
                getString(R.string.no_network),
                getString(R.string.please_open_network_and_retry),
                getString(android.R.string.ok),
                null,
                positive -> {
                    mNoNetworkDialog = null;
                    Log.i(TAG, "On NoNetworkDialog dismiss!");
                    finish();
                });
    }

    /**
     * Stamps the time and defers the result while the window lacks focus; onWindowFocusChanged
     * replays it, so these dialogs open only on a focused window.
     */
    private void onOpenWifiAndOthersResult(int result) {
        mOpenResultTime = SystemClock.elapsedRealtime();
        if (!hasWindowFocus()) {
            Log.i(TAG, "onOpenWifiAndOthersResult But No Window focus!");
            //缓存结果, 等待窗口
            mPendingOpenResult = result;
            return;
        }
        handleOpenWifiAndOthersResult(result);
    }

    /**
     * 询问用户是否开启定位
     */
    private void showConfirmLocationDialog(Action1<Boolean> finishAction) {
        // positive goes unchanged to finishAction, which in checkOpenWifiAndOthers either reports
        // RESULT_USER_CANCEL or tries enableLocation.
        final Application app = getApplication();
        mEnableLocationDialog = ConfirmDialog.show(
                this,
                app.getString(R.string.enable_location_dialog_title),
                null,
                app.getString(R.string.enable),
                positive -> {
                    mEnableLocationDialog = null;
                    finishAction.call(positive);
                });
    }

    /**
     * Beans from the mesh scanner go through the same onDeviceFound filter as native results. Raw
     * adverts are only collected for filterMeshDevices, and mesh errors are only logged.
     * stopScanDevicesIfNeed and doDestroy end this scan with stop(this).
     */
    private void startMeshScan() {
        MeshDeviceScanner.getInstance().start(this, new MeshDeviceScanner.OnScanCallback() {
            @Override
            public void onGetScannedDeviceBean(ScannedDeviceBean device) {
                onDeviceFound(device);
            }

            @Override
            public void onMeshDeviceFound(MeshScanResult result) {
                mMeshScanDevices.add(result);
                Log.i(TAG, "found mesh adv : " + result.getAddress() + " rssi : " + result.getRssi());
            }

            @Override
            public void onError(int errorCode) {
                Log.w(TAG, "mesh scan error");
            }
        });
    }

    /**
     * Shown at most once at a time, and every caller sets RESULT_ERROR before it appears. On
     * confirm, a vendor-id flow just finishes; otherwise AddDeviceActivity opens for the same room
     * and source, and the screen finishes only if that start did not throw.
     */
    private void showFailedScanDevices() {
        if (mScanFailedDialog != null && mScanFailedDialog.isShowing()) return;
        Log.i(TAG, "showFailedScanDevices");
        mScanFailedDialog = ConfirmDialog.show(this,
                getString(R.string.scan_not_found_device),
                getString(R.string.scan_not_found_device_summary),
                getString(R.string.i_know),
                null,
                positive -> {
                    Log.i(TAG, "Confirm FailedScanDevices. positive=" + positive);
                    mScanFailedDialog = null;
                    if (mToIotDeviceId != null && mToIotDeviceId.length() > 0) {
                        //通过厂商 Id 绑定的逻辑，不需要额外添加设备
                        finish();
                    } else {
                        Intent intent = AddDeviceActivity.makeIntent(this, mRoomId, mFromSource);
                        try {
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                        }
                    }
                });
    }
}
