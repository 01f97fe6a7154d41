package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotResponse;
import com.meizu.smarthome.bean.MergeGroupCmdResult;
import com.meizu.smarthome.bean.MeshAllotInfo;
import com.meizu.smarthome.bean.MeshInfoBean;
import com.meizu.smarthome.bean.MqttConfig;
import com.meizu.smarthome.bean.QueryUserCloudResponse;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.bean.event.IrRemoteInfoChangeEvent;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.iot.mesh.MeshNetworkManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import rx.functions.Action1;
import rx.functions.Action2;

@SuppressLint("LogNotTimber")
public class DeviceManager {
    private static final String TAG = "SM_DeviceManager";

    /**
     * Shares the gateway's status object only with a device whose iotDeviceId parses to the
     * gateway's status deviceId. An empty parse result or a missing gateway status leaves the
     * device unchanged.
     */
    private static void copyGatewayStatus(DeviceInfo oldDeviceInfo, DeviceInfo newDeviceInfo) {
        String gatewayDeviceId = IrRemoteManager.parseGatewayDeviceId(newDeviceInfo.iotDeviceId);
        if (!TextUtils.isEmpty(gatewayDeviceId)
                && oldDeviceInfo.status != null
                && gatewayDeviceId.equals(oldDeviceInfo.status.deviceId)) {
            newDeviceInfo.status = oldDeviceInfo.status;
        }
    }

