package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.meizu.smarthome.bean.AllDevicesBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotDeviceStatusBean;
import com.meizu.smarthome.bean.IotMeshStatusBean;
import com.meizu.smarthome.bean.IotResponse;
import com.meizu.smarthome.bean.MergeGroupTaskResult;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.bean.status.DeviceStatusFactory;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import rx.functions.Action1;
import rx.functions.Action2;

/**
 * 设备管理
 */
@SuppressLint("LogNotTimber")
public class DeviceManager {
    private static final String TAG = "SM_DeviceManager";

    private static List<DeviceInfo> sDevices;

    private static void onFetchAllDevicesResponse(AtomicBoolean changed, long startTime, Action2 action, String fromEvent, SmartHomeResponse response) {
        boolean acceptNewDevices;
        boolean needBroadcast;
        int code;
        ArrayList<AllDevicesBean.Device> orderedDevices = null;
        final AllDevicesBean bean = response != null ? (AllDevicesBean) response.typedValue : null;
        List<String> orderList;
        if (bean != null && bean.order != null && bean.devices != null) {
            // Only devices named in the comma-separated order string are kept, in that order. Ids
            // missing from bean.devices are skipped. An empty or absent order yields an empty
            // result.
            orderList = ArrayUtil.parseToStringList(bean.order.device, ",");
            if (orderList != null && orderList.size() > 0) {
                orderedDevices = new ArrayList<>(16);
                for (String deviceId : orderList) {
                    if (deviceId != null && deviceId.length() > 0) {
                        for (AllDevicesBean.Device d : bean.devices) {
                            if (deviceId.equals(d.deviceId)) {
                                orderedDevices.add(d);
                                break;
                            }
                        }
                    }
                }
            }
        }
        ArrayList<DeviceInfo> results = new ArrayList<>();
        final List<DeviceInfo> oldDevices = sDevices;
        // sDevices must be non-null before the first response arrives.
        final int oldCount = oldDevices.size();
        if (orderedDevices != null && orderedDevices.size() > 0) {
            for (AllDevicesBean.Device newDevice : orderedDevices) {
                DeviceInfo deviceInfo = new DeviceInfo();
                DeviceInfo oldDevice = null;
                long oldModifyTime = -1;
                for (DeviceInfo oldDeviceInfo : oldDevices) {
                    if (newDevice.deviceId.equals(oldDeviceInfo.deviceId)) {
                        oldDevice = oldDeviceInfo;
                        oldModifyTime = oldDeviceInfo.lastModifyAt;
                        deviceInfo.status = oldDeviceInfo.status;
                        deviceInfo.iotName = !TextUtils.isEmpty(newDevice.iotName) ? newDevice.iotName : oldDeviceInfo.iotName;
                        break;
                    }
                }
                deviceInfo.lastModifyAt = newDevice.lastModifyAt;
                deviceInfo.isGroup = newDevice.group != null && newDevice.group;
                deviceInfo.iotDeviceId = newDevice.serial;
                deviceInfo.model = newDevice.model != null ? newDevice.model : "";
                deviceInfo.isIrRemote = (newDevice.irRemote != null && newDevice.irRemote) || IrRemoteManager.isIrRemote(deviceInfo.iotDeviceId);
                deviceInfo.deviceId = newDevice.deviceId;
                deviceInfo.deviceType = (newDevice.type);
                deviceInfo.deviceName = newDevice.deviceName;
                deviceInfo.productId = newDevice.productId;
                deviceInfo.roomId = newDevice.roomId;
                deviceInfo.room = newDevice.roomName;
                deviceInfo.deviceModel = DeviceModel.parse(newDevice.physicalModel);
                deviceInfo.iotName = !TextUtils.isEmpty(newDevice.iotName) ? newDevice.iotName : deviceInfo.iotName;
                // oldModifyTime stays -1 when the device is not in the cache, so a new device
                // always marks the list changed.
                if (oldModifyTime == -1 || oldModifyTime != newDevice.lastModifyAt) {
                    changed.set(true);
                }
                // When the device is new, oldDevice is null and this check is also true.
                if (!deviceInfo.equals(oldDevice)) {
                    changed.set(true);
                }
                results.add(deviceInfo);
            }
        }

        // The count and id-order comparison runs only when no per-device change was found. It
        // catches removals and reordering, e.g. [A,B,C] to [A,B], or [A,B] to [B,A].
        acceptNewDevices = !changed.get();
        if (acceptNewDevices) {
            if (oldCount != results.size()) {
                changed.set(true);
            } else {
                final List<String> oldIds = idsOfDeviceList(oldDevices);
                final List<String> newIds = idsOfDeviceList(results);
                boolean same = Objects.equals(oldIds, newIds);
                if (!same) {
                    changed.set(true);
                }
            }
        }

        // 是否有新增的device
        boolean hasNewAdded = false; // 新请求获取的设备列表，不能包含老列表里的设备，就认为是新增了
        // IR remotes never count as newly added, matching onDevicesForStatus, which never queries
        // their status.
        for (DeviceInfo d : results) {
            if (isIrRemoteDevice(d)) {
                continue;
            }
            boolean thisAdded = true;
            for (DeviceInfo old : oldDevices) {
                if (Objects.equals(old.deviceId, d.deviceId)) {
                    thisAdded = false;
                    break;
                }
            }
            if (thisAdded) {
                hasNewAdded = true;
                break;
            }
        }

        code = response != null ? response.code : -1;
        // The cache is replaced only on code 200 with a change. A null response gives code -1.
        acceptNewDevices = (code == 200 && changed.get());
        // Broadcast when the list is accepted or when the result is empty. An unchanged, non-empty
        // list is delivered to the action without a broadcast.
        needBroadcast = !(!acceptNewDevices && results.size() > 0);
        Log.i(TAG, "fetchAllDevices done. time=" + (SystemClock.elapsedRealtime() - startTime) + ", code=" + code + ", changed=" + changed.get() + ", hasNewAdded=" + hasNewAdded
                + ", needUpdate=" + acceptNewDevices + ", needBroadcast=" + needBroadcast + ", result=" + results.size() + ", oldSize=" + oldCount);
        final boolean needUpdate = acceptNewDevices;

        if (needUpdate) {
            resetDevicesCache(results);
            saveDataToFile();
        }
        // 有新增的device，才获取下状态
        if (hasNewAdded) {
            // Status is fetched for all devices only when a non-IR device appeared.
            fetchAllDevicesStatus(null);
        }

        // The callback gets its own ArrayList, separate from results.
        final ArrayList<DeviceInfo> finalDevices = new ArrayList<>(results);
        final boolean shouldNotify = needBroadcast;
        runOnMain(code1 -> deliverAllDevices(
                action,
                finalDevices,
                shouldNotify,
                fromEvent,
                code1)
        );
    }

