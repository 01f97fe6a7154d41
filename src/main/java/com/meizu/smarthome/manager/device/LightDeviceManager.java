/*
 * Sends light-control commands for one device, either over the local mesh channel or through the
 * cloud IoT API, and copies each confirmed change into the cached DeviceStatus. Most public
 * setters take an isLocal flag. When it is true, the command goes through LightMeshChannel or
 * DeviceMeshChannel and the code waits for a control callback. When it is false, a private
 * overload reads the saved account token, looks the device up with DeviceManager.getDeviceInfo,
 * resolves the model type with DeviceConfigLoader, and subscribes to a NetRequest observable on
 * the IO scheduler. Replies are handled on WorkerScheduler.IOSingle: status fields and the
 * lastSet* bookkeeping are written, DeviceManager.saveDataToFile is called, and then the caller's
 * action runs through DeviceManager.runOnMain with 0 on success or an error code. Brightness below
 * 1 is rescaled with per-model minimums from two static tables, and rhythm data is cached per
 * account and device in KvUtil storage.
 */
package com.meizu.smarthome.manager.device;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.LightRhythmInfo;
import com.meizu.smarthome.bean.LightRhythmItem;
import com.meizu.smarthome.bean.status.BedsideLightDeviceStatus;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.iot.mesh.connect.channel.DeviceMeshChannel;
import com.meizu.smarthome.iot.mesh.connect.channel.LightMeshChannel;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.ParcelableUtil;
import com.meizu.smarthome.util.VersionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action3;

/**
 * 灯光设备相关控制
 */
public class LightDeviceManager {

    private static final String TAG = "SM_LightDeviceManager";

    // 节律：关闭、开启、回复
    private static final String COMMAND_RHYTHM_OFF = "000100";
    /**
     * These command strings are passed unchanged to NetRequest.iotSetLightRhythmState.
     * setRhythmState also compares them with equals to decide which rhythmState bits to set or
     * clear after a successful reply, so renaming a value here changes both what is sent and how
     * the cache is updated.
     */
    private static final String COMMAND_RHYTHM_ON = "000200";
    private static final String COMMAND_RHYTHM_RESUME = "000300";

    /**
     * Maps a device model (iotName) to a firmware version string. Only models listed here can ever
     * need the minimum-brightness correction. isNeedFixMinBrightness returns false for any other
     * key.
     */
    private static final Map<String, String> sMatchRule = new HashMap<>();
    /**
     * Maps the same model keys to a minimum brightness fraction between 0 and 1. getMinBrightness
     * reads it only after isNeedFixMinBrightness has chosen the correction path. A model missing
     * here falls back to 0.01, which turns the rescaling off.
     */
    private static final Map<String, Float> sMatchBri = new HashMap<>();

    /**
     * Application context used only to get the LocalBroadcastManager instance when a status-change
     * broadcast is sent after a cloud command succeeds.
     */
    private static Context getContext() {
        return SmartHomeApp.getApp();
    }

    static {
        // device model, min version
        sMatchRule.put("T2P3", "2.3.24");
        sMatchRule.put("T2P4", "2.3.23");
        sMatchRule.put("T2P5", "2.3.26");
        sMatchRule.put("T2P6", "2.3.25");
        sMatchRule.put("T2PA", "2.3.37");
        sMatchRule.put("T2PB", "2.3.39");
        sMatchRule.put("T2PC", "2.3.38");
        sMatchRule.put("T2PD", "2.3.40");

        // Both tables are filled once when the class loads and are never changed afterwards. Keep
        // their key sets the same: a model with a version rule but no brightness entry would be
        // flagged for the fix, yet still get the 0.01 fallback.
        sMatchBri.put("T2P3", 0.5F);
        sMatchBri.put("T2P4", 0.5F);
        sMatchBri.put("T2P5", 0.5F);
        sMatchBri.put("T2P6", 0.5F);
        sMatchBri.put("T2PA", 0.3F);
        sMatchBri.put("T2PB", 0.3F);
        sMatchBri.put("T2PC", 0.3F);
        sMatchBri.put("T2PD", 0.3F);
    }

    /**
     * 调光最小值是否需要修复
     */
    public static boolean isNeedFixMinBrightness(String deviceModel, String version) {
        // Models outside the version table never get the corrected minimum, whatever firmware they
        // report.
        if (!sMatchRule.containsKey(deviceModel)) {
            return false;
        }

        String matchVersion = sMatchRule.get(deviceModel);
        // If either the reported version or the stored minimum is empty, the device is assumed to
        // need the fix. For example, a listed model with a null status version is corrected
        // instead of left with the config minimum.
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(matchVersion)) {
            return true;
        }

