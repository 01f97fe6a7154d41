/*
 * Sends commands to smart curtains through CurtainNetRequest and mirrors each accepted command in
 * the device's cached CurtainDeviceStatus. Every public command first needs a saved account token,
 * then looks up the device through runSingleThreaded. It sends the request on WorkerScheduler.IO
 * and handles the reply on WorkerScheduler.IOSingle, passing the caller an integer code (0 on
 * success) through runOnMain and broadcasting DEVICE_STATUS_CHANGED on success. State, progress
 * and trip-adjust commands then start a per-device polling loop that fetches status until the
 * curtain reports STOP or a timeout fires, broadcasting each step and the end. Full-travel runs
 * seen by that loop are averaged into a learned running time in SharedUtil, which also keeps the
 * open style and the timing settings.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.meizu.smarthome.bean.CurtainTimingBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotCommandResult;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.CurtainNetRequest;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Action2;

@SuppressLint("LogNotTimber")
public class CurtainDeviceManager extends DeviceManager {
    private static final String TAG = "SM_CurtainDeviceManager";
    /**
     * Broadcast once per polling loop when it ends. It always carries device_id and timeout; a
     * normal stop also adds the final state and progress.
     */
    public static final String ACTION_STATE_LOOP_DONE = "com.meizu.smarthome.action.STATE_LOOP_DONE";
    /**
     * Broadcast after each poll that has not yet reached the end condition, with device_id, state
     * and progress, so screens can follow the curtain while it moves.
     */
    public static final String ACTION_STATE_LOOP_STEP = "com.meizu.smarthome.action.STATE_LOOP_STEP";
    /**
     * Prefix only; the device id is appended to form the per-device SharedUtil key.
     */
    private static final String KEY_CURTAIN_TIMING = "key_curtain_timing";
    private static final Gson GSON;

    static {
        // Numbers read into untyped fields stay lazily parsed instead of being forced to double.
        // The date pattern and serializeNulls shape the JSON written for CurtainTimingBean, so
        // null fields are written out explicitly.
        GSON = new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .serializeNulls()
                .create();
    }

    /**
     * In-memory copy of the timing beans, keyed by deviceId, that sits in front of the SharedUtil
     * copy. Filled on load and on save and never cleared here.
     */
    private static final ArrayMap<String, CurtainTimingBean> mCurtainTimingMap = new ArrayMap<>();

    /**
     * Drops the stored open style kept under the old device id (preDeviceId). Only that key is
     * touched.
     */
    static void onDeviceDeleted(String productId, long orderId, String preDeviceId, String newDeviceId) {
        SharedUtil.removeKey("curtain_open_style" + preDeviceId);
    }

    /**
     * Falls back to a fixed default style string when nothing was saved for this device id.
     */
    public static String getCurtainStyle(String deviceId) {
        return SharedUtil.getString("curtain_open_style" + deviceId, "\u53cc\u5f00");
    }

    public static void setCurtainStyle(String deviceId, String style) {
        SharedUtil.setString("curtain_open_style" + deviceId, style);
    }

    /**
     * Target states sent to the device and compared against the polled state. STOP also marks the
     * end of a polling loop.
     */
    public interface CurtainState {
        int OPEN = 1;
        int CLOSE = 2;
        int STOP = 3;
    }

    /**
     * Direction values passed through unchanged to iotSetDeviceDirection and stored in
     * CurtainDeviceStatus.direction.
     */
    public interface CurtainDirection {
        int FORWARD = 0x01;
        int REVERSE = 0x02;
    }

    /**
     * Values for the type argument of adjustDeviceTrip, forwarded unchanged to
     * iotSetDeviceAdjustTrip.
     */
    public interface AdjustTrip {
        int SIMULATE_OPEN_AND_CLOSE_ONLY = 0x01;
        int DELETE_TRIP_AND_SIMULATE = 0x02;
    }

    /**
     * Result codes handed to the loadCurtainTimingInfo action. That method passes CACHE with a
     * bean, or INVALID with null.
     */
    public interface CURTAIN_TIMING {
        int INVALID = -1;
        int CACHE = 1;
        int NETWORK = 2;
    }

    /**
     * Sends an open, close or stop command. The callback is optional here (null is checked) and
     * gets 2 when no token is saved, 1 when the device is unknown, 0 on success, or else the
     * converted IoT or exception code.
     */
    public static void setCurtainState(final String optFrom,
                                       final String deviceId,
                                       final int state,
                                       @Nullable final Action1<Integer> callBack) {
        // The token check runs on the caller's thread, so the code-2 callback comes back
        // synchronously, before any queued work.
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "setCurtainState token is null");
            if (callBack != null) {
                callBack.call(2);
            }
            return;
        }
        // The device lookup and the request are started from runSingleThreaded for this deviceId,
        // and deviceInfo is null when the device cannot be resolved.
        runSingleThreaded(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "setCurtainState error. Device not found for: " + deviceId);
                if (callBack != null) {
                    callBack.call(1);
                }
                return;
            }
            Log.i(TAG, "start setCurtainState for || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", state=" + state);
            long startTime = SystemClock.elapsedRealtime();
            DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            // A missing config still sends the request, with a null iotType.
            String iotType = deviceConfig == null ? null : deviceConfig.iotType;
            // The request runs on the IO pool, but the reply is handled on the single IO thread,
            // so the status edits below happen one at a time.
            CurtainNetRequest.iotSetCurtainState(token, state, deviceInfo.iotDeviceId, iotType)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(iotCommandResult -> {
                        // Success is defined only by a converted code of 0. A null result still
                        // passes through convertIotErrorCode and reaches the callback as that
                        // code, without the failure log below.
                        int errorCode = convertIotErrorCode(iotCommandResult);
                        boolean success = errorCode == 0;
                        if (success) {
                            Log.i(TAG, "setCurtainState succeed. || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId
                                    + ", state=" + state + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
                            //success
                            DeviceStatus deviceStatus = deviceInfo.status;
                            if (deviceStatus instanceof CurtainDeviceStatus) {
                                CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) deviceStatus;
                                // A stop keeps the last OPEN or CLOSE state, so the cached
                                // direction of travel stays known while the curtain halts.
                                if (state != CurtainState.STOP) {
                                    // do not change state when stop
                                    curtainDeviceStatus.state = state;
                                }
                                // The local send time is always stamped. The server push time and
                                // lastSetType 3 are taken only when the reply carries data.
                                curtainDeviceStatus.lastSetNativeTime = System.currentTimeMillis();
                                IotCommandResult.Data data = iotCommandResult.data;
                                if (data != null) {
                                    curtainDeviceStatus.lastSetType = 3;
                                    curtainDeviceStatus.lastSetServerTime = data.pushTimestamp;
                                }
                                // switchOn follows the commanded direction; STOP leaves it
                                // unchanged.
                                if (state == CurtainState.OPEN) {
                                    curtainDeviceStatus.switchOn = true;
                                } else if (state == CurtainState.CLOSE) {
                                    curtainDeviceStatus.switchOn = false;
                                }
                                // The status is saved before the loop starts, so the persisted
                                // copy already holds the commanded state while polling runs.
                                saveDataToFile();
                                // isStopping gives the loop a shorter first delay and interval
                                // (2700/800 ms instead of 3000/1000 ms).
                                loopGetCurtainState(deviceId, deviceInfo, curtainDeviceStatus, false, state == CurtainState.STOP);
                            }
                        } else if (iotCommandResult != null) {
                            Log.e(TAG, "setCurtainState failed. response=" + iotCommandResult
                                    + ". || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", state=" + state);
                        }
                        boolean finalSuccess = success;
                        // The callback and the broadcast are posted through runOnMain. A failure
                        // reaches only the callback; no status broadcast is sent.
                        runOnMain(ignore -> {
                            if (callBack != null) {
                                callBack.call(finalSuccess ? 0 : errorCode);
                            }
                            if (finalSuccess) {
                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                                                .putExtra("opt_from", optFrom)
                                                .putExtra("device_id_array", new String[]{deviceId}));
                            }
                        });
                    }, throwable -> {
                        // Transport or parsing errors skip every status change and map the
                        // throwable to a caller code with errorCodeForException.
                        Log.e(TAG, "setCurtainState error: ", throwable);
                        runOnMain(ignore -> {
                            if (callBack != null) {
                                callBack.call(errorCodeForException(throwable));
                            }
                        });
                    });
        });
    }

    /**
     * Moves the curtain to a target progress. Unlike setCurtainState, callBack is called without a
     * null check on every path, so callers must pass one.
     */
    public static void setCurtainProgress(final String optFrom,
                                          final String deviceId,
                                          final int progress,
                                          final Action1<Integer> callBack) {
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "setCurtainProgress token is null");
            callBack.call(2);
            return;
        }
        runSingleThreaded(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "setCurtainProgress error. Device not found for: " + deviceId);
                callBack.call(1);
                return;
            }
            DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = deviceConfig == null ? null : deviceConfig.iotType;
            CurtainNetRequest.iotSetCurtainProgress(token, progress, deviceInfo.iotDeviceId, iotType)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(iotCommandResult -> {
                        int errorCode = convertIotErrorCode(iotCommandResult);
                        boolean success = errorCode == 0;
                        if (success) {
                            DeviceStatus deviceStatus = deviceInfo.status;
                            if (deviceStatus instanceof CurtainDeviceStatus) {
                                CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) deviceStatus;

                                // The direction is inferred from the cached progress before it
                                // changes. With cached 80 and target 30 the state becomes CLOSE;
                                // with target 90 it becomes OPEN; an equal target also gives
                                // CLOSE.
                                curtainDeviceStatus.state = curtainDeviceStatus.progress >= progress ? CurtainState.CLOSE : CurtainState.OPEN;

                                curtainDeviceStatus.lastSetNativeTime = System.currentTimeMillis();
                                if (iotCommandResult != null) {
                                    IotCommandResult.Data data = iotCommandResult.data;
                                    if (data != null) {
                                        // This command stamps lastSetType 5, while the other
                                        // commands in this class stamp 3.
                                        curtainDeviceStatus.lastSetType = 5;
                                        curtainDeviceStatus.lastSetServerTime = data.pushTimestamp;
                                    }
                                }

                                saveDataToFile();
                                // progress itself is not updated here, so the loop takes the old
                                // value as its start point when it measures travel.
                                loopGetCurtainState(deviceId, deviceInfo, curtainDeviceStatus, false, false);
                            }
                        }
                        boolean finalSuccess = success;
                        runOnMain(ignore -> {
                            callBack.call(finalSuccess ? 0 : errorCode);
                            if (finalSuccess) {
                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                                                .putExtra("opt_from", optFrom)
                                                .putExtra("device_id_array", new String[]{deviceId}));
                            }
                        });
                    }, throwable -> {
                        Log.e(TAG, "setDeviceBrightness error: ", throwable);
                        runOnMain(ignore -> callBack.call(errorCodeForException(throwable)));
                    });
        });
    }

    /**
     * At most one polling Subscription per deviceId. A new loop for the same device removes and
     * cancels the old one first.
     */
    private static final ArrayMap<String, Subscription> LOOP_GET_STATE = new ArrayMap<>();
    /**
     * A single flag shared by all devices: any loop start sets it, and any loop end (timeout or
     * stop) clears it.
     */
    private static final AtomicBoolean STATE_LOOPING = new AtomicBoolean();

    public static boolean isCurtainLooping() {
        return STATE_LOOPING.get();
    }

    /**
     * Polls the device status after a command until the curtain reports the end condition or a
     * timeout, then cancels itself and broadcasts ACTION_STATE_LOOP_DONE. originStatus gives the
     * starting progress.
     */
    private static void loopGetCurtainState(final String deviceId,
                                            @NonNull final DeviceInfo deviceInfo,
                                            @NonNull CurtainDeviceStatus originStatus,
                                            final boolean isTripAdjust,
                                            final boolean isStopping) {
        final Subscription preSubscription;
        // The old loop is taken out under the lock but cancelled outside it, so the lock is not
        // held while unsubscribing.
        synchronized (LOOP_GET_STATE) {
            preSubscription = LOOP_GET_STATE.remove(deviceId);
        }
        if (preSubscription != null) {
            preSubscription.unsubscribe();
        }
        Log.i(TAG, "loopGetCurtainState. deviceId=" + deviceId);
        long interval, startDelay;
        // Trip adjustment starts polling after 500 ms and repeats every 800 ms. A stop command
        // waits 2700 ms and a move 3000 ms before the first poll, repeating every 800 ms and 1000
        // ms.
        if (isTripAdjust) {
            startDelay = 500;
            interval = 800;
        } else {
            if (isStopping) {
                startDelay = 2700;
                interval = 800;
            } else {
                startDelay = 3000;
                interval = 1000;
            }
        }

        // Captured once from the cached status before any poll, and used at the end to measure how
        // far the curtain travelled.
        final int startProgress = originStatus.progress;
        final long startTime = SystemClock.elapsedRealtime();
        // The time of the last successful status fetch. A gap of more than 20 s since then ends
        // the loop as a timeout.
        final AtomicLong lastStepTime = new AtomicLong(startTime);
        // Holds the state from the previous poll. It starts at 0, which matches no CurtainState,
        // so a trip adjustment can never end on its first poll.
        final AtomicInteger lastState = new AtomicInteger(0);
        // Lets the tick callback compare itself with the map entry, since the Subscription exists
        // only after subscribe returns.
        final AtomicReference<Subscription> self = new AtomicReference<>();

        STATE_LOOPING.set(true);
        // Ticks run on WorkerScheduler.AndroidMain, and each tick starts one asynchronous fetch.
        self.set(Observable.interval(startDelay, interval, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(aLong -> {
                    long nowTime = SystemClock.elapsedRealtime();
                    long allTime = nowTime - startTime;
                    long stepTime = nowTime - lastStepTime.get();

                    // Two limits end the loop. The loop times out if no fetch has succeeded for
                    // more than 20 s, or if the whole loop has run more than 90 s (180 s for trip
                    // adjustment). The DONE broadcast then has timeout=true and no state or
                    // progress.
                    if (stepTime > 20000 || allTime > (isTripAdjust ? 180000 : 90000)) {
                        Log.w(TAG, "loopGetCurtainState timeout. deviceId=" + deviceId + ", stepTime=" + stepTime + ", allTime=" + allTime);
                        //timeout
                        Subscription subscription;
                        synchronized (LOOP_GET_STATE) {
                            subscription = LOOP_GET_STATE.remove(deviceId);
                        }
                        if (subscription != null) {
                            subscription.unsubscribe();
                        }
                        STATE_LOOPING.set(false);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_STATE_LOOP_DONE)
                                .putExtra("device_id", deviceId)
                                .putExtra("timeout", true));
                        return;
                    }
                    // Failed fetches and non-curtain statuses are ignored. They do not refresh
                    // lastStepTime, so repeated failures lead to the 20 s step timeout.
                    fetchDeviceStatus(null, deviceId, (code, status) -> {
                        if (code == 0 && status instanceof CurtainDeviceStatus) {
                            CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) status;

                            long nowTimeInner = SystemClock.elapsedRealtime();
                            // Absolute distance travelled in progress points since the loop began.
                            // For example, a start of 5 and a reading of 98 gives 93.
                            int progressDiff = Math.abs(curtainDeviceStatus.progress - startProgress);
                            long timeDiff = nowTimeInner - startTime;
                            lastStepTime.set(nowTimeInner);
                            // The new state is stored before the end check, and the end check
                            // compares against the value returned here (the previous poll's
                            // state).
                            int lastStateInt = lastState.getAndSet(curtainDeviceStatus.state);
                            // A normal loop ends on the first STOP. A trip adjustment ends only on
                            // STOP right after a CLOSE poll, so a stop between simulated travel
                            // phases does not end it.
                            if (curtainDeviceStatus.state == CurtainState.STOP && (!isTripAdjust || lastStateInt == CurtainState.CLOSE)) {
                                //done
                                Subscription subscription;
                                synchronized (LOOP_GET_STATE) {
                                    // If the map no longer holds this loop's Subscription, a newer
                                    // loop owns the device, and this stale reply ends without
                                    // clearing the flag or broadcasting.
                                    if (LOOP_GET_STATE.get(deviceId) != self.get()) {
                                        return;
                                    }
                                    subscription = LOOP_GET_STATE.remove(deviceId);
                                }
                                Log.w(TAG, "loopGetCurtainState state stopped. progress=" + curtainDeviceStatus.progress
                                        + ", deviceId=" + deviceId + ", stepTime=" + stepTime + ", allTime=" + allTime
                                        + ", progressDiff=" + progressDiff + ", timeDiff=" + timeDiff);
                                if (subscription != null) {
                                    subscription.unsubscribe();
                                }
                                STATE_LOOPING.set(false);

                                // Only normal runs feed the learned running time; trip adjustments
                                // are excluded.
                                if (!isTripAdjust) {
                                    addOneFullRunningTime(deviceId, progressDiff, timeDiff);
                                }

                                // The final broadcast is posted 500 ms later through
                                // runOnMainDelayed, carrying the polled state and progress.
                                runOnMainDelayed(500, ignore ->
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_STATE_LOOP_DONE)
                                                .putExtra("device_id", deviceId)
                                                .putExtra("timeout", false)
                                                .putExtra("state", curtainDeviceStatus.state)
                                                .putExtra("progress", curtainDeviceStatus.progress)));
                                return;
                            } else {
                                // Each step broadcast is posted 100 ms later, and the loop keeps
                                // ticking.
                                runOnMainDelayed(100, ignore ->
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_STATE_LOOP_STEP)
                                                .putExtra("device_id", deviceId)
                                                .putExtra("state", curtainDeviceStatus.state)
                                                .putExtra("progress", curtainDeviceStatus.progress)));
                            }
                        }
                    });
                }, throwable -> Log.e(TAG, "loopGetCurtainState: " + throwable.toString())));
        // The new loop is registered only after subscribe returns. A tick that ends the loop
        // before this point finds a different map entry (null or older) and returns on the stale
        // check.
        synchronized (LOOP_GET_STATE) {
            LOOP_GET_STATE.put(deviceId, self.get());
        }
    }

    /**
     * Asks the device to relearn its travel range, with type taken from AdjustTrip. On success it
     * stamps the status, saves it and starts a trip-adjust polling loop, reporting codes as the
     * other commands do.
     */
    public static void adjustDeviceTrip(final String optFrom,
                                        final String deviceId,
                                        final int type,
                                        final Action1<Integer> callBack) {
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "adjustDeviceTrip token is null");
            callBack.call(2);
            return;
        }
        runSingleThreaded(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "adjustDeviceTrip error. Device not found for: " + deviceId);
                callBack.call(1);
                return;
            }
            DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = deviceConfig == null ? null : deviceConfig.iotType;
            CurtainNetRequest.iotSetDeviceAdjustTrip(token, type, deviceInfo.iotDeviceId, iotType)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(iotCommandResult -> {
                        int errorCode = convertIotErrorCode(iotCommandResult);
                        boolean success = errorCode == 0;
                        DeviceStatus deviceStatus = deviceInfo.status;
                        if (success && deviceStatus instanceof CurtainDeviceStatus) {
                            CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) deviceStatus;

                            curtainDeviceStatus.lastSetNativeTime = System.currentTimeMillis();
                            if (iotCommandResult != null) {
                                IotCommandResult.Data data = iotCommandResult.data;
                                if (data != null) {
                                    curtainDeviceStatus.lastSetType = 3;
                                    curtainDeviceStatus.lastSetServerTime = data.pushTimestamp;
                                }
                            }
                            saveDataToFile();
                            // isTripAdjust selects the short 500/800 ms timing and the 180 s cap,
                            // and keeps this run out of the running-time average.
                            loopGetCurtainState(deviceId, deviceInfo, curtainDeviceStatus, true, false);
                        }
                        boolean finalSuccess = success;
                        runOnMain(ignore -> {
                            callBack.call(finalSuccess ? 0 : errorCode);
                            if (finalSuccess) {
                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                                                .putExtra("opt_from", optFrom)
                                                .putExtra("device_id_array", new String[]{deviceId}));
                            }
                        });
                    }, throwable -> {
                        Log.e(TAG, "adjustDeviceTrip error: " + throwable.toString());
                        runOnMain(ignore -> {
                            callBack.call(errorCodeForException(throwable));
                        });
                    });
        });
    }

    /**
     * Clears the device's learned travel range. No polling follows, since the curtain is not
     * expected to move.
     */
    public static void deleteDeviceTrip(final String optFrom,
                                        final String deviceId,
                                        final Action1<Integer> callBack) {
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "deleteDeviceTrip token is null");
            callBack.call(2);
            return;
        }
        runSingleThreaded(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "deleteDeviceTrip error. Device not found for: " + deviceId);
                callBack.call(1);
                return;
            }
            DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = deviceConfig == null ? null : deviceConfig.iotType;
            CurtainNetRequest.iotSetDeviceDeleteTrip(token, deviceInfo.iotDeviceId, iotType)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(iotCommandResult -> {
                        int errorCode = convertIotErrorCode(iotCommandResult);
                        boolean success = errorCode == 0;
                        DeviceStatus deviceStatus = deviceInfo.status;
                        if (success && deviceStatus instanceof CurtainDeviceStatus) {
                            CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) deviceStatus;
                            // Without a trip the position is unknown, so progress becomes -1.
                            // calcCurtainOnOffState then reports false once the state is STOP.
                            curtainDeviceStatus.hasTrip = false;
                            curtainDeviceStatus.progress = -1;
                            deviceStatus.lastSetNativeTime = System.currentTimeMillis();
                            if (iotCommandResult != null) {
                                IotCommandResult.Data data = iotCommandResult.data;
                                if (data != null) {
                                    deviceStatus.lastSetType = 3;
                                    deviceStatus.lastSetServerTime = data.pushTimestamp;
                                }
                            }
                            saveDataToFile();
                        }
                        boolean finalSuccess = success;
                        runOnMain(ignore -> {
                            callBack.call(finalSuccess ? 0 : errorCode);
                            if (finalSuccess) {
                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                                                .putExtra("opt_from", optFrom)
                                                .putExtra("device_id_array", new String[]{deviceId}));
                            }
                        });
                    }, throwable -> {
                        Log.e(TAG, "deleteDeviceTrip error: ", throwable);
                        runOnMain(ignore -> {
                            callBack.call(errorCodeForException(throwable));
                        });
                    });
        });
    }

    /**
     * Learns how long one full open or close takes, in milliseconds, from a finished run. It keeps
     * up to 10 samples per device and stores their average, which guessOneFullRunningTime returns.
     */
    private static void addOneFullRunningTime(String deviceId, int progressDiff, long timeDiff) {
        // Only runs covering 90 to 100 points and lasting 3 to 40 s count. Short or partial runs
        // would give poor estimates when scaled up, and other runs are dropped silently.
        if (progressDiff <= 100 && progressDiff >= 90 && timeDiff >= 3000 && timeDiff <= 40000) {
            // The duration is scaled to 100 points. For example, 95 points in 9500 ms gives 9500 *
            // 100 / 95 = 10000 ms; progressDiff is at least 90 here, so there is no division by
            // zero.
            int oneTime = (int) (timeDiff * 100 / progressDiff);
            final String KEY_DATA = "curtain_full_run_times_" + deviceId;
            List<Integer> times = SharedUtil.getIntList(KEY_DATA, new ArrayList<>(1));
            final String KEY_COUNT = "curtain_full_run_count_" + deviceId;
            int count = SharedUtil.getInt(KEY_COUNT, 0);
            // The first 10 samples are appended. After that, each new sample replaces the largest
            // one on an even count and the smallest one on an odd count, so outliers on both sides
            // are worn away in turn.
            if (times.size() < 10) {
                times.add(oneTime);
            } else if (count % 2 == 0) {
                ArrayUtil.replaceMax(times, oneTime);
            } else {
                ArrayUtil.replaceMin(times, oneTime);
            }
            // The count keeps growing past 10 and only picks which extreme to replace next. It is
            // saved even when the list was just appended.
            count++;
            SharedUtil.setInt(KEY_COUNT, count);
            // The average of the updated list becomes the stored estimate, under the key read by
            // guessOneFullRunningTime.
            int oneRunTime = ArrayUtil.average(times);
            SharedUtil.setIntList(KEY_DATA, times);
            SharedUtil.setInt("curtain_one_run_time_" + deviceId, oneRunTime);

            Log.i(TAG, "Update curtain_one_run_time_" + deviceId + " to " + oneRunTime + ", fullRunCount=" + count);
        }
    }

    /**
     * Sets the motor direction, with the value taken from CurtainDirection. No polling loop starts
     * afterwards.
     */
    public static void setDeviceDirection(final String optFrom,
                                          final String deviceId,
                                          final int direction,
                                          final Action1<Integer> callBack) {
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "setDeviceDirection token is null");
            callBack.call(2);
            return;
        }
        runSingleThreaded(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "setDeviceDirection error. Device not found for: " + deviceId);
                callBack.call(1);
                return;
            }
            final long start = SystemClock.elapsedRealtime();
            DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = deviceConfig == null ? null : deviceConfig.iotType;
            CurtainNetRequest.iotSetDeviceDirection(token, direction, deviceInfo.iotDeviceId, iotType)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(iotCommandResult -> {
                        int errorCode = convertIotErrorCode(iotCommandResult);
                        boolean success = errorCode == 0;
                        DeviceStatus deviceStatus = deviceInfo.status;
                        if (success && deviceStatus instanceof CurtainDeviceStatus) {
                            CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) deviceStatus;
                            curtainDeviceStatus.direction = direction;
                            // A direction change clears hasTrip in the cached status, but leaves
                            // progress as it was, unlike deleteDeviceTrip.
                            curtainDeviceStatus.hasTrip = false;
                            deviceStatus.lastSetNativeTime = System.currentTimeMillis();
                            if (iotCommandResult != null) {
                                IotCommandResult.Data data = iotCommandResult.data;
                                if (data != null) {
                                    deviceStatus.lastSetType = 3;
                                    deviceStatus.lastSetServerTime = data.pushTimestamp;
                                }
                            }
                            saveDataToFile();
                        }
                        boolean finalSuccess = success;
                        runOnMain(ignore -> {
                            callBack.call(finalSuccess ? 0 : errorCode);
                            if (finalSuccess) {
                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                                                .putExtra("opt_from", optFrom)
                                                .putExtra("device_id_array", new String[]{deviceId}));
                            }
                        });
                    }, throwable -> {
                        Log.e(TAG, "setDeviceDirection error: ", throwable);
                        runOnMain(ignore -> callBack.call(errorCodeForException(throwable)));
                    });
        });
    }

    /**
     * Switches the device's manual-start feature on or off, sending 1 or 0 and storing the same
     * value in the cached status. No polling loop follows.
     */
    public static void setDeviceManualStartEnable(final String optFrom,
                                                  final String deviceId,
                                                  final boolean isOpen,
                                                  final Action1<Integer> callBack) {
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "setDeviceManualStartEnable token is null");
            callBack.call(2);
            return;
        }
        runSingleThreaded(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "setDeviceManualStartEnable error. Device not found for: " + deviceId);
                callBack.call(1);
                return;
            }
            Log.i(TAG, "start setDeviceManualStartEnable for || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", switchOn=" + (isOpen ? "1" : "0"));
            long start = SystemClock.elapsedRealtime();
            DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = deviceConfig == null ? null : deviceConfig.iotType;
            // The boolean is sent as 1 for on and 0 for off, the same value later stored in
            // munualStartEnable.
            CurtainNetRequest.iotSetDeviceManualStartEnable(token, isOpen ? 1 : 0, deviceInfo.iotDeviceId, iotType)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(iotCommandResult -> {
                        int errorCode = convertIotErrorCode(iotCommandResult);
                        boolean success = errorCode == 0;
                        DeviceStatus deviceStatus = deviceInfo.status;
                        if (success && deviceStatus instanceof CurtainDeviceStatus) {
                            CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) deviceStatus;
                            curtainDeviceStatus.munualStartEnable = isOpen ? 1 : 0;
                            deviceStatus.lastSetNativeTime = System.currentTimeMillis();
                            if (iotCommandResult != null) {
                                IotCommandResult.Data data = iotCommandResult.data;
                                if (data != null) {
                                    deviceStatus.lastSetType = 3;
                                    deviceStatus.lastSetServerTime = data.pushTimestamp;
                                }
                            }
                            saveDataToFile();
                        }
                        boolean finalSuccess = success;
                        runOnMain(ignore -> {
                            callBack.call(finalSuccess ? 0 : errorCode);
                            if (finalSuccess) {
                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                                                .putExtra("opt_from", optFrom)
                                                .putExtra("device_id_array", new String[]{deviceId}));
                            }
                        });
                    }, throwable -> {
                        Log.e(TAG, "setDeviceManualStartEnable error: ", throwable);
                        runOnMain(ignore -> {
                            callBack.call(errorCodeForException(throwable));
                        });
                    });
        });
    }

    /**
     * The curtain's timings as this phone keeps them (in memory, else the copy saved under
     * KEY_CURTAIN_TIMING): CURTAIN_TIMING.CACHE with the bean, or INVALID with null when none is
     * kept. The action runs on the main thread.
     */
    public static void loadCurtainTimingInfo(String deviceId, Action2<Integer, CurtainTimingBean> action) {
        // The memory copy wins. Storage is read only when the map has no entry for this device.
        CurtainTimingBean bean = mCurtainTimingMap.get(deviceId);
        if (bean == null) {
            try {
                // A missing key returns null here, so bean stays null. A parse failure is logged
                // and also leaves bean null, so the action gets INVALID.
                bean = GSON.fromJson(SharedUtil.getString(KEY_CURTAIN_TIMING + deviceId, null), CurtainTimingBean.class);
            } catch (Exception e) {
                Log.e(TAG, "loadCurtainTimingInfo: " + e.getMessage());
            }
            // Only a successfully parsed bean is cached, so a later call retries storage for this
            // device.
            if (bean != null) {
                mCurtainTimingMap.put(deviceId, bean);
            }
        }
        final CurtainTimingBean result = bean;
        runOnMain(c -> action.call(result != null ? CURTAIN_TIMING.CACHE : CURTAIN_TIMING.INVALID, result));
    }

    /**
     * Keeps the curtain's timings (stamped with the save time) in memory and under
     * KEY_CURTAIN_TIMING; action, which may be null, gets whether the copy was written.
     */
    public static void saveCurtainTimingInfo(CurtainTimingBean bean, @Nullable Action1<Boolean> action) {
        // The passed bean itself is changed and kept, so later changes the caller makes to it also
        // show in the cached copy.
        bean.lastUpdateTime = System.currentTimeMillis();
        // Memory is updated before the write, so loadCurtainTimingInfo returns the new bean even
        // when the write below fails.
        mCurtainTimingMap.put(bean.deviceId, bean);
        boolean saved = true;
        try {
            SharedUtil.setString(KEY_CURTAIN_TIMING + bean.deviceId, GSON.toJson(bean));
        } catch (Exception e) {
            Log.e(TAG, "saveCurtainTimingInfo: " + e.getMessage());
            saved = false;
        }
        if (action != null) {
            // Unlike loadCurtainTimingInfo, the action runs directly on the caller's thread.
            action.call(saved);
        }
    }

    /**
     * Returns the running time learned by addOneFullRunningTime, or 7000 ms when no valid run has
     * been recorded for this device.
     */
    public static int guessOneFullRunningTime(String deviceId) {
        return SharedUtil.getInt("curtain_one_run_time_" + deviceId, 7000);
    }

    /**
     * Gives the on/off state of a stopped curtain from its progress, or null when it cannot be
     * judged.
     */
    static Boolean calcCurtainOnOffState(String deviceId, DeviceStatus status) {
        if (status instanceof CurtainDeviceStatus) {
            CurtainDeviceStatus deviceStatus = (CurtainDeviceStatus) status;
            // While the curtain is moving (OPEN or CLOSE state) no on/off value is given.
            if (deviceStatus.state != CurtainState.STOP) {
                return null;
            }
            // A progress of 1 or less counts as off, including the -1 set when the trip is
            // deleted.
            if (deviceStatus.progress <= 1) {
                return false;
            }
            // A progress of 2 to 100 counts as on. For example, a curtain stopped at 45 returns
            // true.
            if (deviceStatus.progress <= 100) {
                return true;
            }
        }
        // Reached for non-curtain statuses and for a stopped progress above 100.
        return null;
    }
}