    private static void notifyAllDevicesFailed(Action2 action, Integer code) {
        if (action != null) {
            // The code is not passed on; failure is always reported as false with no devices.
            action.call(false, null);
        }
    }

    private static void onAllDevicesError(Action2 action, Throwable e) {
        Log.e(TAG, "fetchAllDevices: " + e.getMessage());
        runOnMain(code -> notifyAllDevicesFailed(action, code));
    }

    private static void onDevicesForStatus(Action1 action, List deviceInfos) {
        List<DeviceInfo> cachedDevices = (List<DeviceInfo>) deviceInfos;
        List<String> deviceIdList = new ArrayList<>();
        List<String> iotDeviceIdList = new ArrayList<>();
        // Group-controlled devices are queried by iotDeviceId through the mesh path; other non-IR
        // devices are queried by deviceId.
        for (DeviceInfo deviceInfo : cachedDevices) {
            if (deviceInfo.isControlByGroup()) {
                iotDeviceIdList.add(deviceInfo.iotDeviceId);
            } else if (!isIrRemoteDevice(deviceInfo)) {
                deviceIdList.add(deviceInfo.deviceId);
            }
        }
        fetchAllDevicesStatus(deviceIdList, iotDeviceIdList, action);
    }

    private static void onDeviceListStatusForAll(Map finalResults, AtomicBoolean isDeviceListDone, Action1 action, Integer code, Map resultMap) {
        if (resultMap != null) {
            finalResults.putAll(resultMap);
        }
        // 两路请求都返回后才回调
        if (!isDeviceListDone.getAndSet(true)) {
            return;
        }
        if (action != null) {
            action.call(finalResults);
        }
    }

    private static void onMeshGroupStatusForAll(Map finalResults, AtomicBoolean isDeviceListDone, Action1 action, Integer code, Map resultMap) {
        if (resultMap != null) {
            finalResults.putAll(resultMap);
        }
        if (!isDeviceListDone.getAndSet(true)) {
            return;
        }
        if (action != null) {
            action.call(finalResults);
        }
    }

