/*
 * Runs an unattended factory cycle for BLE devices. It scans, pairs each matching device onto the
 * stored factory Wi-Fi in the default room, checks its firmware and starts an OTA update when
 * sData judges one needed, and deletes devices that sData hands back for deletion. Start-up runs
 * from onCreate through an asynchronous default-room lookup, a Bluetooth permission request, a
 * stored Wi-Fi check and a scan-filter check; only then does startLoop launch four timer-driven
 * loops. The loops pass devices to each other through the static sData and use the mPairing and
 * mScanning flags so that a scan and a pairing never overlap. Every state change goes into sData,
 * and the list adapter is refreshed from it whenever sData reports a change.
 */
package com.meizu.smarthome.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.R;
import com.meizu.smarthome.adapter.FactoryOtaAdapter;
import com.meizu.smarthome.adapter.FactoryOtaData;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.EditScanFilterPidSkuDialog;
import com.meizu.smarthome.dialog.EditScanFilterSuffixDialog;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.common.IMzScanCallback;
import com.meizu.smarthome.iot.mesh.provision.event.ChooseGatewayEvent;
import com.meizu.smarthome.iot.mesh.provision.event.SearchGatewayResultEvent;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.manager.ota.OTAManager;
import com.meizu.smarthome.manager.ota.SingleOTAManager;
import com.meizu.smarthome.util.AutoPairUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.PermissionUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.app.ActionBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

public class FactoryOtaActivity extends BaseActivity {
    /**
     * In this mode a device passes the scan filter when the last hex digit of its BLE MAC lies in
     * the stored suffix range. Mode 2 instead needs the device pid/sku to equal the stored string
     * exactly.
     */
    public final int SCAN_FILTER_MODE_MAC = 1;
    public final int SCAN_FILTER_MODE_PID_SKU = 2;
    /**
     * Key of SharedPreferences
     */
    public static final String KEY_SCAN_FILTER_SUFFIX_START = "scan_filter_suffix_start";
    /**
     * Suffix bounds are stored as ints from 0 to 15, with -1 meaning unset. The pid/sku key holds
     * an empty string when unset. Saving one filter kind from its dialog always clears the other
     * kind.
     */
    public static final String KEY_SCAN_FILTER_SUFFIX_END = "scan_filter_suffix_end";
    public static final String KEY_SCAN_FILTER_PID_SKU = "scan_filter_pid_sku";

    private static final String TAG = "SM_FactoryOta";

    /**
     * Static, so the device list and per-device progress outlive one activity instance and are
     * seen by the next one opened in the same process. All four loops read from and write to it.
     */
    private static final FactoryOtaData sData = new FactoryOtaData();

    private View mRootView;

    private FactoryOtaAdapter mAdapter;

    private Dialog mExitDialog;
    private Dialog mNoWifiDialog;
    private Dialog mNoDefRoomDialog;
    private Dialog mScanFilterDialog;
    private Dialog mScanFilterByPidSkuDialog;

    /**
     * Room that newly paired devices join. It is set from the default room lookup before
     * mStartReady becomes true.
     */
    private long mDefRoomId;
    private OTAManager mOTAManager;
    /**
     * Read by the scan callback for every found device, so a change made through startLoop affects
     * a scan already in progress.
     */
    private int scanFilterMode;

    /**
     * True from onPairDeviceStart until a pair result arrives. The scan and pair loops both skip
     * their ticks while it is set.
     */
    private boolean mPairing;

    /**
     * Subscriptions of the four loops. A non-null value means that loop is running, which is how
     * each loop method refuses a second start. All four are cancelled in onDestroy.
     */
    private Subscription mScanRun;
    private Subscription mPairRun;
    private Subscription mCheckRun;
    private Subscription mDeleteRun;

    /**
     * Elapsed-realtime value of the last scan timeout. It starts at 0, so the 5 second gap does
     * not hold back the first scan.
     */
    private long mScanEndTime;
    /**
     * Set when a scan starts and cleared in onTimeout. The pair loop waits on it, so pairing never
     * begins mid-scan.
     */
    private boolean mScanning;
    /**
     * Makes startLoop launch the loops only once per activity instance.
     */
    private boolean mLoopStarted;
    /**
     * Set once the default room is known and Bluetooth permission is granted. checkStart does
     * nothing before that.
     */
    private boolean mStartReady;

    /**
     * A new instance is created for every pairing, so onDestroy only reaches the most recent one.
     */
    private AutoPairUtil autoPairUtil;

    private final LivedRef<FactoryOtaActivity> mLivedRef = new LivedRef<>(this);

