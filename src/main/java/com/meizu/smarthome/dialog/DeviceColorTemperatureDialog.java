/*
 * Shows a dialog with a seek bar that adjusts the colour temperature of one gear of a device. It
 * sends each new value to the device as the bar moves and reports the outcome once, when the
 * dialog closes. On start it asks DeviceManager for the device info; onGetDeviceInfo then fills in
 * the status, the config and the bar's starting position. Until that arrives, bar moves are
 * ignored. Each move goes through setTemperature into a RepeatTaskQueue, which calls
 * LightDeviceManager. The reply lands in onSetTemperatureResult, which can schedule a delayed
 * error toast. That toast also snaps the bar back to the device's stored gear value. Asynchronous
 * replies are routed through mLivedRef, which is cleared on dismiss.
 */
package com.meizu.smarthome.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.ErrorResource;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.report.DeviceControlAction;
import com.meizu.smarthome.report.Reporter;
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
import rx.functions.Action2;

public final class DeviceColorTemperatureDialog {

    private final Context mContext;

    private final String mDeviceId;

    /**
     * Index into both status.temperatureGears and config.getDefaultGears().
     */
    private final int mGearIndex;

    /**
     * Starting temperature on the 0-100 scale. It is divided by 5 for the coarse bar and mapped
     * onto min..max for display.
     */
    private final int mCurTempature;

    private final boolean mIsCurrentIndex;

    private final Action2<Integer, Integer> mCallback;

    /**
     * Set by whichever of dismiss, Done or reset reports first, so mCallback runs only once.
     */
    private final AtomicBoolean mResultSent = new AtomicBoolean(false);

    private final LivedRef<DeviceColorTemperatureDialog> mLivedRef = new LivedRef<>(this);

    private DeviceInfo mDeviceInfo;

    private DeviceStatus mDeviceStatus;

    private DeviceConfigBean mDeviceConfig;

    private RepeatTaskQueue<Integer> mCommandQueue;

    /**
     * Null while a newly queued value has no reply yet; otherwise the error code of the last
     * reply, where 0 means success.
     */
    private Integer mLastSetResult;

    /**
     * Last value handed to setTemperature, on the 0-100 scale. It is reported with RESULT_NEW even
     * if the device has not yet confirmed it.
     */
    private int mNewValue;

    /**
     * While true, error toasts are held back until the finger lifts.
     */
    private boolean mTouchingBar;

    /**
     * Becomes true after any successful set and is never reset. One success is therefore enough
     * for RESULT_NEW.
     */
    private boolean mChanged;

    private WeakReference<AlertDialog> mDialogRef;

    /**
     * Pending 500 ms timer that will show the error toast; null when none is pending.
     */
    private Subscription mToastErrorRun;

    private Toast mErrorToast;

    // seek bar runs 0-20, each step is 5 units of temperature
    private boolean mAdjustSeekUnit;

    private AppCompatSeekBar mSeekBar;

    private TextView mTvTemp;

    public static final int RESULT_UNKNOWN = -1;
    public static final int RESULT_UNCHANGED = 0;
    public static final int RESULT_NEW = 1;
    public static final int RESULT_RESET_DEFAULT = 2;
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_COLOR_INDEX = "color_index";

    public static final String TAG = "SM_DeviceColorTemperatureDialog";

    private DeviceColorTemperatureDialog(Context context, String deviceId, int gearIndex
        , int curTemperature, boolean isCurrentIndex, Action2<Integer, Integer> callback) {
        mContext = context;
        mDeviceId = deviceId;
        mGearIndex = gearIndex;
        mCurTempature = curTemperature;
        mIsCurrentIndex = isCurrentIndex;
        mCallback = callback;
    }

    /**
     * The callback receives one of the RESULT_ codes plus the last requested value, which is 0 for
     * RESULT_RESET_DEFAULT.
     */
    public static Dialog show(Context context, String deviceId, int gearIndex
        , int curTemperature, boolean isCurrentIndex, Action2<Integer, Integer> callback) {
        DeviceColorTemperatureDialog dialog = new DeviceColorTemperatureDialog(
            context, deviceId, gearIndex, curTemperature, isCurrentIndex, callback);
        return dialog.onCreateDialog();
    }

