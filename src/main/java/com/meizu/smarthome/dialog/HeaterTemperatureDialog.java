/*
 * Shows a dialog whose seek bar sets a heater's automatic target temperature, sends each pick to
 * the device and reports the outcome to the caller once. show() builds an instance, and
 * onCreateDialog() starts an async device-info load, builds the dialog, and later fills the bar
 * and title through onGetDeviceInfo. Drags go through setTemperature() into a RepeatTaskQueue, and
 * each result reaches onSetTemperatureResult(). If the result is an error and the finger is up, a
 * toast is shown after a 500 ms delay and the bar snaps back to the last confirmed value. Async
 * callbacks are created through mLivedRef, which the dismiss listener clears.
 */
package com.meizu.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.ErrorResource;
import com.meizu.smarthome.manager.HeaterDeviceManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.RepeatTaskQueue;
import com.meizu.smarthome.util.WorkerScheduler;

import flyme.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Action2;

@SuppressLint("LogNotTimber")
public final class HeaterTemperatureDialog {

    /**
     * First argument of the callback: the device's temperature was never changed successfully in
     * this dialog.
     */
    public static final int RESULT_UNCHANGED = 0;
    /**
     * First argument of the callback: at least one set, or a reset to default, succeeded.
     */
    public static final int RESULT_NEW = 1;

    public static final String TAG = "SM_HeaterTemperatureDialog";
    /**
     * Value the negative button restores. With the 30 offset it sits at progress 7 of the 0..15
     * bar.
     */
    private static final int DEFAULT_TEMPERATURE = 37;

    /**
     * The returned dialog is already showing. The callback gets (result, temperature) once, from
     * either Done or dismissal, whichever comes first.
     */
    public static Dialog show(
        Context context, String deviceId,
        Action2<Integer, Integer> callback
    ) {
        HeaterTemperatureDialog impl = new HeaterTemperatureDialog(
            context, deviceId, callback
        );
        return impl.onCreateDialog();
    }

    private final Context mContext;
    private final String mDeviceId;
    private final Action2<Integer, Integer> mCallback;

    private final LivedRef<HeaterTemperatureDialog> mLivedRef =
        new LivedRef<>(this);
    
    /**
     * Done is normally followed by a dismissal, and both listeners report. getAndSet lets only the
     * first one call mCallback.
     */
    private final AtomicBoolean mResultSent = new AtomicBoolean(false);

    private WeakReference<AlertDialog> mDialogRef;
    private HeaterDeviceStatus mDeviceStatus;
    private DeviceInfo mDeviceInfo;

    private AppCompatSeekBar mSeekBar;
    private TextView mTvTitle;

    /**
     * While true, error toasts are not scheduled by results; onStopTrackingTouch schedules them on
     * release instead.
     */
    private boolean mTouchingBar;
    /**
     * Null while a set is pending, because setTemperature() clears it. Otherwise it holds the code
     * of the latest set result, which is read when the finger lifts.
     */
    private Integer mLastSetResult;

    private Toast mErrorToast;
    private Subscription mToastErrorRun;

    /**
     * Latest temperature, either loaded or picked by the user. It is updated before the set result
     * arrives, so a failed pick can still be reported.
     */
    private int mNewValue;
    /**
     * Never reset to false once a set or reset succeeds.
     */
    private boolean mChanged;

    @Nullable
    private RepeatTaskQueue<Integer> mCommandQueue;

    private HeaterTemperatureDialog(
        Context context, String deviceId,
        Action2<Integer, Integer> callback
    ) {
        mContext = context;
        mDeviceId = deviceId;
        mCallback = callback;
    }

    @MainThread
    private void callbackOfSetAutoTemperature(int code) {
        // Failure only shows a toast. Success reloads the device info, so the bar and title show
        // the value the device now holds.
        if (code != 0) {
            showErrorTip(code);
        }
        else {
            // Reload device info to refresh the shown temperature.
            mChanged = true;
            long start = SystemClock.elapsedRealtime();

            Action1<DeviceInfo> done = mLivedRef.createOneshotAction1(
                (impl, info) -> {
                    long cost = SystemClock.elapsedRealtime() - start;
                    Log.i(TAG, "getDeviceInfoAsync done. cost=" + cost);
                    impl.onGetDeviceInfo(info);
                }
            );
            DeviceManager.getDeviceInfo(mDeviceId, done);
        }
    }

