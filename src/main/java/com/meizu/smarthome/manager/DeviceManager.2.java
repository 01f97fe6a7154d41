package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.bean.ServiceOpResult;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.bean.event.IrRemoteListChangeEvent;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import rx.functions.Action1;
import rx.functions.Action2;

/**
 * Keeps the static device cache and wraps network calls for adding, deleting and querying devices.
 * Results reach callers as integer codes: 0 success, 1 device not found, 2 no saved token, 3
 * unauthorized, 4 empty batch result, 5 generic failure, 7 and 10 from server codes 1104 and 1105,
 * and 8 partial batch success.
 */
@SuppressLint("LogNotTimber")
public class DeviceManager {
    /**
     * The add paths keep this list newest first. It is replaced wholesale through
     * resetDevicesCache and written out through saveDataToFile after each change.
     */
    private static List<DeviceInfo> sDevices;

    public static void iotQueryUserCloud(Action2<Integer, List<Integer>> action) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w("SM_DeviceManager", "iotQueryUserCloud token is null");
            // Without a token no request is made; the caller gets code 2 with a null list, and a
            // null action is allowed.
            if(action != null) action.call(2, null);
            return;
        }
        Log.i("SM_DeviceManager", "start iotQueryUserCloud");
        // elapsedRealtime is monotonic, so the duration measured in the response handler is not
        // skewed by wall-clock changes.
        long startTime = SystemClock.elapsedRealtime();
        NetRequest.iotQueryUserCloud(token)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(resp -> onIotQueryUserCloudResponse(startTime, action, resp),
                        ex -> onIotQueryUserCloudError(action, ex));
    }
    /**
     * Decides whether the app should connect to the device. Null info or missing status gives
     * false. A device being reset never needs connecting, and an unbound one always does. A bound
     * but disconnected one needs it only when its config marks it BLE-controlled. A bound,
     * connected device gives false.
     */
    public static boolean isNeedConnect(DeviceInfo deviceInfo) {

        boolean isConnect = false;
        if (deviceInfo != null && deviceInfo.status != null) {
            DeviceConfigBean dc = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            if (deviceInfo.status.deviceReset) {
                //设备处于重置状态，不需要连接
                return  isConnect;
            }
            if (!deviceInfo.status.hasBindGateway) {
                //设备未绑定网关，需要连接
                isConnect = true;
            }
            else if (!deviceInfo.status.connectState) {
                //设备已经绑定但未连接，仅蓝牙控制的设备需要连接
                if(dc != null
                       && (dc.isBleControl())) {
                   isConnect = true;
                }
            }
        }
        return isConnect;
    }

    private static AddDeviceBean toAddDeviceBean(SmartHomeResponse response) {
        AddDeviceBean value =
                response == null ? null : (AddDeviceBean) response.typedValue;
        Log.i("SM_DeviceManager", "addDeviceReal response=" + response + ", value=" + value);
        return value;
    }

    private static void notifyAddDeviceResult(boolean newAdded, boolean updateAdded,
            Action2<Integer, AddDeviceBean> action, AddDeviceBean value, String fromTag,
            Integer rc) {
        boolean succeed = newAdded || updateAdded;
        Log.i("SM_DeviceManager", "addDeviceReal succeed=" + succeed
                + ", newAdded=" + newAdded
                + ", updateAdded=" + updateAdded);
        // action must be non-null here, unlike the unauthorized path, which checks it. 0 means
        // added or updated; 5 means neither happened.
        action.call(!succeed ? 5 : 0, value);

        // A new device changes the list, while an update only changes one device's info, sent as a
        // one-element id array. value is non-null whenever updateAdded is true.
        if (newAdded) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(
                    "com.meizu.smarthome.action.DEVICE_LIST_CHANGED")
                    .putExtra("opt_from", fromTag));
        } else if (updateAdded) {
            final Intent intent =
                    new Intent("com.meizu.smarthome.action.DEVICE_INFO_CHANGED").putExtra(
                            "device_id_array", new String[] {value.deviceId})
                            .putExtra("opt_from", fromTag);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    private static void onAddDeviceResponse(String iotName, String fromTag,
            Action2<Integer, AddDeviceBean> action, AddDeviceBean value) {
        boolean newAdded = false;
        boolean updateAdded = false;

        // When value is null neither branch runs, and the caller receives 5 with a null bean.
        DeviceInfo findInfo = value == null ? null : findDevice(value.deviceId);
        if (value != null && findInfo == null) {
            final DeviceInfo newInfo = new DeviceInfo();
            newInfo.deviceId = value.deviceId;
            newInfo.deviceType = value.type;
            newInfo.deviceName = value.name;
            newInfo.productId = value.productId;
            newInfo.iotName = iotName;
            newInfo.iotDeviceId = value.serial;
            newInfo.isGroup = false;
            newInfo.roomId = value.roomId;
            newInfo.room = value.roomName;
            newInfo.deviceModel = DeviceModel.parse(value.phyModel);
            // New entries go to the front, so the cache keeps the most recently added device
            // first. The file is saved before RoomManager and the status fetch see the new id.
            sDevices.add(0, newInfo);
            saveDataToFile();
            RoomManager.onDeviceAdded(fromTag, newInfo.roomId, newInfo.deviceId,
                    newInfo.room);
            fetchDeviceStatus(fromTag, newInfo.deviceId, null);
            newAdded = true;
        } else if (findInfo != null) {
            // An existing entry is refreshed in place. RoomManager is not told, even if the room
            // changed.
            findInfo.deviceId = value.deviceId;
            findInfo.deviceType = value.type;
            findInfo.deviceName = value.name;
            findInfo.iotDeviceId = value.serial;
            findInfo.productId = value.productId;
            findInfo.roomId = value.roomId;
            findInfo.room = value.roomName;
            findInfo.iotName = iotName;
            findInfo.deviceModel = DeviceModel.parse(value.phyModel);
            saveDataToFile();
            fetchDeviceStatus(fromTag, findInfo.deviceId, null);
            updateAdded = true;
        }

        // Copies into final locals because the lambda cannot capture the reassigned flags.
        boolean finalNewAdded = newAdded;
        boolean finalUpdateAdded = updateAdded;
        runOnMain(rc -> notifyAddDeviceResult(finalNewAdded, finalUpdateAdded, action, value,
                fromTag, rc));
    }

    private static void notifyAddDeviceError(Action2<Integer, AddDeviceBean> action,
            Throwable ex, Integer rc) {
        action.call(errorCodeForException(ex), null);
    }

    private static void onAddDeviceError(Action2<Integer, AddDeviceBean> action, Throwable ex) {
        Log.e("SM_DeviceManager", "addDeviceReal error: " + ex.getMessage());
        runOnMain(rc -> notifyAddDeviceError(action, ex, rc));
    }

    private static void addDeviceWithRoom(final String token, final boolean isGateway,
            final String cloudProductId, final String deviceId, final String iotName,
            final String phyModel, final String beanServer, final String fromTag,
            final Action2<Integer, AddDeviceBean> action, RoomBean isHaveRoom) {
        final String roomName;
        final long roomId;
        // Without a room the device is filed under room id 0 with the default unassigned label.
        // requestAddMeshGroup uses the same pair.
        if (isHaveRoom == null) {
            roomId = 0L;
            roomName = "未分配";
        } else {
            roomId = isHaveRoom.roomId;
            roomName = isHaveRoom.name;
        }
        Log.i("SM_DeviceManager", "addDeviceReal getRoomInfo: " + roomId + ", toRoomName=" + roomName);
        NetRequest.addDevice(token, isGateway, cloudProductId, deviceId, iotName, phyModel,
                beanServer, roomId, roomName).map(response -> toAddDeviceBean(response))
                .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.Single.GET)
                .subscribe(value -> onAddDeviceResponse(iotName, fromTag, action, value),
                        ex -> onAddDeviceError(action, ex));
    }

    private static void notifyAddMeshGroupUnauthorized(Action2<Integer, AddDeviceBean> action,
            Integer rc) {
        if (action != null) {
            action.call(3, null);
        }
    }

    private static void notifyAddMeshGroupResult(boolean newAdded, boolean updateAdded,
            Action2<Integer, AddDeviceBean> action, AddDeviceBean value, String fromTag,
            Integer rc) {
        boolean succeed = newAdded || updateAdded;
        Log.i("SM_DeviceManager", "addDeviceReal succeed=" + succeed
                + ", newAdded=" + newAdded
                + ", updateAdded=" + updateAdded);
        action.call(!succeed ? 5 : 0, value);
        if (newAdded) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(
                    "com.meizu.smarthome.action.DEVICE_LIST_CHANGED")
                    .putExtra("opt_from", fromTag));
        } else if (updateAdded) {
            final Intent intent =
                    new Intent("com.meizu.smarthome.action.DEVICE_INFO_CHANGED").putExtra(
                            "device_id_array", new String[] {value.deviceId})
                            .putExtra("opt_from", fromTag);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    private static void onAddMeshGroupResponse(final Action2<Integer, AddDeviceBean> action,
            final String iotName, final String fromTag, SmartHomeResponse response) {
        // A 401 reports code 3 and returns before the cache is touched or any broadcast is sent.
        if (response != null && response.code == 401) {
            runOnMain(rc -> notifyAddMeshGroupUnauthorized(action, rc));
            return;
        }

        AddDeviceBean value =
                response == null ? null : (AddDeviceBean) response.typedValue;
        boolean newAdded = false;
        boolean updateAdded = false;
        // A null response or null typedValue leaves both flags false, so the caller gets code 5
        // with a null value.
        DeviceInfo findInfo = value != null ? findDevice(value.deviceId) : null;
        if (value != null && findInfo == null) {
            final DeviceInfo newInfo = new DeviceInfo();
            newInfo.isGroup = true;
            newInfo.deviceId = value.deviceId;
            newInfo.deviceType = value.type;
            newInfo.deviceName = value.name;
            newInfo.productId = value.productId;
            newInfo.iotName = iotName;
            newInfo.iotDeviceId = value.serial;
            newInfo.roomId = value.roomId;
            newInfo.room = value.roomName;
            newInfo.deviceModel = DeviceModel.parse(value.phyModel);
            sDevices.add(0, newInfo);
            saveDataToFile();
            RoomManager.onDeviceAdded(fromTag, newInfo.roomId, newInfo.deviceId,
                    newInfo.room);
            fetchDeviceStatus(fromTag, newInfo.deviceId, null);
            newAdded = true;
        } else if (findInfo != null) {
            // An existing entry found by id is marked as a group from now on.
            findInfo.isGroup = true;
            findInfo.deviceId = value.deviceId;
            findInfo.deviceType = value.type;
            findInfo.deviceName = value.name;
            findInfo.productId = value.productId;
            findInfo.iotDeviceId = value.serial;
            findInfo.roomId = value.roomId;
            findInfo.room = value.roomName;
            findInfo.iotName = iotName;
            findInfo.deviceModel = DeviceModel.parse(value.phyModel);
            saveDataToFile();
            fetchDeviceStatus(fromTag, findInfo.deviceId, null);
            updateAdded = true;
        }

        boolean finalNewAdded = newAdded;
        boolean finalUpdateAdded = updateAdded;
        runOnMain(rc -> notifyAddMeshGroupResult(finalNewAdded, finalUpdateAdded, action, value,
                fromTag, rc));
    }

    private static void notifyAddMeshGroupError(Action2<Integer, AddDeviceBean> action,
            Throwable ex, Integer rc) {
        action.call(errorCodeForException(ex), null);
    }

    private static void onAddMeshGroupError(Action2<Integer, AddDeviceBean> action, Throwable ex) {
        Log.e("SM_DeviceManager", "addMeshGroup error: " + ex.getMessage());
        runOnMain(rc -> notifyAddMeshGroupError(action, ex, rc));
    }

    private static void requestAddMeshGroup(String token, String meshName, String meshDesc,
            String meshProductId, String deviceIdList, int gatewayId, String proType,
            String phyModel, String mac, List subItems, Map hwInfo,
            final Action2<Integer, AddDeviceBean> action, final String beanServer,
            final String fromTag, RoomBean isHaveRoom) {
        NetRequest.addMeshGroup(token, meshName, meshDesc, meshProductId,
                deviceIdList, gatewayId, proType, phyModel, mac,
                isHaveRoom == null ? 0 : isHaveRoom.roomId,
                isHaveRoom == null ? "未分配" : isHaveRoom.name, subItems, hwInfo)
                .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.Single.GET)
                .subscribe(response -> onAddMeshGroupResponse(action, beanServer, fromTag, response),
                        ex -> onAddMeshGroupError(action, ex));
    }

    private static List batchResultList(SmartHomeResponse response) {
        return response != null ? (List) response.typedValue : null;
    }

    private static void notifyBatchAddMeshGroupEmpty(Action2<Integer, AddDeviceBean> action,
            Integer rc) {
        action.call(4, null);
    }

    private static void onBatchListReceived(final Action2<Integer, AddDeviceBean> action,
            String fromTag, final List result) {
        // A null or empty batch result reports code 4 and skips result handling.
        if (result == null || result.size() == 0) {
            runOnMain(rc -> notifyBatchAddMeshGroupEmpty(action, rc));
        } else {
            onBatchAddMeshGroupResult(fromTag, result, action);
        }
    }

    private static void notifyBatchAddError(Action2<Integer, AddDeviceBean> action,
            Throwable ex, Integer rc) {
        action.call(errorCodeForException(ex), null);
    }

    private static void onBatchAddError(final Action2<Integer, AddDeviceBean> action,
            Throwable ex) {
        Log.e("SM_DeviceManager", "addMeshGroup error: " + ex.getMessage());
        runOnMain(rc -> notifyBatchAddError(action, ex, rc));
    }

    private static void notifyDeviceListCleared(String fromTag, Integer rc) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                new Intent("com.meizu.smarthome.action.DEVICE_LIST_CHANGED").putExtra("opt_from", fromTag));
    }

    private static void clearCacheAndNotify(String fromTag, Integer response) {
        // Size is read before the cache is replaced, so saving and the broadcast happen only when
        // there was something to clear.
        int oldSize = sDevices.size();
        final List<DeviceInfo> newDevices = new ArrayList<>();
        resetDevicesCache(newDevices);
        if (oldSize > 0) {
            saveDataToFile();
            runOnMain(rc -> notifyDeviceListCleared(fromTag, rc));
        }
    }

    private static void logClearCacheError(Throwable ex) {
        Log.w("SM_DeviceManager", "clearCache: " + ex.getMessage());
    }

    private static void notifyDeleteDeviceResult(boolean succeed, boolean authorize,
            boolean isOffline, Action2<Integer, DeviceInfo> action, DeviceInfo deviceInfo,
            String fromTag, Integer rc) {
        // Success reports 0. Otherwise server code 1105 maps to 10, 1104 maps to 7, and anything
        // else, including a null response, maps to 5. Only one of the three flags can be true for
        // a given response.
        action.call(succeed ? 0
                        : authorize ? 10
                        : isOffline ? 7
                        : 5,
                deviceInfo);
        if (succeed) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(
                            "com.meizu.smarthome.action.DEVICE_LIST_CHANGED")
                            .putExtra("opt_from", fromTag));
            // Posted after every successful delete, whatever the device type.
            LiveEventBus.get("ir_remote_list_change")
                    .post(new IrRemoteListChangeEvent(fromTag));
        }
    }

    private static void onDeleteDeviceResponse(DeviceInfo deviceInfo, String fromTag,
            Action2<Integer, DeviceInfo> action, ServiceOpResult response) {
        boolean succeed = response != null && response.code == 200;
        boolean isOffline = response != null && 1104 == response.code;
        boolean authorize = response != null && 1105 == response.code;
        Log.i("SM_DeviceManager", "deleteDevice succeed=" + succeed + ", offline="
                + isOffline + ", response=" + response);

        // The cache entry is removed and saved before RoomManager, CurtainDeviceManager and
        // DoorSensorManager hear of it. They receive room and id values read from deviceInfo,
        // which removal from the list does not alter.
        if (succeed) {
            sDevices.remove(deviceInfo);
            saveDataToFile();
            RoomManager.onDeviceDeleted(fromTag, deviceInfo.roomId, deviceInfo.deviceId,
                    deviceInfo.room);
            CurtainDeviceManager.onDeviceDeleted(fromTag, deviceInfo.roomId,
                    deviceInfo.deviceId, deviceInfo.room);
            DoorSensorManager.onDeviceDeleted(deviceInfo);
        }

        boolean finalSucceed = succeed;
        boolean finalIsOffline = isOffline;
        boolean finalAuthorize = authorize;
        runOnMain(c -> notifyDeleteDeviceResult(finalSucceed, finalAuthorize, finalIsOffline,
                action, deviceInfo, fromTag, c));
    }

    private static void notifyDeleteDeviceError(Action2<Integer, DeviceInfo> action,
            Throwable ex, DeviceInfo deviceInfo, Integer rc) {
        action.call(errorCodeForException(ex), deviceInfo);
    }

    private static void onDeleteDeviceError(Action2<Integer, DeviceInfo> action,
            DeviceInfo deviceInfo, Throwable ex) {
        Log.e("SM_DeviceManager", "deleteDevice error: " + ex.getMessage());
        runOnMain(c -> notifyDeleteDeviceError(action, ex, deviceInfo, c));
    }

    private static void deleteDeviceWithInfo(final String deviceId,
            final Action2<Integer, DeviceInfo> action, String token, String fromTag,
            DeviceInfo deviceInfo) {
        // Reports code 1 with a null device straight away, on the caller's thread, without any
        // request.
        if (deviceInfo == null) {
            Log.i("SM_DeviceManager", "deleteDevice but not found: " + deviceId);
            action.call(1, null);
            return;
        }
        boolean iotDeviceIsUuid = StringUtil.isUUID(deviceInfo.iotDeviceId);
        Log.i("SM_DeviceManager", "start deleteDevice for: id=" + deviceInfo.deviceId
                + ", name=" + deviceInfo.deviceName + ", type=" + deviceInfo.deviceType
                + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", isUuid=" + iotDeviceIsUuid);
        DeviceConfigBean dc = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        // Null when no config matches the device; it is sent as is.
        String cloudProductId = dc != null ? dc.iotType : null;

        // 有状态且非蓝牙控制、不支持合并的非红外设备使用状态中的 deviceId，其余使用 iotDeviceId
        boolean isUuidDeleteInIot = !iotDeviceIsUuid;
        String deleteDeviceId;
        // Infrared remotes always use iotDeviceId. A device that has status but no matching config
        // takes status.deviceId.
        if (deviceInfo.isIrRemote) {
            deleteDeviceId = deviceInfo.iotDeviceId;
        } else if (deviceInfo.status != null &&
                (dc == null || (!dc.isBleControl() &&
                        !dc.isSupportMerge()))) {
            deleteDeviceId = deviceInfo.status.deviceId;
        } else {
            deleteDeviceId = deviceInfo.iotDeviceId;
        }
        NetRequest.deleteDevice(token, isUuidDeleteInIot, deleteDeviceId, cloudProductId,
                        deviceInfo.deviceId, deviceInfo.deviceType, deviceInfo.deviceName,
                        deviceInfo.room, deviceInfo.roomId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onDeleteDeviceResponse(deviceInfo, fromTag, action, response),
                        ex -> onDeleteDeviceError(action, deviceInfo, ex));
    }

    /**
     * Collects one outcome per device of a batch delete and reports once every device has
     * answered, judged by result.size() reaching deviceList.size(). Ids in deviceList must be
     * distinct, since a repeated id overwrites its map entry and the final report then never
     * fires.
     */
    private static void onDeviceDeleteResult(Map result, String deviceId, List deletedList,
            List deviceList, Action2<Integer, Map> action, Integer response,
            DeviceInfo deletedInfo) {
        result.put(deviceId, response);
        if (response == 0 && deletedInfo != null) {
            deletedList.add(deletedInfo);
        }
        if (result.size() == deviceList.size()) {
            Log.i("SM_DeviceManager", "deleteDeviceList done. size=" + result.size() + ", result=" + result);
            int succeedCount = 0;
            final ArrayList<Integer> codes = new ArrayList<>();

            Set<Map.Entry> resultSet = result.entrySet();
            for (Map.Entry entry : resultSet) {
                int code = (Integer) entry.getValue();
                if (!codes.contains(code)) codes.add(code);
                if (code == 0) succeedCount++;
            }
            // All succeeded gives 0, some succeeded gives 8, and none succeeded gives the single
            // shared failure code or else 5. For three devices, codes 0,0,7 give 8; 7,7,7 give 7;
            // 7,10,7 give 5.
            action.call(succeedCount == deviceList.size() ? 0
                    : (succeedCount > 0 ? 8
                    : (codes.size() == 1) ? codes.get(0) : 5), result);
            // Only devices that returned 0 and had a known DeviceInfo are announced as deleted.
            if (deletedList.size() > 0) {
                String[] deviceIds = new String[deletedList.size()];
                String[] deviceNames = new String[deletedList.size()];
                for (int i = 0; i < deletedList.size(); i++) {
                    DeviceInfo info = (DeviceInfo) deletedList.get(i);
                    deviceIds[i] = info.deviceId;
                    deviceNames[i] = info.deviceName;
                }
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(
                        "com.meizu.smarthome.action.DEVICE_LIST_DELETED")
                        .putExtra("device_id_array", deviceIds)
                        .putExtra("device_name_array", deviceNames));
            }
        }
    }

    private static void notifyDeleteResult(Action1<Integer> action, String deviceId,
            Integer result, DeviceInfo info) {
        action.call(result);
        // info must be non-null when result is 0, since its name is read.
        if (result == 0) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(
                    "com.meizu.smarthome.action.DEVICE_LIST_DELETED")
                    .putExtra("device_id_array", new String[] {deviceId})
                    .putExtra("device_name_array", new String[] {info.deviceName}));
        }
    }

    private static SmartHomeResponse identityResponse(SmartHomeResponse response) {
        return response;
    }

    private static void notifyFetchAllResult(Action2<Boolean, ArrayList> callback,
            ArrayList deviceInfoList, boolean finalDevicesModified, String fromTag,
            Integer count) {
        if (callback != null) {
            callback.call(true, deviceInfoList);
        }
        // The list broadcast goes out only when the cache changed, and opt_from is added only for
        // a non-null tag.
        if (finalDevicesModified) {
            final Intent intent = new Intent(
                    "com.meizu.smarthome.action.DEVICE_LIST_CHANGED");
            if (fromTag != null) {
                intent.putExtra("opt_from", fromTag);
            }
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }
}