    private static void broadcastStatusChanged(String optFrom, ArrayList<String> updated, Integer integer) {
        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED").putExtra("opt_from", optFrom)
                .putExtra("device_id_array", ArrayUtil.toArray(updated)));
    }

    private static void notifyFetchResult(Action2<Integer, Map<String, DeviceStatus>> callback, Map<String, DeviceStatus> result, Integer integer) {
        callback.call(0, result);
    }

    /**
     * Merges freshly fetched statuses into the cached devices. It guards optimistic local changes:
     * a fetched status that is older than, or disagrees with, a value the user just set is dropped
     * in favour of the local one.
     */
    private static void applyFetchedStatus(List<DeviceInfo> devices, String optFrom, Action2<Integer, Map<String, DeviceStatus>> callback, Map<String, DeviceStatus> result) {
        ArrayList<String> updated = new ArrayList<>();

        // Collected once, before any status is changed.
        List<DeviceInfo> gatewaySubDevices = devices.stream().filter(it -> isGatewaySubDevice(it)).collect(Collectors.toList());
        for (DeviceInfo deviceInfo : devices) {
            if (result.containsKey(deviceInfo.iotDeviceId)) {
                DeviceStatus oldStatus = deviceInfo.status;
                long diff1 = Long.MAX_VALUE, diff2 = Long.MAX_VALUE;
                int ret = 1;//1：更新，-1：忽略，0：无新状态
                DeviceStatus newStatus = result.get(deviceInfo.iotDeviceId);
                if (newStatus == null) {
                    // The device keeps its old status, and result still maps this id to null for
                    // the callback.
                    ret = 0;
                    Log.w(TAG, deviceInfo.iotDeviceId + ". Fetched Status is null!");
                }
                else if (oldStatus != null && oldStatus.lastSetType != 0 && oldStatus.lastSetServerTime > 0 && oldStatus.lastSetNativeTime > 0) {
                    diff1 = newStatus.latestSyncTimestamp - oldStatus.lastSetServerTime;
                    // abs keeps the window check symmetric if the wall clock moved backwards since
                    // the set.
                    diff2 = Math.abs(System.currentTimeMillis() - oldStatus.lastSetNativeTime);
                    // The server has synced nothing newer than the last set, and the set was made
                    // within 10 s, so the fetched value would roll back the local change. Example:
                    // lastSetServerTime=5000, latestSyncTimestamp=4800 gives diff1=-200; a set
                    // 4000 ms ago gives diff2=4000, so the status is ignored.
                    if (diff1 <= 0 && diff2 <= 10000) {
                        ret = -1;
                    }
                    else if (diff1 > 0 && diff1 <= 3000 && diff2 <= 3000) {
                        boolean same = true;
                        if (oldStatus.lastSetType == 1) {
                            same = newStatus.userBrightness == oldStatus.userBrightness;
                            Log.i(TAG, "Fetched Status. BRIGHTNESS is" + (same ? "" : " NOT") + " same.");
                        }
                        else if (oldStatus.lastSetType == 2) {
                            same = newStatus.temperature == oldStatus.temperature;
                            Log.i(TAG, "Fetched Status. TEMPERATURE is" + (same ? "" : " NOT") + " same.");
                        }
                        else if (oldStatus.lastSetType == 3) {
                            same = newStatus.switchOn == oldStatus.switchOn;
                            Log.i(TAG, "Fetched Status. SWITCH is" + (same ? "" : " NOT") + " same.");
                        }
                        else {
                            Log.i(TAG, "Fetched Status. lastSetType=" + oldStatus.lastSetType);
                        }
                        ret = same ? 1 : -1;
                    }
                }
                if (ret == 1) {
                    //status有更新
                    Log.i(TAG, deviceInfo.iotDeviceId + ". Accept newStatus. timeSinceLastSetService="
                            + (diff1 == Long.MAX_VALUE ? "unknown" : diff1)
                            + ", timeSinceLastSetNative="
                            + (diff2 == Long.MAX_VALUE ? "unknown" : diff2));
                    if (oldStatus != null && newStatus != null) {
                        //保留本地的档位
                        newStatus.lastGearIndex = oldStatus.lastGearIndex;
                        //增加不同设备状态拦截和转换
                        if(newStatus instanceof CurtainDeviceStatus) {
                            Boolean switchOn = CurtainDeviceManager.calcCurtainOnOffState(deviceInfo.iotDeviceId, newStatus);
                            if(switchOn != null) {
                                Log.w(TAG, "Curtain onoff changes to: " + switchOn);
                                newStatus.switchOn = switchOn;
                            }
                            else {
                                // oldStatus is non-null here, so this keeps the previous on/off
                                // state when it cannot be derived for the curtain.
                                newStatus.switchOn = deviceInfo.status.switchOn;
                            }
                        }
                    }
                    deviceInfo.status = newStatus;
                    updated.add(deviceInfo.deviceId);
                } else if (ret == -1) {
                    Log.w(TAG, deviceInfo.iotDeviceId + ". Ignore newStatus!!!, timeSinceLastSetService=" + diff1 + ", timeSinceLastSetNative=" + diff2);
                    // Only reachable when oldStatus is non-null. The kept local status replaces
                    // the rejected one in result, so the callback sees what the device actually
                    // holds.
                    result.put(deviceInfo.iotDeviceId, oldStatus);
                }

                // Runs after this device's status was settled, so sub-devices receive the accepted
                // or retained gateway status. A sub-device later in the list with its own entry in
                // result is then overwritten by that entry.
                if (DeviceCategoryManager.isGateway(deviceInfo.deviceModel)) {
                    gatewaySubDevices.forEach(it -> copyGatewayStatus(deviceInfo, it));
                }
            }
        }
        // Persist and broadcast only when at least one device took a new status. The callback
        // below still receives the full result either way.
        if (updated.size() > 0) {
            saveDataToFile();
            runOnMain(it -> broadcastStatusChanged(optFrom, updated, it));
        }
        if (callback != null) {
            runOnMain(it -> notifyFetchResult(callback, result, it));
        }
    }

    private static void notifyFetchFailed(Action2<Integer, Map<String, DeviceStatus>> callback, Integer integer) {
        callback.call(5, null);
    }

    /**
     * The callback is called without a null check on this path, unlike the success path, so it
     * must be non-null here.
     */
    private static void handleFetchError(Action2<Integer, Map<String, DeviceStatus>> callback, Throwable e) {
        Log.e(TAG, "iotQueryMeshGroupStatus error : ", e);
        runOnMain(it -> notifyFetchFailed(callback, it));
    }

    /**
     * The request and parsing run on the IO scheduler. Merging, saving and posting to main happen
     * on WorkerScheduler.IOSingle.
     */
    private static void queryMeshGroupStatus(String meshGroupId, List<String> needFetchStatusIotDeviceIds, String optFrom, Action2<Integer, Map<String, DeviceStatus>> callback, List<DeviceInfo> devices) {
        NetRequest.iotQueryMeshGroupStatus(meshGroupId, needFetchStatusIotDeviceIds)
                .map(it -> parseMeshGroupStatus(devices, it))
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(it -> applyFetchedStatus(devices, optFrom, callback, it),
                        it -> handleFetchError(callback, it));
    }

    private static void reportDeviceTypes(Action1 callback, List<DeviceInfo> devices) {
        Log.i(TAG, "getAllDeviceTypes size=" + devices.size());
        // Insertion order follows the device list. A repeated deviceId keeps its first position
        // with the last type.
        Map deviceTypes = new LinkedHashMap<>();
        for (DeviceInfo deviceInfo : devices) {
            deviceTypes.put(deviceInfo.deviceId, deviceInfo.deviceType);
        }
        callback.call(deviceTypes);
    }

    private static void reportAllDevices(Action1<List<DeviceInfo>> callback, List<DeviceInfo> devices) {
        Log.i(TAG, "getAllDevices size=" + devices.size());
        callback.call(devices);
    }

    private static void deliverMeshInfo(Action2<Integer, MeshAllotInfo> callback, boolean succeed, IotResponse response,
            Integer integer) {
        callback.call(0, succeed ? (MeshAllotInfo) response.typedValue : null);
    }

    private static void handleMeshInfoResponse(Action2<Integer, MeshAllotInfo> callback, long startTime, IotResponse response) {
        // A failed or empty response is still reported with code 0 and a null value. Only a thrown
        // error yields errorCodeForException.
        boolean succeed = response != null && response.success && response.typedValue != null;
        runOnMain(it -> deliverMeshInfo(callback, succeed, response, it));
        if (response != null) {
            Log.i(TAG, "iotGetDevicesMeshInfo result: " + response.toString() + ", cost="
                    + (SystemClock.elapsedRealtime() - startTime));
        }
    }

    private static void deliverMeshInfoError(Action2<Integer, MeshAllotInfo> callback, Throwable e, Integer integer) {
        callback.call(errorCodeForException(e), null);
    }

    private static void handleMeshInfoError(Action2<Integer, MeshAllotInfo> callback, Throwable e) {
        Log.e(TAG, "iotGetDevicesMeshInfo error :", e);
        runOnMain(it -> deliverMeshInfoError(callback, e, it));
    }

    private static void deliverMeshInfoBatch(Action2<Integer, List> callback, boolean succeed, IotResponse response,
            Integer integer) {
        callback.call(0, succeed ? (List) response.typedValue : null);
    }

    private static void handleMeshInfoBatchResponse(Action2<Integer, List> callback, IotResponse response) {
        boolean succeed = response != null && response.success && response.typedValue != null;
        runOnMain(it -> deliverMeshInfoBatch(callback, succeed, response, it));
    }

    private static void deliverMeshInfoBatchError(Action2<Integer, List> callback, Throwable e, Integer integer) {
        callback.call(errorCodeForException(e), null);
    }

    private static void handleMeshInfoBatchError(Action2<Integer, List> callback, Throwable e) {
        Log.e(TAG, "iotGetDevicesMeshInfoBatch error :" + e.getMessage());
        runOnMain(it -> deliverMeshInfoBatchError(callback, e, it));
    }

    private static void notifyMeshSeqInvalid(Action1<Integer> callback, Integer integer) {
        if (callback != null) {
            callback.call(5);
        }
    }

    private static void notifyMeshSeqSaved(Action1<Integer> callback, Integer integer) {
        if (callback != null) {
            callback.call(0);
        }
    }

    private static void notifyMeshSeqFailed(Action1<Integer> callback, Integer integer) {
        if (callback != null) {
            callback.call(5);
        }
    }

    private static void handleMeshNetworkSeqResponse(Action1<Integer> callback, long startTime, IotResponse response) {
        // The keys and a positive seq are all checked before anything is stored. An invalid
        // response saves nothing and reports 5.
        if (response != null && response.success && response.typedValue != null) {
            MeshInfoBean bean = (MeshInfoBean) response.typedValue;
            String appKey = bean.appKey;
            String netKey = bean.netKey;
            int seq = bean.seq;
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(netKey) || seq <= 0) {
                runOnMain(it -> notifyMeshSeqInvalid(callback, it));
                // The early return skips the result log below.
                return;
            }
            // 保存网络参数后重新初始化 mesh 网络
            MeshNetworkManager.saveAppKey(appKey);
            MeshNetworkManager.saveNetKey(netKey);
            MeshNetworkManager.saveSeq(seq);
            // Runs after all three values are saved, so the mesh is reinitialised from the new
            // parameters.
            MeshNetworkManager.init();
            runOnMain(it -> notifyMeshSeqSaved(callback, it));
        } else {
            runOnMain(it -> notifyMeshSeqFailed(callback, it));
        }
        if (response != null) {
            LogUtil.i(TAG, "iotGetMeshNetworkSeq result: " + response + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
        }
    }

    private static void deliverMeshNetworkSeqError(Action1<Integer> callback, Throwable e, Integer integer) {
        if (callback != null) {
            callback.call(errorCodeForException(e));
        }
    }

    private static void handleMeshNetworkSeqError(Action1<Integer> callback, Throwable e) {
        LogUtil.e(TAG, "iotGetMeshNetworkSeq error :", e);
        runOnMain(it -> deliverMeshNetworkSeqError(callback, e, it));
    }

    private static void deliverConnectStatus(Action1<Boolean> callback, Boolean connectState, Integer integer) {
        // A missing entry or a failed response is reported as false. Only an exception yields null
        // (see deliverConnectStatusUnknown), so callers can tell "offline" from "unknown".
        callback.call(connectState != null ? connectState.booleanValue() : false);
    }

    private static void handleConnectStatusResponse(String deviceId, long startTime, Action1<Boolean> callback, IotResponse response) {
        boolean succeed = response != null && response.success;
        Map data = response != null ? (Map) response.typedValue : null;
        Boolean connectState = data != null ? (Boolean) data.get(deviceId) : null;
        Log.i(TAG, "iotQueryDevicesConnectStatus succeed: " + succeed + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                + ", connectState=" + connectState + ", data=" + data);
        runOnMain(it -> deliverConnectStatus(callback, connectState, it));
    }

    private static void deliverConnectStatusUnknown(Action1<Boolean> callback, Integer integer) {
        callback.call(null);
    }

    private static void handleConnectStatusError(Action1<Boolean> callback, Throwable e) {
        Log.e(TAG, "iotQueryDevicesConnectStatus error: ", e);
        runOnMain(it -> deliverConnectStatusUnknown(callback, it));
    }

    private static void deliverMqttConfig(Action2<Integer, MqttConfig> callback, MqttConfig config, Integer integer) {
        callback.call(0, config);
    }

    private static void handleMqttConfigResponse(Action2<Integer, MqttConfig> callback, MqttConfig config) {
        runOnMain(it -> deliverMqttConfig(callback, config, it));
    }

    private static void deliverMqttConfigError(Action2<Integer, MqttConfig> callback, Throwable e, Integer integer) {
        callback.call(errorCodeForException(e), null);
    }

    private static void handleMqttConfigError(Action2<Integer, MqttConfig> callback, Throwable e) {
        Log.e(TAG, "iotQueryMqttConfig error: ", e);
        runOnMain(it -> deliverMqttConfigError(callback, e, it));
    }

    private static void deliverUserCloud(Action2<Integer, List> callback, List data, Integer integer) {
        callback.call(0, data);
    }

    private static void handleUserCloudResponse(long startTime, Action2<Integer, List> callback, QueryUserCloudResponse response) {
        // The response must be non-null here; data may be null and is delivered as is.
        List data = response.data;
        Log.i(TAG, "iotQueryUserCloud result: " + response + ", cost=" + (SystemClock.elapsedRealtime() - startTime) + ", data="
                + data);
        runOnMain(it -> deliverUserCloud(callback, data, it));
    }

    private static void deliverUserCloudError(Action2<Integer, List> callback, Throwable e, Integer integer) {
        callback.call(errorCodeForException(e), null);
    }

    private static void handleUserCloudError(Action2<Integer, List> callback, Throwable e) {
        Log.e(TAG, "iotQueryUserCloud error: ", e);
        runOnMain(it -> deliverUserCloudError(callback, e, it));
    }

    private static void deliverMergeResult(Action2<Integer, String> callback, boolean succeed, String taskId, Integer integer) {
        callback.call(succeed ? 0 : 5, taskId);
    }

    private static void handleMergeResponse(String targetGroupIotId, Action2<Integer, String> callback, SmartHomeResponse response) {
        String taskId = response != null && response.typedValue != null
                ? ((MergeGroupCmdResult) response.typedValue).taskId : null;
        // Needs HTTP-style code 200 and a taskId. With another code the taskId, if any, is still
        // passed along with code 5.
        boolean succeed = response != null && response.code == 200 && taskId != null;
        Log.i(TAG, "mergeMeshGroup result: " + succeed + "|| targetGroupIotId=" + targetGroupIotId);
        runOnMain(it -> deliverMergeResult(callback, succeed, taskId, it));
    }

    private static void deliverMergeError(Action2<Integer, String> callback, Throwable e, Integer integer) {
        callback.call(errorCodeForException(e), null);
    }

    private static void handleMergeError(Action2<Integer, String> callback, Throwable e) {
        Log.e(TAG, "mergeMeshGroup error: ", e);
        runOnMain(it -> deliverMergeError(callback, e, it));
    }

    /**
     * newAdded takes precedence. A list change broadcasts without ids, because the whole list must
     * be reloaded. The callback always gets the collected ids, even with code 5.
     */
    private static void notifyAddMeshGroupResult(boolean newAdded, boolean updateAdded, Action2<Integer, List<String>> callback,
            AddMeshGroupResult result, String optFrom, Integer integer) {
        boolean succeed = newAdded || updateAdded;
        Log.i(TAG, "addDeviceReal succeed=" + succeed + ", newAdded=" + newAdded + ", updateAdded=" + updateAdded);
        callback.call(succeed ? 0 : 5, result.deviceIds);
        if (newAdded) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_LIST_CHANGED")
                    .putExtra("opt_from", optFrom));
        } else if (updateAdded) {
            List<String> deviceIds = result.deviceIds;
            Intent intent = new Intent("com.meizu.smarthome.action.DEVICE_INFO_CHANGED")
                    .putExtra("device_id_array", deviceIds.toArray(new String[deviceIds.size()]))
                    .putExtra("opt_from", optFrom);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Flags are OR-ed across the batch, so one new device marks the whole batch newAdded. Every
     * bean's id is recorded whatever its flags.
     */
    private static void addBatchMeshGroupBean(AddMeshGroupResult result, AddDeviceBean bean) {
        AddOrUpdateFlag addOrUpdateFlag = addOrUpdateDeviceInfo(bean);
        result.addOrUpdateFlag.updateAdded |= addOrUpdateFlag.updateAdded;
        result.addOrUpdateFlag.newAdded |= addOrUpdateFlag.newAdded;
        result.deviceIds.add(bean.deviceId);
    }

    private static void notifyMovedDevices(String[] deviceIds, String optFrom, Integer integer) {
        Intent intent = new Intent("com.meizu.smarthome.action.DEVICE_INFO_CHANGED").putExtra("device_id_array", deviceIds)
                .putExtra("opt_from", optFrom);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        LiveEventBus.get("ir_remote_info_change").post(new IrRemoteInfoChangeEvent(optFrom, deviceIds));
    }

    /**
     * Room fields are updated in place before the broadcast is posted. A null or empty list does
     * nothing. Each element must be a DeviceInfo.
     */
    private static void handleDevicesMove(RoomBean roomBean, String optFrom, List devices) {
        if (devices != null && devices.size() > 0) {
            String[] deviceIds = new String[devices.size()];
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo deviceInfo = (DeviceInfo) devices.get(i);
                deviceInfo.roomId = roomBean.roomId;
                deviceInfo.room = roomBean.name;
                deviceIds[i] = deviceInfo.deviceId;
            }
            Log.i(TAG, "onDevicesMove Update " + devices.size() + " devices!");
            runOnMain(it -> notifyMovedDevices(deviceIds, optFrom, it));
        }
    }

    private static void broadcastDeviceListChanged(String optFrom, Integer integer) {
        Intent intent = new Intent("com.meizu.smarthome.action.DEVICE_LIST_CHANGED").putExtra("opt_from", optFrom);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private static void notifyDevicesInfoChanged(String[] deviceIds, String optFrom, Integer integer) {
        Intent intent = new Intent("com.meizu.smarthome.action.DEVICE_INFO_CHANGED").putExtra("device_id_array", deviceIds)
                .putExtra("opt_from", optFrom);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        LiveEventBus.get("ir_remote_info_change").post(new IrRemoteInfoChangeEvent(optFrom, deviceIds));
    }

    /**
     * Outcome of adding or updating one device: newAdded for a device not yet cached, updateAdded
     * for a change to an existing one.
     */
    public static class AddOrUpdateFlag {
        public AddOrUpdateFlag(boolean newAdded, boolean updateAdded) {
            this.newAdded = newAdded;
            this.updateAdded = updateAdded;
        }

        public boolean newAdded;
        public boolean updateAdded;
    }

    /**
     * Accumulates flags and ids across a batch add. It starts with both flags false and no ids.
     */
    public static class AddMeshGroupResult {
        public AddOrUpdateFlag addOrUpdateFlag = new AddOrUpdateFlag(false, false);
        public List<String> deviceIds = new ArrayList<>();
        public String roomName;
        public long roomId;
    }
}