    @MainThread
    private void delayToastError(int code) {
        // Any pending toast is cancelled first, so code 0 (success) just cancels. A new error
        // replaces an older scheduled one rather than stacking.
        removeToastError();
        if (code != 0) {
            Log.i(TAG, "delayToastError start");
            Action1<Long> done = mLivedRef.createOneshotAction1(
                (impl, interval) -> {
                    Log.i(TAG, "delayToastError do");
                    impl.onToastError(code);
                }
            );
            mToastErrorRun = Observable.timer(
                500, TimeUnit.MILLISECONDS,
                WorkerScheduler.AndroidMain.GET
            ).subscribe(done);
        }
    }

    @MainThread
    private static int getProgressMax() {
        // 15 steps give temperatures 30..45 through progressToTemperature().
        return 15;
    }

    @MainThread
    private Dialog onCreateDialog() {
        long start = SystemClock.elapsedRealtime();
        Action1<DeviceInfo> onSuccess = mLivedRef.createOneshotAction1(
            (impl, info) -> {
                long cost = SystemClock.elapsedRealtime() - start;
                Log.i(TAG, "getDeviceInfoAsync done. cost=" + cost);
                impl.onGetDeviceInfo(info);
            }
        );
        // Requested before the views exist. onGetDeviceInfo null-checks every view, so the load
        // can finish in any order relative to the setup below.
        DeviceManager.getDeviceInfo(mDeviceId, onSuccess);
        View contentView = LayoutInflater
            .from(mContext)
            .inflate(R.layout.dialog_edit_heater_temperature, null);

        mSeekBar = contentView.findViewById(R.id.seekbar_bright);
        mTvTitle = contentView.findViewById(R.id.tv_title);

        mSeekBar.setMax(getProgressMax());
        mSeekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(
                    SeekBar seekBar, int progress, boolean fromUser
                ) {
                    HeaterDeviceStatus status = mDeviceStatus;
                    TextView tvTitle = mTvTitle;
                    // The check skips progress set by code (onGetDeviceInfo, onToastError), so
                    // those never resend. It also blocks sends until the device status has loaded.
                    if (status == null || !fromUser) {
                        return;
                    }
                    int temperature = progressToTemperature(progress);
                    Log.i(TAG, "onProgressChanged. temperature=" + temperature
                        + " for {deviceId=" + mDeviceId + "}");
                    
                    if (tvTitle != null) {
                        Resources res = tvTitle.getResources();
                        String text = res.getString(
                            R.string.target_temperature,
                            String.valueOf(temperature)
                        );
                        tvTitle.setText(text);
                    }

                    AlertDialog dialog = mDialogRef != null ? mDialogRef.get() : null;
                    if (dialog != null) {
                        Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        // Reset to default is pointless at 37, so the button is disabled there.
                        btn.setEnabled(DEFAULT_TEMPERATURE != temperature);
                    }
                    setTemperature(temperature);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    Log.i(TAG, "onStartTrackingTouch");
                    mTouchingBar = true;
                    removeToastError();
                }

                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    Log.i(TAG, "onStopTrackingTouch");
                    mTouchingBar = false;
                    // If a result arrived during the drag, its toast is scheduled now. If a set is
                    // still pending (null), onSetTemperatureResult schedules it, since
                    // mTouchingBar is false again.
                    Integer last = mLastSetResult;
                    if (last != null) {
                        delayToastError(last);
                    }
                }
            }
        );

        AlertDialog dialog = new AlertDialog
            .Builder(mContext, R.style.AppAlertDialog)
            .setNegativeButton(null, null)
            .setPositiveButton(null, null)
            .setOnDismissListener(
                (DialogInterface di) -> {
                    // Clearing mLivedRef here comes before the result check, so it runs on every
                    // dismissal.
                    mLivedRef.clear();
                    if (!mResultSent.getAndSet(true)) {
                        Log.i(TAG, "onDismissListener");
                        int result = mChanged
                            ? RESULT_NEW : RESULT_UNCHANGED;
                        mCallback.call(result, mNewValue);
                    }
                }
            )
            .setPositiveButton(
                R.string.done,
                (DialogInterface di, int which) -> {
                    Log.i(TAG, "onPositiveButton click");
                    if (!mResultSent.getAndSet(true)) {
                        int result = mChanged
                            ? RESULT_NEW : RESULT_UNCHANGED;
                        mCallback.call(result, mNewValue);
                    }
                }
            )
            .setNegativeButton(
                R.string.reset_to_default,
                (DialogInterface di, int which) -> {
                    // Replaced by the click listener set in overrideNegativeButton.
                    Log.i(TAG, "onNegativeButton click. Should not reach here");
                }
            )
            .setView(contentView)
            .show();

        // Cache for update.
        mDialogRef = new WeakReference<>(dialog);

        // Override negative to not dismiss.
        overrideNegativeButton(contentView, this);

        return dialog;
    }

    @MainThread
    private void onGetDeviceInfo(@Nullable DeviceInfo info) {
        // A missing result or a non-heater status leaves the dialog unchanged, so the bar stays
        // disabled through the status check in onProgressChanged.
        if (info == null || !(info.status instanceof HeaterDeviceStatus)) {
            return;
        }
        HeaterDeviceStatus status = (HeaterDeviceStatus) info.status;
        mDeviceStatus = status;
        mDeviceInfo = info;

        int temperature = status.autoTemperature;
        int progress = temperatureToProgress(temperature);
        // The loaded value becomes the reported value, so closing without changes returns the
        // device's current temperature.
        mNewValue = temperature;

        ProgressBar seekBar = mSeekBar;
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }

        TextView tvTitle = mTvTitle;
        if (tvTitle != null) {
            String text = tvTitle.getResources().getString(
                R.string.target_temperature, String.valueOf(temperature)
            );
            tvTitle.setText(text);
        }

        AlertDialog dialog = mDialogRef != null
            ? mDialogRef.get() : null;
        if (dialog != null) {
            Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btn.setEnabled(DEFAULT_TEMPERATURE != temperature);
        }
    }

    @MainThread
    private void onNegativeButtonClick() {
        // Queued drag values are dropped, so a set queued earlier cannot land after the reset.
        if (mCommandQueue != null) {
            mCommandQueue.clear();
        }
        int temperature = DEFAULT_TEMPERATURE;
        Action1<Integer> done = mLivedRef.createOneshotAction1(
            (impl, value) -> impl.callbackOfSetAutoTemperature(value)
        );
        // On success, callbackOfSetAutoTemperature reloads the info, which moves the bar to 37
        // without resending because fromUser is false.
        HeaterDeviceManager.setTemperatureOfAuto(
            TAG, mDeviceId, temperature, done
        );
    }

    @MainThread
    private void onSetTemperatureResult(int temperature, int code, long cost) {
        // Kept for onStopTrackingTouch, which reads it when the finger lifts mid-request.
        mLastSetResult = code;
        if (code != 0) {
            Log.w(TAG, "onSetTemperature failed: " + code
            + ", cost=" + cost + ". For {deviceId=" + mDeviceId + "}");
        }
        else {
            mChanged = true;
            HeaterDeviceStatus status = mDeviceStatus;
            if (status != null) {
                // Updating the cached status gives onToastError the last confirmed value to fall
                // back to.
                status.autoTemperature = temperature;
            }
            Log.i(TAG, "Succeed onSetTemperature to " + temperature
            + ", cost=" + cost + ". For {deviceId=" + mDeviceId + "}");
        }
        // While dragging, the toast is deferred so it does not flash under the finger.
        if (!mTouchingBar) {
            delayToastError(code);
        }
    }

    @MainThread
    private void onToastError(int code) {
        showErrorTip(code);
        HeaterDeviceStatus status = mDeviceStatus;
        // -1 marks a status that has not loaded yet. Real values are never below 30, so the check
        // rejects only that case.
        int temperature = status != null
            ? status.autoTemperature : -1;
        if (temperature < 0) {
            Log.w(TAG, "Reset temperature failed.");
            return;
        }
        int progress = temperatureToProgress(temperature);
        Log.w(TAG, "Reset temperature succeed. To: " + temperature);

        ProgressBar seekBar = mSeekBar;
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }

        TextView tvTitle = mTvTitle;
        if (tvTitle != null) {
            String text = tvTitle.getResources().getString(
                R.string.target_temperature, String.valueOf(temperature)
            );
            tvTitle.setText(text);
        }
    }

    @MainThread
    private static void overrideNegativeButton(
        View anyChildInDialog,
        HeaterTemperatureDialog impl
    ) {
        // A weak reference keeps the posted runnable from holding the helper alive.
        WeakReference<HeaterTemperatureDialog> ref = new WeakReference<>(impl);
        Runnable runnable = () -> {
            HeaterTemperatureDialog helper = ref.get();
            AlertDialog dialog = helper != null ? helper.mDialogRef.get() : null;
            Button button = dialog != null ? dialog
                .getButton(DialogInterface.BUTTON_NEGATIVE) : null;
            if (button != null) {
                button.setOnClickListener(
                    (View v) -> helper.onNegativeButtonClick()
                );
            }
        };
        // The dialog's buttons exist only after show(), so the lookup is posted to a later
        // main-loop pass. Replacing the button's click listener there keeps a click from
        // dismissing the dialog.
        anyChildInDialog.post(runnable);
    }

    @MainThread
    private static int progressToTemperature(int progress) {
        // Progress 0..15 maps to 30..45 °C; for example, progress 7 gives 37.
        return progress + 30;
    }

    @MainThread
    private void removeToastError() {
        Subscription runnable = mToastErrorRun;
        mToastErrorRun = null;
        if (runnable != null) {
            runnable.unsubscribe();
        }
    }

    @MainThread
    private void setTemperature(int temperature) {
        if (mCommandQueue == null) {
            // Created lazily on the first user drag, then reused for the dialog's lifetime.
            mCommandQueue = new RepeatTaskQueue<Integer>(500) {
                @Override
                protected void onExecute(
                    Integer newValue, @Nullable Integer oldValue
                ) {
                    // A value equal to the one executed before is skipped. For example, dragging
                    // 40→41→40 quickly may leave 40 as both new and old, sending nothing.
                    if (newValue == null || newValue.equals(oldValue)) {
                        return; // Ignore to re-execute.
                    }
                    int nv = newValue;
                    long startTime = SystemClock.elapsedRealtime();
                    // nv and startTime are captured per command, so each result reports its own
                    // temperature and duration.
                    HeaterDeviceManager.setTemperatureOfAuto(
                        TAG, mDeviceId, nv,
                        mLivedRef.createOneshotAction1(
                            (impl, code) -> {
                                long cost = SystemClock.elapsedRealtime()
                                    - startTime;
                                impl.onSetTemperatureResult(nv, code, cost);
                            }
                        )
                    );
                }
            };
        }
        // Clearing it stops a release from toasting the result of an earlier set.
        mLastSetResult = null;
        mNewValue = temperature;
        mCommandQueue.add(temperature);
    }

    @MainThread
    private void showErrorTip(int code) {
        Context context = mContext;
        Toast toast = mErrorToast;
        // The previous toast is cancelled so errors never queue up on screen.
        if (toast != null) {
            toast.cancel();
            mErrorToast = null;
        }
        // Network.
        boolean isConnected = NetWorkUtil
            .isNetworkAvailable(context.getApplicationContext());
        // When offline, the no-internet message replaces the device-specific error for the code.
        @StringRes
        int msgId = isConnected ? ErrorResource
            .getDeviceErrorMessage(code) : R.string.operate_error_no_internet;
        toast = Toast.makeText(context, msgId, Toast.LENGTH_LONG);
        toast.show();
        mErrorToast = toast;
    }

    @MainThread
    private static int temperatureToProgress(int temperature) {
        // Inverse of progressToTemperature(); for example, 37 gives progress 7.
        return temperature - 30;
    }
}