    public static Intent makeIntent(Context context) {
        return new Intent(context, FactoryOtaActivity.class);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Covers the return from the Wi-Fi settings screen. If permission was granted earlier and
        // an SSID and password are now stored, this goes on to the filter check and the loops. On
        // the first onStart, mStartReady is still false and this returns at once.
        checkStart();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; it only asks for confirmation, because
        // leaving stops the automation.
        showExitDialog();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refuses to run under an automated monkey session and closes before any view or loop is
        // set up.
        if (ActivityManager.isUserAMonkey()) {
            Log.e(TAG, "open FactoryOtaActivity during monkey test!");
            finish();
            return;
        }

        setContentView(R.layout.activity_factory_ota);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("自动 OTA");
        }

        initView();
        initData();

        // Answers every gateway search result by posting a choose-gateway event with a null
        // gateway. The activity is the lifecycle owner of this observer.
        LiveEventBus.get("search_gateway_result", SearchGatewayResultEvent.class)
                .observe(this, event -> LiveEventBus.get("choose_gateway").post(new ChooseGatewayEvent(null)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_factory_ota, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mLivedRef.clear();

        if (mNoDefRoomDialog != null) {
            mNoDefRoomDialog.dismiss();
            mNoDefRoomDialog = null;
        }
        if (mNoWifiDialog != null) {
            mNoWifiDialog.dismiss();
            mNoWifiDialog = null;
        }
        if (mExitDialog != null) {
            mExitDialog.dismiss();
            mExitDialog = null;
        }
        if (mScanFilterDialog != null) {
            mScanFilterDialog.dismiss();
            mScanFilterDialog = null;
        }
        if (mScanFilterByPidSkuDialog != null) {
            mScanFilterByPidSkuDialog.dismiss();
            mScanFilterByPidSkuDialog = null;
        }

        // Stops the four timers, so no further ticks start scans, pairings, OTA checks or
        // deletions.
        if (mScanRun != null) {
            mScanRun.unsubscribe();
            mScanRun = null;
        }
        if (mPairRun != null) {
            mPairRun.unsubscribe();
            mPairRun = null;
        }
        if (mCheckRun != null) {
            mCheckRun.unsubscribe();
            mCheckRun = null;
        }
        if (mDeleteRun != null) {
            mDeleteRun.unsubscribe();
            mDeleteRun = null;
        }

        // mOTAManager comes from SingleOTAManager.getInstance and is shared beyond this activity,
        // so the callbacks registered in checkOtaLoop are released here.
        if (mOTAManager != null) {
            mOTAManager.clearCallback();
        }

        if (autoPairUtil != null) {
            autoPairUtil.onDestroy();
        }

        // Ends a scan that may still be running, because cancelling mScanRun does not stop a scan
        // that is already under way.
        MzIot.stopScan();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.menu_choose_wifi) {
            // Opens Wi-Fi selection with false, whereas the no-Wi-Fi dialog passes true.
            startActivity(FactoryWifiActivity.makeIntent(this, false));
            return true;
        }
        //Reset scan filter
        else if (itemId == R.id.menu_reset_flag) {
            // Opens the same filter dialogs used at first start. A saved choice calls startLoop,
            // which switches the mode of loops that are already running.
            showScanFilterEditDialog();
        }
        return false;
    }

    /**
     * Re-entry point used by onStart and initData. It repeats the Wi-Fi check without showing a
     * dialog, then runs the filter check.
     */
    private void checkStart() {
        if (!mStartReady) {
            return;
        }

        //Check wifi
        String factoryWifiSsid = SharedUtil.getString("factory_wifi", null);
        String factoryWifiKey = SharedUtil.getString("factory_wifi_pwd", null);
        // Missing Wi-Fi just returns here. The dialog is shown only from the permission callback
        // and from the pair loop.
        if (TextUtils.isEmpty(factoryWifiSsid) || TextUtils.isEmpty(factoryWifiKey)) {
            return;
        }

        //Check scan filter
        checkScanFilter();
    }

