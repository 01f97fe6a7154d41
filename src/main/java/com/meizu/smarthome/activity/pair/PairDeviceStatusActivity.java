/*
 * Drives pairing of a single scanned device and shows each pair state as status text and a
 * progress value. onCreate resolves the device's config, makes sure the account has a uid
 * (authenticating first if it has none), then starts the native pairing. Its state callbacks flow
 * into onDevicePairingStatusChanged. State 5 starts a loop that polls cloud connectivity until the
 * device reports connected or a timeout fires, then registers the device with the app's server and
 * moves to the config screen or the error screen. finish and onDestroy both funnel into doDestroy,
 * which stops native pairing and dismisses the cancel dialog.
 */
package com.meizu.smarthome.activity.pair;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.AddDeviceActivity;
import com.meizu.smarthome.ConfigDeviceActivity;
import com.meizu.smarthome.DebugActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.biz.pair.activity.PairErrorActivity;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.loader.UserCloudConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.manager.NativeDeviceSdk;
import com.meizu.smarthome.manager.UsageStats;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.app.ActionBar;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

@SuppressLint("LogNotTimber")
public class PairDeviceStatusActivity extends BaseActivity {

    private static final String TAG = "SM_PairDeviceStatusActivity";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_SCANNED_DEVICE = "scanned_device";
    private static final String KEY_FROM_REPAIR = "from_repair";
    private static final String KEY_MUNUAL_SCAN = "munual_scan";
    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_QUICK_LINK_WIFI = "quick_link_wifi";

    private long mRoomId;
    private boolean mFromRepair;
    private boolean mMunualScan;
    private ProgressBar mProgressBar;
    private TextView mStatusTextView;

    private String mFromSource;
    /**
     * Set when native pairing is started and cleared in stopPairIfNeed, so
     * NativeDeviceSdk.stopPairDevice runs at most once per start.
     */
    private boolean mNeedStopPair;
    /**
     * Guards doDestroy, which is reached from both finish and onDestroy, so that its cleanup runs
     * only once.
     */
    private boolean mDestroyed;
    /**
     * True only while native pairing is reporting states; it is cleared on failure (-100) and on
     * local success (5), so later state callbacks are ignored.
     */
    private boolean mPairing;
    private Boolean mQuickLinkWifi;

    /**
     * Asynchronous results from authentication and device registration are routed through one-shot
     * actions created here; onDestroy clears this reference.
     */
    private final LivedRef<PairDeviceStatusActivity> mLivedRef = new LivedRef<>(this);
    private Dialog mCancelPairDialog;

    @Override
    public void finish() {
        doDestroy();
        super.finish();

    }

    private void doDestroy() {
        if (mDestroyed) {
            return;
        }

        mDestroyed = true;
        stopPairIfNeed();

        Dialog dialog = mCancelPairDialog;
        if (dialog != null) {
            dialog.dismiss();
            mCancelPairDialog = null;
        }
    }

    /**
     * Leaves the pairing flow: a repair launch simply closes, while a fresh add goes back to
     * AddDeviceActivity. In the second case this screen finishes only if startActivity did not
     * throw, so a failed launch leaves the user here.
     */
    private void finishWithJump() {
        if (mFromRepair) {
            Log.i(TAG, "finishWithJump. FromRepair=true. Just finish");
            finish();
        } else {
            Log.i(TAG, "finishWithJump. FromRepair=false. Go to AddDeviceActivity");
            Intent intent = AddDeviceActivity.makeIntent(this, mRoomId, mFromSource);
            try {
                startActivity(intent);
                finish();
            } catch (Exception ignored) {
                Log.e(TAG, "", ignored);
            }
        }

    }

