/*
 * Runs the pairing flow for one scanned device. onCreate reads the device and options from the
 * launch intent, looks up its config, makes sure the account has a uid (authenticating first if it
 * has none), and starts native pairing. Each pairing state updates a label and the progress bar
 * through PairStatusResource. At state 5 the device's cloud connection is polled on a schedule.
 * Registration runs once the device reports connected, or after a timeout. Success leads to the
 * config screen, or just finishes when repairing. State -100 or a failed registration opens the
 * error screen. finish and onDestroy both go through doDestroy, which stops native pairing and
 * dismisses the cancel dialog only once.
 */
package com.meizu.smarthome;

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

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.PairErrorActivity;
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

    private static final String KEY_SCANNED_DEVICE = "scanned_device";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_REPAIR = "from_repair";
    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_MUNUAL_SCAN = "munual_scan";
    private static final String KEY_QUICK_LINK_WIFI = "quick_link_wifi";
    private final LivedRef<PairDeviceStatusActivity> mLivedRef = new LivedRef<>(this);

    /**
     * Builds the launch intent whose extras onCreate reads back with the same keys. The Boolean
     * quickLinkWifi resolves to the Serializable putExtra overload, so a null value survives the
     * trip.
     */
    public static Intent makeIntent(Context context, long roomId, ScannedDeviceBean scannedDevice,
                                    boolean fromRepair, String fromSource, boolean munualScan, Boolean quickLinkWifi) {
        return new Intent(context, PairDeviceStatusActivity.class)
                .putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_SCANNED_DEVICE, scannedDevice)
                .putExtra(KEY_FROM_REPAIR, fromRepair)
                .putExtra(KEY_FROM_SOURCE, fromSource)
                .putExtra(KEY_MUNUAL_SCAN, munualScan)
                .putExtra(KEY_QUICK_LINK_WIFI, quickLinkWifi);
    }

    /**
     * Maps native pairing state codes to a status string and a progress value. Codes 4, 5 and 6
     * share one row.
     */
    public static final class PairStatusResource {
        private static final PairStatusResource[] RESOURCES = {
                new PairStatusResource(new int[]{1}, R.string.connecting_device, 10),
                new PairStatusResource(new int[]{2}, R.string.config_network_for_device, 30),
                new PairStatusResource(new int[]{3}, R.string.register_device, 70),
                new PairStatusResource(new int[]{4, 5, 6}, R.string.device_progress_init, 100),
                new PairStatusResource(new int[]{-100}, R.string.config_error, 100),
        };

        final int[] status;
        public final int strId;
        /**
         * Passed directly to mProgressBar.setProgress.
         */
        final int progress;

        private PairStatusResource(int[] status, int strId, int progress) {
            this.status = status;
            this.strId = strId;
            this.progress = progress;
        }

        /**
         * Linear scan that returns the first row listing the code. For example, 5 gives
         * device_progress_init with progress 100, and an unlisted code such as 0 gives null.
         */
        public static PairStatusResource get(int status) {
            for (PairStatusResource item : RESOURCES) {
                for (int n : item.status) {
                    if (n == status) {
                        return item;
                    }
                }
            }
            return null;
        }
    }

    private long mRoomId;
    /**
     * True once native pairing has been started; stopPairIfNeed clears it so stopPairDevice is
     * called at most once.
     */
    private boolean mNeedStopPair;
    private boolean mFromRepair;
    /**
     * Guards doDestroy, which is reached from both finish and onDestroy.
     */
    private boolean mDestroyed;
    private String mFromSource;
    private boolean mMunualScan;
    /**
     * Null when the launch intent carried no value for this key.
     */
    private Boolean mQuickLinkWifi;

    private TextView mStatusTextView;
    private ProgressBar mProgressBar;
    private Dialog mCancelPairDialog;
    /**
     * True while state callbacks should drive the UI. It is cleared at state -100 or 5, so later
     * callbacks are ignored and the registration flow starts only once.
     */
    private boolean mPairing;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_device_status);

        // Falls back to an empty intent, so the extras read as null or defaults and the null-bean
        // check below finishes the activity.
        final Intent intent = getIntent() != null ? getIntent() : new Intent();
        final ScannedDeviceBean scannedBean = intent.getParcelableExtra(KEY_SCANNED_DEVICE);
        mRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromRepair = intent.getBooleanExtra(KEY_FROM_REPAIR, false);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        mMunualScan = intent.getBooleanExtra(KEY_MUNUAL_SCAN, false);
        mQuickLinkWifi = (Boolean) intent.getSerializableExtra(KEY_QUICK_LINK_WIFI);

        // The config lookup needs the bean's type, name and serial, plus whether the bean carries
        // a realDevice.
        final DeviceConfigBean configBean = scannedBean != null ? DeviceConfigLoader.getByIotType(scannedBean.iotType, scannedBean.iotName, scannedBean.sn, scannedBean.realDevice != null) : null;
        Log.i(TAG, "onCreate scannedBean="+scannedBean+", configBean="+configBean);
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

        final View root = findViewById(R.id.root);
        final TextView deviceNameTextView = root.findViewById(R.id.device_type_name);
        final RemoteUriImageView imageView = root.findViewById(R.id.image);
        mStatusTextView = root.findViewById(R.id.progress_status);
        mProgressBar = root.findViewById(R.id.progress);

        mDestroyed = false;
        deviceNameTextView.setText(configBean.name);
        // A remote pairing image uses the local drawable as its error fallback; without a URL the
        // local drawable is shown directly.
        if (configBean.pairUrl != null) {
            imageView.setErrorDrawableId(R.drawable.image_pairing_device);
            imageView.setImageURI(Uri.parse(configBean.pairUrl));
        } else {
            imageView.setImageResource(R.drawable.image_pairing_device);
        }

        final String flymeToken = FlymeAccountManager.getSavedToken();
        final String uid = FlymeAccountManager.getUid();
        // Finishing here happens before mNeedStopPair is set, so doDestroy does not call
        // stopPairDevice.
        if (flymeToken == null) {
            Log.e(TAG, "Flyme token is null!!!");
            finish();
            return;
        }

        // With no uid, authentication runs first, and the first value of its callback is passed on
        // as the uid for pairing.
        if (uid == null || uid.length() <= 0) {
            Log.i(TAG, "Hasn't auth. auth first!");
            FlymeAccountManager.authOnSmartHomeService(getApplication(), flymeToken, mLivedRef.createOneshotAction2((activity, o, error)->{
                activity.startPairDevice(o, scannedBean, configBean);
            }));
        } else {
            startPairDevice(uid, scannedBean, configBean);
        }
    }

    private void startPairDevice(String uid, ScannedDeviceBean scannedBean, DeviceConfigBean configBean) {
        // The SDK holds the listener through a weak reference, so it does not keep the activity
        // alive. Each callback drops events once the activity is gone, destroyed or finishing.
        final WeakReference<PairDeviceStatusActivity> activityRef = new WeakReference<>(this);
        final long startTime = SystemClock.elapsedRealtime();
        // Set before the SDK call, so any finish from here on stops native pairing.
        mNeedStopPair = true;
        mPairing = true;
        Log.i(TAG, "startPairDevice for uid: "+uid+", bean: "+scannedBean);
        NativeDeviceSdk.startPairDevice(this, uid, scannedBean, new NativeDeviceSdk.OnPairListener() {
            @Override
            public void onStateChanged(ScannedDeviceBean bean, int status) {
                final PairDeviceStatusActivity activity = activityRef.get();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                Log.i(TAG, "Device's status changed to " + NativeDeviceSdk.stringOfPairState(status)+", cost="+(SystemClock.elapsedRealtime()-startTime));
                activity.onDevicePairingStatusChanged(bean, configBean, status);
            }

            @Override
            public void onCancelPair(ScannedDeviceBean bean) {
                final PairDeviceStatusActivity activity = activityRef.get();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                Log.i(TAG, "onCancelPair");
                // A cancel from the SDK takes the same exit as confirming the cancel dialog.
                activity.finishWithJump();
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
    public void finish() {
        // Cleanup runs at finish time rather than waiting for onDestroy; doDestroy ignores the
        // second call.
        doDestroy();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Clears mLivedRef, through which the auth and add-device callbacks reach this activity.
        mLivedRef.clear();
        doDestroy();
        super.onDestroy();
    }

    private void doDestroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        stopPairIfNeed();
        if (mCancelPairDialog != null) {
            mCancelPairDialog.dismiss();
            mCancelPairDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up arrow takes the same confirm-before-leaving path as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; only a positive answer in the dialog does.
        showCancelPairDialog();
    }

    private void onDevicePairingStatusChanged(ScannedDeviceBean bean, DeviceConfigBean configBean, int status) {
        // Drops states that arrive after pairing has failed or moved on to registration.
        if (!mPairing) {
            Log.i(TAG, "onDevicePairingStatusChanged but on in pairing. pairState="+status);
            return;
        }

        // An unmapped code leaves the label and progress unchanged but is still checked for -100
        // and 5 below.
        final PairStatusResource res = PairStatusResource.get(status);
        if (res != null) {
            mStatusTextView.setText(res.strId);
            mProgressBar.setProgress(res.progress);
        }

        final long roomId = mRoomId;

        // State -100 has already set the label to config_error; the failure screen follows.
        if (status == -100) {
            mPairing = false;
            Log.i(TAG, "onDevicePairing Failed.");
            onPairDeviceFailed("config_error");
            return;
        }

        // State 5 starts a race between polling the device's cloud connection and a timeout. The
        // first to finish sets finished, and only that path calls doRegister.
        if (status == 5) {
            Log.i(TAG, "Start add device to self could server");
            mPairing = false;
            final AtomicBoolean finished = new AtomicBoolean(false);
            final AtomicReference<Subscription> intervalSub = new AtomicReference<>();
            final AtomicReference<Subscription> timerSub = new AtomicReference<>();
            // Elapsed times (ms) at which the device's cloud connection state is queried
            final long[] timesteps = new long[]{0, 1000, 3000, 6000, 10000, 15000, 19000, Long.MAX_VALUE};
            // Index of the next query time. The Long.MAX_VALUE sentinel is never reached, so the
            // index stops at 7 and stays inside the array.
            final AtomicInteger timeIndex = new AtomicInteger(0);
            // Cancels both the polling interval and the timeout before registering, so neither can
            // fire afterwards. The online flag is only logged. A code of 0 with non-null info
            // counts as success; anything else is reported as server_error.
            final Action1<Boolean> doRegister = result -> {
                final Subscription oldIntervalSub = intervalSub.getAndSet(null);
                if (oldIntervalSub != null) {
                    oldIntervalSub.unsubscribe();
                }
                final Subscription oldTimerSub = timerSub.getAndSet(null);
                if (oldTimerSub != null) {
                    oldTimerSub.unsubscribe();
                }
                Log.i(TAG, "doRegister device. online="+result);
                DeviceManager.addDevice(TAG, bean.realDevice != null, bean.iotId, bean.iotType, bean.iotName, configBean.name, configBean.type, roomId, mLivedRef.createOneshotAction2((activity, code, info) -> {
                    if (code != 0 || info == null) {
                        Log.e(TAG, "Add Device to self cloud Failed!!! info=" + info);
                        activity.onPairDeviceFailed("server_error");
                        return;
                    }
                    Log.i(TAG, "Add Device to self cloud Succeed. info=" + info);
                    activity.onPairDeviceSucceed(bean, configBean, info);
                }));
            };
            final long startTime = SystemClock.elapsedRealtime();
            // Ticks every 500 ms starting at 0. A query is sent when elapsed + 20 reaches the
            // current step; the 20 ms slack lets a slightly early tick count. For example, the
            // tick at 0 queries and moves to step 1000, the tick at 500 skips because 520 is less
            // than 1000, and the tick at 1000 queries and moves to step 3000.
            intervalSub.set(Observable.interval(0, 500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(n -> {
                // Once finished is set, the interval cancels itself if doRegister has not done so
                // already.
                if (finished.get()) {
                    final Subscription sub = intervalSub.getAndSet(null);
                    if (sub != null) {
                        sub.unsubscribe();
                    }
                }
                final long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                final int nowTimeIndex = timeIndex.get();
                if (elapsedTime + 20 >= timesteps[nowTimeIndex]) {
                    Log.i(TAG, "start iotQueryDevicesConnectStatus. elapsed=" + elapsedTime + ", timeIndex=" + nowTimeIndex);
                    timeIndex.incrementAndGet();
                    // Only a non-null true ends the race; false or null leaves it to the next
                    // scheduled query or the timeout.
                    DeviceManager.iotQueryDevicesConnectStatus(bean.iotId, connected -> {
                        if (connected != null && connected) {
                            Log.i(TAG, "Device connect iot cost=" + elapsedTime);
                            if (!finished.getAndSet(true)) {
                                doRegister.call(true);
                            }
                        }
                    });
                }
            }));

            // Timeout after 20000 ms, or 2000 ms when DebugActivity.useFakeDevice() is true. If no
            // query has reported connected by then, registration proceeds with online=false.
            timerSub.set(Observable.timer(DebugActivity.useFakeDevice() ? 2000 : 20000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(n -> {
                if (!finished.getAndSet(true)) {
                    doRegister.call(false);
                }
            }));
        }
    }

    private void onPairDeviceSucceed(ScannedDeviceBean scannedBean, DeviceConfigBean configBean, AddDeviceBean info) {
        UserCloudConfigLoader.setUserUseWelnonexTime();
        // Repairs only record stats and close. New devices open the config screen for the id, name
        // and room the cloud returned.
        if (mFromRepair) {
            UsageStats.onActionRepairDeviceSucceed(mFromSource, info.roomName, mQuickLinkWifi);
            finish();
        } else {
            UsageStats.onActionAddDeviceSucceed(mFromSource, info.roomName, mMunualScan, mQuickLinkWifi);
            final Intent intent = ConfigDeviceActivity.makeIntent(this, info.deviceId, info.name, info.roomId, mFromSource, mMunualScan, mQuickLinkWifi, scannedBean.iotName, false);
            // If the config screen cannot be started, the error is logged and this activity stays
            // open.
            try {
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    private void onPairDeviceFailed(String reasonTag) {
        if (mFromRepair) {
            UsageStats.onActionRepairDeviceError(reasonTag);
        } else {
            UsageStats.onActionAddDeviceError(reasonTag);
        }
        // Every failure path, whatever the reason tag, leads to the error screen and closes this
        // activity.
        startActivity(PairErrorActivity.makeIntent(this, mRoomId, mFromSource));
        finish();
    }

    private void showCancelPairDialog() {
        // Prevents a second dialog from stacking on one that is already showing.
        if (mCancelPairDialog != null && mCancelPairDialog.isShowing()) {
            return;
        }
        Log.i(TAG, "showCancelPairDialog");
        mCancelPairDialog = ConfirmDialog.show(this, getString(R.string.giveup_pairing_deivice), null, getString(R.string.giveup), positive -> {
            // The field is cleared on either answer; only a positive answer leaves the pairing
            // screen.
            mCancelPairDialog = null;
            Log.i(TAG, "Confirm CancelPairDialog. positive=" + positive);
            if (positive) {
                finishWithJump();
            }
        });
    }

    /**
     * Repairs just close. Otherwise the user returns to AddDeviceActivity for the same room and
     * source; if that fails to start, the error is logged and this activity stays open.
     */
    private void finishWithJump() {
        if (mFromRepair) {
            Log.i(TAG, "finishWithJump. FromRepair=true. Just finish");
            finish();
        } else {
            Log.i(TAG, "finishWithJump. FromRepair=false. Go to AddDeviceActivity");
            final Intent intent = AddDeviceActivity.makeIntent(this, mRoomId, mFromSource);
            try {
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }
}
