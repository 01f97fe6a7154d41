package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.espressif.blemesh.client.MeshSeqSyncer;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotCommandResult;
import com.meizu.smarthome.bean.MergeGroupCmdResult;
import com.meizu.smarthome.bean.RemoteControlBean;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.WorkerScheduler;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;

/**
 * Device commands here share one shape: validate synchronously, send the request on
 * WorkerScheduler.IO, handle the result on WorkerScheduler.IOSingle, then hand the callback to
 * runOnMain.
 */
@SuppressLint("LogNotTimber")
public class DeviceManager {
    /**
     * Checked together with sDevices being empty, so the cache file is read only while nothing has
     * been loaded yet.
     */
    private static boolean sHasReadData;
    /**
     * Used inside the DeviceStatus (de)serializers. If this instance had those adapters registered
     * for DeviceStatus, the fallback fromJson/toJsonTree with DeviceStatus.class would call
     * straight back into them without end.
     */
    private static final Gson __GSON;
    private static List<DeviceInfo> sDevices;

    /**
     * A missing or empty token fails synchronously on the caller's thread with code 2 and a null
     * task id. Otherwise the request runs on IO and its outcome is handled on IOSingle.
     */
    public static void mergeMeshGroup(String groupName, String targetGroupIotId, List<String> sourceGroupIotIds, Action2<Integer, String> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w("SM_DeviceManager", "mergeMeshGroup token is null");
            callback.call(2, null);
            return;
        }
        Log.i("SM_DeviceManager", "start mergeMeshGroup for || toIotDeviceId=" + targetGroupIotId + ", sourceGroupIotIds=" + sourceGroupIotIds);
        NetRequest.mergeMeshGroup(token, targetGroupIotId, sourceGroupIotIds)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(cloudResponse -> onMergeMeshGroupResponse(targetGroupIotId, callback, cloudResponse),
                        e -> onMergeMeshGroupError(callback, e));
    }

    /**
     * Maps the outcome to 0 on success and 5 otherwise, passing the task id through, which may be
     * null.
     */
    private static void notifyBleMergeResult(Action2 callback, boolean callbackSuccess, String callbackTaskId, Integer cmdStatus) {
        callback.call(callbackSuccess ? 0 : 5, callbackTaskId);
    }

    /**
     * Success needs all three: a response, code 200 and a task id. A 200 without typedValue counts
     * as failure. When present, typedValue must be a MergeGroupCmdResult, or the cast throws.
     */
    private static void onBleMergeResponse(String targetGroupIotId, Action2 callback, SmartHomeResponse cloudResponse) {
        String taskId = null;
        if (cloudResponse != null && cloudResponse.typedValue != null) {
            MergeGroupCmdResult result = (MergeGroupCmdResult) cloudResponse.typedValue;
            taskId = result.taskId;
        }
        boolean success = cloudResponse != null && cloudResponse.code == 200 && taskId != null;
        Log.i("SM_DeviceManager", "syncBleMergeResultToCloud result: " + success + "|| targetGroupIotId=" + targetGroupIotId);
        boolean callbackSuccess = success;
        // taskId is assigned twice, so the lambda can't capture it; this single-assignment copy
        // can.
        String callbackTaskId = taskId;
        runOnMain(integer -> notifyBleMergeResult(callback, callbackSuccess, callbackTaskId, integer));
    }

    private static void notifyBleMergeError(Action2 callback, Throwable e, Integer cmdStatus) {
        callback.call(errorCodeForException(e), null);
    }

    private static void onBleMergeError(Action2 callback, Throwable e) {
        Log.e("SM_DeviceManager", "syncBleMergeResultToCloud error: ", e);
        runOnMain(integer -> notifyBleMergeError(callback, e, integer));
    }

    /**
     * Two independent outcomes of adding a mesh group, newly added and updated; both start false.
     */
    public static class AddOrUpdateFlag {
        public boolean newAdded;
        public boolean updateAdded;

        public AddOrUpdateFlag(boolean newAdded, boolean updateAdded) {
            this.newAdded = newAdded;
            this.updateAdded = updateAdded;
        }

    }

    /**
     * Starts with false flags and an empty id list, so collectors only need to set flags and
     * append ids.
     */
    public static class AddMeshGroupResult {
        public AddOrUpdateFlag addOrUpdateFlag = new AddOrUpdateFlag(false, false);
        public long roomId;
        public String roomName;
        public List<String> deviceIds = new ArrayList<>();
    }

    /**
     * Order matters: persist first, then refresh status and room membership, and only then report
     * to the caller. The flags are read now, before the main-thread hop.
     */
    private static void notifyMeshGroupAddedResult(String taskId, AddMeshGroupResult result, Action2 callback) {
        saveDataToFile();

        fetchMeshGroupDeviceListStatus(taskId, result.deviceIds, null);

        RoomManager.onDeviceListAdded(taskId, result.roomId, result.deviceIds, result.roomName);

        AddOrUpdateFlag flag = result.addOrUpdateFlag;
        boolean callbackNewAdded = flag.newAdded;
        boolean callbackUpdateAdded = flag.updateAdded;
        runOnMain(cmdStatus -> dispatchMeshGroupAddedResult(callbackNewAdded, callbackUpdateAdded, callback, result, taskId, cmdStatus));
    }

    /**
     * A null device fails synchronously with code 1. The callback isn't null-checked here, so it
     * must be non-null. A group id is sent only when the device is a group.
     */
    private static void setDeviceUpperLedInternal(String deviceId, Action1 callback, boolean upperLedOpen, String token, DeviceInfo tempDevice) {
        if (tempDevice == null) {
            Log.w("SM_DeviceManager", "setDeviceUpperLed error. Device not found for: " + deviceId);
            callback.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceUpperLed for || deviceId=" + deviceId + ", iotDeviceId=" + tempDevice.iotDeviceId + ", upperLed=" + (upperLedOpen ? "1" : "0"));
        final long startTime = SystemClock.elapsedRealtime();
        final DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(tempDevice);
        final String iotType = deviceConfigBean != null ? deviceConfigBean.iotType : null;
        final String groupId = tempDevice.isGroup ? tempDevice.iotDeviceId : null;
        NetRequest.iotSetDeviceUpperLed(token, upperLedOpen, tempDevice.iotDeviceId, iotType, groupId)
                .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onSetDeviceUpperLedResult(deviceId, upperLedOpen, startTime, tempDevice, callback, response),
                        e -> onSetDeviceUpperLedError(callback, e));
    }

    private static void onSetDeviceUpperLedResult(String deviceId, boolean upperLedOpen, long startTime, DeviceInfo tempDevice,
            Action1 callback, IotCommandResult response) {
        // Only errorCode 0 counts as success. A null response is tolerated in the log, where its
        // message becomes "".
        final int errorCode = convertIotErrorCode(response);
        boolean isSetSuccess = errorCode == 0;
        Log.i("SM_DeviceManager", "setDeviceUpperLed result: " + isSetSuccess + ". || deviceId=" + deviceId + ", upperLed=" + (upperLedOpen ? "1" : "0")
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime) + ", message=" + (response != null ? response.message : ""));

        // The cached status is updated only on success, and only if it exists. The server push
        // time is recorded only when the response carries data.
        DeviceStatus deviceStatus = tempDevice.status;
        if (isSetSuccess && deviceStatus != null) {
            deviceStatus.upperLed = upperLedOpen;

            deviceStatus.lastSetNativeTime = System.currentTimeMillis();
            if (response != null && response.data != null) {
                // The type recorded for this command is 4; the switch setters record 3.
                deviceStatus.lastSetType = 4;
                deviceStatus.lastSetServerTime = response.data.pushTimestamp;
            }

            saveDataToFile();
        }
        boolean callbackSuccess = isSetSuccess;
        runOnMain(cmdStatus -> notifySetDeviceUpperLedResult(callback, callbackSuccess, errorCode, cmdStatus));
    }

    private static void notifySetDeviceUpperLedError(Action1 callback, Throwable e, Integer cmdStatus) {
        callback.call(errorCodeForException(e));
    }

    private static void onSetDeviceUpperLedError(Action1 callback, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceUpperLed error: ", e);
        runOnMain(cmdStatus -> notifySetDeviceUpperLedError(callback, e, cmdStatus));
    }

    /**
     * Same rules as setDeviceUpperLedInternal: null device gives code 1 synchronously, and a group
     * id is sent only for groups.
     */
    private static void setDeviceWallGearTemperatureSwitchInternal(String deviceId, Action1 callback, boolean turnOn, String token, String callerAppV3, DeviceInfo tempDevice) {
        if (tempDevice == null) {
            Log.w("SM_DeviceManager", "setDeviceWallGearTemperatureSwitch error. Device not found for: " + deviceId);
            callback.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceWallGearTemperatureSwitch for || deviceId=" + deviceId + ", iotDeviceId=" + tempDevice.iotDeviceId + ", switchOn=" + (turnOn ? "1" : "0"));
        final long startTime = SystemClock.elapsedRealtime();
        final DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(tempDevice);
        final String iotType = deviceConfigBean != null ? deviceConfigBean.iotType : null;
        final String groupId = tempDevice.isGroup ? tempDevice.iotDeviceId : null;

        NetRequest.iotSetDeviceWallGearTempSwitch(token, turnOn, tempDevice.iotDeviceId, iotType, groupId)
                .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onSetWallGearTempSwitchResult(deviceId, turnOn, startTime, tempDevice, callback, callerAppV3, response),
                        e -> onSetWallGearTempSwitchError(callback, e));

    }

    /**
     * The callback runs first. The local DEVICE_STATUS_CHANGED broadcast, tagged with the caller
     * and a one-element id array, goes out only on success.
     */
    private static void notifySetWallGearTempSwitchResult(Action1 callback, boolean callbackSuccess, int errorCode, String callerAppV3,
            String deviceId, Integer cmdStatus) {
        callback.call(callbackSuccess ? 0 : errorCode);
        if (callbackSuccess) {
            Intent sendIntent = new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", callerAppV3).
                    putExtra("device_id_array", new String[]{deviceId});
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sendIntent);
        }
    }

    private static void onSetWallGearTempSwitchResult(String deviceId, boolean turnOn, long startTime, DeviceInfo tempDevice,
            Action1 callback, String callerAppV3, IotCommandResult response) {
        final int errorCode = convertIotErrorCode(response);
        boolean isSetSuccess = errorCode == 0;
        Log.i("SM_DeviceManager", "setDeviceWallGearTemperatureSwitch result: " + isSetSuccess + ". || deviceId=" + deviceId + ", switchOn=" + (turnOn ? "1" : "0")
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime) + ", message=" + (response != null ? response.message : ""));

        // The switch state is stored as the strings "1" or "0", not as a boolean.
        DeviceStatus deviceStatus = tempDevice.status;
        if (isSetSuccess && deviceStatus != null) {
            deviceStatus.wallGearTempSwitchState = turnOn ? "1" : "0";

            deviceStatus.lastSetNativeTime = System.currentTimeMillis();
            if (response != null && response.data != null) {
                deviceStatus.lastSetType = 3;
                deviceStatus.lastSetServerTime = response.data.pushTimestamp;
            }

            saveDataToFile();
        }

        boolean callbackSuccess = isSetSuccess;
        runOnMain(cmdStatus -> notifySetWallGearTempSwitchResult(callback, callbackSuccess, errorCode, callerAppV3, deviceId, cmdStatus));
    }

    private static void notifySetWallGearTempSwitchError(Action1 callback, Throwable e, Integer cmdStatus) {
        callback.call(errorCodeForException(e));
    }

    private static void onSetWallGearTempSwitchError(Action1 callback, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceWallGearTemperatureSwitch error: ", e);
        runOnMain(cmdStatus -> notifySetWallGearTempSwitchError(callback, e, cmdStatus));
    }

    /**
     * Unlike the other setters, a null callback is allowed throughout this path.
     */
    private static void setLightSwitchStatusInternal(String deviceId, Action1 callback, boolean turnOn, String token, String callerAppV3, DeviceInfo tempDevice) {
        if (tempDevice == null) {
            Log.w("SM_DeviceManager", "setDeviceSwitchStatus error. Device not found for: " + deviceId);
            if (callback != null) {
                callback.call(1);
            }
            return;
        }

        Log.i("SM_DeviceManager", "start setDeviceSwitchStatus for || deviceId=" + deviceId + ", iotDeviceId=" + tempDevice.iotDeviceId + ", on=" + turnOn);
        final long startTime = SystemClock.elapsedRealtime();
        final DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(tempDevice);
        final String iotType = deviceConfigBean != null ? deviceConfigBean.iotType : null;
        // For iotName "25b1" the command addresses tempDevice.status.deviceId and never sends a
        // group id. Such a device must therefore have a non-null status, or this throws.
        boolean isLight = Objects.equals(tempDevice.iotName, "25b1");

        String iotDeviceId;
        if (isLight) {
            iotDeviceId = tempDevice.status.deviceId;
        } else {
            iotDeviceId = tempDevice.iotDeviceId;
        }
        String groupIotId;
        if (tempDevice.isGroup && !isLight) {
            groupIotId = tempDevice.iotDeviceId;
        } else {
            groupIotId = null;
        }

        NetRequest.iotSetDeviceSwitch(token, turnOn, iotDeviceId, iotType, groupIotId)
                .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onSetLightSwitchResult(deviceId, tempDevice, turnOn, startTime, callback, callerAppV3, response),
                        e -> onSetLightSwitchError(callback, e));
    }

    private static void notifySetLightSwitchResult(Action1 callback, boolean callbackSuccess, int errorCode, String callerAppV3,
            String deviceId, Integer cmdStatus) {
        if (callback != null) callback.call(callbackSuccess ? 0 : errorCode);
        if (callbackSuccess) {
            Intent sendIntent = new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", callerAppV3).
                    putExtra("device_id_array", new String[]{deviceId});
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sendIntent);
        }
    }

    private static void onSetLightSwitchResult(String deviceId, DeviceInfo tempDevice, boolean turnOn, long startTime,
            Action1 callback, String callerAppV3, IotCommandResult response) {
        final int errorCode = convertIotErrorCode(response);
        boolean isSetSuccess = errorCode == 0;
        if (isSetSuccess) {
            Log.i("SM_DeviceManager", "setDeviceSwitchStatus succeed. || deviceId=" + deviceId + ", iotDeviceId=" + tempDevice.iotDeviceId
                    + ", on=" + turnOn + ", cost=" + (SystemClock.elapsedRealtime() - startTime));

            DeviceStatus deviceStatus = tempDevice.status;
            if (deviceStatus != null) {
                deviceStatus.switchOn = turnOn;

                deviceStatus.lastSetNativeTime = System.currentTimeMillis();
                if (response.data != null) {
                    deviceStatus.lastSetType = 3;
                    deviceStatus.lastSetServerTime = response.data.pushTimestamp;
                }
                saveDataToFile();
            }
        } else if (response != null) {
            Log.e("SM_DeviceManager", "setDeviceSwitchStatus failed. response=" + response + ". || deviceId=" + deviceId + ", iotDeviceId=" + tempDevice.iotDeviceId
                    + ", on=" + turnOn);
        }
        boolean callbackSuccess = isSetSuccess;
        runOnMain(cmdStatus -> notifySetLightSwitchResult(callback, callbackSuccess, errorCode, callerAppV3, deviceId, cmdStatus));
    }

    private static void notifySetLightSwitchError(Action1 callback, Throwable e, Integer cmdStatus) {
        if (callback != null) {
            callback.call(errorCodeForException(e));
        }
    }

    private static void onSetLightSwitchError(Action1 callback, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceSwitchStatus error: ", e);
        runOnMain(cmdStatus -> notifySetLightSwitchError(callback, e, cmdStatus));
    }

    /**
     * The subtype is chosen by which key is present. "heaterSwitch" wins over "state", so JSON
     * holding both becomes a HeaterDeviceStatus. A non-object element makes getAsJsonObject throw.
     */
    private static DeviceStatus deserializeDeviceStatus(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        if (jsonObject == null) {
            return null;
        }
        DeviceStatus status;
        if (jsonObject.has("heaterSwitch")) {
            status = __GSON.fromJson(jsonElement, HeaterDeviceStatus.class);
        } else if (jsonObject.has("state")) {
            status = __GSON.fromJson(jsonElement, CurtainDeviceStatus.class);
        } else {
            status = __GSON.fromJson(jsonElement, DeviceStatus.class);
        }
        return status;
    }

    /**
     * Subclasses are tested before the base class, and the concrete class is passed so subclass
     * fields are written. The read side only recognises a subtype if its "heaterSwitch" or "state"
     * key appears in the output. A field that is null and left out by the Gson instance reads back
     * as a plain DeviceStatus.
     */
    private static JsonElement serializeDeviceStatus(DeviceStatus deviceStatus, Type type, JsonSerializationContext context) {
        if (deviceStatus == null) {
            return null;
        }
        JsonElement jsonElement;
        if (deviceStatus instanceof HeaterDeviceStatus) {
            jsonElement = __GSON.toJsonTree(deviceStatus, HeaterDeviceStatus.class);
        } else if (deviceStatus instanceof CurtainDeviceStatus) {
            jsonElement = __GSON.toJsonTree(deviceStatus, CurtainDeviceStatus.class);
        } else {
            jsonElement = __GSON.toJsonTree(deviceStatus, DeviceStatus.class);
        }
        return jsonElement;
    }

    /**
     * meshCmdErrorCode is unboxed, so it must be non-null; only 0 means success. A null listener
     * is ignored.
     */
    private static void notifyMeshSeqSyncResult(MeshSeqSyncer.SyncListener listener, Integer meshCmdErrorCode) {
        if (listener != null) {
            listener.onSyncResult(meshCmdErrorCode.intValue() == 0);
        }
    }

    private static void requestMeshSeqSync(MeshSeqSyncer.SyncListener listener) {
        iotGetMeshNetworkSeq(meshCmdErrorCode -> notifyMeshSeqSyncResult(listener, meshCmdErrorCode));
    }

    /**
     * scanResults must be non-empty, or get(0) throws. Every entry feeds the result, but room id
     * and name come from the first entry only.
     */
    private static void onBatchAddMeshGroupResult(String groupId, List<AddDeviceBean> scanResults, Action2 callback) {
        AddMeshGroupResult result = new AddMeshGroupResult();
        scanResults.forEach(deviceResult -> collectAddMeshGroupResult(result, deviceResult));
        AddDeviceBean firstScanResult = scanResults.get(0);
        result.roomId = firstScanResult.roomId;
        result.roomName = firstScanResult.roomName;

        notifyMeshGroupAddedResult(groupId, result, callback);
    }

    /**
     * Device and status are checked before the token: a missing device gives 1, a missing token
     * gives 2, both synchronously.
     */
    private static void unbindRemoteControlInternal(String deviceId, Action1 callback, String bleAddress, String bleName, String bleManufactureId, int rcIconType, int rcButtonsNum, String callerAppV3, DeviceInfo tempDevice) {
        if (tempDevice == null || tempDevice.status == null) {
            Log.w("SM_DeviceManager", "unbindRemoteControl error. Device not found for: " + deviceId);
            callback.call(1);
            return;
        }
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w("SM_DeviceManager", "unbindRemoteControl token is null");
            callback.call(2);
            return;
        }
        Log.i("SM_DeviceManager", "start unbindRemoteControl for || deviceId=" + deviceId + ", iotDeviceId=" + tempDevice.iotDeviceId + ", address=" + bleAddress);
        final long startTime = SystemClock.elapsedRealtime();
        final DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(tempDevice);
        final String iotType = deviceConfigBean != null ? deviceConfigBean.iotType : null;

        String iotDeviceId;
        // A mesh device is a non-IR device whose config is absent or is neither BLE-controlled nor
        // merge-capable. It is addressed by status.deviceId and never with a group id.
        boolean isMeshDevice = !tempDevice.isIrRemote && tempDevice.status != null && (deviceConfigBean == null || (!deviceConfigBean.isBleControl() && !deviceConfigBean.isSupportMerge()));
        String groupId;
        if (isMeshDevice) {
            iotDeviceId = tempDevice.status.deviceId;
            groupId = null;
        } else {
            iotDeviceId = tempDevice.iotDeviceId;
            groupId = tempDevice.isGroup ? tempDevice.iotDeviceId : null;
        }

        NetRequest.iotUnbindRemoteControl(token, bleName, bleManufactureId,
                bleAddress, iotDeviceId, iotType, groupId, rcIconType, rcButtonsNum)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onUnbindRemoteControlResult(deviceId, bleAddress, startTime, tempDevice, callback, callerAppV3, response),
                        e -> onUnbindRemoteControlError(callback, e));
    }

    private static void notifyUnbindRemoteControlResult(Action1 callback, boolean callbackSuccess, int errorCode, String callerAppV3,
            String deviceId, Integer cmdStatus) {
        callback.call(callbackSuccess ? 0 : errorCode);
        if (callbackSuccess) {
            Intent sendIntent = new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", callerAppV3).
                    putExtra("device_id_array", new String[]{deviceId});
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sendIntent);
        }
    }

    private static void onUnbindRemoteControlResult(String deviceId, String bleAddress, long startTime, DeviceInfo tempDevice,
            Action1 callback, String callerAppV3, IotCommandResult response) {
        final int errorCode = convertIotErrorCode(response);
        // Stays false unless the cloud call succeeded and a matching entry was found in the cached
        // list.
        boolean isRemoved = false;
        boolean isSetSuccess = errorCode == 0;
        Log.i("SM_DeviceManager", "unbindRemoteControl result: " + isSetSuccess + ". || deviceId=" + deviceId + ", address=" + bleAddress
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime) + ", message=" + (response != null ? response.message : ""));

        DeviceStatus deviceStatus = tempDevice.status;
        if (isSetSuccess && deviceStatus != null) {
            List<RemoteControlBean> rcList = deviceStatus.rcList;
            if (rcList != null && rcList.size() > 0) {
                //Remove rc
                for (int i = 0; i < rcList.size(); ++i) {
                    if (Objects.equals(rcList.get(i).address, bleAddress)) {
                        rcList.remove(i);
                        isRemoved = true;
                        break;
                    }
                }

                if (isRemoved) {
                    deviceStatus.lastSetNativeTime = System.currentTimeMillis();
                    if (response != null && response.data != null) {
                        deviceStatus.lastSetType = 4;
                        deviceStatus.lastSetServerTime = response.data.pushTimestamp;
                    }
                    saveDataToFile();
                }
            }
        }

        // Success is only reported (and broadcast) when a remote control was actually removed
        boolean callbackSuccess = isRemoved;
        // If the cloud call succeeded but no entry matched, the callback still receives errorCode,
        // which is 0 then, yet no broadcast is sent.
        runOnMain(cmdStatus -> notifyUnbindRemoteControlResult(callback, callbackSuccess, errorCode, callerAppV3, deviceId, cmdStatus));
    }

    private static void notifyUnbindRemoteControlError(Action1 callback, Throwable e, Integer cmdStatus) {
        callback.call(errorCodeForException(e));
    }

    private static void onUnbindRemoteControlError(Action1 callback, Throwable e) {
        Log.e("SM_DeviceManager", "unbindRemoteControl error: ", e);
        runOnMain(cmdStatus -> notifyUnbindRemoteControlError(callback, e, cmdStatus));
    }

    /**
     * Returns the shared static list itself, not a copy. sDevices must already be non-null.
     */
    private static List<DeviceInfo> loadDeviceList() {
        // 尝试读出缓存数据
        if (!sHasReadData && sDevices.size() <= 0) {
            readDataFromFile();
        }
        return sDevices;
    }

    @WorkerThread
    static void onDevicesMove(String sourceRoomId, List<String> ids, @NonNull RoomBean targetRoom) {
        runMultiThreaded(ids, devices -> moveDevicesToRoom(targetRoom, sourceRoomId, devices));
    }

    /**
     * just(0) serves only to move the work onto IOSingle, the scheduler command results are also
     * observed on. The 0 is handed on as the integer argument.
     */
    public static void onHandleDeviseStatusChange(String deviceId, String deviceIotId) {
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(integer -> handleDeviceStatusChange(deviceId, deviceIotId, integer),
                        throwable -> onHandleDeviceStatusChangeError(throwable));

    }
}