    private static void fetchStatusForBothLists(List deviceIdList, Action1 action, List meshIotIdList, List rawDeviceIds) {
        final Map<String, DeviceStatus> finalResults = new HashMap<>();
        // When one list is empty, the flag is set in advance so that the single request completes
        // the latch on its own.
        final AtomicBoolean isDeviceListDone = new AtomicBoolean();
        if (deviceIdList != null && !deviceIdList.isEmpty()) {
            fetchDeviceListStatus("", deviceIdList,
                    (code, resultMap) -> onDeviceListStatusForAll(finalResults, isDeviceListDone, action, code, resultMap));
        } else {
            isDeviceListDone.set(true);
        }

        if (meshIotIdList != null && !meshIotIdList.isEmpty()) {
            fetchMeshGroupStatus("", meshIotIdList,
                    (code, resultMap) -> onMeshGroupStatusForAll(finalResults, isDeviceListDone, action, code, resultMap));
        } else if (deviceIdList == null || deviceIdList.isEmpty()) {
            // Both lists empty: the action gets an empty map at once and no request is made.
            if (action != null) {
                action.call(new HashMap<String, DeviceStatus>());
            }
        } else {
            isDeviceListDone.set(true);
        }
    }

    private static void notifyNoRealDevices(Action2 action, Integer code) {
        if (action != null) {
            // Code 1 means none of the requested devices has a real iot id.
            action.call(1, null);
        }
    }

    private static HashMap mapDeviceStatuses(HashMap iotId2DeviceId, HashMap deviceId2Model, HashMap deviceId2Config, IotResponse iotResponse) {
        // A missing response or value yields an empty map. A warning is logged only when the
        // response reports failure.
        if (iotResponse == null || iotResponse.typedValue == null) {
            if (iotResponse != null && !iotResponse.success) {
                Log.w(TAG, "iotFetchDeviceListStatus error: " + iotResponse.code + ", " + iotResponse.message);
            }
            return new HashMap<>();
        }
        List<IotDeviceStatusBean> statusBeans = (List<IotDeviceStatusBean>) iotResponse.typedValue;
        HashMap<String, DeviceStatus> finalResults = new HashMap<String, DeviceStatus>(statusBeans.size());
        for (IotDeviceStatusBean iotDeviceStatusBean : statusBeans) {
            // Results are keyed by deviceId. Statuses whose iot id was not requested are dropped.
            String deviceId = (String) iotId2DeviceId.get(iotDeviceStatusBean.deviceId);

            final DeviceModel deviceModel = (DeviceModel) deviceId2Model.get(deviceId);
            if (deviceId != null) {
                DeviceStatus status = transformDeviceStatus(iotDeviceStatusBean, (DeviceConfigBean) deviceId2Config.get(deviceId), deviceModel);
                finalResults.put(deviceId, status);
            }
        }
        return finalResults;
    }

