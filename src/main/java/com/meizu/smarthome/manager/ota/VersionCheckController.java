/*
 * Runs the firmware-version check for one device and reports its state to a listener as a summary
 * string, a red-point flag and a check-enabled flag. A check fetches the device's current version
 * and the server's newest version in parallel, joins them, and after at least 300ms passes them
 * through onGetVersionInfo into updateVersionUI, which chooses the state and the summary. OTA
 * start and result events come from a callback registered in the constructor. A result moves the
 * state to waiting for reboot and, unless the manager is a connection-needing GATT manager, polls
 * the version every second for up to ten ticks. The wait ends when a higher version appears or the
 * polling finishes, and an automatic check then follows. clear() drops the listener, cancels the
 * timers and unregisters the callback.
 */
package com.meizu.smarthome.manager.ota;

import android.content.Context;
import android.os.SystemClock;

import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.iot.mesh.connect.channel.DeviceMeshChannel;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.VersionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

public class VersionCheckController {
    private static final String TAG = "SM_VersionCheckController";

    /**
     * mVersionState holds one of these values; updateVersionUI maps each value to the summary text
     * shown by the listener.
     */
    private static final int VERSION_IDLE = 0;
    private static final int VERSION_CHECKING = 1;
    private static final int VERSION_HAS_NEW = 2;
    private static final int VERSION_IS_NEWEST = 3;
    private static final int VERSION_UPDATING = 4;
    private static final int VERSION_SHOW_CURRENT = 5;
    private static final int VERSION_CHECK_FAILED = 6;
    private static final int VERSION_WAIT_REBOOT = 7;

    private final Context mAppContext;

    private final String mDeviceId;
    private final OTAManager mOTAManager;
    private final boolean mNeedConnect;

    private OnCheckVersionListener mListener;

    private String mCurrentVersion = "";
    private OtaInfoBean mNewestVersion;
    private boolean mGetNewVersionFailed;
    private boolean mVersionUpdating;
    private int mVersionState = VERSION_IDLE;
    private boolean mWaitingDeviceReboot;
    /**
     * Kept so that clear() can unregister the exact listener instance that was registered.
     */
    private OTAManager.OnOTAUpdateListener mOTAUpdateCallback;

    /**
     * Only one delay started through timer() is alive at a time: starting the 3s fallback cancels
     * a pending 300ms result delay, and the reverse also holds.
     */
    private Subscription mTimerSub;
    private Subscription mDeviceRootSub;
    private Subscription mChangeToShowCurrentSub;

    /**
     * isGatt, needConnect and gattOTAStrategy choose the OTAManager implementation. OTA events are
     * subscribed at once, so the controller reacts to updates even before any check is made.
     */
    public VersionCheckController(String deviceId, boolean isGatt, boolean needConnect, int gattOTAStrategy) {
        mAppContext = SmartHomeApp.getApp();
        mDeviceId = deviceId;
        mNeedConnect = needConnect;
        mOTAManager = OTAManager.from(needConnect, gattOTAStrategy, isGatt);

        registerOTAUpdating();
    }

    private void cancelDeviceRebootTimer() {
        if (mDeviceRootSub != null) {
            mDeviceRootSub.unsubscribe();
            mDeviceRootSub = null;
        }
    }

    /**
     * Static and backed by a WeakReference, so the manager's registration alone does not keep the
     * controller alive. Once the controller is collected, incoming events are dropped. Only the
     * event type is forwarded; the device id, target version and status are ignored.
     */
    private static OTAManager.OnOTAUpdateListener createOTAUpdateCallback(VersionCheckController controller) {
        WeakReference<VersionCheckController> controllerRef = new WeakReference<>(controller);
        return new OTAManager.OnOTAUpdateListener() {
            @Override
            public void onOTAUpdateResult(String deviceId, String targetVersion, int status) {
                VersionCheckController ctrl = controllerRef.get();
                if (ctrl != null) {
                    ctrl.onOTAUpdateResult();
                }
            }

            @Override
            public void onOTAUpdateStart(String deviceId) {
                VersionCheckController ctrl = controllerRef.get();
                if (ctrl != null) {
                    ctrl.onOTAUpdateStart();
                }
            }
        };
    }