    public static Intent makeIntent(Context context, long roomId, ScannedDeviceBean scannedDeviceBean, boolean repair, String fromSource, boolean munualScan, Boolean quickLinkWifi) {
        return new Intent(context, PairDeviceStatusActivity.class).putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_SCANNED_DEVICE, scannedDeviceBean).putExtra(KEY_FROM_REPAIR, repair)
                .putExtra(KEY_FROM_SOURCE, fromSource).putExtra(KEY_MUNUAL_SCAN, munualScan)
                .putExtra(KEY_QUICK_LINK_WIFI, quickLinkWifi);
    }

    private void onDevicePairingStatusChanged(final ScannedDeviceBean scannedBean, final DeviceConfigBean configBean, int newState) {
        if (!mPairing) {
            Log.i(TAG, "onDevicePairingStatusChanged but on in pairing. pairState=" + newState);
            return;
        }

        final PairStatusResource status = PairStatusResource.get(newState);
        if (status != null) {
            mStatusTextView.setText(status.strId);
            mProgressBar.setProgress(status.progress);
        }

        final long finalRoomId = mRoomId;
        // Only the failure state and the local-done state change the flow; every other state only
        // updates the status text and progress above.
        switch (newState) {
            // pairing failed
            case -100: {
                mPairing = false;
                Log.i(TAG, "onDevicePairing Failed.");

                onPairDeviceFailed(newState, "config_error");
            }

            break;

            // local pairing done, register the device on the own cloud
            case 5: {
                Log.i(TAG, "Start add device to self could server");

                mPairing = false;

                final AtomicBoolean hasResult = new AtomicBoolean(false);
                final AtomicReference<Subscription> connectSubscription = new AtomicReference<>();
                final AtomicReference<Subscription> timerSubscription = new AtomicReference<>();
                // Offsets from start, in ms, at which a connectivity query is sent. The final
                // Long.MAX_VALUE can never be reached, so currentTimeIndex stops at 7 and never
                // indexes past the end of the array.
                final long[] retryTimes = {0, 1000, 3000, 6000, 10000, 15000, 19000, Long.MAX_VALUE};
                final AtomicInteger currentTimeIndex = new AtomicInteger(0);
                // Runs once, guarded by hasResult: it stops both the polling and the timeout
                // subscriptions, then registers the device. Whether it came from a successful
                // query or from the timeout is passed along as the online flag.
                final Action1<Boolean> onVerifyResult = new Action1<Boolean>() {
                    @Override
                    public void call(Boolean connectIot) {
                        Subscription s = connectSubscription.getAndSet(null);
                        if (s != null) {
                            s.unsubscribe();
                        }

                        s = timerSubscription.getAndSet(null);
                        if (s != null) {
                            s.unsubscribe();
                        }


                        Log.i(TAG, "doRegister device. online=" + connectIot);
                        // A non-zero code or a null bean from the server counts as failure with
                        // "server_error"; otherwise the added device details go on to
                        // onPairDeviceSucceed.
                        DeviceManager.addDevice("SM_PairDeviceStatusActivity", scannedBean.realDevice != null, scannedBean.iotId, scannedBean.iotType, scannedBean.iotName, configBean.name, configBean.type, finalRoomId, mLivedRef.createOneshotAction2((pairDeviceStatusActivity, code, bean) -> {
                            if (code != 0 || bean == null) {
                                Log.e(TAG, "Add Device to self cloud Failed!!! info=" + bean);
                                pairDeviceStatusActivity.onPairDeviceFailed(code, "server_error");
                            } else {
                                Log.i(TAG, "Add Device to self cloud Succeed. info=" + bean);
                                pairDeviceStatusActivity.onPairDeviceSucceed(scannedBean, configBean, bean);
                            }
                        }));
                    }
                };

                final long start = SystemClock.elapsedRealtime();
                // Ticks every 500 ms on the main scheduler, starting immediately. Each tick checks
                // whether the next retry offset has been reached.
                Observable<Long> queryObservable = Observable.interval(0, 500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET);
                connectSubscription.set(queryObservable.subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        if (hasResult.get()) {
                            Subscription s = connectSubscription.getAndSet(null);
                            if (s != null) {
                                s.unsubscribe();
                            }
                        }

                        final long now = SystemClock.elapsedRealtime();

                        long elapsed = (now - start);
                        int timeIndex = currentTimeIndex.get();


                        long additionTime = 20;
                        // The 20 ms allowance lets a tick that lands slightly early still count.
                        // For example, a tick at elapsed 2990 gives 3010, which is at least 3000,
                        // so the query for index 3 goes out and the index moves to 4.
                        if (elapsed + additionTime >= retryTimes[timeIndex]) {
                            Log.i(TAG, "start iotQueryDevicesConnectStatus. elapsed=" + elapsed + ", timeIndex=" + timeIndex);
                            currentTimeIndex.incrementAndGet();
                            DeviceManager.iotQueryDevicesConnectStatus(scannedBean.iotId, connect -> {
                                if (connect != null && connect) {
                                    Log.i(TAG, "Device connect iot cost=" + elapsed);
                                    // getAndSet makes the first positive reply, or the timeout if
                                    // it comes first, the only caller of onVerifyResult; later
                                    // replies are dropped.
                                    if (!hasResult.getAndSet(true)) {
                                        onVerifyResult.call(true);
                                    }
                                }
                            });
                        }
                    }
                }));

                // After 20 s (2 s when the debug fake-device mode is on) the device is registered
                // anyway, with online=false, if no query has reported it connected.
                long timeout = 20000;
                if (DebugActivity.useFakeDevice()) {
                    timeout = 2000;
                }
                timerSubscription.set(Observable.timer(timeout, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        if (!hasResult.getAndSet(true)) {
                            onVerifyResult.call(false);
                        }
                    }
                }));
            }

            break;
        }
    }

    /**
     * Records the failure to the repair or add-device usage statistics according to the launch
     * mode, then replaces this screen with the error screen.
     */
    private void onPairDeviceFailed(int code, String errorCode) {
        if (mFromRepair) {
            UsageStats.onActionRepairDeviceError(errorCode);
        } else {
            UsageStats.onActionAddDeviceError(code, errorCode);
        }

        startActivity(PairErrorActivity.makeIntent(this, mRoomId, mFromSource, code, null));
        finish();
    }

    /**
     * On repair the screen just closes. On a fresh add it opens the device config screen for the
     * new deviceId, with the model parsed from phyModel, and finishes only if that launch did not
     * throw.
     */
    private void onPairDeviceSucceed(final ScannedDeviceBean scannedBean, final DeviceConfigBean configBean, AddDeviceBean addBean) {
        UserCloudConfigLoader.setUserUseWelnonexTime();
        if (mFromRepair) {
            UsageStats.onActionRepairDeviceSucceed(mFromSource, addBean.roomName, mQuickLinkWifi);
            finish();
        } else {
            UsageStats.onActionAddDeviceSucceed(mFromSource, addBean.roomName, mMunualScan, mQuickLinkWifi);
            Intent intent = ConfigDeviceActivity.makeIntent(this, addBean.deviceId, addBean.name, addBean.roomId, mFromSource, mMunualScan, mQuickLinkWifi, DeviceModel.parse(addBean.phyModel), false);
            try {
                startActivity(intent);
                finish();
            } catch (Exception ignored) {
                Log.e(TAG, "", ignored);
            }
        }

    }

    private void showCancelPairDialog() {
        // Does nothing while the dialog is already on screen, so repeated Back presses do not
        // stack dialogs.
        if (mCancelPairDialog != null && mCancelPairDialog.isShowing()) {
            return;
        }

        Log.i(TAG, "showCancelPairDialog");

        final PairDeviceStatusActivity self = this;
        // The dialog reference is cleared on any answer. Only a positive answer leaves the flow
        // through finishWithJump, which finishes and so stops native pairing.
        mCancelPairDialog = ConfirmDialog.show(this, getString(R.string.giveup_pairing_deivice), null, getString(R.string.giveup), positive -> {
            self.mCancelPairDialog = null;
            Log.i(TAG, "Confirm CancelPairDialog. positive=" + positive);
            if (positive) {
                self.finishWithJump();
            }
        });
    }


    /**
     * Maps native pair states to the status text and progress value shown on screen. Several
     * states can share one entry, as 4, 5 and 6 all show the initialisation text at 100.
     */
    public static final class PairStatusResource {
        // pair states mapped to their status text and progress
        private static final PairStatusResource[] RESOURCES = new PairStatusResource[]{new PairStatusResource(new int[]{1}, R.string.connecting_device, 10), new PairStatusResource(new int[]{2}, R.string.config_network_for_device, 30), new PairStatusResource(new int[]{
                3}, R.string.register_device, 70), new PairStatusResource(new int[]{4, 5, 6}, R.string.device_progress_init, 100), new PairStatusResource(new int[]{-100}, R.string.config_error, 100),};
        final int[] status;
        public final int strId;
        final int progress;

        private PairStatusResource(int[] status, int strId, int progress) {
            this.status = status;
            this.strId = strId;
            this.progress = progress;
        }

        /**
         * Linear search returns the first entry whose state list contains newState. An unmapped
         * state such as 0 returns null, and the caller then leaves the text and progress
         * unchanged.
         */
        public static PairStatusResource get(int newState) {
            for (PairStatusResource ele : RESOURCES) {
                for (int state : ele.status) {
                    if (state == newState) {
                        return ele;
                    }
                }
            }

            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the lived reference before cleanup lets pending authentication or registration
        // results find no activity to call back into.
        mLivedRef.clear();
        doDestroy();

        super.onDestroy();
    }

    private void startPairDevice(String uid, final ScannedDeviceBean scannedBean, final DeviceConfigBean configBean) {
        // The SDK listener holds only a weak reference, and each callback drops out when the
        // activity is gone, destroyed or finishing, so late native events cannot act on a dead
        // screen.
        final WeakReference<PairDeviceStatusActivity> weakReference = new WeakReference<>(this);
        final long start = SystemClock.elapsedRealtime();
        // Both flags are set before the SDK call, so a state arriving synchronously is processed,
        // and any later finish still stops pairing.
        mPairing = true;
        mNeedStopPair = true;
        Log.i(TAG, "startPairDevice for uid: " + uid + ", bean: " + scannedBean);
        NativeDeviceSdk.startPairDevice(this, uid, scannedBean, new NativeDeviceSdk.OnPairListener() {
            @Override
            public void onCancelPair(ScannedDeviceBean bean) {
                PairDeviceStatusActivity activity = weakReference.get();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }

                Log.i(TAG, "onCancelPair");
                activity.finishWithJump();
            }

            @Override
            public void onStateChanged(ScannedDeviceBean bean, int state) {
                PairDeviceStatusActivity activity = weakReference.get();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }

                final long now = SystemClock.elapsedRealtime();
                Log.i(TAG, "Device's status changed to " + NativeDeviceSdk.stringOfPairState(state) + ", cost=" + (now - start));

                activity.onDevicePairingStatusChanged(bean, configBean, state);
            }
        });

    }

    private void stopPairIfNeed() {
        if (mNeedStopPair) {
            mNeedStopPair = false;
            Log.i(TAG, "stopPairDevice");
            NativeDeviceSdk.stopPairDevice();
        }
    }

    @Override
    public void onBackPressed() {
        showCancelPairDialog();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_device_status);
        // A null intent is replaced by an empty one so the extras below fall back to defaults
        // rather than failing.
        final Intent intent = getIntent() != null ? getIntent() : new Intent();
        final ScannedDeviceBean scannedBean = intent.getParcelableExtra(KEY_SCANNED_DEVICE);
        mRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromRepair = intent.getBooleanExtra(KEY_FROM_REPAIR, false);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        mMunualScan = intent.getBooleanExtra(KEY_MUNUAL_SCAN, false);
        // The quick-link flag is read as a Serializable Boolean, so it stays null when the launch
        // intent did not carry it.
        mQuickLinkWifi = (Boolean) intent.getSerializableExtra(KEY_QUICK_LINK_WIFI);
        final DeviceConfigBean configBean;
        if (scannedBean != null) {
            configBean = DeviceConfigLoader.getByIotType(scannedBean.iotType, scannedBean.iotName, scannedBean.sn, scannedBean.subDeviceType, null);
        } else {
            configBean = null;
        }
        Log.i(TAG, "onCreate scannedBean=" + scannedBean + ", configBean=" + configBean);

        // The config is looked up from the scanned device's type, name, serial number and
        // sub-type. Without the scanned device or a matching config there is nothing to pair, so
        // the screen closes before any view is touched.
        if (scannedBean == null || configBean == null) {
            Log.e(TAG, "scannedBean or configBean is null!!!");
            finish();
            return;
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }

        View root = findViewById(R.id.root);
        TextView mDeviceTypeNameView = root.findViewById(R.id.device_type_name);
        RemoteUriImageView mImageView = root.findViewById(R.id.image);
        mStatusTextView = root.findViewById(R.id.progress_status);
        mProgressBar = root.findViewById(R.id.progress);

        // Reset here so doDestroy runs its cleanup if this instance is later finished or
        // destroyed.
        mDestroyed = false;

        mDeviceTypeNameView.setText(configBean.name);
        // A remote pairing image is used when the config has a pairUrl, with the local drawable as
        // the error fallback; otherwise the local drawable is shown directly.
        if (configBean.pairUrl != null) {
            mImageView.setErrorDrawableId(R.drawable.image_pairing_device);
            mImageView.setImageURI(Uri.parse(configBean.pairUrl));
        } else {
            mImageView.setImageResource(R.drawable.image_pairing_device);
        }

        final String token = FlymeAccountManager.getSavedToken();
        final String uid = FlymeAccountManager.getUid();
        // Pairing needs a saved account token. Without one the screen closes; with one but no uid,
        // the account is authenticated first and pairing starts with the uid it returns.
        if (token == null) {
            Log.e(TAG, "Flyme token is null!!!");
            finish();
            return;
        }

        if (uid != null && uid.length() > 0) {
            startPairDevice(uid, scannedBean, configBean);
        } else {
            Log.i(TAG, "Hasn't auth. auth first!");
            FlymeAccountManager.authOnSmartHomeService(getApplication(), token, mLivedRef.createOneshotAction2((pairDeviceStatusActivity, newUid, newResponse) ->
                    pairDeviceStatusActivity.startPairDevice(newUid, scannedBean, configBean)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up arrow goes through onBackPressed, so it also asks for confirmation before pairing
        // is abandoned. Any other menu item returns false without reaching the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
