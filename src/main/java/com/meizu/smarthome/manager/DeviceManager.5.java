package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotCommandResult;
import com.meizu.smarthome.bean.ServiceOpResult;
import com.meizu.smarthome.bean.event.IrRemoteInfoChangeEvent;
import com.meizu.smarthome.bean.event.IrRemoteListChangeEvent;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.device.MqttDevicePayload;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import rx.functions.Action1;
import rx.functions.Action2;

@SuppressLint("LogNotTimber")
public class DeviceManager {
    public static final Gson GSON;
    private static List<DeviceInfo> sDevices;

    /**
     * 处理MQTT设备状态推送的消息。
     */
    private static void handleDeviceStatusMessage(String topic, String payload, Integer state) {
        // The topic must have at least three '/'-separated segments, and the third one is the IoT
        // device id. For example, "a/b/dev1/status" gives "dev1".
        String[] parts = topic.split("/");
        String iotDeviceId = parts[2];
        // An empty payload or device id is dropped without logging.
        if (TextUtils.isEmpty(payload) || TextUtils.isEmpty(iotDeviceId)) {
            return;
        }
        MqttDevicePayload devicePayload = null;
        // Malformed JSON is only logged, and the message is dropped by the null check below.
        try {
            devicePayload = GSON.fromJson(payload, MqttDevicePayload.class);
        } catch (JsonSyntaxException e) {
            LogUtil.e("SM_DeviceManager", "parse mqtt device payload error: " + e.getMessage());
        }
        if (devicePayload == null) {
            return;
        }
        DeviceInfo targetDevice = null;
        // The first device with a matching iotDeviceId wins, so any later duplicate is never
        // updated.
        for (DeviceInfo device : sDevices) {
            if (Objects.equals(device.iotDeviceId, iotDeviceId)) {
                // 找到同一个设备。
                targetDevice = device;
                break;
            }
        }
        if (targetDevice == null) {
            LogUtil.i("SM_DeviceManager", "error iot device id.");
            return;
        }
        LogUtil.i("SM_DeviceManager", "found target device info.");
        // 交给handler处理设备状态变更。
        MqttPayloadHandler.INSTANCE.onHandle(targetDevice, devicePayload);
        // 持久化变更。
        saveDataToFile();
        // 通知设备状态更新。
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", "").
                        putExtra("device_id_array", new String[]{targetDevice.deviceId}));
    }

    private static void handleDeviceStatusError(Throwable throwable) {
        LogUtil.e("SM_DeviceManager", "onHandleDeviseStatusChange error: " + throwable.getMessage());
    }

    /**
     * Sends the same ids and optFrom twice: once as a local broadcast and once as a LiveEventBus
     * event.
     */
    private static void sendRoomRenameBroadcast(String[] deviceIds, String optFrom, Integer state) {
        Intent intent = new Intent("com.meizu.smarthome.action.DEVICE_INFO_CHANGED").
                putExtra("device_id_array", deviceIds).
                putExtra("opt_from", optFrom);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        LiveEventBus.get("ir_remote_info_change").post(new IrRemoteInfoChangeEvent(optFrom, deviceIds));
    }

    /**
     * Only fills in a model that is still UNKNOWN. A model that is already known is never
     * overwritten.
     */
    private static void ensureDeviceModel(DeviceInfo deviceInfo) {
        if (deviceInfo.deviceModel == DeviceModel.UNKNOWN) {
            deviceInfo.deviceModel = DeviceModel.parseByIotName(deviceInfo.iotName, deviceInfo.isIrRemote);
        }
    }


    /**
     * The callback may be null. Code 1 is reported when the device or its status is missing,
     * because the mesh address comes from the status. Code 1 is also reported for devices not
     * controlled by group. Network results arrive on IOSingle and then hop to main.
     */
    private static void refreshMeshStateForDevice(String deviceId, Action1 callback, String iotId, String iotHomeId, DeviceInfo targetDevice) {
        DeviceConfigBean deviceConfig;
        if (targetDevice == null || targetDevice.status == null) {
            Log.w("SM_DeviceManager", "refresh mesh state error. Device not found for: " + deviceId);
            if (callback != null) {
                callback.call(1);
            }
            return;
        }
        // Only group-controlled (mesh) devices are refreshed here.
        if (!targetDevice.isControlByGroup()) {
            Log.w("SM_DeviceManager", "Ignore auto refresh for wifi device: " + deviceId);
            if (callback != null) {
                callback.call(1);
            }
            return;
        }
        Log.i("SM_DeviceManager", "start refresh mesh state for " +
                "|| deviceId=" + deviceId + ", iotDeviceId=" + targetDevice.iotDeviceId);
        deviceConfig = DeviceConfigLoader.getByDeviceInfo(targetDevice);
        NetRequest.iotRefreshState(iotId, targetDevice.iotDeviceId, deviceConfig != null ? deviceConfig.iotType : null,
                        targetDevice.iotDeviceId, iotHomeId, targetDevice.status.meshAddress).
                subscribeOn(WorkerScheduler.IO.GET).
                observeOn(WorkerScheduler.IOSingle.GET).
                subscribe(result -> {
                    int resultCode = convertIotErrorCode(result);
                    if (callback != null) {
                        runOnMain(ignoredResult -> callback.call(resultCode));
                    }
                }, throwable -> {
                    Log.e("SM_DeviceManager", "refresh mesh state error: ", throwable);
                    if (callback != null) {
                        runOnMain(ignoredResult -> callback.call(errorCodeForException(throwable)));
                    }
                });
    }

    private static ServiceOpResult passThroughResult(ServiceOpResult result) {
        return result;
    }

    /**
     * Succeeds only if the server returns 200 and every requested id matches a distinct cached
     * device. A null result counts as code -1.
     */
    private static void onReorderResult(List deviceIds, Action1 callback, String optFrom, ServiceOpResult result) {
        // 按新顺序排列的设备。
        List<DeviceInfo> reorderedDevices = new ArrayList<>(deviceIds.size());
        int code = result != null ? result.code : -1;
        boolean success = code == 200;
        if (success) {
            // 复制当前所有设备。
            List<DeviceInfo> allDevices = new ArrayList<>(sDevices);
            // 按给定ID顺序一一找到对应设备。
            for (String deviceId : (List<String>)deviceIds) {
                // Each match is removed from the copy, so a repeated id cannot match the same
                // device twice. The count then falls short and the reorder fails.
                for (int i = 0; i < allDevices.size(); i++) {
                    DeviceInfo deviceInfo = allDevices.get(i);
                    // A null id never matches, which also makes the reorder fail.
                    if (deviceId != null && deviceId.equals(deviceInfo.deviceId)) {
                        reorderedDevices.add(deviceInfo);
                        allDevices.remove(i);
                        break;
                    }
                }
            }
        }
        // 判断是否成功。
        success = success && reorderedDevices.size() == deviceIds.size();
        Log.i("SM_DeviceManager", "reorderDevices done. succeed=" + success);
        if (success) {
            // 重排成功后，保存对应的设备顺序。
            resetDevicesCache(reorderedDevices);
            // 持久化变更。
            saveDataToFile();
        }
        int resultCode = 0;
        if (!success) {
            int iotErrorCode = code;
            // Server codes from 12000 to 12099 map to 6. Every other failure, including a count
            // mismatch after a 200, maps to 5.
            if(iotErrorCode >= 12000 && iotErrorCode < 12100) {
                resultCode = 6;
            } else {
                resultCode = 5;
            }
        }
        boolean finalSuccess = success;
        int finalResultCode = resultCode;
        // The callback must not be null here. It runs on main before the list-change broadcast and
        // event.
        runOnMain(ignored -> {
            callback.call(finalResultCode);
            if (finalSuccess) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_LIST_CHANGED").putExtra("opt_from", optFrom));
                LiveEventBus.get("ir_remote_list_change").post(new IrRemoteListChangeEvent(optFrom));
            }
        });
    }

    private static void onReorderError(Action1 callback, Throwable throwable) {
        Log.e("SM_DeviceManager", "reorderDevices: " + throwable.getMessage());
        runOnMain(ignored -> callback.call(errorCodeForException(throwable)));
    }

    /**
     * Errors found here call the callback on the calling thread, not through runOnMain. The index
     * must be within the range of getDefaultGears().
     */
    private static void resetGearForDevice(String deviceId, Action1 callback, int index, String iotId, boolean isIrRemote, DeviceInfo targetDevice) {
        DeviceConfigBean deviceConfig;
        if (targetDevice == null) {
            Log.w("SM_DeviceManager", "resetDeviceTemperatureGear error. Device not found for: " + deviceId);
            callback.call(1);
            return;
        }
        deviceConfig = DeviceConfigLoader.getByDeviceInfo(targetDevice);
        if (deviceConfig == null) {
            Log.w("SM_DeviceManager", "resetDeviceTemperatureGear error. Device config not found for type: " + targetDevice.deviceType);
            callback.call(1);
            return;
        }
        // Resets a gear by setting it back to the config's default value for that index.
        setDeviceGearAndTemperature(iotId, deviceId, index, deviceConfig.getDefaultGears()[index], isIrRemote, callback);
    }

    /**
     * Returns a copy, so callers can iterate it without seeing later structural changes to
     * sDevices.
     */
    private static ArrayList loadAllDevicesCopy(Integer state) {
        loadDeviceList();
        return new ArrayList<>(sDevices);
    }

    private static void logRunAllThreadedError(Throwable throwable) {
        Log.e("SM_DeviceManager", "runListThreaded: " + throwable.getMessage());
    }

    private static List loadDevicesByIds(List deviceIds, Integer state) {
        loadDeviceList();
        return findByIds(deviceIds);
    }

    private static void logRunMultiThreadedError(Throwable throwable) {
        Log.e("SM_DeviceManager", "runMultiThreaded: " + throwable.getMessage());
    }

    private static void logRunOnMainError(Throwable throwable) {
        Log.e("SM_DeviceManager", "runOnMain: " + throwable.getMessage());
    }

    private static void logRunOnMainDelayedError(Throwable throwable) {
        Log.e("SM_DeviceManager", "runOnMain: " + throwable.getMessage());
    }

    /**
     * The array layout must match loadDeviceAndAll: [0] is the device (which may be null) and [1]
     * is the list copy.
     */
    private static void callSingleAndAll(Action2 mainExecutor, Object[] deviceInfos) {
        mainExecutor.call((DeviceInfo) deviceInfos[0], (List) deviceInfos[1]);
    }

    private static void logRunSingleAndAllError(Throwable throwable) {
        Log.e("SM_DeviceManager", "runSingleAndAllThreaded: " + throwable.getMessage());
        throwable.printStackTrace();
    }

    private static Object[] loadDeviceAndAll(String deviceId, Integer state) {
        loadDeviceList();
        return new Object[]{findDevice(deviceId), new ArrayList<>(sDevices)};
    }

    private static DeviceInfo loadDeviceById(String deviceId, Integer state) {
        loadDeviceList();
        return findDevice(deviceId);
    }

    private static void logRunSingleError(Throwable throwable) {
        Log.e("SM_DeviceManager", "runSingleThreaded: " + throwable.getMessage());
        throwable.printStackTrace();
    }

    /**
     * The callback must not be null. A missing device is reported as 1, synchronously on the
     * calling thread.
     */
    private static void setBeepSwitchForDevice(String deviceId, Action1 callback, boolean switchState, String iotId, DeviceInfo targetDevice) {
        if (targetDevice == null) {
            Log.w("SM_DeviceManager", "setDeviceBeepSwitch error. Device not found for: " + deviceId);
            callback.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceBeepSwitch" +
                " for || deviceId=" + deviceId + ", iotDeviceId=" + targetDevice.iotDeviceId +
                ", beepSwitch=" + (switchState ? "1" : "0"));
        // Uses the monotonic clock, so the logged cost is not affected by wall-clock changes.
        long startTimestamp = SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(targetDevice);
        // 若存在分组，则发给分组。
        String deviceType = deviceConfig != null ? deviceConfig.iotType : null;
        String groupId = null;
        // A grouped heater is addressed by device id only. Other groups also send their
        // iotDeviceId as the group id.
        if (targetDevice.isGroup && !DeviceCategoryManager.isHeater(targetDevice.deviceModel)) {
            groupId = targetDevice.iotDeviceId;
        }
        NetRequest.iotSetDevicePropSwitch(iotId, "beepSwitch", switchState, targetDevice.iotDeviceId, deviceType, groupId).
                subscribeOn(WorkerScheduler.IO.GET).
                observeOn(WorkerScheduler.IOSingle.GET).
                subscribe(result -> {
                    int resultCode = convertIotErrorCode(result);
                    boolean success = resultCode == 0;
                    Log.i("SM_DeviceManager", "setDeviceBeepSwitch result: " + success + "." +
                            " || deviceId=" + deviceId + ", beepSwitch=" + (switchState ? "1" : "0") +
                            ", cost=" + (SystemClock.elapsedRealtime() - startTimestamp) +
                            ", message=" + (result != null ? result.message : ""));
                    // Status is read when the response arrives, not when the request is sent. It
                    // may be null by then, and in that case nothing is saved.
                    DeviceStatus deviceStatus = targetDevice.status;
                    if (success && deviceStatus != null) {
                        deviceStatus.beepSwitch = switchState;
                        deviceStatus.lastSetNativeTime = System.currentTimeMillis();
                        IotCommandResult.Data data;
                        if (result != null && (data = result.data) != null) {
                            // Type 4 and the server push time are recorded only when the response
                            // carries data. The local time is recorded on every success.
                            deviceStatus.lastSetType = 4;
                            deviceStatus.lastSetServerTime = data.pushTimestamp;
                        }
                        saveDataToFile();
                    }
                    // A failed call reports the converted IoT code. A thrown error goes through
                    // errorCodeForException instead.
                    runOnMain(ignoredResult -> callback.call(success ? 0 : resultCode));
                }, throwable -> {
                    Log.e("SM_DeviceManager", "setDeviceBeepSwitch error: ", throwable);
                    runOnMain(ignoredResult -> callback.call(errorCodeForException(throwable)));
                });
    }

    /**
     * Same flow as the beep switch, but every group sends its group id, heaters included. A
     * successful change is broadcast as DEVICE_STATUS_CHANGED with optFrom.
     */
    private static void setFadeStateForDevice(String deviceId, Action1 callback, boolean fadeState, String iotId, String optFrom, DeviceInfo targetDevice) {
        if (targetDevice == null) {
            Log.w("SM_DeviceManager", "setDeviceFadeState error. Device not found for: " + deviceId);
            callback.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceFadeState" +
                " for || deviceId=" + deviceId + ", iotDeviceId=" + targetDevice.iotDeviceId +
                ", fadeState=" + (fadeState ? "1" : "0"));
        long startTimestamp = SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(targetDevice);
        // 若存在分组，则发给分组。
        String groupId = targetDevice.isGroup ? targetDevice.iotDeviceId : null;
        String deviceType = deviceConfig != null ? deviceConfig.iotType : null;
        NetRequest.iotSetDeviceFadeState(iotId, fadeState, targetDevice.iotDeviceId, deviceType, groupId).
                subscribeOn(WorkerScheduler.IO.GET).
                observeOn(WorkerScheduler.IOSingle.GET).
                subscribe(result -> {
                    int resultCode = convertIotErrorCode(result);
                    boolean success = resultCode == 0;
                    Log.i("SM_DeviceManager", "setDeviceFadeState result: " + success + "." +
                            " || deviceId=" + deviceId + ", fadeState=" + (fadeState ? "1" : "0") +
                            ", cost=" + (SystemClock.elapsedRealtime() - startTimestamp) +
                            ", message=" + (result != null ? result.message : ""));
                    DeviceStatus deviceStatus = targetDevice.status;
                    if (success && deviceStatus != null) {
                        deviceStatus.fadeState = fadeState;
                        deviceStatus.lastSetNativeTime = System.currentTimeMillis();
                        IotCommandResult.Data data;
                        if (result != null && (data = result.data) != null) {
                            deviceStatus.lastSetType = 4;
                            deviceStatus.lastSetServerTime = data.pushTimestamp;
                        }
                        saveDataToFile();
                    }
                    runOnMain(ignoredResult -> {
                        callback.call(success ? 0 : resultCode);
                        // The broadcast goes only after the callback, and only on success.
                        if (success) {
                            // 通知设备状态更新。
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                                    new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", optFrom).
                                            putExtra("device_id_array", new String[]{deviceId}));
                        }
                    });
                }, throwable -> {
                    Log.e("SM_DeviceManager", "setDeviceFadeState error: ", throwable);
                    runOnMain(ignoredResult -> callback.call(errorCodeForException(throwable)));
                });
    }

    /**
     * Both the device and its status must exist, otherwise 1 is reported synchronously. The index
     * must be within temperatureGears, or copying the new value in throws.
     */
    private static void applyGearAndTemperature(String deviceId, Action1 callback, int index, int temperature, String iotId, boolean isHeatingMode, String optFrom, DeviceInfo targetDevice) {
        DeviceStatus deviceStatus;
        if (targetDevice == null) {
            Log.w("SM_DeviceManager", "setDeviceGearAndTemperature error. Device not found for: " + deviceId);
            callback.call(1);
            return;
        }
        if ((deviceStatus = targetDevice.status) == null) {
            Log.w("SM_DeviceManager", "setDeviceGearAndTemperature error. Device status not found for: " + deviceId);
            callback.call(1);
            return;
        }
        // Edits a copy, so the stored gears change only after the server accepts. For example,
        // gears [20,24,28] with index 1 and temperature 26 sends [20,26,28].
        int[] gearList = Arrays.copyOf(deviceStatus.temperatureGears, deviceStatus.temperatureGears.length);
        gearList[index] = temperature;
        Log.i("SM_DeviceManager", "start setDeviceGearAndTemperature" +
                " for || deviceId=" + deviceId + ", iotDeviceId=" + targetDevice.iotDeviceId +
                ", gearList=" + ArrayUtil.toString(gearList, ","));
        SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(targetDevice);
        // 若存在分组，则发给分组。
        String groupId = targetDevice.isGroup ? targetDevice.iotDeviceId : null;
        String deviceType = deviceConfig != null ? deviceConfig.iotType : null;
        NetRequest.iotSetDeviceGearsAndTemperature(iotId, gearList, temperature, isHeatingMode, targetDevice.iotDeviceId, deviceType, groupId).
                subscribeOn(WorkerScheduler.IO.GET).
                observeOn(WorkerScheduler.IOSingle.GET).
                subscribe(result -> {
                    int resultCode = convertIotErrorCode(result);
                    boolean isSuccess = resultCode == 0;
                    Log.i("SM_DeviceManager", "setDeviceGearAndTemperature result: " + isSuccess +
                            "|| deviceId=" + deviceId + ", iotDeviceId=" + targetDevice.iotDeviceId +
                            ", temperature=" + temperature + ", gearList=" + ArrayUtil.toString(gearList, ","));
                    DeviceStatus deviceStatus1 = targetDevice.status;
                    if (isSuccess && deviceStatus1 != null) {
                        // The accepted gear list is written back into the stored array.
                        ArrayUtil.set(deviceStatus1.temperatureGears, gearList);
                        // The current temperature and last gear index change only in heating mode.
                        // The gear list itself changes either way.
                        if (isHeatingMode) {
                            deviceStatus1.temperature = temperature;
                            deviceStatus1.lastGearIndex = index;
                        }
                        deviceStatus1.lastSetNativeTime = System.currentTimeMillis();
                        IotCommandResult.Data data;
                        if (result != null && (data = result.data) != null) {
                            // Type 2 marks a gear/temperature change. As elsewhere, it is set only
                            // when the response carries data.
                            deviceStatus1.lastSetType = 2;
                            deviceStatus1.lastSetServerTime = data.pushTimestamp;
                        }
                        saveDataToFile();
                    }
                    runOnMain(ignoredResult -> {
                        callback.call(isSuccess ? 0 : resultCode);
                        if (isSuccess) {
                            // 通知设备状态更新。
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                                    new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", optFrom).
                                            putExtra("device_id_array", new String[]{deviceId}));
                        }
                    });
                }, throwable -> {
                    Log.e("SM_DeviceManager", "setDeviceGearAndTemperature error: ", throwable);
                    runOnMain(ignoredResult -> callback.call(errorCodeForException(throwable)));
                });
    }

    /**
     * Maps success to 0, and otherwise passes resultCode through unchanged.
     */
    private static void callWithSwitchResult(Action1 callback, boolean success, int resultCode, Integer state) {
        callback.call(success ? 0 : resultCode);
    }
}
