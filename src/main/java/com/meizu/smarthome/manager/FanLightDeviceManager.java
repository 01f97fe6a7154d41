/*
 * Static helpers for fan-light devices: per-device hint flags kept in SharedUtil, the last chosen
 * fan percent kept in KvUtil, and three commands that set fan gear, mode and power. Each command
 * checks the saved account token, looks the device up through runSingleThreaded, and sends the
 * request on the IO scheduler. The reply is handled on the single IO scheduler, where it updates
 * and saves the cached FanLightDeviceStatus. The main thread then gets an integer result code for
 * the callback and, on success, a local status-changed broadcast.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotCommandResult;
import com.meizu.smarthome.bean.status.FanLightDeviceStatus;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import rx.functions.Action1;

@SuppressLint("LogNotTimber")
public class FanLightDeviceManager extends DeviceManager {
    private static final String TAG = "FanLightDeviceManager";

    /**
     * Zero-based fan mode values; setFanMode passes whatever mode it gets unchanged to the request
     * and to fanMode, so callers using these constants send 0 to 3.
     */
    public static final int MODE_1 = 0;
    public static final int MODE_2 = 1;
    public static final int MODE_3 = 2;
    public static final int MODE_4 = 3;

    /**
     * Every key is stored as key + "_" + deviceId, so each device keeps its own values: the fan
     * percent in KvUtil, the three hint flags in SharedUtil.
     */
    private static final String KEY_FAN_GEAR_PERCENT = "fan_gear_percent";
    private static final String KEY_DRAW_TIP_VISIBLE = "draw_tip_visible";
    private static final String KEY_LEFT_DRAW_TIP_VISIBLE = "left_draw_tip_visible";
    private static final String KEY_RIGHT_DRAW_TIP_VISIBLE = "right_draw_tip_visible";

    /**
     * Defaults to true, so the hint shows for a device until setDrawTipVisible stores false for
     * it.
     */
    public static boolean getDrawTipVisible(@NonNull String deviceId) {
        return SharedUtil.getBoolean(KEY_DRAW_TIP_VISIBLE + "_" + deviceId, true);
    }

    /**
     * Returns the remembered exact percent only when it still maps to the requested gear 1..10;
     * otherwise returns gear * 10.
     */
    public static int getFanGearPercent(@NonNull String deviceId, int gear1to10) {
        int percent = KvUtil.decodeInt(KEY_FAN_GEAR_PERCENT + "_" + deviceId, -1);
        // A percent of -1 means nothing was stored. Example: stored 35 gives min(10, 3 + 1) = 4,
        // so gear 4 returns 35 while gear 5 returns 50. Stored 100 gives min(10, 11) = 10, so gear
        // 10 returns 100.
        if (percent < 0 || Math.min(10, percent / 10 + 1) != gear1to10) {
            return gear1to10 * 10;
        }
        return percent;
    }

    /**
     * Uses the same default-true rule as getDrawTipVisible, under the left-hint key;
     * getRightDrawTipVisible does the same under the right-hint key.
     */
    public static boolean getLeftDrawTipVisible(@NonNull String deviceId) {
        return SharedUtil.getBoolean(KEY_LEFT_DRAW_TIP_VISIBLE + "_" + deviceId, true);
    }

    public static boolean getRightDrawTipVisible(@NonNull String deviceId) {
        return SharedUtil.getBoolean(KEY_RIGHT_DRAW_TIP_VISIBLE + "_" + deviceId, true);
    }

    public static void setDrawTipVisible(@NonNull String deviceId, boolean visible) {
        SharedUtil.setBoolean(KEY_DRAW_TIP_VISIBLE + "_" + deviceId, visible);
    }

    /**
     * Reports through callback 2 when no token is saved, 1 when the device is not found, 0 on
     * success, and otherwise the code from convertIotErrorCode or errorCodeForException; callback
     * may be null.
     */
    public static void setFanGear(@NonNull String remote, @NonNull String deviceId, int fanGearPercent, @Nullable Action1<Integer> callback) {
        final String token = FlymeAccountManager.getSavedToken();
        // A missing or empty token fails at once on the caller's thread, before any device lookup
        // or request.
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "setFanGearPercent token is null");
            if (callback != null) {
                callback.call(2);
            }
            return;
        }
        // The lambda is given the device info for deviceId; a null one ends the call with code 1
        // and sends no request.
        runSingleThreaded(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "setFanGearPercent error. Device not found for: " + deviceId);
                if (callback != null) {
                    callback.call(1);
                }
                return;
            }
            Log.i(TAG, "start setFanGearPercent for || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", fanGearPercent=" + fanGearPercent);

            final long beginTime = SystemClock.elapsedRealtime();
            final DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            // With no device config, iotType stays null and the request is still sent with it.
            String iotType = deviceConfig != null ? deviceConfig.iotType : null;
            // percent rounded up to a gear step of ten
            final int fanGear = fanGearPercent / 10 + (fanGearPercent % 10 > 0 ? 1 : 0);
            // The request is subscribed on WorkerScheduler.IO, and its reply or error is observed
            // on WorkerScheduler.IOSingle, where the status fields are changed and saved.
            NetRequest.iotSetFanGear(token, fanGear, deviceInfo.iotDeviceId, iotType, deviceInfo.iotDeviceId)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> {
                                // Only code 0 counts as success; any other code is passed to the
                                // callback as it is.
                                int errorCode = convertIotErrorCode(response);
                                boolean isSuccess = errorCode == 0;
                                if (isSuccess) {
                                    Log.i(TAG, "setFanGearPercent succeed. || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", fanGearPercent=" + fanGearPercent + ", cost=" + (SystemClock.elapsedRealtime() - beginTime));
                                    DeviceStatus status = deviceInfo.status;
                                    // If the cached status is not a FanLightDeviceStatus, nothing
                                    // is updated, saved or remembered, yet the callback still gets
                                    // 0 and the broadcast is still sent.
                                    if (status instanceof FanLightDeviceStatus) {
                                        FanLightDeviceStatus fanLightStatus = (FanLightDeviceStatus) status;
                                        fanLightStatus.fanGear = fanGear;
                                        fanLightStatus.lastSetNativeTime = System.currentTimeMillis();
                                        // The server push timestamp and lastSetType 3 are written
                                        // only when the reply carries data; lastSetNativeTime is
                                        // always set on success.
                                        if (response.data != null) {
                                            fanLightStatus.lastSetType = 3;
                                            fanLightStatus.lastSetServerTime = response.data.pushTimestamp;
                                        }
                                        // Saving comes after all field changes so the file holds
                                        // the new gear. The exact percent is kept so that
                                        // getFanGearPercent can later return, for example, 35
                                        // rather than 40 for gear 4.
                                        saveDataToFile();
                                        KvUtil.encode(KEY_FAN_GEAR_PERCENT + "_" + deviceId, fanGearPercent);
                                    }
                                } else if (response != null) {
                                    Log.e(TAG, "setFanGearPercent failed. response=" + response + ". || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", fanGearPercent=" + fanGearPercent);
                                }
                                // The callback and broadcast run on the main thread only after the
                                // status has been updated and saved, so anyone reading the status
                                // in response sees the new value.
                                runOnMain(aVoid -> {
                                    if (callback != null) {
                                        callback.call(isSuccess ? 0 : errorCode);
                                    }
                                    if (isSuccess) {
                                        // The broadcast carries the caller's remote string as
                                        // "opt_from" and a one-element device id array; it is sent
                                        // only on success.
                                        LocalBroadcastManager.getInstance(getContext())
                                                .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", remote).putExtra("device_id_array", new String[]{deviceId}));
                                    }
                                });
                            },
                            error -> {
                                // On a stream error, the status and stored percent stay unchanged,
                                // no broadcast is sent, and the callback gets
                                // errorCodeForException's mapping.
                                Log.e(TAG, "setFanGearPercent error: ", error);
                                runOnMain(aVoid -> {
                                    if (callback != null) {
                                        callback.call(errorCodeForException(error));
                                    }
                                });
                            });
        });
    }

    /**
     * Follows the same token check, lookup, threading, result codes and broadcast as setFanGear,
     * but stores the mode into fanMode and keeps no value in KvUtil.
     */
    public static void setFanMode(@NonNull String remote, @NonNull String deviceId, int mode, @Nullable Action1<Integer> callback) {
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "setFanMode token is null");
            if (callback != null) {
                callback.call(2);
            }
            return;
        }
        runSingleThreaded(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "setFanMode error. Device not found for: " + deviceId);
                if (callback != null) {
                    callback.call(1);
                }
                return;
            }
            Log.i(TAG, "start setFanMode for || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", mode=" + mode);
            final long beginTime = SystemClock.elapsedRealtime();
            final DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = deviceConfig != null ? deviceConfig.iotType : null;
            // The mode is sent exactly as given, with no range check here.
            NetRequest.iotSetFanMode(token, mode, deviceInfo.iotDeviceId, iotType, deviceInfo.iotDeviceId)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> {
                                int errorCode = convertIotErrorCode(response);
                                boolean isSuccess = errorCode == 0;
                                if (isSuccess) {
                                    Log.i(TAG, "setFanMode succeed. || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", mode=" + mode + ", cost=" + (SystemClock.elapsedRealtime() - beginTime));
                                    DeviceStatus status = deviceInfo.status;
                                    if (status instanceof FanLightDeviceStatus) {
                                        FanLightDeviceStatus fanLightStatus = (FanLightDeviceStatus) status;
                                        fanLightStatus.fanMode = mode;
                                        fanLightStatus.lastSetNativeTime = System.currentTimeMillis();
                                        if (response.data != null) {
                                            fanLightStatus.lastSetType = 3;
                                            fanLightStatus.lastSetServerTime = response.data.pushTimestamp;
                                        }
                                        saveDataToFile();
                                    }
                                } else if (response != null) {
                                    Log.e(TAG, "setFanMode failed. response=" + response + ". || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", mode=" + mode);
                                }
                                runOnMain(aVoid -> {
                                    if (callback != null) {
                                        callback.call(isSuccess ? 0 : errorCode);
                                    }
                                    if (isSuccess) {
                                        LocalBroadcastManager.getInstance(getContext())
                                                .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", remote).putExtra("device_id_array", new String[]{deviceId}));
                                    }
                                });
                            },
                            error -> {
                                Log.e(TAG, "setFanMode error: ", error);
                                runOnMain(aVoid -> {
                                    if (callback != null) {
                                        callback.call(errorCodeForException(error));
                                    }
                                });
                            });
        });
    }

    /**
     * Follows the same flow as setFanGear and uses the same codes, but sends and caches the on/off
     * flag in fanOnOff.
     */
    public static void setFanSwitchStatus(@NonNull String remote, @NonNull String deviceId, boolean on, @Nullable Action1<Integer> callback) {
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "setFanSwitchStatus token is null");
            if (callback != null) {
                callback.call(2);
            }
            return;
        }
        runSingleThreaded(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "setFanSwitchStatus error. Device not found for: " + deviceId);
                if (callback != null) {
                    callback.call(1);
                }
                return;
            }
            Log.i(TAG, "start setFanSwitchStatus for || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", on=" + on);
            final long beginTime = SystemClock.elapsedRealtime();
            final DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = deviceConfig != null ? deviceConfig.iotType : null;
            NetRequest.iotSetFanSwitch(token, on, deviceInfo.iotDeviceId, iotType, deviceInfo.iotDeviceId)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> {
                                int errorCode = convertIotErrorCode(response);
                                boolean isSuccess = errorCode == 0;
                                if (isSuccess) {
                                    Log.i(TAG, "setFanSwitchStatus succeed. || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", on=" + on + ", cost=" + (SystemClock.elapsedRealtime() - beginTime));
                                    DeviceStatus status = deviceInfo.status;
                                    if (status instanceof FanLightDeviceStatus) {
                                        FanLightDeviceStatus fanLightStatus = (FanLightDeviceStatus) status;
                                        fanLightStatus.fanOnOff = on;
                                        fanLightStatus.lastSetNativeTime = System.currentTimeMillis();
                                        if (response.data != null) {
                                            fanLightStatus.lastSetType = 3;
                                            fanLightStatus.lastSetServerTime = response.data.pushTimestamp;
                                        }
                                        saveDataToFile();
                                    }
                                } else if (response != null) {
                                    Log.e(TAG, "setFanSwitchStatus failed. response=" + response + ". || deviceId=" + deviceId + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", on=" + on);
                                }
                                runOnMain(aVoid -> {
                                    if (callback != null) {
                                        callback.call(isSuccess ? 0 : errorCode);
                                    }
                                    if (isSuccess) {
                                        LocalBroadcastManager.getInstance(getContext())
                                                .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", remote).putExtra("device_id_array", new String[]{deviceId}));
                                    }
                                });
                            },
                            error -> {
                                Log.e(TAG, "setFanSwitchStatus error: ", error);
                                runOnMain(aVoid -> {
                                    if (callback != null) {
                                        callback.call(errorCodeForException(error));
                                    }
                                });
                            });
        });
    }

    /**
     * Writes the flag read by getLeftDrawTipVisible; setRightDrawTipVisible below writes the one
     * read by getRightDrawTipVisible.
     */
    public static void setLeftDrawTipVisible(@NonNull String deviceId, boolean visible) {
        SharedUtil.setBoolean(KEY_LEFT_DRAW_TIP_VISIBLE + "_" + deviceId, visible);
    }

    public static void setRightDrawTipVisible(@NonNull String deviceId, boolean visible) {
        SharedUtil.setBoolean(KEY_RIGHT_DRAW_TIP_VISIBLE + "_" + deviceId, visible);
    }
}