    private void initView() {
        mRootView = findViewById(R.id.root);
        AppRecyclerView recyclerView = mRootView.findViewById(R.id.recycleView);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(true);

        mAdapter = new FactoryOtaAdapter(this);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * The default room lookup is asynchronous. Its callback checks permission, then Wi-Fi, then
     * the scan filter. checkStart at the end does nothing until that callback has granted
     * permission. startLoop's guard makes any later call only update the mode.
     */
    private void initData() {
        mOTAManager = SingleOTAManager.getInstance();

        if (autoPairUtil == null) {
            autoPairUtil = new AutoPairUtil();
        }

        // The room lookup answers asynchronously. With no default room, the flow ends in a dialog
        // whose only button finishes the activity.
        RoomManager.getDefRoomInfo(mLivedRef.createOneshotAction1((context, roomBean) -> {
            if (roomBean == null) {
                showNoDefRoomDialog();
                return;
            }

            // Stored before permission is asked, so mDefRoomId is always set by the time
            // mStartReady is true.
            mDefRoomId = roomBean.roomId;

            //Check permission
            PermissionUtil.requestBluetoothPermission(FactoryOtaActivity.this, false,
                    mLivedRef.createOneshotAction2((context1, success, granted) -> {
                // Both the request and the grant must succeed; otherwise the activity finishes,
                // because scanning needs Bluetooth.
                if (!(success && granted)) {
                    Toast.makeText(this, "获取权限失败", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // Set before the Wi-Fi check so that, if Wi-Fi is missing and the user goes to set
                // it, the next onStart can continue through checkStart.
                mStartReady = true;

                //Check wifi
                String factoryWifiSsid = SharedUtil.getString("factory_wifi", null);
                String factoryWifiKey = SharedUtil.getString("factory_wifi_pwd", null);

                if (TextUtils.isEmpty(factoryWifiSsid) || TextUtils.isEmpty(factoryWifiKey)) {
                    showNoWifiDialog();
                    return;
                }

                //Check scan filter
                checkScanFilter();
            }));
        }));

        // Normally does nothing, because the lookups above have not answered yet and mStartReady
        // is still false.
        checkStart();
    }

    /**
     * Chooses the filter mode from stored values. A non-empty pid/sku selects mode 2; otherwise
     * both suffix bounds must be valid for mode 1, or the edit dialog opens. Example: pid/sku
     * empty, start 3, end 16 gives 16 out of range, so the dialog is shown; start 3, end 9 starts
     * the loops in MAC mode.
     */
    private void checkScanFilter() {
        int suffixStart = SharedUtil.getInt(KEY_SCAN_FILTER_SUFFIX_START, -1);
        int suffixEnd = SharedUtil.getInt(KEY_SCAN_FILTER_SUFFIX_END, -1);
        String pidSku = SharedUtil.getString(KEY_SCAN_FILTER_PID_SKU,"");
        if (TextUtils.isEmpty(pidSku) && (!isValidSuffix(suffixStart) || !isValidSuffix(suffixEnd))) {
            showScanFilterEditDialog();
            return;
        }

        startLoop(TextUtils.isEmpty(pidSku)? SCAN_FILTER_MODE_MAC : SCAN_FILTER_MODE_PID_SKU);
    }

    /**
     * 0 to 15 is the range of one hex digit, matching how the scan compares the last MAC
     * character. The unset value -1 fails.
     */
    private boolean isValidSuffix(int suffix) {
        return suffix >= 0 && suffix <= 15;
    }

    private void showExitDialog() {
        // Prevents stacking a second confirmation while one is open. The callback nulls the field
        // on either button, so the dialog can be shown again after a cancel.
        if (mExitDialog != null) {
            return;
        }

        mExitDialog = ConfirmDialog.show(this,
                "退出后自动化程序将被中断",
                null,
                "退出",
                "取消",
                (positive) -> {
                    mExitDialog = null;

                    if (positive) {
                        finish();
                    }
                });
    }

    private void showNoWifiDialog() {
        // The pair loop calls this on every tick while credentials are missing; this null check
        // keeps it to a single dialog.
        if (mNoWifiDialog != null) {
            return;
        }

        mNoWifiDialog = ConfirmDialog.show(this,
                "请设置 Wifi",
                null,
                "去设置",
                "取消",
                (positive) -> {
                    mNoWifiDialog = null;

                    // Declining Wi-Fi setup closes the screen, since pairing cannot run without
                    // credentials.
                    if (!positive) {
                        finish();
                        return;
                    }

                    //Go to get wifi
                    startActivity(FactoryWifiActivity.makeIntent(this, true));
                });
    }

    private void showNoDefRoomDialog() {
        if (mNoDefRoomDialog != null) {
            return;
        }

        mNoDefRoomDialog = ConfirmDialog.show(this,
                "没有默认房间",
                null,
                "退出",
                null,
                (positive) -> {
                    mNoDefRoomDialog = null;

                    // Either button exits, because nothing can be paired without a room.
                    finish();
                });
    }

    /**
     * Shows the pid/sku filter dialog 500 ms later on the root view, prefilled with the stored
     * pid/sku. Saving stores the pid/sku, clears both suffixes and starts or switches to mode 2.
     * Skip moves on to the MAC-suffix dialog. Cancel finishes only when no usable filter of either
     * kind is stored, so cancelling an edit opened from the menu keeps the current filter.
     */
    private void showScanFilterEditDialog() {
        mRootView.postDelayed(() -> {
            // Skips reopening while a dialog is already visible, for example when the menu is
            // tapped twice within the 500 ms delay.
            if(mScanFilterByPidSkuDialog == null || !mScanFilterByPidSkuDialog.isShowing()) {
                mScanFilterByPidSkuDialog = EditScanFilterPidSkuDialog.show(this, SharedUtil.getString(KEY_SCAN_FILTER_PID_SKU, ""), new EditScanFilterPidSkuDialog.OnResultListener(){
                    @Override
                    public void onResult(boolean success, String pidSku) {
                        if (success) {
                            SharedUtil.setString(KEY_SCAN_FILTER_PID_SKU, pidSku);
                            // Suffixes are reset to -1 so that checkScanFilter later sees only the
                            // pid/sku filter.
                            SharedUtil.setInt(KEY_SCAN_FILTER_SUFFIX_START, -1);
                            SharedUtil.setInt(KEY_SCAN_FILTER_SUFFIX_END, -1);
                            Log.i(TAG, "scan filter pidSku : " + pidSku);

                            startLoop(SCAN_FILTER_MODE_PID_SKU);
                        } else {
                            String pidSkuInner = SharedUtil.getString(KEY_SCAN_FILTER_PID_SKU, "");
                            int suffixStart = SharedUtil.getInt(KEY_SCAN_FILTER_SUFFIX_START, -1);
                            int suffixEnd = SharedUtil.getInt(KEY_SCAN_FILTER_SUFFIX_END, -1);
                            if (pidSkuInner.isEmpty() && (!isValidSuffix(suffixStart) || !isValidSuffix(suffixEnd))) {
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onSkip() {
                        showScanFilterByMac();
                    }
                });
            }
        }, 500L);
    }

    /**
     * Same pattern for the MAC suffix range. The dialog is prefilled with the stored bounds;
     * saving stores them, empties pid/sku and switches to mode 1; cancel finishes only when no
     * usable filter is stored.
     */
    private void showScanFilterByMac() {
        mRootView.postDelayed(() -> {
            if(mScanFilterDialog != null && mScanFilterDialog.isShowing()) {
                return;
            }

            int suffixStart = SharedUtil.getInt(KEY_SCAN_FILTER_SUFFIX_START, -1);
            int suffixEnd = SharedUtil.getInt(KEY_SCAN_FILTER_SUFFIX_END, -1);

            if(mScanFilterByPidSkuDialog != null && mScanFilterByPidSkuDialog.isShowing()) {
                // Closes the pid/sku dialog that led here through skip, so only one filter dialog
                // is on screen.
                mScanFilterByPidSkuDialog.dismiss();
            }

            mScanFilterDialog = EditScanFilterSuffixDialog.show(this, suffixStart, suffixEnd, (success, start, end) -> {
                if (success) {
                    SharedUtil.setInt(KEY_SCAN_FILTER_SUFFIX_START, start);
                    SharedUtil.setInt(KEY_SCAN_FILTER_SUFFIX_END, end);
                    SharedUtil.setString(KEY_SCAN_FILTER_PID_SKU, "");
                    Log.i(TAG, "scan filter range : [" + start + " - " + end + "]");

                    startLoop(SCAN_FILTER_MODE_MAC);
                } else {
                    String pidSku = SharedUtil.getString(KEY_SCAN_FILTER_PID_SKU, "");
                    int suffixStartInner = SharedUtil.getInt(KEY_SCAN_FILTER_SUFFIX_START, -1);
                    int suffixEndInner = SharedUtil.getInt(KEY_SCAN_FILTER_SUFFIX_END, -1);
                    if (pidSku.isEmpty() && (!isValidSuffix(suffixStartInner) || !isValidSuffix(suffixEndInner))) {
                        finish();
                    }
                }
            });
        }, 500L);
    }

    /**
     * The mode is stored before the started check, so later calls from the filter dialogs only
     * change what the running scan filters on.
     */
    private void startLoop(int mode) {
        scanFilterMode = mode;
        if (mLoopStarted) {
            return;
        }

        mLoopStarted = true;

        // Each loop runs on its own timer. Initial delays of 300, 400, 3500 and 3600 ms stagger
        // their first ticks.
        scanLoop();
        pairLoop();
        checkOtaLoop();
        deleteLoop();
    }

    /**
     * Every second, starts a BLE scan unless one is running, a pairing is in progress, or less
     * than 5 seconds have passed since the last scan ended. Example: a scan times out at elapsed
     * 100000 ms; ticks up to 104999 are skipped, and the first tick at or after 105000 starts the
     * next scan. Found devices pass through the filter to sData, and onTimeout hands sData the
     * full list.
     */
    private void scanLoop() {
        Log.i(TAG, "scanLoop...");

        if (mScanRun != null) {
            return;
        }

        // A one-element array lets the lambda count skipped ticks. A warning is logged on every
        // 20th skip, about every 20 seconds at this period.
        long[] tick = {0};
        mScanRun = Observable.interval(300, 1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createRepeatAction1((context, intervalTick) -> {
                    try {
                        Log.i(TAG, "scan interval");
                        boolean paring = mPairing;
                        boolean scanning = mScanning;
                        long lastScanEnd = mScanEndTime;
                        if (paring || scanning || (SystemClock.elapsedRealtime() - lastScanEnd < 5 * DateUtils.SECOND_IN_MILLIS)) {
                            if (++tick[0] % 20 == 0) {
                                Log.w(TAG, "Ignore scan. scanning=" + scanning + ", paring=" + paring + ", sinceLastScanEnd=" + (SystemClock.elapsedRealtime() - lastScanEnd));
                            }
                            return;
                        }

                        // Set before startScan so that later ticks and the pair loop see a scan as
                        // running.
                        mScanning = true;

                        SystemClock.elapsedRealtime();

                        Log.i(TAG, "startScan");

                        onScanStart();

                        MzIot.startScan(this, new IMzScanCallback() {
                            // Created fresh for each scan, so duplicates are suppressed only
                            // within one scan. The filter fields are re-read from settings for
                            // every device found.
                            private ArrayList<MzBleDevice> foundDevices = new ArrayList<>();
                            private int suffixStart = -1;
                            private int suffixEnd = -1;
                            private String pidSku = "";

                            @Override
                            public void onDeviceFound(MzBleDevice device) {
                                if (!TextUtils.isEmpty(device.getBleMac())) {
                                    if(SCAN_FILTER_MODE_MAC == scanFilterMode) {
                                        suffixStart = SharedUtil.getInt(KEY_SCAN_FILTER_SUFFIX_START, -1);
                                        suffixEnd = SharedUtil.getInt(KEY_SCAN_FILTER_SUFFIX_END, -1);
                                        // Takes the last MAC character as a hex digit. Example: a
                                        // MAC ending in B gives 11, which is kept for range 8 to
                                        // 12 and rejected for 0 to 7.
                                        char mac = device.getBleMac().charAt(device.getBleMac().length() - 1);
                                        int macSuffix = Integer.parseInt(String.valueOf(mac), 16);
                                        if (macSuffix < suffixStart || macSuffix > suffixEnd) {
                                            Log.i(TAG, "ignore device : " + device.getBleMac() + " -- macSuffix -- " + macSuffix + " -- filter range : [" + suffixStart + " - " + suffixEnd + "]");
                                            // Rejected devices are still reported to sData, with
                                            // false instead of the true used for accepted ones.
                                            sData.onDeviceFound(device, false);
                                            return;
                                        }
                                    } else {
                                        pidSku = SharedUtil.getString(KEY_SCAN_FILTER_PID_SKU, "");
                                        String deviceSku = device.getPidSku();
                                        // Exact, case-sensitive comparison with the stored
                                        // pid/sku.
                                        if (!deviceSku.equals(pidSku)) {
                                            Log.i(TAG, "ignore device : " + device.getBleMac() + " -- pidSku -- " + deviceSku);
                                            sData.onDeviceFound(device, false);
                                            return;
                                        }
                                    }

                                    // Duplicates are detected by iot id, not by MAC, within this
                                    // scan.
                                    for (MzBleDevice one : foundDevices) {
                                        if (Objects.equals(one.getIotId(), device.getIotId())) {
                                            return;
                                        }
                                    }

                                    Log.i(TAG, "onDeviceFound: " + device.getBleMac());

                                    // Records the MAC under the iot id. Log lines in the OTA and
                                    // delete loops later look it up as the device's sn.
                                    sData.saveMac(device.getIotId(), device.getBleMac());

                                    foundDevices.add(device);

                                    FactoryOtaActivity.this.onDeviceFound(device);
                                } else {
                                    Log.w(TAG, "scanLoop ble mac is null");
                                }
                            }

                            @Override
                            public void onTimeout() {
                                Log.i(TAG, "onTimeout: ");
                                // Clearing mScanning and stamping mScanEndTime here starts the 5
                                // second gap and lets the pair loop run.
                                mScanning = false;
                                mScanEndTime = SystemClock.elapsedRealtime();
                                MzIot.stopScan();

                                FactoryOtaActivity.this.onDeviceScanEnd(foundDevices);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }), error -> Log.e(TAG, "scanLoop Error: " + error.toString()));
    }

    /**
     * Every second, takes at most one device from sData and pairs it using the stored Wi-Fi and
     * the default room. Credentials are re-read on every tick, and the tick is skipped while a
     * scan or another pairing is in progress.
     */
    private void pairLoop() {
        if (mPairRun != null) {
            return;
        }

        // Both skip reasons share this counter, so the every-20th-skip log mixes them.
        long[] tick = {0};
        mPairRun = Observable.interval(400, 1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createRepeatAction1((context, intervalTick) -> {
                    try {
                        String factoryWifiSsid = SharedUtil.getString("factory_wifi", null);
                        String factoryWifiKey = SharedUtil.getString("factory_wifi_pwd", null);

                        if (TextUtils.isEmpty(factoryWifiSsid) || TextUtils.isEmpty(factoryWifiKey)) {
                            showNoWifiDialog();
                            return;
                        }

                        boolean paring = mPairing;
                        boolean scanning = mScanning;
                        if (paring || scanning) {
                            if (++tick[0] % 20 == 0) {
                                Log.w(TAG, "pairLoop Ignore pair. paring=" + paring + ", scanning=" + scanning);
                            }
                            return;
                        }

                        MzBleDevice device = sData.takeToPair();
                        if (device == null) {
                            if (++tick[0] % 20 == 0) {
                                Log.w(TAG, "pairLoop Ignore pair. No device need to pair");
                            }
                            return;
                        }

                        // The config is looked up by iot type "1" together with the device name,
                        // MAC, sub type and pid/sku. Without a config, the device is marked failed
                        // at once, and mPairing is cleared even though onPairDeviceStart never set
                        // it.
                        DeviceConfigBean config = DeviceConfigLoader.getByIotType("1", device.getIotName(),
                                device.getBleMac(), device.getSubDeviceType(), device.getPidSku());
                        if (config == null) {
                            Log.w(TAG, "pairLoop No config for " + device);
                            onPairDeviceFailed(device);
                            return;
                        }

                        Log.i(TAG, "startPairDevice: " + device.getBleMac());

                        // Sets mPairing before pairing starts, so the scan and pair loops hold off
                        // until a result arrives.
                        onPairDeviceStart(device, config);

                        autoPairUtil = new AutoPairUtil();
                        autoPairUtil.startPairDevice(device, config, factoryWifiSsid, factoryWifiKey, mDefRoomId,
                                new AutoPairUtil.IAutoPairListener() {
                                    @Override
                                    public void onPairDeviceFinish(boolean success, MzBleDevice device,
                                                                   AddDeviceBean addDeviceBean) {
                                        // Both outcomes clear mPairing, which lets the scan and
                                        // pair loops resume.
                                        if (success) {
                                            FactoryOtaActivity.this.onPairDeviceSucceed(device, addDeviceBean, config);
                                        } else {
                                            FactoryOtaActivity.this.onPairDeviceFailed(device);
                                        }
                                    }

                                    @Override
                                    public void onPairStateChange(String msg, MzBleDevice device) {
                                        FactoryOtaActivity.this.onDevicePairingStatusChanged(device, msg);
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }),
                error -> Log.e(TAG, "pairLoop Error: " + error.toString()));
    }

    /**
     * Every callback first checks that the activity is still alive and not finishing, so OTA
     * events arriving after close are dropped instead of reaching a closed screen.
     */
    private OtaListener2 createOTAListener(FactoryOtaActivity activity) {
        //Use weak ref to prevent leak
        WeakReference<FactoryOtaActivity> activityRef = new WeakReference<>(activity);
        return new OtaListener2() {
            @Override
            public void onOTAProgress(String deviceId, int progress) {
                FactoryOtaActivity activity = activityRef.get();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                activity.onOTAProgress(deviceId, progress);
            }

            @Override
            public void onOTAUpdateResult(String deviceId, String iotDeviceId, int result) {
                FactoryOtaActivity activity = activityRef.get();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                activity.onOTAUpdateResult(deviceId, iotDeviceId, result);
            }

            @Override
            public void onOTAUpdateStart(String deviceId) {
                FactoryOtaActivity activity = activityRef.get();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                activity.onOTAUpdateStart(deviceId);
            }
        };
    }

    /**
     * Every 3 seconds after a 3.5 s delay, takes the devices sData says need an OTA check, as a
     * map from device id to iot device id. For each one it fetches the current version, then the
     * newest version. Only when sData judges an update needed are the callbacks registered and the
     * update started. A non-zero error code or a null current version ends that device's chain
     * without telling sData.
     */
    private void checkOtaLoop() {
        if (mCheckRun != null) {
            return;
        }

        Log.w(TAG, "ota loop");
        long[] tick = {0};
        // One listener is shared by all devices; the device id passed to each callback tells them
        // apart.
        OtaListener2 listener = createOTAListener(this);
        mCheckRun = Observable.interval(3500, 3000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createRepeatAction1((context, intervalTick) -> {
                    try {
                        Map<String, String> toOtaDeviceIds = sData.takeNeedCheckOtaDevices();
                        if (toOtaDeviceIds == null || toOtaDeviceIds.size() <= 0) {
                            if (++tick[0] % 20 == 0) {
                                Log.w(TAG, "No Devices need to ota");
                            }
                            return;
                        }
                        for (Map.Entry<String, String> one : toOtaDeviceIds.entrySet()) {
                            String deviceId = one.getKey();
                            String iotDeviceId = one.getValue();
                            OTAManager.fetchCurrentVersion(deviceId, mLivedRef.createOneshotAction2((context2, errorCode, version) -> {
                                if (errorCode != 0 || version == null) {
                                    return;
                                }

                                onCurrentVersionFetched(deviceId, iotDeviceId, version);

                                OTAManager.fetchNewestVersion(deviceId, true, mLivedRef.createOneshotAction2((context3, errorCode2, otaInfo) -> {
                                    if (errorCode2 != 0) {
                                        return;
                                    }

                                    // Also refreshes the list with the fetched info, whether or
                                    // not an update follows.
                                    boolean needOta = onNewVersionFetched(deviceId, iotDeviceId, otaInfo);

                                    String sn = sData.getMacByIotDeviceId(iotDeviceId);

                                    if (needOta) {
                                        Log.i(TAG, "start ota update for " + sn);
                                        // Callbacks are registered before startUpdate so that
                                        // early progress and the result are not missed.
                                        mOTAManager.registerUpdateProgressCallback(deviceId, listener);
                                        mOTAManager.registerUpdateResultCallback(deviceId, listener);
                                        mOTAManager.startUpdate(deviceId, otaInfo, null);
                                    } else {
                                        Log.i(TAG, "Version is newest for " + sn + ", version=" + version);
                                    }
                                }));
                            }));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }), error -> {
                    Log.e(TAG, "checkOtaLoop Error: " + error);
                });
    }

    /**
     * Every 2 seconds after a 3.6 s delay, lets sData recheck failed devices, then takes at most
     * one device to delete, as a device id and iot device id pair. The device is deleted only if
     * its status fetch succeeds and shows it connected. sData hears of the deletion only on
     * success; offline devices and failed attempts are only logged.
     */
    private void deleteLoop() {
        if (mDeleteRun != null) {
            return;
        }

        long[] tick = {0};
        mDeleteRun = Observable.interval(3600, 2000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createRepeatAction1((context, intervalTick) -> {
                    try {
                        sData.checkResetFailedDevices();

                        Pair<String, String> toDelete = sData.takeNeedDeleteDevices();
                        if (toDelete == null) {
                            if (++tick[0] % 20 == 0) {
                                Log.w(TAG, "No device need to reset");
                            }
                            return;
                        }

                        String sn = sData.getMacByIotDeviceId(toDelete.second);
                        Log.i(TAG, "Start delete. " + sn);

                        onStartDelete(toDelete.first, toDelete.second);

                        DeviceManager.fetchDeviceStatus(TAG, toDelete.first, mLivedRef.createOneshotAction2((context1, errorCode, status) -> {
                            // An offline device is skipped rather than deleted.
                            if (errorCode != 0 || status == null || !status.connectState) {
                                Log.w(TAG, "Delete failed for offline. " + toDelete.first + ", status=" + status);
                                return;
                            }
                            DeviceManager.deleteSingleDevice(TAG, toDelete.first, mLivedRef.createOneshotAction1((context2, errorCode1) -> {
                                if (errorCode1 != 0) {
                                    return;
                                }
                                Log.i(TAG, "onDeleteResult: " + errorCode1 + ". " + sn);
                                onDeleteResult(toDelete.first, toDelete.second);
                            }));
                        }));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }), error -> {
                    Log.w(TAG, "deleteLoop Error: " + error);
                });
    }

    /**
     * Each relay from here on forwards one event to sData and refreshes the adapter only when
     * sData reports a change.
     */
    private void onDeviceScanEnd(ArrayList<MzBleDevice> result) {
        if (sData.onDeviceScanEnd(result)) {
            mAdapter.update(sData);
        }
    }

    private void onScanStart() {
        if (sData.onScanStart()) {
            mAdapter.update(sData);
        }
    }

    private void onDeviceFound(MzBleDevice device) {
        if (sData.onDeviceFound(device, true)) {
            mAdapter.update(sData);
        }
    }

    private void onDevicePairingStatusChanged(MzBleDevice device, String status) {
        Log.i(TAG, "onDevicePairingStatusChanged: " + device.getBleMac() + " -- " + status);
        if (sData.onDevicePairingStatusChanged(device, status)) {
            mAdapter.update(sData);
        }
    }

    private void onPairDeviceStart(MzBleDevice device, DeviceConfigBean config) {
        // Set before sData is told, so the flag holds even if the adapter refresh throws.
        mPairing = true;

        if (sData.onPairDeviceStart(device, config)) {
            mAdapter.update(sData);
        }
    }

    private void onPairDeviceFailed(MzBleDevice device) {
        Log.i(TAG, "onPairDeviceFailed: " + device.getBleMac());
        mPairing = false;

        if (sData.onPairDeviceFailed(device)) {
            mAdapter.update(sData);
        }
    }

    private void onPairDeviceSucceed(MzBleDevice device, AddDeviceBean addDeviceBean,
                                     DeviceConfigBean deviceConfigBean) {
        Log.i(TAG, "onPairDeviceSucceed: " + device.getBleMac());
        mPairing = false;

        if (sData.onPairDeviceSucceed(device, addDeviceBean, deviceConfigBean)) {
            mAdapter.update(sData);
        }
    }

    private void onCurrentVersionFetched(String deviceId, String iotDeviceId, String version) {
        if (sData.onCurrentVersionFetched(deviceId, iotDeviceId, version)) {
            mAdapter.update(sData);
        }
    }

    /**
     * Unlike the other relays, this one always refreshes the adapter. It returns sData's answer,
     * which checkOtaLoop uses as its need-update decision.
     */
    private boolean onNewVersionFetched(String deviceId, String iotDeviceId, OtaInfoBean otaInfoBean) {
        boolean result = sData.onNewVersionFetched(deviceId, iotDeviceId, otaInfoBean);
        mAdapter.update(sData);
        return result;
    }

    private void onOTAUpdateStart(String deviceId) {
        // Looks up the device only to log its MAC; the list update below does not wait for the
        // lookup.
        DeviceManager.getDeviceInfo(deviceId, info -> {
            Log.i(TAG, "onOTAUpdateStart: " + sData.getMacByIotDeviceId(info.iotDeviceId));
        });

        if (sData.onOTAUpdateStart(deviceId)) {
            mAdapter.update(sData);
        }
    }

    private void onOTAUpdateResult(String deviceId, String iotDeviceId, int result) {
        DeviceManager.getDeviceInfo(deviceId, info -> {
            Log.i(TAG, "onOTAUpdateResult: " + sData.getMacByIotDeviceId(info.iotDeviceId) + ", result=" + result);
        });

        if (sData.onOTAUpdateResult(deviceId, iotDeviceId, result)) {
            mAdapter.update(sData);
        }
    }

    private void onOTAProgress(String deviceId, int progress) {
        // Only progress values 1 and 100 are logged, as start and end markers; every value still
        // goes to sData.
        if (progress == 1 || progress == 100) {
            DeviceManager.getDeviceInfo(deviceId, info -> {
                Log.i(TAG, "onOTAProgress: " + sData.getMacByIotDeviceId(info.iotDeviceId) + ", progress=" + progress);
            });
        }

        if (sData.onOTAProgress(deviceId, progress)) {
            mAdapter.update(sData);
        }
    }

    private void onStartDelete(String deviceId, String iotDeviceId) {
        if (sData.onStartDelete(deviceId, iotDeviceId)) {
            mAdapter.update(sData);
        }
    }

    private void onDeleteResult(String deviceId, String iotDeviceId) {
        if (sData.onDeleteResult(deviceId, iotDeviceId)) {
            mAdapter.update(sData);
        }
    }

    /**
     * Combines the progress and update listener types so one object can be registered for both
     * callbacks in checkOtaLoop.
     */
    private interface OtaListener2 extends OTAManager.OnOTAProgressListener, OTAManager.OnOTAUpdateListener {
    }
}
