/*
 * Runs a curtain trip-calibration session for one device and shows its progress. onCreate reads
 * the device id, registers a local broadcast receiver and starts the run after 100 ms.
 * startTripProcess sends the trip-adjust command. STATE_LOOP_STEP broadcasts then move a step
 * counter through open, close and stop, and STATE_LOOP_DONE broadcasts settle success or failure
 * against the device's reported status. While mTripProcessing is true, back or up asks for
 * confirmation, and quitting sends STOP before finishing. A direction change ends the current run,
 * stops the curtain, waits up to about 10 seconds for it to report stopped, and then restarts the
 * run.
 */
package com.meizu.smarthome.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.CurtainDeviceManager;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.app.ActionBar;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class CurtainTripSettingActivity extends BaseActivity {

    /**
     * TAG serves as the log tag and is also the first argument of every CurtainDeviceManager call
     * in this class.
     */
    public static final String TAG = "SM_" + CurtainTripSettingActivity.class.getSimpleName();

    /**
     * The step values double as indices into PROGRESS_STATUSES, so they must stay 0 to 3 and in
     * the same order as that array.
     */
    private static final int STEP_INIT = 0;
    private static final int STEP_OPEN = 1;
    private static final int STEP_CLOSE = 2;
    private static final int STEP_FINISH = 3;

    /**
     * Holds a progress-bar percentage and label for each step index. STEP_CLOSE and STEP_FINISH
     * share one label and differ only in the bar value, 80 versus 100.
     */
    private static final ProgressStatus[] PROGRESS_STATUSES = {
            new ProgressStatus(15, "初始化"),
            new ProgressStatus(40, "打开窗帘"),
            new ProgressStatus(80, "关闭窗帘"),
            new ProgressStatus(100, "关闭窗帘")
    };

    /**
     * Set in registerReceiver and cleared in unRegisterReceiver. It stays null when onCreate
     * finished early because the device id was missing, and onDestroy allows for that.
     */
    private BroadcastReceiver mStateReceiver;
    private ProgressBar mProgressBar;
    private TextView mProgressTextView;
    private View mTripInitView;
    private View mTripSuccessView;
    private View mTripFailView;
    /**
     * Kept so that onDestroy can dismiss a confirmation dialog that is still showing when the
     * activity goes away.
     */
    private Dialog mConfirmDialog;
    /**
     * Holds one of the STEP_ constants, and only showTripState writes it. onCurtainStateChanged
     * compares it with each incoming state to decide whether the run advances.
     */
    private int mProcessStep;
    /**
     * True from the moment the delayed start fires until success, failure, a direction change or
     * destroy. It decides whether back asks for confirmation and whether loop-done broadcasts are
     * acted on.
     */
    private boolean mTripProcessing;

    private String mDeviceId;

    /**
     * Callbacks built with createOneshotAction1 receive the activity as their first argument, and
     * most async results in this class are delivered through it.
     */
    private final LivedRef<CurtainTripSettingActivity> mLivedRef = new LivedRef<>(this);

    /**
     * The device_id extra is required. onCreate finishes at once when it is absent or empty.
     */
    public static Intent makeIntent(Context context, String deviceId) {
        return new Intent(context, CurtainTripSettingActivity.class)
                .putExtra("device_id", deviceId);
    }

    /**
     * Sends STOP to halt a run the user abandons. It is static and keyed by id so the dialog
     * callback can call it while the activity finishes.
     * The result is only logged.
     */
    private static void cancelAdjustTrip(String deviceId) {
        Log.i(TAG, "cancelAdjustTrip. deviceId=" + deviceId);
        CurtainDeviceManager.setCurtainState(TAG, deviceId, CurtainDeviceManager.CurtainState.STOP, resultCode ->
                Log.i(TAG, "cancelAdjustTrip done. resultCode=" + resultCode + ", deviceId=" + deviceId));
    }


    @Override
    public void onBackPressed() {
        doBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curtain_trip_setting);
        // The assignment inside the condition stores the id before it is checked. A null intent or
        // an empty id ends the activity before any view or receiver is set up.
        if (getIntent() == null || TextUtils.isEmpty(mDeviceId = getIntent().getStringExtra("device_id"))) {
            Log.d(TAG, "intent or deviceId is null!");
            finish();
            return;
        }
        initActionBar();
        initView();
        // Registering before startTripProcess means the receiver is already listening when the
        // command's step broadcasts arrive.
        registerReceiver();
        startTripProcess(100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterReceiver();
        // Clearing the flag here, together with dismissing the dialog, leaves no pending
        // confirmation tied to a destroyed activity.
        mTripProcessing = false;
        if (mConfirmDialog != null) {
            mConfirmDialog.dismiss();
            mConfirmDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow behaves like the back key. Any other item returns false and is left to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            doBackPressed();
            return true;
        }
        return false;
    }

    private void changeDirection() {
        Log.i(TAG, "changeDirection request");
        // Clearing the flag first means loop-done broadcasts from the abandoned run are ignored.
        // It also means back closes the screen without a prompt while the change is pending.
        mTripProcessing = false;
        DeviceManager.getDeviceInfo(mDeviceId, info -> {
            // When there is no info, or its status is not a CurtainDeviceStatus, nothing is sent
            // and the screen stays as it is.
            DeviceStatus status = info != null ? info.status : null;
            if (status instanceof CurtainDeviceStatus) {
                int direction = ((CurtainDeviceStatus) status).direction;
                // toggle between the two directions
                direction = direction == CurtainDeviceManager.CurtainDirection.FORWARD ? CurtainDeviceManager.CurtainDirection.REVERSE : CurtainDeviceManager.CurtainDirection.FORWARD;

                // Copied to a final local because direction is reassigned above and the lambda
                // below needs it for logging.
                final int finalDirection = direction;
                CurtainDeviceManager.setDeviceDirection(TAG, mDeviceId, direction, mLivedRef.createOneshotAction1((activity, result) -> {
                    Log.i(TAG, "do setDeviceDirection. direction=" + finalDirection + ", result=" + result);
                    activity.onChangeDirectionResult(result);
                }));
            }
        });
    }

    /**
     * While a run is active, back shows the continue/quit dialog. Otherwise the screen closes at
     * once.
     */
    private void doBackPressed() {
        if (mTripProcessing) {
            showConfirmDialog();
        } else {
            finish();
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The up arrow is shown and the title cleared only when the theme supplies an action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }
    }

    private void initView() {
        mProgressBar = findViewById(R.id.progress);
        mProgressTextView = findViewById(R.id.progress_status);
        mTripInitView = findViewById(R.id.layout_init);
        mTripSuccessView = findViewById(R.id.layout_trip_success);
        mTripFailView = findViewById(R.id.layout_trip_fail);

        TextView changeDirectionTv = findViewById(R.id.tv_change_direction);
        SpannableStringBuilder sb = new SpannableStringBuilder(getResources().getString(R.string.txt_trip_change_direction_tip));
        int length = sb.length();
        // The span covers the last two characters of the tip string, so that resource must be at
        // least two characters long or setSpan throws.
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                changeDirection();
            }
        }, length - 2, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeDirectionTv.setText(sb);
        // The whole TextView also calls changeDirection when tapped.
        changeDirectionTv.setOnClickListener(v -> changeDirection());

        RemoteUriImageView imageView = findViewById(R.id.image);
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((activity, deviceInfo) -> {
            DeviceConfigBean config = deviceInfo == null ? null : DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            // Uses the pair image URL when the config loader finds one, with the local pairing
            // drawable as the error fallback. In every other case it shows that drawable directly.
            if (config != null && config.pairUrl != null) {
                imageView.setErrorDrawableId(R.drawable.image_pairing_device);
                imageView.setImageURI(Uri.parse(config.pairUrl));
            } else {
                imageView.setImageResource(R.drawable.image_pairing_device);
            }
        }));
    }


    private void onChangeDirectionResult(Integer result) {
        // A nonzero setDeviceDirection result is shown as an error tip and the curtain is left as
        // it is.
        if (result != 0) {
            showErrorTip(result);
            return;
        }
        Toast.makeText(this, "换向成功！", Toast.LENGTH_SHORT).show();
        CurtainDeviceManager.setCurtainState(TAG, mDeviceId, CurtainDeviceManager.CurtainState.STOP, mLivedRef.createOneshotAction1((activity, stopResult) -> {
            if (stopResult != 0) {
                Log.w(TAG, "setCurtainState to STOP failed. result=" + stopResult);
                activity.showErrorTip(stopResult);
            } else {
                Log.i(TAG, "setCurtainState to STOP succeed. result=" + stopResult);
                // poll until the curtain reports stopped, giving up after 10 seconds
                AtomicReference<Subscription> subscription = new AtomicReference<>();
                long start = SystemClock.elapsedRealtime();
                // The first poll runs 3 s after the stop succeeds, then every 200 ms on the main
                // thread.
                subscription.set(Observable.interval(3000, 200, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                        .subscribe(aLong -> {
                            // Ten seconds after the stop result the polling ends silently and no
                            // new run starts. With ticks at 3000, 3200 and so on up to 10000 ms,
                            // that is about 36 device queries.
                            if (SystemClock.elapsedRealtime() - start > 10000) {
                                Subscription sub = subscription.getAndSet(null);
                                if (sub != null) {
                                    sub.unsubscribe();
                                }
                            } else {
                                DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((activity1, info) -> {
                                    DeviceStatus status = info != null ? info.status : null;
                                    if (status instanceof CurtainDeviceStatus && ((CurtainDeviceStatus) status).state == CurtainDeviceManager.CurtainState.STOP) {
                                        // Several queries can be in flight at once.
                                        // getAndSet(null) lets only the first one that sees STOP
                                        // unsubscribe and restart the run after 600 ms.
                                        Subscription sub = subscription.getAndSet(null);
                                        if (sub != null) {
                                            sub.unsubscribe();
                                            activity1.startTripProcess(600);
                                        }
                                    }
                                }));
                            }
                        }));
            }
        }));
    }

    /**
     * state is the "state" extra of the loop-done broadcast, the last polled curtain state. The
     * run succeeds only when it is STOP and the device reports a stored trip.
     */
    private void onCurtainLoopDone(int state) {
        if (!mTripProcessing) {
            Log.i(TAG, "onCurtainLoopDone, but not in trip processing");
            return;
        }
        Log.i(TAG, "onCurtainLoopDone");
        // The STOP check uses the broadcast state. The queried status supplies only hasTrip, and
        // its own state is just logged. When that status is not a curtain status, no outcome is
        // shown and mTripProcessing stays true.
        DeviceManager.getDeviceInfo(mDeviceId, info -> {
            DeviceStatus status = info != null ? info.status : null;
            if (!(status instanceof CurtainDeviceStatus)) {
                return;
            }
            CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) status;
            Log.i(TAG, "onCurtainLoopDone. hasTrip=" + curtainDeviceStatus.hasTrip + ", state=" + curtainDeviceStatus.state);
            if (state != CurtainDeviceManager.CurtainState.STOP || !curtainDeviceStatus.hasTrip) {
                onTripFail();
            } else {
                onTripSuccess();
            }
        });
    }

    /**
     * The steps advance strictly in order INIT, OPEN, CLOSE, FINISH, and out-of-sequence states
     * are ignored. Reaching STOP after CLOSE declares success and clears mTripProcessing, so a
     * later loop-done broadcast is ignored.
     */
    private void onCurtainStateChanged(int state) {
        Log.i(TAG, "onCurtainStateChanged: " + state);
        if (state == CurtainDeviceManager.CurtainState.OPEN && mProcessStep == STEP_INIT) {
            showTripState(STEP_OPEN);
        }
        if (state == CurtainDeviceManager.CurtainState.CLOSE && mProcessStep == STEP_OPEN) {
            showTripState(STEP_CLOSE);
        }
        if (state == CurtainDeviceManager.CurtainState.STOP && mProcessStep == STEP_CLOSE) {
            // Success here is declared without checking hasTrip, unlike onCurtainLoopDone.
            showTripState(STEP_FINISH);
            onTripSuccess();
        }
    }

    /**
     * Shows the fail layout, where retry restarts the run after 800 ms and return closes the
     * screen. The listeners are reassigned on every failure and replace earlier ones.
     */
    private void onTripFail() {
        Log.i(TAG, "onTripFail");
        mTripProcessing = false;
        mTripInitView.setVisibility(View.GONE);
        mTripSuccessView.setVisibility(View.GONE);
        mTripFailView.setVisibility(View.VISIBLE);

        View returnBtn = findViewById(R.id.btn_return);
        View resetBtn = findViewById(R.id.btn_reset);

        returnBtn.setOnClickListener(v -> finish());
        resetBtn.setOnClickListener(v -> startTripProcess(800));
    }

    private void onTripSuccess() {
        Log.i(TAG, "onTripSuccess");
        mTripProcessing = false;
        // mTripProcessing is cleared at once, but the swap to the success layout is posted 500 ms
        // later on the init view. Its button then closes the screen.
        mTripInitView.postDelayed(() -> {
            mTripInitView.setVisibility(View.GONE);
            mTripSuccessView.setVisibility(View.VISIBLE);
            mTripFailView.setVisibility(View.GONE);
            findViewById(R.id.btn_know).setOnClickListener(v -> finish());
        }, 500);
    }

    private void registerReceiver() {
        mStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions carry device_id and state, and broadcasts for other devices are
                // dropped. A missing state defaults to 0, which matches no step and fails the
                // STOP check.
                if ("com.meizu.smarthome.action.STATE_LOOP_STEP".equals(intent.getAction())) {
                    String deviceId = intent.getStringExtra("device_id");
                    int status = intent.getIntExtra("state", 0);
                    if (Objects.equals(deviceId, mDeviceId)) {
                        onCurtainStateChanged(status);
                    }
                } else if ("com.meizu.smarthome.action.STATE_LOOP_DONE".equals(intent.getAction())) {
                    String deviceId = intent.getStringExtra("device_id");
                    int status = intent.getIntExtra("state", 0);
                    if (Objects.equals(deviceId, mDeviceId)) {
                        onCurtainLoopDone(status);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.meizu.smarthome.action.STATE_LOOP_DONE");
        filter.addAction("com.meizu.smarthome.action.STATE_LOOP_STEP");
        // Registered on the application's LocalBroadcastManager, so only in-process broadcasts
        // arrive. unRegisterReceiver must use the same instance.
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(mStateReceiver, filter);
    }

    private void showConfirmDialog() {
        // The id is captured so the quit callback sends STOP to the device this dialog was opened
        // for.
        final String deviceId = mDeviceId;
        mConfirmDialog = ConfirmDialog.show(this, "",
                getString(R.string.txt_curtain_trip_setting_tips),
                getString(R.string.txt_continue), getString(R.string.txt_quit),
                isConfirm -> {
                    // Continue only closes the dialog and the run keeps going. Quit sends STOP and
                    // finishes.
                    if (!isConfirm) {
                        cancelAdjustTrip(deviceId);
                        finish();
                    }
                });
    }

    private void showTripState(int step) {
        // step must be 0 to 3 because it indexes PROGRESS_STATUSES directly. STEP_OPEN, for
        // example, sets the bar to 40.
        mProcessStep = step;
        mProgressBar.setProgress(PROGRESS_STATUSES[step].progress);
        mProgressTextView.setText(PROGRESS_STATUSES[step].progressText);
    }

    /**
     * Resets to the init layout and step at once. After the delay it marks the run active and
     * sends the trip-adjust command DELETE_TRIP_AND_SIMULATE. Only a nonzero command result fails here;
     * later progress comes from broadcasts.
     */
    private void startTripProcess(int delayed) {
        Log.i(TAG, "startTripProcess in " + delayed + "ms");
        mTripInitView.setVisibility(View.VISIBLE);
        mTripSuccessView.setVisibility(View.GONE);
        mTripFailView.setVisibility(View.GONE);
        showTripState(STEP_INIT);
        Observable.timer(delayed, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((activity, refCountObserver) -> {
                    // The flag is set when the timer fires rather than when the method is called,
                    // so back pressed during the delay closes without asking.
                    activity.mTripProcessing = true;
                    DeviceManager.getDeviceInfo(activity.mDeviceId, activity.mLivedRef.createOneshotAction1((activity1, info) -> {
                        CurtainDeviceManager.adjustDeviceTrip(TAG, activity1.mDeviceId, CurtainDeviceManager.AdjustTrip.DELETE_TRIP_AND_SIMULATE, activity1.mLivedRef.createOneshotAction1((activity2, result) -> {
                            Log.i(TAG, "adjustDeviceTrip cmd result=" + result);
                            if (result != 0) {
                                activity2.onTripFail();
                            }
                        }));
                    }));
                }));
    }

    private void unRegisterReceiver() {
        // The null check and reset make a second call, or a call after onCreate bailed out, do
        // nothing.
        if (mStateReceiver != null) {
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(mStateReceiver);
            mStateReceiver = null;
        }
    }

    /**
     * Pairs a progress-bar percentage with its label, and showTripState reads both.
     */
    public static final class ProgressStatus {
        int progress;
        String progressText;

        public ProgressStatus(int progress, String progressText) {
            this.progress = progress;
            this.progressText = progressText;
        }
    }
}