    /**
     * Entered after an OTA result. The check button is disabled until onWaitDeviceRebootEnd
     * re-enables it.
     */
    private void onDeviceReboot() {
        LogUtil.i(TAG, "call onDeviceReboot");
        mVersionState = VERSION_WAIT_REBOOT;
        mWaitingDeviceReboot = true;

        if (mListener != null) {
            mListener.updateCheckEnable(false);
            mListener.updateSummary(mAppContext.getString(R.string.device_reboot));
        }

        // A GATT manager that needs a connection gets no polling timer: the wait flag is cleared
        // at once, and the check runs again when the device reconnects.
        if (mOTAManager instanceof GattOTAManager && mNeedConnect) {
            mWaitingDeviceReboot = false;
            return;
        }

        // The first tick comes after 1s and then one tick each second; take(10) completes the
        // stream after about ten seconds, and onCompleted ends the wait even if no newer version
        // was seen.
        Observable<Long> observable = Observable.interval(1000, 1000, TimeUnit.MILLISECONDS).take(10);
        mDeviceRootSub = observable.observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {
                        onWaitDeviceRebootEnd();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Captured on each tick; while waiting, checks return early, so
                        // mCurrentVersion still holds the version from before the update.
                        final String oldVersion = mCurrentVersion;
                        OTAManager.fetchCurrentVersion(mDeviceId,
                                (code, version) -> checkVersionAfterReboot(oldVersion, code, version));
                    }

                    // Only a successful fetch (code 0) whose version compares strictly higher ends
                    // the wait early. An equal or lower version, or a failed fetch, waits for the
                    // next tick.
                    private void checkVersionAfterReboot(String oldVersion, Integer code, String version) {
                        if (code == 0) {
                            int result = VersionUtil.compare(version, oldVersion);
                            if (result > 0) {
                                onWaitDeviceRebootEnd();
                            }
                        }
                    }
                });
    }

    private void onGetVersionInfo(String version, boolean success, OtaInfoBean bean, boolean manualCheck) {
        LogUtil.i(TAG, "onGetVersionInfo. currentVersion=" + version + ", fetchNewSucceed=" + success + ", newestVersion="
                + (bean != null ? bean.firmwareVersion : null) + ", munual=" + manualCheck);

        mCurrentVersion = version;
        mNewestVersion = bean;
        mGetNewVersionFailed = !success;
        updateVersionUI(manualCheck);
    }

    private void onOTAUpdateResult() {
        setOatStatus(false);
        onDeviceReboot();
    }

    private void onOTAUpdateStart() {
        setOatStatus(true);
        updateVersionUI(false);
    }

    /**
     * Can end the wait early from a version poll; cancelling the interval afterwards stops its
     * onCompleted from running this again.
     */
    private void onWaitDeviceRebootEnd() {
        if (mListener != null) {
            mListener.updateCheckEnable(true);
        }

        // The flag must be cleared before the check, because checkFirmwareVersion returns at once
        // while it is set.
        mWaitingDeviceReboot = false;
        checkFirmwareVersion(false);
        cancelDeviceRebootTimer();
    }

    private void registerOTAUpdating() {
        mOTAUpdateCallback = createOTAUpdateCallback(this);
        mOTAManager.registerUpdateResultCallback(mDeviceId, mOTAUpdateCallback);
    }

    /**
     * Replaces any pending delay held in mTimerSub before scheduling the new one on the main
     * scheduler. Errors are only logged, tagged with the source text.
     */
    private Subscription timer(long delay, String source, Action1<Long> call) {
        if (mTimerSub != null) {
            mTimerSub.unsubscribe();
            mTimerSub = null;
        }

        mTimerSub = Observable.timer(delay, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(call, e -> LogUtil.e(TAG, source + " error : ", e));
        return mTimerSub;
    }

    /**
     * Entry point for a user tap. It does nothing while waiting for a reboot or while a check is
     * already running. In HAS_NEW or UPDATING it re-reports the known versions to the listener
     * instead of checking again; every other state starts a manual check.
     */
    public void checkFirmwareVersion() {
        LogUtil.i(TAG, "call checkFirmwareVersion");
        if (mWaitingDeviceReboot) {
            return;
        }

        LogUtil.i(TAG, "on Click CheckUpdate state: " + mVersionState);
        switch (mVersionState) {
            case VERSION_CHECKING:
                LogUtil.w(TAG, "already in checking");
                return;

            case VERSION_HAS_NEW:
            case VERSION_UPDATING: {
                String currentVersion = mCurrentVersion;
                String newestVersion = mNewestVersion != null ? mNewestVersion.firmwareVersion : null;
                final OnCheckVersionListener listener = mListener;
                if (listener != null) {
                    listener.onGetNewVersion(newestVersion, currentVersion);
                }
                return;
            }

            default: {
                break;
            }
        }

        checkFirmwareVersion(true);
    }

    public void clear() {
        mListener = null;
        if (mTimerSub != null) {
            mTimerSub.unsubscribe();
            mTimerSub = null;
        }

        cancelDeviceRebootTimer();
        mOTAManager.unRegisterUpdateResultCallback(mOTAUpdateCallback);
    }

    public boolean isWaitingDeviceReboot() {
        return mWaitingDeviceReboot;
    }

    /**
     * Only records the flag; the shown state changes at the next updateVersionUI call.
     */
    public void setOatStatus(boolean state) {
        mVersionUpdating = state;
    }

    public void setOnCheckVersionListener(OnCheckVersionListener onCheckVersionListener) {
        mListener = onCheckVersionListener;
    }

    /**
     * Syncs the updating flag from the manager without refreshing the UI.
     */
    public void updateOtaStatus() {
        OTAManager otaManager = mOTAManager;
        if (otaManager != null) {
            boolean status = otaManager.isUpdating(mDeviceId);
            setOatStatus(status);
        }
    }

    /**
     * Updating always wins. If both versions are known, a newer server version gives HAS_NEW;
     * otherwise a manual check gives IS_NEWEST and an automatic one gives SHOW_CURRENT. If the
     * current version is null, the previous state is kept, except that CHECKING returns to IDLE.
     */
    public void updateVersionUI(boolean manualCheck) {
        // Fields are read once into locals, so the state choice and summary below use one
        // consistent snapshot.
        final boolean updating = mVersionUpdating;
        String currentVersion = mCurrentVersion;
        OtaInfoBean newestVersion = mNewestVersion;
        boolean getNewVersionFailed = mGetNewVersionFailed;

        if (updating) {
            mVersionState = VERSION_UPDATING;
        } else {
            String newest = newestVersion != null ? newestVersion.firmwareVersion : null;
            if (newest != null && currentVersion != null) {
                int result = VersionUtil.compare(newest, currentVersion);
                if (result > 0) {
                    mVersionState = VERSION_HAS_NEW;
                } else {
                    mVersionState = manualCheck ? VERSION_IS_NEWEST : VERSION_SHOW_CURRENT;
                }
            } else if (currentVersion != null) {
                if (manualCheck && getNewVersionFailed) {
                    mVersionState = VERSION_CHECK_FAILED;
                } else if (!manualCheck || newestVersion != null) {
                    mVersionState = VERSION_SHOW_CURRENT;
                } else {
                    mVersionState = VERSION_IS_NEWEST;
                }
            } else if (mVersionState == VERSION_CHECKING) {
                mVersionState = VERSION_IDLE;
            }
        }

        int state = mVersionState;
        // IS_NEWEST and CHECK_FAILED are short-lived messages; a 3s timer later switches them to
        // the current-version summary.
        if ((state == VERSION_IS_NEWEST) || (state == VERSION_CHECK_FAILED)) {
            if (mChangeToShowCurrentSub != null) {
                mChangeToShowCurrentSub.unsubscribe();
                mChangeToShowCurrentSub = null;
            }

            // After a short delay, fall back to showing the current version
            mChangeToShowCurrentSub = timer(3000, "ChangeToShowCurrent", s -> {
                // Fields are read again at fire time, because a check may have finished meanwhile.
                // If a newer version, or a bean without a version string, is now known, the state
                // is left unchanged; with no current version, nothing happens.
                mChangeToShowCurrentSub = null;
                OtaInfoBean newestDeferred = mNewestVersion;
                String currentDeferred = mCurrentVersion;
                if (currentDeferred != null) {
                    if (newestDeferred != null) {
                        String newest = newestDeferred.firmwareVersion;
                        if (newest == null || VersionUtil.compare(newest, currentDeferred) > 0) {
                            return;
                        }
                    }

                    mVersionState = VERSION_SHOW_CURRENT;
                    if (mListener != null) {
                        mListener.updateSummary(mAppContext.getString(R.string.current_version_is, mCurrentVersion));
                    }
                }
            });
        }

        String summary = null;
        boolean showRedPoint = false;
        switch (mVersionState) {
            // A newer version lights the red point; only a manual check also pushes both versions
            // to onGetNewVersion, so an automatic check does not prompt the user.
            case VERSION_HAS_NEW:
                summary = null;
                if (newestVersion != null) {
                    summary = mAppContext.getString(R.string.find_new_version);
                    if (manualCheck) {
                        if (mListener != null) {
                            mListener.onGetNewVersion(newestVersion.firmwareVersion, currentVersion);
                        }
                    }
                    showRedPoint = true;
                }
                break;

            case VERSION_IS_NEWEST:
                summary = manualCheck ? mAppContext.getString(R.string.version_is_newest) : mAppContext.getString(R.string.current_version_is, currentVersion);
                break;

            case VERSION_UPDATING:
                summary = mAppContext.getString(R.string.updating);
                break;

            case VERSION_SHOW_CURRENT:
                summary = mAppContext.getString(R.string.current_version_is, currentVersion);
                break;

            case VERSION_CHECK_FAILED:
                summary = mAppContext.getString(R.string.failed_to_get_version_info);
                break;

            case VERSION_WAIT_REBOOT:
                summary = mAppContext.getString(R.string.device_reboot);
                break;

            default:
                summary = mAppContext.getString(R.string.check_update);
                break;
        }

        if (mListener != null) {
            mListener.showRedPoint(showRedPoint);
            mListener.updateSummary(summary);
        }
    }

    /**
     * Without a device id nothing happens. Otherwise a pending fallback to the current-version
     * summary is cancelled first, so that it cannot overwrite the CHECKING state set next.
     */
    public void checkFirmwareVersion(boolean manualCheck) {
        LogUtil.i(TAG, "call checkFirmwareVersion: " + manualCheck);
        if (mWaitingDeviceReboot) {
            return;
        }

        if (mDeviceId != null) {
            if (mChangeToShowCurrentSub != null) {
                mChangeToShowCurrentSub.unsubscribe();
                mChangeToShowCurrentSub = null;
            }

            mVersionState = VERSION_CHECKING;
            if (mListener != null) {
                mListener.showRedPoint(false);
                mListener.updateSummary(mAppContext.getString(R.string.checking_update));
            }

            checkFirmwareVersion(mDeviceId, manualCheck);
        }
    }

    /**
     * result holds the two outcome codes (current, then newest) and values holds the version
     * string and the OtaInfoBean. Each callback fills its own slot and calls action, which
     * proceeds only once both codes are non-null.
     */
    private void checkFirmwareVersion(String deviceId, boolean manualCheck) {
        LogUtil.d(TAG, "checkFirmwareVersion: manual = " + manualCheck);
        long startTime = SystemClock.elapsedRealtime();

        Integer[] result = new Integer[2];
        Object[] values = new Object[2];

        // Runs once both the current and the newest version have arrived, keeping at least 300ms since the start
        Action0 action = () -> {
            if (result[0] != null && result[1] != null) {
                // The delay keeps at least 300ms between the start of the check and the result.
                // For example, if both arrive after 120ms, the delay is 180ms; if the later one
                // arrives after 450ms, the delay is 0.
                timer(Math.max(0, 300L - (SystemClock.elapsedRealtime() - startTime)), "checkFirmwareVersion",
                        tick -> onGetVersionInfo((String) values[0], result[1] == 0, (OtaInfoBean) values[1], manualCheck));
            }
        };

        if (mNeedConnect) {
            DeviceManager.getDeviceInfo(mDeviceId, info -> {
                LogUtil.d(TAG, "status:" + info);
                // Without device info or its status, the current-version slot stays empty, so this
                // check delivers no result.
                if (info != null && info.status != null) {
                    // A manual check on a device that is not a switch reads the version over the
                    // mesh and writes it back into the cached status; other cases use the cached
                    // version directly.
                    if (!DeviceCategoryManager.isSwitch(info.deviceModel) && manualCheck) {
                        LogUtil.d(TAG, "获取单蓝牙设备版本号");
                        DeviceMeshChannel.getDeviceVersion(new IInfoCallback() {
                            @Override
                            public void onGetDeviceVersion(String version) {
                                LogUtil.d(TAG, "单蓝牙设备版本号: " + version);
                                result[0] = 0;
                                values[0] = version;
                                info.status.version = version;
                                action.call();
                            }
                        });
                    } else {
                        LogUtil.i(TAG, "使用缓存版本号：" + info.status.version);
                        result[0] = 0;
                        values[0] = info.status.version;
                        action.call();
                    }
                }
            });
        } else {
            // Without a needed connection, a failed fetch falls back to getCurrentVersion. Its
            // code and version are stored as they are, even when that code is non-zero.
            OTAManager.fetchCurrentVersion(deviceId, (code, version) -> {
                if (code == 0) {
                    result[0] = code;
                    values[0] = version;
                    action.call();
                } else {
                    OTAManager.getCurrentVersion(deviceId, (innerCode, innerVersion, bean) -> {
                        result[0] = innerCode;
                        values[0] = innerVersion;
                        action.call();
                    });
                }
            });
        }

        // Runs in parallel with the current-version request. The boolean tells the fetch whether
        // this controller's manager is a SingleOTAManager.
        OTAManager.fetchNewestVersion(deviceId, mOTAManager instanceof SingleOTAManager, (code, bean) -> {
            LogUtil.i(TAG, "fetchNewestVersion result : " + bean);
            result[1] = code;
            values[1] = bean;
            action.call();
        });
    }

    /**
     * Callbacks through which the controller drives the version UI; all of them are skipped while
     * no listener is set.
     */
    public interface OnCheckVersionListener {
        void onGetNewVersion(String serverVersion, String version);

        void showRedPoint(boolean isShow);

        void updateCheckEnable(boolean enable);

        void updateSummary(String version);
    }
}