    private static void notifyDeviceListStatus(Action2 action, HashMap newStatusMap, ArrayList changedList, String fromEvent, Integer code) {
        // The action receives 0 with the reconciled map. The broadcast is sent only when some
        // status was accepted.
        action.call(0, newStatusMap);
        if (changedList.size() > 0) {
            LocalBroadcastManager.getInstance(DeviceManager.getContext())
                    .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                            .putExtra("opt_from", fromEvent)
                            .putExtra("device_id_array", ArrayUtil.toArray((Collection) changedList)));
        }
    }

    private static void onDeviceListStatusFetched(long startTime, List deviceInfos, Action2 action, String fromEvent, HashMap newStatusMap) {
        //发送返回状态信息
        ArrayList<String> changedList;
        Log.i(TAG, "iotFetchDeviceListStatus done. device.size=" + newStatusMap.size() + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
        changedList = new ArrayList<>();
        for (DeviceInfo deviceInfo : (List<DeviceInfo>) deviceInfos) {
            if (newStatusMap.containsKey(deviceInfo.deviceId)) {
                // 1 replaces deviceInfo.status and marks the id changed; -1 writes the old status
                // back into newStatusMap so the callback sees what was kept; 0 (null fetched
                // status) changes nothing and leaves the null in the map.
                int acceptNewStatus; // 1: 接收; -1: 忽略; 0: 不处理
                long timeSinceLastSetService = Long.MAX_VALUE; // 最后一次设置到服务器的时间间隔
                long timeSinceLastSetNative = Long.MAX_VALUE; // 最后一次设置到本地控件的时间间隔
                DeviceStatus oldStatus = deviceInfo.status;
                DeviceStatus newStatus = (DeviceStatus) newStatusMap.get(deviceInfo.deviceId);
                if (newStatus == null) {
                    Log.w(TAG, deviceInfo.deviceId + ". Fetched Status is null!");
                    acceptNewStatus = 0;
                } else {
                    if (oldStatus != null && oldStatus.lastSetType != 0
                            && oldStatus.lastSetServerTime > 0 && oldStatus.lastSetNativeTime > 0) {
                        timeSinceLastSetService = newStatus.latestSyncTimestamp - oldStatus.lastSetServerTime;
                        // A status counts as stale only if the old status records a set
                        // (lastSetType not 0) with both timestamps above 0; otherwise both
                        // intervals stay Long.MAX_VALUE and the new status is accepted. The server
                        // interval is the server sync time minus the last set time and may be
                        // negative; the local interval is an absolute wall-clock difference.
                        timeSinceLastSetNative = Math.abs(System.currentTimeMillis() - oldStatus.lastSetNativeTime);
                        // 服务器状态不晚于最后一次设置，且本地设置在 10 秒内，则忽略新状态
                        if (timeSinceLastSetService <= 0 && timeSinceLastSetNative <= 10000) {
                            acceptNewStatus = -1;
                        } else if (timeSinceLastSetService > 0 && timeSinceLastSetService <= 3000
                                && timeSinceLastSetNative <= 3000) {
                            if (oldStatus.lastSetType == 1) {
                                acceptNewStatus = newStatus.userBrightness == oldStatus.userBrightness ? 1 : -1;
                                Log.i(TAG, "Fetched Status. BRIGHTNESS is" + (acceptNewStatus == 1 ? "" : " NOT") + " same.");
                            } else if (oldStatus.lastSetType == 2) {
                                acceptNewStatus = newStatus.temperature == oldStatus.temperature ? 1 : -1;
                                Log.i(TAG, "Fetched Status. TEMPERATURE is" + (acceptNewStatus == 1 ? "" : " NOT") + " same.");
                            } else if (oldStatus.lastSetType == 3) {
                                acceptNewStatus = newStatus.switchOn == oldStatus.switchOn ? 1 : -1;
                                Log.i(TAG, "Fetched Status. SWITCH is" + (acceptNewStatus == 1 ? "" : " NOT") + " same.");
                            } else {
                                acceptNewStatus = 1;
                                Log.i(TAG, "Fetched Status. lastSetType=" + oldStatus.lastSetType);
                            }
                        } else {
                            acceptNewStatus = 1;
                        }
                    } else {
                        acceptNewStatus = 1;
                    }
                }
                if (acceptNewStatus == 1) { // 接收新状态
                    Log.i(TAG, deviceInfo.deviceId + ". Accept newStatus. timeSinceLastSetService=" + (timeSinceLastSetService == Long.MAX_VALUE ? "unknown" : timeSinceLastSetService) + ", timeSinceLastSetNative=" + (timeSinceLastSetNative == Long.MAX_VALUE ? "unknown" : timeSinceLastSetNative));
                    if (oldStatus != null && newStatus != null) {
                        // lastGearIndex is not taken from the server, so it is carried over from
                        // the cached status.
                        newStatus.lastGearIndex = oldStatus.lastGearIndex;
                        if (newStatus instanceof CurtainDeviceStatus) {
                            // For curtains, switchOn comes from CurtainDeviceManager; when it
                            // returns null, the previous switchOn is kept. deviceInfo.status is
                            // the non-null oldStatus here.
                            Boolean onOff = CurtainDeviceManager.calcCurtainOnOffState(deviceInfo.deviceId, newStatus);
                            if (onOff != null) {
                                Log.w(TAG, "Curtain onoff changes to: " + onOff);
                                newStatus.switchOn = onOff;
                            } else {
                                newStatus.switchOn = deviceInfo.status.switchOn;
                            }
                        }
                    }
                    // This mutates the DeviceInfo objects that were passed in, not copies.
                    deviceInfo.status = newStatus;
                    changedList.add(deviceInfo.deviceId);
                } else if (acceptNewStatus == -1) {
                    Log.w(TAG, deviceInfo.deviceId + ". Ignore newStatus!!!, timeSinceLastSetService=" + timeSinceLastSetService + ", timeSinceLastSetNative=" + timeSinceLastSetNative);
                    newStatusMap.put(deviceInfo.deviceId, oldStatus);
                }
            }
        }
        // Persist only when at least one status was accepted.
        if (changedList.size() > 0) {
            saveDataToFile();
        }
        if (action != null) {
            runOnMain(code1 -> notifyDeviceListStatus(action, newStatusMap, changedList, fromEvent, code1));
        }
    }

    private static void notifyDeviceListStatusError(Action2 action, Throwable throwable, Integer code) {
        action.call(errorCodeForException(throwable), null);
    }

    private static void onDeviceListStatusError(Action2 action, Throwable throwable) {
        Log.e(TAG, "iotFetchDeviceListStatus: " + throwable.getMessage());
        //返回错误
        if (action != null) {
            runOnMain(code -> notifyDeviceListStatusError(action, throwable, code));
        }
    }

    /**
     * deviceIdList is only logged. rawDeviceIds holds the DeviceInfo objects that are queried and
     * updated.
     */
    private static void queryStatusForDevices(List deviceIdList, Action2 action, String from, long startTime, String fromEvent, List rawDeviceIds) {
        final List<DeviceInfo> infoList = (List<DeviceInfo>) rawDeviceIds;
        final ArrayList<String> iotDeviceIdList = new ArrayList<>();
        final HashMap<String, String> iotId2DeviceId = new HashMap<>();
        final HashMap<String, DeviceConfigBean> deviceId2Config = new HashMap<>();
        final HashMap<String, DeviceModel> deviceId2Model = new HashMap<>();
        for (DeviceInfo deviceInfo : infoList) {
            // Devices whose iotDeviceId is a UUID are left out of the query. If none remain, the
            // action gets code 1 and no request is made.
            if (!StringUtil.isUUID(deviceInfo.iotDeviceId)) { // ignore fake devices
                iotDeviceIdList.add(deviceInfo.iotDeviceId);
                iotId2DeviceId.put(deviceInfo.iotDeviceId, deviceInfo.deviceId);
                deviceId2Config.put(deviceInfo.deviceId, DeviceConfigLoader.getByDeviceInfo(deviceInfo));
                deviceId2Model.put(deviceInfo.deviceId, deviceInfo.deviceModel);
            }
        }
        if (iotDeviceIdList.size() <= 0) {
            Log.i(TAG, "iotFetchDeviceListStatus. All Devices is faked. return! deviceIdList=" + deviceIdList);
            runOnMain(code -> notifyNoRealDevices(action, code));
            return;
        }
        Log.i(TAG, "start iotFetchDeviceListStatus. deviceIdList=" + deviceIdList + ", iotDeviceIdList=" + iotDeviceIdList);
        //0. 在 map 中转换相关参数到 rxjava 链条中
        NetRequest.iotQueryDevicesStatus(from, iotDeviceIdList)
                .map(iotResponse -> mapDeviceStatuses(iotId2DeviceId, deviceId2Model, deviceId2Config, iotResponse))
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(newStatusMap -> onDeviceListStatusFetched(startTime, rawDeviceIds, action, fromEvent, newStatusMap),
                        throwable -> onDeviceListStatusError(action, throwable));
    }

    private static void onGroupStatusForDevice(DeviceInfo deviceInfo, Action2 action, Integer code, Map resultMap) {
        // Group statuses are keyed by iotDeviceId (the mesh groupId), and list statuses by
        // deviceId.
        DeviceStatus status = resultMap != null ? (DeviceStatus) resultMap.get(deviceInfo.iotDeviceId) : null;
        if (action != null) {
            action.call(code, status);
        }
    }

    private static void onListStatusForDevice(String deviceId, Action2 action, Integer code, Map resultMap) {
        DeviceStatus status = resultMap != null ? (DeviceStatus) resultMap.get(deviceId) : null;
        if (action != null) {
            action.call(code, status);
        }
    }

    private static void onDeviceFetched(Action2 action, String fromEvent, String deviceId, DeviceInfo deviceInfo) {
        // A missing device is reported with code 21 and no status.
        if (deviceInfo == null) {
            if (action != null) {
                action.call(21, null);
            }
            return;
        }
        if (deviceInfo.isControlByGroup()) {
            fetchMeshGroupStatus(fromEvent, ArrayUtil.asList(new String[]{deviceInfo.iotDeviceId}),
                    (code, resultMap) -> onGroupStatusForDevice(deviceInfo, action, code, resultMap));
        } else {
            fetchDeviceListStatus(fromEvent, ArrayUtil.asList(new String[]{deviceId}),
                    (code, resultMap) -> onListStatusForDevice(deviceId, action, code, resultMap));
        }
    }

    private static void notifyMergeMeshGroupResult(Action2 action, boolean success, MergeGroupTaskResult result, Integer code) {
        // 0 on success, 5 when the response is missing, not 200, or has no result.
        action.call(success ? 0 : 5, result);
    }

    private static void onMergeMeshGroupResponse(String id, Action2 action, SmartHomeResponse response) {
        MergeGroupTaskResult result = response != null ? (MergeGroupTaskResult) response.typedValue : null;
        final boolean success = (response != null && response.code == 200 && result != null);
        Log.i(TAG, "fetchMergeMeshGroupStatus result: " + success + "|| taskId=" + id);
        runOnMain(code -> notifyMergeMeshGroupResult(action, success, result, code));
    }

    private static void notifyMergeMeshGroupError(Action2 action, Throwable e, Integer code) {
        action.call(errorCodeForException(e), null);
    }

    private static void onMergeMeshGroupError(Action2 action, Throwable e) {
        Log.e(TAG, "fetchMergeMeshGroupStatus error: ", e);
        runOnMain(code -> notifyMergeMeshGroupError(action, e, code));
    }

    private static void collectGroupIotId(String id, List groupIotIds, DeviceInfo deviceInfo) {
        if (TextUtils.equals(id, deviceInfo.deviceId)) {
            groupIotIds.add(deviceInfo.iotDeviceId);
        }
    }

    private static void collectGroupIotIds(List cachedDevices, List groupIotIds, String id) {
        cachedDevices.forEach((Consumer<DeviceInfo>) deviceInfo -> collectGroupIotId(id, groupIotIds, deviceInfo));
    }

    private static void onMeshGroupDeviceListStatus(Action2 action, Integer code, Map resultMap) {
        if (action != null) {
            action.call(code, resultMap);
        }
    }

    private static void onMeshGroupDeviceList(Action2 action, List deviceIdList, String from, List iotDeviceIdList) {
        // The list passed as iotDeviceIdList holds the cached DeviceInfo objects. Null or empty
        // reports code 21.
        final List<DeviceInfo> cachedDevices = (List<DeviceInfo>) iotDeviceIdList;
        if (cachedDevices == null || cachedDevices.size() == 0) {
            if (action != null) {
                action.call(21, null);
            }
        } else {
            List<String> groupIotIds = new ArrayList<>();
            // Requested ids with no cached device are skipped. Order follows deviceIdList, and
            // each matching device adds its iotDeviceId.
            deviceIdList.forEach((Consumer<String>) id -> collectGroupIotIds(cachedDevices, groupIotIds, id));
            fetchMeshGroupStatus(from, groupIotIds,
                    (code, resultMap) -> onMeshGroupDeviceListStatus(action, code, resultMap));
        }
    }

    private static boolean matchesMeshGroup(IotMeshStatusBean iotMeshStatusBean, DeviceInfo deviceInfo) {
        return Objects.equals(deviceInfo.iotDeviceId, iotMeshStatusBean.groupId);
    }

    private static Map mapMeshStatuses(List iotDeviceIdList, IotResponse response) {
        final Map<String, DeviceStatus> finalResults = new HashMap<>();
        if (response != null && response.typedValue != null && !((List<IotMeshStatusBean>) response.typedValue).isEmpty()) {
            for (IotMeshStatusBean iotMeshStatusBean : (List<IotMeshStatusBean>) response.typedValue) {
                // Only the first cached device whose iotDeviceId equals the groupId is used.
                // Groups with no match are left out.
                DeviceInfo deviceInfo = ((List<DeviceInfo>) iotDeviceIdList).stream()
                        .filter(d -> matchesMeshGroup(iotMeshStatusBean, d))
                        .findFirst()
                        .orElse(null);
                if (deviceInfo == null) {
                    continue;
                }
                DeviceStatus deviceStatus = DeviceStatusFactory.get(deviceInfo, iotMeshStatusBean);
                // Keyed by groupId, which equals the matched device's iotDeviceId.
                finalResults.put(iotMeshStatusBean.groupId, deviceStatus);
            }
        }
        return finalResults;
    }

    private static boolean isIrRemoteDevice(DeviceInfo deviceInfo) {
        return deviceInfo.isIrRemote;
    }
}