    /**
     * Any earlier pending toast is cancelled first. Code 0 (success) therefore just clears a stale
     * error, and no new toast is scheduled.
     */
    private void delayToastError(final int errCode) {
        removeToastError();
        if (errCode != 0) {
            Log.i(TAG, "delayToastError start");
            mToastErrorRun = Observable.timer(500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((dialog, aLong) -> {
                    Log.i(TAG, "delayToastError do");
                    dialog.onToastError(errCode);
                }));
        }
    }

    private Dialog onCreateDialog() {
        final long getInfoTime = android.os.SystemClock.elapsedRealtime();

        //trigger deviceInfo update
        DeviceManager.getDeviceInfo(mDeviceId,
            mLivedRef.createOneshotAction1((dialog, deviceInfo) -> {
                Log.i(TAG, "getDeviceInfoAsync done. cost=" + (SystemClock.elapsedRealtime() - getInfoTime));
                dialog.onGetDeviceInfo(deviceInfo, DeviceConfigLoader.getByDeviceInfo(deviceInfo));
            }));

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_device_color_temperature, null);
        mSeekBar = contentView.findViewById(R.id.seekbar_bright);
        mTvTemp = contentView.findViewById(R.id.tv_temperature);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fields are copied into locals because they are filled in later by
                // onGetDeviceInfo. Until then status and config are null and user moves are
                // ignored.
                DeviceStatus status = mDeviceStatus;
                DeviceConfigBean config = mDeviceConfig;
                TextView tvTemperature = mTvTemp;
                if (status != null && config != null && fromUser) {
                    // On the coarse bar, for example, progress 8 sends 40, and with a
                    // minTemperature of 2700 and a maxTemperature of 6500 it displays 2700 +
                    // 3800*8/20 = 4220. The fine bar sends progress 40 as is and displays 2700 +
                    // 3800*40/100 = 4220.
                    final int progressRspTemp = mAdjustSeekUnit ? (progress * 5) : progress;//real response temp
                    final int progressTemp = mAdjustSeekUnit ?
                        (config.minTemperature + (config.maxTemperature - config.minTemperature)
                            * progress / 20) :
                        (config.minTemperature + (config.maxTemperature - config.minTemperature)
                            * progress / 100);
                    Log.i(TAG, "onProgressChanged. progress=" + progress + ", temperature=" + progressRspTemp + " for {deviceId=" + mDeviceId+ ", gearIndex=" + mGearIndex + "}");
                    if (tvTemperature != null) {
                        tvTemperature.setText(tvTemperature.getResources().getString(R.string.adjust_color_temperature_title,String.valueOf(progressTemp)));
                    }

                    AlertDialog dialog = (mDialogRef != null) ? mDialogRef.get() : null;
                    if (dialog != null) {
                        // Reset is enabled only while the sent value differs from the gear's
                        // default.
                        int defaultTemp = config.getDefaultGears()[mGearIndex];
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(defaultTemp != progressRspTemp);
                    }
                    setTemperature(progressRspTemp);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "onStartTrackingTouch");