        // The fix applies only when VersionUtil.compare ranks the reported version below the
        // stored one. An equal version gives 0, so that firmware is not corrected.
        return VersionUtil.compare(version, matchVersion) < 0;
    }

    public static float getMinBrightness(String deviceModel) {
        // 0.01 is the same value the brightness code treats as no minimum. For an unlisted model
        // the caller therefore takes the plain value × 65535 branch.
        if (!sMatchBri.containsKey(deviceModel)) {
            return 0.01f;
        }
        Float brightness = sMatchBri.get(deviceModel);
        // Guards against a null value stored under a present key, which the containsKey check
        // alone would not catch.
        return brightness != null ? brightness : 0.01f;
    }

    public static boolean supportMillionDimming(DeviceInfo info) {
        // Any null along the chain counts as not supported, so callers fall through to the
        // config's minimum brightness.
        return info != null && info.status != null && info.status.millionDimming;
    }

    // 节律状态位：bit0 支持，bit1 开启，bit2 运行中
    public static boolean isOpenRhythm(int rhythmState) {
        // Bits 0 and 1 must both be set. State 3 or 7 gives true. State 2 gives false because bit
        // 0 (support) is clear.
        return (rhythmState & 3) == 3;
    }

    public static boolean isRhythmRunning(int rhythmState) {
        // All three low bits must be set, so 7 is running while 3 is open but not running. Higher
        // bits are ignored: 15 also counts as running.
        return (rhythmState & 7) == 7;
    }

    public static boolean isSupportRhythm(int rhythmState) {
        // Only bit 0 is tested. States 1, 3 and 7 are all supported.
        return (rhythmState & 1) == 1;
    }

    /**
     * 获取节律信息
     */
    public static void getRhythmCache(String deviceId, Action1<List<LightRhythmItem>> action) {
        // The single dummy item only moves the KvUtil read and unmarshalling onto the IO
        // scheduler. Its value is never used.
        Observable.just(0)
                .observeOn(WorkerScheduler.IO.GET)
                .subscribe(i -> {
                    // Uses the same key format as saveRhythmToLocal, the account biz id plus "_"
                    // plus deviceId. A cache written under one account is therefore not visible
                    // after switching accounts.
                    final String key = FlymeAccountManager.getBizId() + "_" + deviceId;
                    byte[] bytes = KvUtil.decodeBytes(key);

                    List<LightRhythmItem> lightRhythm = null;
                    // The action receives null, not an empty list, when nothing is stored, the
                    // bytes do not unmarshal, or the stored list is empty. Callers must handle
                    // null.
                    if (bytes != null && bytes.length > 0) {
                        LightRhythmInfo info = ParcelableUtil.unmarshall(bytes, LightRhythmInfo.CREATOR);
                        if (info != null && info.getLightRhythm() != null && !info.getLightRhythm().isEmpty()) {
                            lightRhythm = info.getLightRhythm();
                        }
                    }

                    // lightRhythm is reassigned above, so it is not effectively final. This final
                    // copy is what the lambda can capture.
                    List<LightRhythmItem> temp = lightRhythm;
                    // The result is delivered through DeviceManager.runOnMain, so the action never
                    // runs on the IO thread that read the cache.
                    DeviceManager.runOnMain(i1 -> {
                        if (action != null) {
                            action.call(temp);
                        }
                    });
                });
    }

    public static void getRhythmInfo(final String deviceId, final Action3<Integer, String, List<LightRhythmItem>> action) {
        // Codes for this method: 2 for no saved token, 1 for unknown device or missing status, 0
        // with data on success, 5 for an empty reply, otherwise the mapped exception code. A
        // missing token returns at once, before any lookup or request.
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "getRhythmInfo token is null");
            if (action != null) {
                action.call(2, null, null);
            }
            return;
        }

        // getDeviceInfo answers through a callback. Everything below, including the network
        // request, starts from inside it.
        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                LogUtil.w(TAG, "getRhythmInfo error. Device not found for: " + deviceId);
                action.call(1, null, null);
                return;
            }

            // The model type comes from the device config. It is null when no config matches, and
            // the request is still sent with a null model type.
            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            String modelType = (config != null) ? config.iotType : null;

            // The serial argument is filled only for group devices, where it repeats iotDeviceId.
            // Single devices send null.
            String deviceSn = info.isGroup ? info.iotDeviceId : null;

            // The request runs on the IO scheduler and the reply is handled on IOSingle. Saving
            // the cache and reading fields therefore happen off the main thread.
            NetRequest.iotFetchLightRhythmInfo(token, info.iotDeviceId, modelType, deviceSn)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(resp -> {
                        // A reply counts as data only when typedValue is present. The time string
                        // and list are read before any thread hop so the lambda captures plain
                        // values.
                        if (resp != null && resp.typedValue != null) {
                            String timeZone = resp.typedValue.getTime();
                            List<LightRhythmItem> lightRhythm = resp.typedValue.getLightRhythm();
                            // The cache is written before the success callback is queued. A
                            // getRhythmCache call made from inside the callback will see this
                            // data, unless the list was empty, which saveRhythmToLocal skips.
                            saveRhythmToLocal(deviceId, resp.typedValue);
                            DeviceManager.runOnMain(i -> {
                                if (action != null) {
                                    action.call(0, timeZone, lightRhythm);
                                }
                            });
                            return;
                        }

                        // Code 5 marks a reply that arrived without typedValue, as distinct from a
                        // transport error.
                        DeviceManager.runOnMain(i -> {
                            if (action != null) {
                                action.call(5, null, null);
                            }
                        });
                    }, e -> {
                        // Network and parsing errors are turned into an integer by
                        // DeviceManager.errorCodeForException, so the action never receives the
                        // Throwable itself.
                        LogUtil.e(TAG, "getRhythmInfo error: ", e);
                        DeviceManager.runOnMain(i -> {
                            if (action != null) {
                                action.call(DeviceManager.errorCodeForException(e), null, null);
                            }
                        });
                    });
        });
    }

    private static void saveRhythmToLocal(final String deviceId, LightRhythmInfo lightRhythmInfo) {
        // A null or empty list is not written, so any earlier cached list stays in place. An empty
        // server answer does not wipe the cache.
        if (lightRhythmInfo == null || lightRhythmInfo.getLightRhythm() == null || lightRhythmInfo.getLightRhythm().isEmpty()) {
            return;
        }

        // The key must stay in step with getRhythmCache. ParcelableUtil.marshall turns the whole
        // LightRhythmInfo, including its time field, into the stored bytes.
        final String key = FlymeAccountManager.getBizId() + "_" + deviceId;
        KvUtil.encode(key, ParcelableUtil.marshall(lightRhythmInfo));
    }

    /**
     * 设置亮度
     * 小于 1 的值按最小亮度换算为 0-65535 的亮度细分值，否则作为整数亮度值下发
     *
     * @param deviceId  设备ID
     * @param value     亮度值
     * @param action    操作回调
     */
    public static void setBrightness(String remote, String deviceId, float value, boolean isLocal, Action1<Integer> action) {
        // With isLocal false, everything is handled by the private cloud overload below. The mesh
        // path is used only when isLocal is true.
        if (!isLocal) {
            setBrightness(remote, deviceId, value, action);
            return;
        }

        // A missing device, status or config reports 1. The action is null-checked on each of
        // these early paths.
        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            // The config is required here because config.minBrightness is the last fallback for
            // the minimum brightness.
            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            if (config == null) {
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            int softwareBili;
            int brightnessBili;
            // Two value scales share one float. Values below 1.0 are fractions converted to a
            // 0–65535 fine value with softwareBili 0. Values of 1.0 or more are whole brightness
            // levels with brightnessBili 0.
            if (value < 1.0F) {
                String deviceModel = info.iotName;
                String version = info.status != null ? info.status.version : "";
                // The status is already known to be non-null here, so version is always
                // status.version. The empty-string fallback only matters in the cloud overload.
                boolean isNeedFixMinBri = isNeedFixMinBrightness(deviceModel, version);
                boolean hasMillionDimming = supportMillionDimming(info);
                float minBri;
                // The order matters. A model in the fix table uses its table minimum even if it
                // also reports millionDimming. millionDimming then forces 0.01, and only after
                // that is the config value used.
                if (isNeedFixMinBri) {
                    minBri = getMinBrightness(info.iotName);
                } else if (hasMillionDimming) {
                    minBri = 0.01f;
                } else {
                    minBri = config.minBrightness;
                }
                // This maps value×100 in 1..99 linearly from minBri×65535 up toward 65535. With
                // minBri 0.5, rate ≈ 330.98: value 0.01 gives about 32767, value 0.5 about 48985,
                // and value 0.99 about 65204. The cast truncates.
                if (minBri > 0.01f) {
                    float rate = ((1 - minBri) * 65535) / 99;
                    brightnessBili = (int) (value * rate * 100 + minBri * 65535 - rate);
                } else {
                    // With a minimum of 0.01 or less there is no offset, so value 0.5 gives
                    // (int)(0.5 × 65535) = 32767.
                    brightnessBili = (int) (value * 65535);
                }
                softwareBili = 0;
            } else {
                // The cast truncates. A value of 50.7 is sent as level 50.
                softwareBili = (int) value;
                brightnessBili = 0;
            }

            LogUtil.i(TAG, "setBrightness : userBrightness=" + value + ", realBrightness=" + softwareBili + "，brightnessDecimal=" + brightnessBili);

            // The cached brightness, the action and the save happen only inside
            // onSetLightBrightnessStatus. Until the mesh channel reports back, nothing is stored
            // and the caller is not called.
            LightMeshChannel.setLightDeviceBrightness(softwareBili, brightnessBili, new IControlCallback() {
                @Override
                public void onSetLightBrightnessStatus() {
                    // The user-facing value, not the converted fine value, is stored, so the UI
                    // reads back the same 0–1 fraction or level it sent.
                    info.status.userBrightness = value;
                    DeviceManager.runOnMain(i -> {
                        if (action != null) {
                            action.call(0);
                        }
                    });
                    // The save is started after queuing the success callback on the main thread,
                    // so the two may run in either order relative to each other.
                    DeviceManager.saveDataToFile();
                }
            });
        });
    }

    private static void setBrightness(final String remote, final String deviceId, final float value, final Action1<Integer> action) {
        // Cloud path codes: 2 for no token, 1 for no device or config, 0 on success, otherwise
        // from convertIotErrorCode or errorCodeForException. On success the action is not
        // null-checked.
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "setDeviceBrightness token is null");
            action.call(2);
            return;
        }

        // Unlike the mesh path, a null status does not stop the request here. It only affects the
        // version lookup and the status update on success.
        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null) {
                LogUtil.w(TAG, "setDeviceBrightness error. Device not found for: " + deviceId);
                action.call(1);
                return;
            }

            // The config is needed both for modelType and for the minBrightness fallback, so a
            // missing config ends the call with 1.
            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            if (config == null) {
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            // Unlike the other cloud setters, modelType is read without a null check, since config
            // was verified above.
            String modelType = config.iotType;
            String deviceSn = info.isGroup ? info.iotDeviceId : null;

            int softwareBili;
            int brightnessBili;
            // Same two-scale conversion as the mesh path: fractions below 1.0 become a 0–65535
            // fine value offset by the chosen minimum, larger values become a truncated integer
            // level.
            if (value < 1.0F) {
                String deviceModel = info.iotName;
                // When status is null the version is empty. isNeedFixMinBrightness then returns
                // true for any model in the fix table.
                String version = info.status != null ? info.status.version : "";
                boolean isNeedFixMinBri = isNeedFixMinBrightness(deviceModel, version);
                boolean hasMillionDimming = supportMillionDimming(info);
                float minBri;
                if (isNeedFixMinBri) {
                    minBri = getMinBrightness(info.iotName);
                } else if (hasMillionDimming) {
                    minBri = 0.01f;
                } else {
                    minBri = config.minBrightness;
                }
                // With minBri 0.3 the rate is about 463.39, so value 0.01 maps to about 19660 (0.3
                // × 65535) and 0.99 to about 65072.
                if (minBri > 0.01f) {
                    float rate = ((1 - minBri) * 65535) / 99;
                    brightnessBili = (int) (value * rate * 100 + minBri * 65535 - rate);
                } else {
                    brightnessBili = (int) (value * 65535);
                }
                softwareBili = 0;
            } else {
                softwareBili = (int) value;
                brightnessBili = 0;
            }

            LogUtil.i(TAG, "start setDeviceBrightness for || deviceId=" + deviceId
                    + ", iotDeviceId=" + info.iotDeviceId + ", userBrightness=" + value
                    + ", realBrightness=" + softwareBili + ", brightnessDecimal=" + brightnessBili);

            // elapsedRealtime is a monotonic clock and is used only for the cost figure in the
            // result log.
            long startTime = SystemClock.elapsedRealtime();

            NetRequest.iotSetDeviceBrightness(token, softwareBili, brightnessBili, info.iotDeviceId, modelType, deviceSn)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(resp -> {
                        // DeviceManager.convertIotErrorCode returns 0 for success. Any other value
                        // is passed to the action unchanged as the failure code.
                        int optCode = DeviceManager.convertIotErrorCode(resp);
                        boolean success = optCode == 0;
                        LogUtil.i(TAG, "setDeviceBrightness result: " + success + ". || deviceId=" + deviceId + ", userBrightness=" + value
                                + ", realBrightness=" + softwareBili + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                                + ", message=" + (resp != null ? resp.message : ""));

                        // Cached state changes only on success, and only if the device still has a
                        // status object when the reply arrives.
                        if (success && info.status != null) {
                            info.status.userBrightness = value;
                            info.status.lastSetNativeTime = System.currentTimeMillis();
                            // The lastSetType and server timestamp are recorded only when the
                            // reply carries data. Without it, only the local time is updated. This
                            // method uses lastSetType 1.
                            if (resp != null && resp.data != null) {
                                info.status.lastSetType = 1;
                                info.status.lastSetServerTime = resp.data.pushTimestamp;
                            }
                            DeviceManager.saveDataToFile();
                        }

                        // On the main thread the caller is told first, and then
                        // DEVICE_STATUS_CHANGED is broadcast with the origin string and a
                        // single-element id array.
                        boolean finalSuccess = success;
                        DeviceManager.runOnMain(i -> {
                            action.call(finalSuccess ? 0 : optCode);
                            if (finalSuccess) {
                                // Only successful changes are broadcast. Listeners get the
                                // caller-supplied remote as opt_from so they can tell which screen
                                // made the change.
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", remote).putExtra("device_id_array", new String[]{deviceId}));
                            }
                        });
                    }, e -> {
                        LogUtil.e(TAG, "setDeviceBrightness error: ", e);
                        DeviceManager.runOnMain(i -> action.call(DeviceManager.errorCodeForException(e)));
                    });
        });
    }

    /**
     * gearIndex is used only by the cloud overload, which records it as lastGearIndex. The mesh
     * path sends the temperature alone.
     */
    public static void setDeviceTemperature(final String remote, final String deviceId, final int temperature, int gearIndex, boolean isLocal, final Action1<Integer> action) {
        if (!isLocal) {
            setDeviceTemperature(remote, deviceId, temperature, gearIndex, action);
            return;
        }

        // A missing device or status gives 1. Nothing is sent over the mesh in that case.
        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            // The temperature is cached and saved only when onSetLightTemperatureStatus fires.
            LightMeshChannel.setLightDeviceTemperature(temperature, new IControlCallback() {
                @Override
                public void onSetLightTemperatureStatus() {
                    info.status.temperature = temperature;
                    DeviceManager.runOnMain(i -> {
                        if (action != null) {
                            action.call(0);
                        }
                    });
                    DeviceManager.saveDataToFile();
                }
            });
        });
    }

    private static void setDeviceTemperature(final String remote, final String deviceId, final int temperature, final int gearIndex, final Action1<Integer> action) {
        // Returns 2 without a token. The action must be non-null here because it is called without
        // a check.
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "setDeviceTemperature token is null");
            action.call(2);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null) {
                LogUtil.w(TAG, "setDeviceTemperature error. Device not found for: " + deviceId);
                action.call(1);
                return;
            }

            // Status is checked separately from info so the log can tell which one is missing.
            // Both report code 1.
            if (info.status == null) {
                LogUtil.w(TAG, "setDeviceTemperature error. Device status not found for: " + deviceId);
                action.call(1);
                return;
            }

            LogUtil.i(TAG, "start setDeviceTemperature for || deviceId="
                            + deviceId + ", iotDeviceId=" + info.iotDeviceId + ", temperature=" + temperature);

            long startTime = SystemClock.elapsedRealtime();

            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            String modelType = (config != null) ? config.iotType : null;
            // Heater devices always get a null serial, even when they are groups. Every other
            // group sends its iotDeviceId as the serial.
            boolean isHeater = DeviceCategoryManager.isHeater(info.deviceModel);
            String deviceSn = info.isGroup && !isHeater ? info.iotDeviceId : null;

            // Only the temperature is sent. The gearIndex argument stays local and is written to
            // the cache after success.
            NetRequest.iotSetDeviceTemperature(token, temperature, info.iotDeviceId, modelType, deviceSn)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(resp -> {
                        int reqCode = DeviceManager.convertIotErrorCode(resp);
                        boolean success = reqCode == 0;
                        LogUtil.i(TAG, "setDeviceTemperature result: " + success + "|| deviceId=" + deviceId + ", temperature=" + temperature);

                        // On success temperature, lastGearIndex and lastSetType 2 are recorded.
                        // setDeviceGearAndTemperature and setInfantMode use the same type.
                        if (success && info.status != null) {
                            info.status.temperature = temperature;
                            info.status.lastGearIndex = gearIndex;
                            info.status.lastSetNativeTime = System.currentTimeMillis();
                            if (resp != null && resp.data != null) {
                                info.status.lastSetType = 2;
                                info.status.lastSetServerTime = resp.data.pushTimestamp;
                            }
                            DeviceManager.saveDataToFile();
                        }

                        boolean finalSuccess = success;
                        DeviceManager.runOnMain(i -> {
                            action.call(finalSuccess ? 0 : reqCode);
                            if (finalSuccess) {
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", remote).putExtra("device_id_array", new String[]{deviceId}));
                            }
                        });
                    }, e -> {
                        LogUtil.e(TAG, "setDeviceTemperature error: ", e);
                        DeviceManager.runOnMain(i -> action.call(DeviceManager.errorCodeForException(e)));
                    });
        });
    }

    public static void setRhythmOnOff(final String remote, final String deviceId, final boolean on, Action1<Integer> action) {
        // The boolean only chooses between the on and off command strings. All work happens in
        // setRhythmState.
        String command = on ? COMMAND_RHYTHM_ON : COMMAND_RHYTHM_OFF;
        setRhythmState(remote, deviceId, command, action);
    }

    public static void setRhythmResume(final String remote, final String deviceId, Action1<Integer> action) {
        // Resume has no mesh variant. Like on and off, it always goes through the cloud request.
        String command = COMMAND_RHYTHM_RESUME;
        setRhythmState(remote, deviceId, command, action);
    }

    private static void setRhythmState(final String remote, final String deviceId, final String command, Action1<Integer> action) {
        // Rhythm commands need a token. With none, the nullable action receives 2 and nothing is
        // sent.
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "setRhythmState token is null");
            if (action != null) {
                action.call(2);
            }
            return;
        }

        // A device without status is reported as not found (code 1), since the bit update below
        // needs the status.
        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                LogUtil.w(TAG, "setRhythmState error. Device not found for: " + deviceId);
                action.call(1);
                return;
            }

            LogUtil.i(TAG, "start setRhythmState for || deviceId=" + deviceId
                    + ", iotDeviceId=" + info.iotDeviceId + ", rhythmCmd=" + command);

            long startTime = SystemClock.elapsedRealtime();

            // The model type may be null when no config matches. The request is still sent.
            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            String modelType = (config != null) ? config.iotType : null;
            String deviceSn = info.isGroup ? info.iotDeviceId : null;

            NetRequest.iotSetLightRhythmState(token, command, info.iotDeviceId, modelType, deviceSn)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(resp -> {

                        int optCode = DeviceManager.convertIotErrorCode(resp);
                        boolean success = optCode == 0;
                        LogUtil.i(TAG, "setRhythmState result: " + success + ". || deviceId=" + deviceId + ", rhythmCmd=" + command
                                + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                                + ", message=" + (resp != null ? resp.message : ""));

                        // Only the bits of rhythmState are changed, never the whole value. So the
                        // supported flag in bit 0 comes from elsewhere and is kept.
                        if (success && info.status != null) {
                            if (COMMAND_RHYTHM_ON.equals(command)) {
                                // OR with 6 sets bit 1 (open) and bit 2 (running). A state of 1
                                // becomes 7, which isRhythmRunning then reports as running.
                                info.status.rhythmState |= 6;
                            } else if (COMMAND_RHYTHM_OFF.equals(command)) {
                                // The 0xF9 mask clears bits 1 and 2 and keeps bit 0 and bits 3–7.
                                // A running state of 7 becomes 1, still supported but no longer
                                // open.
                                info.status.rhythmState &= 0xF9;
                            } else if (COMMAND_RHYTHM_RESUME.equals(command)) {
                                // Resume sets the same two bits as turning the rhythm on, so after
                                // success the cache reads as open and running.
                                info.status.rhythmState |= 6;
                            }

                            // lastSetType 4 is shared with the charging light, default power and
                            // fade setters.
                            info.status.lastSetNativeTime = System.currentTimeMillis();
                            if (resp != null && resp.data != null) {
                                info.status.lastSetType = 4;
                                info.status.lastSetServerTime = resp.data.pushTimestamp;
                            }
                            DeviceManager.saveDataToFile();
                        }

                        boolean finalSuccess = success;
                        DeviceManager.runOnMain(i -> {
                            action.call(finalSuccess ? 0 : optCode);
                            if (finalSuccess) {
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", remote).putExtra("device_id_array", new String[]{deviceId}));
                            }
                        });
                    }, e -> {
                        LogUtil.e(TAG, "setRhythmState error: ", e);
                        DeviceManager.runOnMain(i -> {
                            if (action != null) {
                                action.call(DeviceManager.errorCodeForException(e));
                            }
                        });
                    });
        });
    }


    /**
     * 设置场景模式（led_mode）
     */
    public static void setSceneMode(String from, final String deviceId, final int sceneMode, final @Nullable Action1<Integer> action) {
        // All network and cache work is delegated to DeviceManager.setDeviceRawState. This method
        // supplies a builder for the led_mode property and a callback that writes sceneMode into
        // the desired status.
        DeviceManager.setDeviceRawState(from, "setSceneMode", deviceId, (info, status) -> NetRequest.buildIotProperty("led_mode", String.valueOf(sceneMode)), desiredStatus -> desiredStatus.sceneMode = sceneMode, action);
    }

    /**
     * 充电指示灯设置
     * key:73
     */
    public static void setChargingLight(String remote, final String deviceId, boolean enable, boolean isLocal, final @Nullable Action1<Integer> action) {
        // Remote requests go to the private overload, which sends property key 73 through the
        // mesh-group command API.
        if (!isLocal) {
            setChargingLight(remote, deviceId, enable, action);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            // This control goes through DeviceMeshChannel, not LightMeshChannel, and its
            // confirmation arrives in onSetLightDefaultPowerState.
            DeviceMeshChannel.setChargingLightEnable(enable, new IControlCallback() {
                @Override
                public void onSetLightDefaultPowerState() {
                    // chargeIndicator exists only on BedsideLightDeviceStatus. Other status types
                    // still get the success callback and a save, but no field changes.
                    if (info.status instanceof BedsideLightDeviceStatus) {
                        ((BedsideLightDeviceStatus) info.status).chargeIndicator = enable;
                    }
                    DeviceManager.runOnMain(i -> {
                        if (action != null) {
                            action.call(0);
                        }
                    });
                    DeviceManager.saveDataToFile();
                }
            });

        });
    }

    private static void setChargingLight(String remote, final String deviceId, boolean enable, final Action1<Integer> action) {
        // This cloud variant calls the action without a null check, even though the public method
        // marks it @Nullable.
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "setChargingLight token is null");
            action.call(2);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                LogUtil.w(TAG, "setChargingLight error. Device not found for: " + deviceId);
                action.call(1);
                return;
            }

            LogUtil.i(TAG, "start setChargingLight for || deviceId=" + deviceId
                    + ", iotDeviceId=" + info.iotDeviceId + ", setChargingLight=" + enable);

            long startTime = SystemClock.elapsedRealtime();

            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            String modelType = (config != null) ? config.iotType : null;

            // Same serial rule as the temperature setters: non-heater groups send iotDeviceId,
            // everything else starts with null.
            boolean isHeater = DeviceCategoryManager.isHeater(info.deviceModel);
            String deviceSn = info.isGroup && !isHeater ? info.iotDeviceId : null;

            // When no group serial applies, status.deviceId is used, so the serial is always
            // non-empty unless that id is empty too.
            if (TextUtils.isEmpty(deviceSn)) {
                deviceSn = info.status.deviceId;
            }

            // enable picks one of two fixed values for property 73. The values are sent as given
            // and not parsed here.
            String value = enable ? "0101" : "0100";
            // The same deviceSn is passed both as the target id and as the serial argument,
            // together with the model type and the built property.
            NetRequest.sendCommandToMeshGroup(token, "PENETRATE_MESH", deviceSn, modelType, deviceSn, NetRequest.buildIotProperty(String.valueOf(73), value))
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(resp -> {
                        int reqCode = DeviceManager.convertIotErrorCode(resp);
                        boolean success = reqCode == 0;
                        LogUtil.i(TAG, "setChargingLight result: " + success + ". || deviceId=" + deviceId
                                + ", enable=" + (enable ? "1" : "0") + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                                + ", message=" + (resp != null ? resp.message : ""));

                        // Cached state changes only for bedside-light status objects. Other device
                        // types report success without any cached field being updated.
                        if (success && info.status != null && info.status instanceof BedsideLightDeviceStatus) {
                            ((BedsideLightDeviceStatus) info.status).chargeIndicator = enable;
                            info.status.lastSetNativeTime = System.currentTimeMillis();
                            if (resp != null && resp.data != null) {
                                info.status.lastSetType = 4;
                                info.status.lastSetServerTime = resp.data.pushTimestamp;
                            }

                            DeviceManager.saveDataToFile();
                        }

                        boolean finalSuccess = success;
                        // Unlike the brightness and temperature setters, no DEVICE_STATUS_CHANGED
                        // broadcast is sent after success.
                        DeviceManager.runOnMain(i -> action.call(finalSuccess ? 0 : reqCode));

                    }, e -> {
                        LogUtil.e(TAG, "setChargingLight error: ", e);
                        DeviceManager.runOnMain(i -> action.call(DeviceManager.errorCodeForException(e)));
                    });
        });
    }

    /**
     * 设置默认上电状态
     */
    public static void setDefaultPowerState(String remote, final String deviceId, boolean canFlash, boolean isLocal, final @Nullable Action1<Integer> action) {
        // The nullable action is only null-safe on the mesh path. The cloud overload calls it
        // directly.
        if (!isLocal) {
            setDefaultPowerState(remote, deviceId, canFlash, action);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            // The cached defaultPowerState follows canFlash only after the mesh confirmation
            // callback runs.
            LightMeshChannel.setLightDefaultPowerState(canFlash, new IControlCallback() {
                @Override
                public void onSetLightDefaultPowerState() {
                    info.status.defaultPowerState = canFlash;
                    DeviceManager.runOnMain(i -> {
                        if (action != null) {
                            action.call(0);
                        }
                    });
                    DeviceManager.saveDataToFile();
                }
            });

        });
    }

    /**
     * 设置默认上电状态
     */
    private static void setDefaultPowerState(String remote, final String deviceId, boolean canFlash, final Action1<Integer> action) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "setDefaultPowerState token is null");
            action.call(2);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                LogUtil.w(TAG, "setDefaultPowerState error. Device not found for: " + deviceId);
                action.call(1);
                return;
            }

            LogUtil.i(TAG, "start setDefaultPowerState for || deviceId=" + deviceId
                    + ", iotDeviceId=" + info.iotDeviceId + ", defaultPowerState=" + (canFlash ? "1" : "0"));

            long startTime = SystemClock.elapsedRealtime();

            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            String modelType = (config != null) ? config.iotType : null;

            boolean isHeater = DeviceCategoryManager.isHeater(info.deviceModel);
            String deviceSn = info.isGroup && !isHeater ? info.iotDeviceId : null;

            // The target id falls back to status.deviceId when no group serial applies. Groups of
            // non-heater devices pass iotDeviceId both as the id and as the serial.
            NetRequest.iotSetDefaultPowerState(token, canFlash, TextUtils.isEmpty(deviceSn) ? info.status.deviceId : info.iotDeviceId, modelType, deviceSn)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(resp -> {

                        int optCode = DeviceManager.convertIotErrorCode(resp);
                        boolean success = optCode == 0;
                        LogUtil.i(TAG, "setDefaultPowerState result: " + success + ". || deviceId=" + deviceId
                                + ", defaultPowerState=" + (canFlash ? "1" : "0")
                                + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                                + ", message=" + (resp != null ? resp.message : ""));

                        if (success && info.status != null) {
                            // On success the cached defaultPowerState follows canFlash and
                            // lastSetType 4 is recorded. The action then gets 0 without any
                            // broadcast.
                            info.status.defaultPowerState = canFlash;
                            info.status.lastSetNativeTime = System.currentTimeMillis();
                            if (resp != null && resp.data != null) {
                                info.status.lastSetType = 4;
                                info.status.lastSetServerTime = resp.data.pushTimestamp;
                            }
                            DeviceManager.saveDataToFile();
                        }

                        boolean finalSuccess = success;
                        DeviceManager.runOnMain(i -> action.call(finalSuccess ? 0 : optCode));

                    }, e -> {
                        LogUtil.e(TAG, "setDefaultPowerState error: ", e);
                        DeviceManager.runOnMain(i -> action.call(DeviceManager.errorCodeForException(e)));
                    });
        });
    }

    /**
     * 渐变调光
     * @param isOpen: true: 开启 false: 关闭
     */
    public static void setDeviceFadeState(String remote, final String deviceId, final boolean isOpen, boolean isLocal, final Action1<Integer> action) {
        // Remote calls use the private overload, which does not need a status object before
        // sending.
        if (!isLocal) {
            setDeviceFadeState(remote, deviceId, isOpen, action);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            // fadeState is cached and saved only when onSetLightFadeStatus reports back.
            LightMeshChannel.setLightDeviceFadeState(isOpen, new IControlCallback() {
                @Override
                public void onSetLightFadeStatus() {
                    info.status.fadeState = isOpen;
                    DeviceManager.runOnMain(i -> {
                        if (action != null) {
                            action.call(0);
                        }
                    });
                    DeviceManager.saveDataToFile();
                }
            });

        });
    }

    /**
     * 渐变调光
     * @param enable: true: 开启 false: 关闭
     */
    private static void setDeviceFadeState(String remote, final String deviceId, final boolean enable, final Action1<Integer> action) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "setDeviceFadeState token is null");
            action.call(2);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            // Only a missing device stops the request. A missing status just means the success
            // update below is skipped.
            if (info == null) {
                LogUtil.w(TAG, "setDeviceFadeState error. Device not found for: " + deviceId);
                action.call(1);
                return;
            }

            LogUtil.i(TAG, "start setDeviceFadeState for || deviceId=" + deviceId
                    + ", iotDeviceId=" + info.iotDeviceId + ", fadeState=" + (enable ? "1" : "0"));

            long startTime = SystemClock.elapsedRealtime();

            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            String modelType = (config != null) ? config.iotType : null;

            // Heaters are not excluded here, unlike the temperature and power-state setters. Any
            // group sends its iotDeviceId as the serial.
            String deviceSn = info.isGroup ? info.iotDeviceId : null;

            NetRequest.iotSetDeviceFadeState(token, enable, info.iotDeviceId, modelType, deviceSn)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(resp -> {

                        int optCode = DeviceManager.convertIotErrorCode(resp);
                        boolean success = optCode == 0;
                        LogUtil.i(TAG, "setDeviceFadeState result: " + success + ". || deviceId=" + deviceId
                                + ", fadeState=" + (enable ? "1" : "0")
                                + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                                + ", message=" + (resp != null ? resp.message : ""));

                        // A successful reply with no status object still reports 0 to the caller
                        // without caching anything.
                        if (success && info.status != null) {
                            info.status.fadeState = enable;
                            info.status.lastSetNativeTime = System.currentTimeMillis();
                            if (resp != null && resp.data != null) {
                                info.status.lastSetType = 4;
                                info.status.lastSetServerTime = resp.data.pushTimestamp;
                            }
                            DeviceManager.saveDataToFile();
                        }

                        boolean finalSuccess = success;
                        DeviceManager.runOnMain(i -> action.call(finalSuccess ? 0 : optCode));

                    }, e -> {
                        LogUtil.e(TAG, "setDeviceFadeState error: ", e);
                        DeviceManager.runOnMain(i -> action.call(DeviceManager.errorCodeForException(e)));
                    });
        });
    }

    /**
     * 重置档位默认值
     */
    public static void resetDeviceTemperatureGear(final String remote, final String deviceId, int index, boolean isLocal, final Action1<Integer> action) {
        // Looks up the device only to find its config. The actual change is done by
        // setDeviceGearAndTemperature with the same remote, isLocal and action.
        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null) {
                LogUtil.w(TAG, "resetDeviceTemperatureGear error. Device not found for: " + deviceId);
                action.call(1);
                return;
            }

            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            if (config == null) {
                LogUtil.w(TAG, "resetDeviceTemperatureGear error. Device config not found for type: " + info.deviceType);
                action.call(1);
                return;
            }

            // index must lie within the config's default gear array. An out-of-range index throws
            // inside the getDeviceInfo callback instead of producing an error code.
            int[] gears = config.getDefaultGears();
            int temperature = gears[index];
            // The default temperature for that gear is sent as a normal gear-and-temperature
            // change. The cloud path therefore also rewrites that gear's slot in the stored list.
            setDeviceGearAndTemperature(remote, deviceId, index, temperature, isLocal, action);
        });
    }

    /**
     * 设置温度及档位参数
     */
    public static void setDeviceGearAndTemperature(final String remote, final String deviceId, int gearIndex, int temperature, boolean isLocal, final Action1<Integer> action) {
        LogUtil.i(TAG, "setDeviceGearAndTemperature : "+deviceId+ ", index = " + gearIndex +", temperature = " + temperature);
        // The isLocal flag selects the five-argument public overload below. That overload is also
        // callable on its own and always uses the cloud.
        if (!isLocal) {
            setDeviceGearAndTemperature(remote, deviceId, gearIndex, temperature, action);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            // The mesh command carries both the gear index and the temperature. Both are cached
            // only after onSetLightGearAndTempStatus fires.
            LightMeshChannel.setLightGearAndTemp(gearIndex, temperature, new IControlCallback() {
                @Override
                public void onSetLightGearAndTempStatus() {
                    info.status.lastGearIndex = gearIndex;
                    info.status.temperature = temperature;
                    DeviceManager.runOnMain(i -> {
                        if (action != null) {
                            action.call(0);
                        }
                    });
                    DeviceManager.saveDataToFile();
                }
            });
        });
    }

    /**
     * 设置温度及档位参数
     */
    public static void setDeviceGearAndTemperature(final String remote, final String deviceId, final int gearIndex, final int temperature, final Action1<Integer> action) {
        // Cloud-only variant: it needs a saved token and a device with a status whose
        // temperatureGears array is present.
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "setDeviceGearAndTemperature token is null");
            action.call(2);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null) {
                LogUtil.w(TAG, "setDeviceGearAndTemperature error. Device not found for: " + deviceId);
                action.call(1);
                return;
            }

            // The status is captured once to build the gear list. The reply handler reads
            // info.status again, so its update lands on whatever status the info holds when the
            // reply arrives.
            final DeviceStatus status = info.status;
            if (status == null) {
                LogUtil.w(TAG, "setDeviceGearAndTemperature error. Device status not found for: " + deviceId);
                action.call(1);
                return;
            }

            // The gear list is copied so the cached array is not touched before the server accepts
            // the change. gearIndex must be inside its length, or the next line throws.
            int[] gearList = Arrays.copyOf(status.temperatureGears, status.temperatureGears.length);
            // Only one slot changes. With gears [10, 20, 30], index 1 and temperature 25, the full
            // list [10, 25, 30] is sent.
            gearList[gearIndex] = temperature;

            LogUtil.i(TAG, "start setDeviceGearAndTemperature for || deviceId="
                            + deviceId + ", iotDeviceId=" + info.iotDeviceId
                            + ", gearList=" + ArrayUtil.toString(gearList, ","));

            final long startTime = SystemClock.elapsedRealtime();
            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            String modelType = (config != null) ? config.iotType : null;

            boolean isHeater = DeviceCategoryManager.isHeater(info.deviceModel);
            // Heaters never send a serial, even in groups. Other groups send their iotDeviceId.
            String deviceSn = info.isGroup && !isHeater ? info.iotDeviceId : null;

            // The whole edited gear list is sent together with the selected temperature and a true
            // flag, not just the single changed gear.
            NetRequest.iotSetDeviceGearsAndTemperature(token, gearList, temperature, true, info.iotDeviceId, modelType, deviceSn)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(resp -> {
                        int optCode = DeviceManager.convertIotErrorCode(resp);
                        boolean success = optCode == 0;
                        LogUtil.i(TAG, "setDeviceGearAndTemperature result: " + success + "" +
                                "|| deviceId=" + deviceId + ", iotDeviceId=" + info.iotDeviceId
                                + ", temperature=" + temperature + ", gearList=" + ArrayUtil.toString(gearList, ","));

                        // The freshly read status is used so a status replaced while the request
                        // was in flight still gets the new gears.
                        final DeviceStatus currentStatus = info.status;
                        if (success && currentStatus != null) {
                            // ArrayUtil.set is given the cached array and the sent list, so the
                            // cache follows what the server accepted, together with temperature
                            // and gear index.
                            ArrayUtil.set(currentStatus.temperatureGears, gearList);
                            currentStatus.temperature = temperature;
                            currentStatus.lastGearIndex = gearIndex;
                            currentStatus.lastSetNativeTime = System.currentTimeMillis();

                            if (resp != null && resp.data != null) {
                                currentStatus.lastSetType = 2;
                                currentStatus.lastSetServerTime = resp.data.pushTimestamp;
                            }
                            DeviceManager.saveDataToFile();
                        }

                        final boolean finalSuccess = success;
                        final int finalOptCode = optCode;
                        DeviceManager.runOnMain(i -> {
                            if (action != null) {
                                action.call(finalSuccess ? 0 : finalOptCode);
                            }
                            if (finalSuccess) {
                                // The broadcast follows the null-safe action call and is sent only
                                // for success.
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", remote).putExtra("device_id_array", new String[]{deviceId}));
                            }
                        });
                    }, e -> {
                        LogUtil.e(TAG, "setDeviceGearAndTemperature error: ", e);
                        DeviceManager.runOnMain(i -> action.call(DeviceManager.errorCodeForException(e)));
                    });
        });
    }

    /**
     * 是否开启墙贴开关记忆功能
     */
    public static void setDeviceWallGearTemperatureSwitch(String remote, final String deviceId, final boolean enable, boolean isLocal, final Action1<Integer> action) {
        // Remote requests go to the private overload. The local path uses the mesh reboot-gear
        // switch command.
        if (!isLocal) {
            setDeviceWallGearTemperatureSwitch(remote, deviceId, enable, action);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            // The confirmation for this command arrives through onSetLightGearAndTempStatus, the
            // same callback name as the gear-and-temperature command.
            LightMeshChannel.setLightSwitchGearOnReboot( enable, new IControlCallback() {
                @Override
                public void onSetLightGearAndTempStatus() {
                    // The switch state is cached as the string "1" or "0", not a boolean. Any code
                    // reading wallGearTempSwitchState must compare strings.
                    info.status.wallGearTempSwitchState = enable ? "1" : "0";
                    DeviceManager.runOnMain(i -> {
                        if (action != null) {
                            action.call(0);
                        }
                    });
                    DeviceManager.saveDataToFile();
                }
            });
        });
    }


    /**
     * 是否开启墙贴开关记忆功能
     */
    private static void setDeviceWallGearTemperatureSwitch(String remote, final String deviceId, final boolean enable, final Action1<Integer> action) {
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "setDeviceWallGearTemperatureSwitch token is null");
            action.call(2);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null) {
                LogUtil.w(TAG, "setDeviceWallGearTemperatureSwitch error. Device not found for: " + deviceId);
                action.call(1);
                return;
            }

            LogUtil.i(TAG, "start setDeviceWallGearTemperatureSwitch for || deviceId="
                    + deviceId + ", iotDeviceId=" + info.iotDeviceId + ", switchOn=" + (enable ? "1" : "0"));

            long startTime = SystemClock.elapsedRealtime();
            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            String modelType = (config != null) ? config.iotType : null;

            // Every group sends its iotDeviceId as the serial, heaters included.
            String deviceSn = info.isGroup ? info.iotDeviceId : null;

            NetRequest.iotSetDeviceWallGearTempSwitch(token, enable,  info.iotDeviceId, modelType, deviceSn)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(resp -> {
                        int optCode = DeviceManager.convertIotErrorCode(resp);
                        boolean success = optCode == 0;
                        LogUtil.i(TAG, "setDeviceWallGearTemperatureSwitch result: " + success + ". || deviceId=" + deviceId
                                + ", switchOn=" + (enable ? "1" : "0") + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                                + ", message=" + (resp != null ? resp.message : ""));

                        if (success && info.status != null) {
                            // The same "1"/"0" string form as the mesh path, with lastSetType 3, a
                            // value used only by this setter.
                            info.status.wallGearTempSwitchState = enable ? "1" : "0";
                            info.status.lastSetNativeTime = System.currentTimeMillis();
                            if (resp != null && resp.data != null) {
                                info.status.lastSetType = 3;
                                info.status.lastSetServerTime = resp.data.pushTimestamp;
                            }
                            DeviceManager.saveDataToFile();
                        }

                        final boolean finalSuccess = success;

                        DeviceManager.runOnMain(i -> action.call(finalSuccess ? 0 : optCode));

                    }, e -> {
                        LogUtil.e(TAG, "setDeviceWallGearTemperatureSwitch error: ", e);
                        DeviceManager.runOnMain(i -> action.call(DeviceManager.errorCodeForException(e)));
                    });
        });
    }

    /**
     * 设置婴儿模式
     */
    public static void setInfantMode(String remote, final String deviceId, final Action1<Integer> action) {
        // Cloud-only command with no isLocal variant. No token gives 2 before any lookup.
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "setInfantMode token is null");
            action.call(2);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null) {
                LogUtil.w(TAG, "setDeviceTemperature error. Device not found for: " + deviceId);
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            if (info.status == null) {
                LogUtil.w(TAG, "setDeviceTemperature error. Device status not found for: " + deviceId);
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            String modelType = (config != null) ? config.iotType : null;

            // The request is addressed by status.deviceId rather than iotDeviceId, and no serial
            // argument is sent.
            NetRequest.iotSetInfantMode(token, info.status.deviceId, modelType)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(resp -> {
                        int optCode = DeviceManager.convertIotErrorCode(resp);
                        boolean success = optCode == 0;
                        LogUtil.i(TAG, "setInfantMode result: " + success + "|| deviceId=" + deviceId);

                        final DeviceStatus status = info.status;
                        if (success && status != null) {
                            // On success the cache is set to temperature 0 and full brightness
                            // (userBrightness 1) with lastSetType 2. No gear index is recorded.
                            status.temperature = 0;
                            status.userBrightness = 1f;
                            status.lastSetNativeTime = System.currentTimeMillis();
                            if (resp != null && resp.data != null) {
                                status.lastSetType = 2;
                                status.lastSetServerTime = resp.data.pushTimestamp;
                            }
                            DeviceManager.saveDataToFile();
                        }

                        final boolean finalSuccess = success;
                        final int finalOptCode = optCode;
                        DeviceManager.runOnMain(i -> {
                            if (action != null) {
                                action.call(finalSuccess ? 0 : finalOptCode);
                            }

                            if (finalSuccess) {
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", remote).putExtra("device_id_array", new String[]{deviceId}));
                            }
                        });
                    }, e -> {
                        LogUtil.e(TAG, "setInfantMode error: ", e);
                        DeviceManager.runOnMain(i -> {
                            if (action != null) {
                                action.call(DeviceManager.errorCodeForException(e));
                            }
                        });
                    });
        });
    }

    /**
     * 亮灯 or 不亮灯
     * @param isOn 是否亮灯
     */
    private static void setLightPowerOn(String remote, final String deviceId, final boolean isOn, final @Nullable Action1<Integer> action) {
    }

    public static void setLightPowerOn(String remote, final String deviceId, final boolean isOn, boolean isLocal, final @Nullable Action1<Integer> action) {
        if (!isLocal) {
            // Remote power changes are fully delegated to DeviceManager.setDeviceSwitchStatus with
            // the same arguments, action included.
            DeviceManager.setDeviceSwitchStatus(remote, deviceId, isOn, action);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, info -> {
            if (info == null || info.status == null) {
                if (action != null) {
                    action.call(1);
                }
                return;
            }

            // Mesh on/off needs a known device with status. switchOn is cached and saved only when
            // onSetLightOnOffStatus fires.
            LightMeshChannel.setLightOnOff(isOn, new IControlCallback() {
                @Override
                public void onSetLightOnOffStatus() {
                    info.status.switchOn = isOn;
                    DeviceManager.runOnMain(i -> {
                        if (action != null) {
                            action.call(0);
                        }
                    });
                    DeviceManager.saveDataToFile();
                }
            });
        });
    }
}