                mTouchingBar = true;
                // A new drag hides any error that is still waiting to be shown.
                removeToastError();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "onStopTrackingTouch");

                mTouchingBar = false;
                // A null value means the last value sent has no reply yet. onSetTemperatureResult
                // will then schedule the toast itself, since the bar is no longer touched.
                if (mLastSetResult != null) {
                    delayToastError(mLastSetResult);
                }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.AppAlertDialog)
            .setNegativeButton(null, null)
            .setPositiveButton(null, null)
            .setOnDismissListener(dialog1 -> {
                // Cleared before reporting so that replies arriving after close no longer reach
                // this instance.
                mLivedRef.clear();

                if (!mResultSent.getAndSet(true)) {
                    Log.i(TAG, "onDismissListener");
                    int result;
                    // RESULT_UNKNOWN means the device config never loaded. RESULT_UNCHANGED means
                    // it loaded but no set succeeded.
                    if (mChanged) {
                        result = RESULT_NEW;
                    } else if (mDeviceConfig != null) {
                        result = RESULT_UNCHANGED;
                    } else {
                        result = RESULT_UNKNOWN;
                    }
                    mCallback.call(result, mNewValue);
                }
            })
            .setPositiveButton(R.string.done, (dialog12, which) -> {
                Log.i(TAG, "onPositiveButton click");
                // Same decision as on dismiss. The guard keeps the dismiss that follows this click
                // from reporting a second time.
                if (!mResultSent.getAndSet(true)) {
                    int result;
                    if (mChanged) {
                        result = RESULT_NEW;
                    } else if (mDeviceConfig != null) {
                        result = RESULT_UNCHANGED;
                    } else {
                        result = RESULT_UNKNOWN;
                    }
                    mCallback.call(result, mNewValue);
                }
            })
            .setNegativeButton(R.string.reset_to_default, (dialog15, which) -> {
                Log.i(TAG, "onNegativeButton click");

                if (!mResultSent.getAndSet(true)) {
                    // The value is always 0 here; the caller is expected to apply the gear's
                    // default itself.
                    mCallback.call(RESULT_RESET_DEFAULT,0);
                }
            })
            .setView(contentView)
            .show();

        // Held weakly. Until this runs, the bar and info callbacks skip the reset-button update.
        mDialogRef = new WeakReference<>(dialog);
        return dialog;
    }

    private void onGetDeviceInfo(DeviceInfo info, DeviceConfigBean config) {
        // A gear index beyond the device's gear list, or missing info, status or config, leaves
        // the dialog inert: the fields stay null, so the bar does nothing.
        if (null != info && info.status != null && config != null && mGearIndex < info.status.temperatureGears.length) {
            mDeviceStatus = info.status;
            mDeviceInfo = info;
            mDeviceConfig = config;

            final int progressTemp = mCurTempature;
            int defaultTemp = config.getDefaultGears()[mGearIndex];
            mNewValue = progressTemp;
            if (mSeekBar != null) {
                // these devices use a coarser seek bar scale
                if ("22Z1".equals(info.iotName) ||
                    "e4z3".equals(info.iotName)) {
                    mAdjustSeekUnit = true;
                    mSeekBar.setMax(20);//0-100 fix to 0-20
                    // Integer division drops the remainder, so a start value of 42 sits at step 8,
                    // which is 40.
                    mSeekBar.setProgress(progressTemp / 5);
                } else {
                    mSeekBar.setProgress(progressTemp);
                }
            }
            // The label is always mapped on the 0-100 scale, because mCurTempature is on that
            // scale whichever bar is in use.
            if (mTvTemp != null) {
                int progressTemp2 = config.minTemperature + (config.maxTemperature - config.minTemperature)
                    * progressTemp / 100;
                mTvTemp.setText(mTvTemp.getResources().getString(R.string.adjust_color_temperature_title,String.valueOf(progressTemp2)));
            }

            AlertDialog dialog = (mDialogRef != null) ? mDialogRef.get() : null;
            if (dialog != null) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(defaultTemp != progressTemp);
            }
        }
    }

    private void onSetTemperatureResult(int defaultTemperature, int errCode, long cost) {
        // Stored so that onStopTrackingTouch can show the error later if the finger was down when
        // the reply came.
        mLastSetResult = errCode;

        if (errCode != 0) {
            Log.w(TAG, "setDeviceTemperatureGearAndTemperature failed: " + errCode + ", cost=" + cost + ". For {deviceId="
                + mDeviceId + ", gearIndex=" + mGearIndex + "}");
        } else {
            mChanged = true;
            Log.i(TAG, "Succeed setDeviceTemperatureGearAndTemperature to " + defaultTemperature + ", cost=" + cost + ". For {deviceId="
                + mDeviceId + ", gearIndex=" + mGearIndex + "}");
        }

        // While dragging, the toast is deferred; onStopTrackingTouch schedules it from
        // mLastSetResult.
        if (!mTouchingBar) {
            delayToastError(errCode);
        }
    }

    /**
     * Runs 500 ms after a failed reply. It shows the error and puts the bar and label back to the
     * gear value held in mDeviceStatus.
     */
    private void onToastError(final int errCode) {
        showErrorTip(errCode);

        //set the last valid temperature
        DeviceStatus deviceStatus = mDeviceStatus;
        DeviceConfigBean deviceConfig = mDeviceConfig;
        int gearIndex = mGearIndex;
        int last = -1;
        if (deviceStatus != null && deviceConfig != null && gearIndex >= 0
            && gearIndex < deviceStatus.temperatureGears.length) {
            last = deviceStatus.temperatureGears[gearIndex];
        }
        // A negative value stands for no stored value, or a status or config that was never
        // loaded; the bar is left where the user put it.
        if (last < 0) {
            Log.w(TAG, "Reset temperature failed.");
            return;
        }
        Log.w(TAG, "Reset temperature succeed. To: " + last);
        SeekBar seekBar = mSeekBar;
        if (seekBar != null) {
            // The coarse bar takes the value divided by 5, so a stored 40 becomes step 8.
            seekBar.setProgress(mAdjustSeekUnit ? last / 5 : last);
        }
        if (mTvTemp != null) {
            final int progressTemp2 = deviceConfig.minTemperature + (deviceConfig.maxTemperature - deviceConfig
                .minTemperature) * last / 100;
            mTvTemp.setText(mTvTemp.getResources().getString(R.string.adjust_color_temperature_title, String.valueOf(progressTemp2)));
        }
    }

    private void removeToastError() {
        // The field is cleared before unsubscribing, so the field never points at a cancelled
        // timer.
        Subscription s = mToastErrorRun;
        mToastErrorRun = null;
        if (s != null) {
            s.unsubscribe();
        }
    }

    private void setTemperature(final int defaultTemperature) {
        // The queue is built on the first move and reused for the rest of the dialog's life.
        if (mCommandQueue == null) {
            final WeakReference<DeviceColorTemperatureDialog> ref = new WeakReference<>(this);
            mCommandQueue = new RepeatTaskQueue<Integer>(500, 900) {
                private static void reportSetResult(long startTime, int defaultTemperature,
                    DeviceColorTemperatureDialog dialog, Integer errCode) {
                    final long cost = android.os.SystemClock.elapsedRealtime() - startTime;
                    dialog.onSetTemperatureResult(defaultTemperature, errCode, cost);
                }

                @Override
                protected void onExecute(Integer data, Integer lastData) {
                    // A value equal to the one sent just before is skipped, so the device is not
                    // asked twice in a row for the same value.
                    if (data != null && !data.equals(lastData)) {
                        int defaultTemperature = data;
                        long startTime = SystemClock.elapsedRealtime();
                        Reporter.onActionDeviceControl(mDeviceInfo != null ? mDeviceInfo.iotName : "unknown", DeviceControlAction.TEMPERATURE);
                        LightDeviceManager.setDeviceGearAndTemperature("SM_BaseControlLogic",
                            mDeviceId, mGearIndex, defaultTemperature, DeviceManager.isNeedConnect(mDeviceInfo),
                            mLivedRef.createOneshotAction1((deviceColorTemperatureDialog, errCode) -> reportSetResult(startTime, defaultTemperature,
                                deviceColorTemperatureDialog, errCode)));
                    }
                }
            };
        }
        // Clears the previous reply so that lifting the finger before the new one arrives does not
        // toast an error that is now out of date.
        mLastSetResult = null;
        mNewValue = defaultTemperature;
        mCommandQueue.add(defaultTemperature);
    }

    private void showErrorTip(int errCode) {
        // The previous toast is cancelled so that repeated failures show one message, not a stack.
        if (mErrorToast != null) {
            mErrorToast.cancel();
            mErrorToast = null;
        }
        // With no network, a generic no-internet message replaces the device-specific text for the
        // error code.
        final int text = NetWorkUtil.isNetworkAvailable(mContext.getApplicationContext())
            ?
            ErrorResource.getDeviceErrorMessage(errCode) :
            R.string.operate_error_no_internet;
        mErrorToast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        mErrorToast.show();
    }
}
