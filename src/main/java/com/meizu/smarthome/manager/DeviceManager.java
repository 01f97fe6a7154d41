package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.espressif.blemesh.client.MeshSeqSyncer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.AddMeshGroupParam;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.GroupMacBean;
import com.meizu.smarthome.bean.IotCommandResult;
import com.meizu.smarthome.bean.MergeGroupTaskResult;
import com.meizu.smarthome.bean.MeshAllotInfo;
import com.meizu.smarthome.bean.MeshDeviceParams;
import com.meizu.smarthome.bean.MqttConfig;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.HttpException;
import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;

@SuppressLint("LogNotTimber")
public class DeviceManager {

    private static final String TAG = "SM_DeviceManager";

    private static List<String> supportGroupRootIotNameList;
    private static List<String> meshGroupIotNameList;
    private static List<String> singleBleIotNameList;

    public static final int SET_TYPE_NONE = 0;
    public static final int SET_TYPE_BRIGHTNESS = 1;
    public static final int SET_TYPE_TEMPERATURE = 2;
    public static final int SET_TYPE_SWITCH = 3;
    public static final int SET_TYPE_OTHER = 4; // 百分比等其它
    public static final int SET_TYPE_PROGRESS = 5; // 进度

    /**
     * Room name used when no positive room id is given. It must match the name RoomManager looks
     * rooms up by.
     */
    public static final String DEFAULT_ROOM = "\u672a\u5206\u914d";

    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_DEVICE_ID_ARRAY = "device_id_array";
    public static final String EXTRA_DEVICE_NAME_ARRAY = "device_name_array";
    public static final String EXTRA_OPT_FROM = "opt_from";

    public static final String ACTION_DEVICE_STATUS_CHANGED = "com.meizu.smarthome.action.DEVICE_STATUS_CHANGED";
    public static final String ACTION_DEVICE_INFO_CHANGED = "com.meizu.smarthome.action.DEVICE_INFO_CHANGED";
    public static final String ACTION_DEVICE_LIST_CHANGED = "com.meizu.smarthome.action.DEVICE_LIST_CHANGED";
    public static final String ACTION_DEVICE_LIST_DELETED = "com.meizu.smarthome.action.DEVICE_LIST_DELETED";

    /**
     * Numbers landing in untyped Object fields stay lazily parsed instead of becoming Double, so
     * an id like 1234567890123 is not turned into 1.234567890123E12. The 'Z' is quoted, so it is
     * matched as a literal letter rather than read as a zone offset. serializeNulls writes null
     * fields out as explicit nulls.
     */
    public static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .serializeNulls()
            .registerTypeAdapter(DeviceStatus.class, (JsonDeserializer<DeviceStatus>) (json, typeOfT, context) ->
                    deserializeDeviceStatus(json, typeOfT, context))
            .registerTypeAdapter(DeviceStatus.class, (JsonSerializer<DeviceStatus>) (src, typeOfSrc, context) ->
                    serializeDeviceStatus(src, typeOfSrc, context))
            .create();

    /**
     * Same settings as GSON but with no DeviceStatus adapters, so DeviceStatus goes through plain
     * reflection here.
     */
    private static final Gson __GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .serializeNulls()
            .create();

    private static boolean sHasReadData = false;

    /**
     * 本地缓存的设备信息
     */
    private static List<DeviceInfo> sDevices = new ArrayList<>();

    /**
     * Count that can be read from any thread without taking the cache lock.
     */
    private static AtomicInteger sDevicesCountFromCache = new AtomicInteger();
    private static final ReentrantLock sCacheLock = new ReentrantLock();

    static {
        // Runs when the class first loads. Mesh sequence sync requests only reach this class after
        // something has touched DeviceManager.
        MeshSeqSyncer.initDelegate(listener -> onMeshSeqSyncRequested(listener));
    }

    public static Context getContext() {
        return SmartHomeApp.getApp();
    }

    public static void addDevice(final String voiceCmd,
                                 final boolean isGroup,
                                 final String iotDeviceId,
                                 final String iotType,
                                 final String iotName,
                                 final String groupId,
                                 final String deviceType,
                                    long roomIdLong,
                                 final Action2<Integer, AddDeviceBean> resultListener) {
        // Result code 2 means no saved token. It is delivered right away on the caller's thread,
        // while every other result comes back later from a worker.
        final String token = FlymeAccountManager.getSavedToken();
        if (null == token || token.isEmpty()) {
            Log.w(TAG, "addDevice token is null");
            resultListener.call(2, null);
        } else {
            addDeviceReal(voiceCmd,
                    isGroup,
                    token,
                    iotDeviceId,
                    iotType,
                    iotName,
                    groupId,
                    deviceType,
                    roomIdLong,
                    resultListener);
        }
    }

    private static void addDeviceReal(final String voiceCmd,
                                      final boolean isGroup,
                                      final String token,
                                      final String iotDeviceId,
                                      final String iotType,
                                      final String iotName,
                                      final String groupId,
                                      final String deviceType,
                                      final long roomIdIn,
                                      final Action2<Integer, AddDeviceBean> resultListener) {

        Log.i(TAG, "start addDeviceReal for iotDeviceId=" + iotDeviceId + ", iotType=" + iotType
                + ", iotName=" + iotName + ", deviceType=" + deviceType + ", roomId=" + roomIdIn);

        final Action1<RoomBean> roomInfoAction = roomInfo ->
                onAddDeviceRoomInfo(token,
                        isGroup,
                        iotDeviceId,
                        iotType,
                        iotName,
                        groupId,
                        deviceType,
                        voiceCmd,
                        resultListener,
                        roomInfo);

        // Only a positive room id is looked up by id. Zero or less falls back to the room named
        // DEFAULT_ROOM.
        if (roomIdIn > 0) {
            RoomManager.getRoomInfo(roomIdIn, roomInfoAction);
        } else {
            RoomManager.getRoomInfoByName(DEFAULT_ROOM, roomInfoAction);
        }
    }

    // 房间信息就绪后继续添加 mesh 分组
    public static void dispatchAddMeshGroupRoomInfo(String savedToken, String groupType, String groupId,
                                                    String groupName, String deviceType, int groupMode,
                                                    String roomName, String roomId, String groupExtra,
                                                    List meshDeviceList, Map mainDeviceList,
                                                    Action2 resultListener, String iotName, String token,
                                                    RoomBean roomInfo) {
        onAddMeshGroupRoomInfo(savedToken, groupType, groupId, groupName, deviceType, groupMode, roomName, roomId,
                groupExtra, meshDeviceList, mainDeviceList, resultListener, iotName, token, roomInfo);
    }

    public static void addMeshGroup(final String token,
                                    final String groupType,
                                    final String groupId,
                                    final String groupName,
                                    final int groupMode,
                                    final String iotName,
                                    final String deviceType,
                                    final String roomName,
                                    final String roomId,
                                    final String groupExtra,
                                    final long roomIdL,
                                    final List<MeshDeviceParams> meshDeviceList,
                                    final Map<String, String> mainDeviceList,
                                    final Action2<Integer, AddDeviceBean> resultListener) {

        final String token1 = FlymeAccountManager.getSavedToken();
        if (null == token1 || token1.isEmpty()) {
            Log.w(TAG, "addDevice token is null");
            resultListener.call(2, null);
        } else {
            // The saved token and the token passed in are both forwarded, in that order.
            Action1<RoomBean> action = roomInfo -> dispatchAddMeshGroupRoomInfo(token1,
                    groupType,
                    groupId,
                    groupName,
                    deviceType,
                    groupMode,
                    roomName,
                    roomId,
                    groupExtra,
                    meshDeviceList,
                    mainDeviceList,
                    resultListener,
                    iotName,
                    token,
                    roomInfo);
            // Same rule as addDeviceReal, with the test inverted: zero or less uses the default
            // room.
            if (roomIdL <= 0) {
                RoomManager.getRoomInfoByName(DEFAULT_ROOM, action);
            } else {
                RoomManager.getRoomInfo(roomIdL, action);
            }
        }
    }

    public static void batchAddMeshGroup(final String token, final List<AddMeshGroupParam> paramList,
                                         final Action2<Integer, List<String>> resultListener) {
        final String token1 = FlymeAccountManager.getSavedToken();
        if (null == token1 || token1.isEmpty()) {
            Log.w(TAG, "addDevice token is null");
            resultListener.call(2, null);
        } else {
            // The response is parsed on the IO pool. Results and errors are then handled one at a
            // time on the single worker.
            NetRequest.batchAddMeshGroup(token1, paramList)
                    .map(response -> parseBatchAddMeshGroupResponse(response))
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.Single.GET)
                    .subscribe(response -> onBatchAddMeshGroupResult(resultListener, token, response),
                            e -> onBatchAddMeshGroupError(resultListener, e));
        }
    }

    /**
     * Adds a cache entry only when no entry has this deviceId yet. New entries go to index 0, so
     * the newest comes first. Every entry built here is marked as a group. Exactly one of the two
     * returned flags is true.
     */
    private static AddOrUpdateFlag addOrUpdateDeviceInfo(AddDeviceBean data) {
        boolean newAdded = false;
        boolean updateAdded = false;

        DeviceInfo target = (null == data) ? null : findDevice(data.deviceId);
        DeviceInfo info = new DeviceInfo();
        if (null == target) {
            newAdded = true;

            info.isGroup = true;
            info.deviceId = data.deviceId;
            info.deviceType = data.type;
            info.deviceName = data.name;
            info.productId = data.productId;
            info.iotName = data.iotName;
            info.iotDeviceId = data.serial;
            info.roomId = data.roomId;
            info.room = data.roomName;
            info.deviceModel = DeviceModel.parse(data.phyModel);

            sDevices.add(0, info);
        } else {
            updateAdded = true;

            info.isGroup = true;
            info.deviceId = data.deviceId;
            info.deviceType = data.type;
            info.deviceName = data.name;
            info.productId = data.productId;
            info.iotDeviceId = data.serial;
            info.roomId = data.roomId;
            info.room = data.roomName;
            info.iotName = data.iotName;
            info.deviceModel = DeviceModel.parse(data.phyModel);
        }
        return new AddOrUpdateFlag(newAdded, updateAdded);
    }

    public static class AddOrUpdateFlag {
        public boolean newAdded;
        public boolean updateAdded;

        public AddOrUpdateFlag(boolean newAdded, boolean updateAdded) {
            this.newAdded = newAdded;
            this.updateAdded = updateAdded;
        }
    }

    /**
     * The LinkedHashMap keeps the order in which types are collected.
     */
    public static void getAllDeviceTypes(Action1<LinkedHashMap<String, String>> action) {
        runAllThreaded(list -> collectDeviceTypes(action, list));
    }

    /**
     * Cache file in the app's private files directory.
     */
    public static String getStorageFile() {
        return getContext().getFilesDir() + "/devices.txt";
    }

    public static int getCountFromCache() {
        return sDevicesCountFromCache.get();
    }

    /**
     * The clear step is moved onto the single IO worker, so it runs in order with other work
     * queued there.
     */
    public static void clearCache(final String token) {
        Observable.just(0)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(integer -> clearCacheOnWorker(token, integer),
                        throwable -> onClearCacheError(throwable));
    }

    /**
     * Returns null, not an empty list, for null or empty input. Null deviceIds in the list are
     * kept as they are.
     */
    public static List<String> idsOfDeviceList(final List<DeviceInfo> list) {
        if (null == list || list.isEmpty()) {
            return null;
        }
        final List<String> ret = new ArrayList<>(list.size());
        for (DeviceInfo device : list) {
            ret.add(device.deviceId);
        }

        return ret;
    }

    public static void fetchAllDevices(Action2<Boolean, List<DeviceInfo>> resultListener) {
        fetchAllDevices(null, resultListener);
    }

    /**
     * 获取指定设备列表的状态，异步返回结果
     * @param deviceIdList 设备id列表
     * @param resultListener 返回设备列表的状态
     */
    @SuppressLint("LogNotTimber")
    public static void fetchDeviceListStatus(final String token,
                                             final List<String> deviceIdList,
                                             @Nullable final Action2<Integer, Map<String, DeviceStatus>> resultListener) {

        // The saved token gates the call, but the token argument is also forwarded to the worker.
        final String token1 = FlymeAccountManager.getSavedToken();
        if (null == token1 || token1.isEmpty()) {
            Log.w(TAG, "iotFetchDeviceListStatus token is null");
            if (null != resultListener) {
                resultListener.call(2, null);
            }
            return;
        }

        // Result code 1 means no device ids were given.
        if (null == deviceIdList || deviceIdList.size() <= 0) {
            Log.w(TAG, "iotFetchDeviceListStatus deviceIdList is: '" + deviceIdList + "'");
            if (null != resultListener) {
                resultListener.call(1, null);
            }
            return;
        }

        // Start time for measuring elapsed time. elapsedRealtime is not moved by wall-clock
        // changes.
        final long t = SystemClock.elapsedRealtime();
        runMultiThreaded(deviceIdList,
                devices -> fetchDeviceListStatusOfDevices(deviceIdList, resultListener, token1, t, token, devices));
    }

    /**
     * 获取所有设备状态，异步返回结果
     * @param resultListener 返回设备列表的状态
     */
    public static void fetchAllDevicesStatus(@Nullable final Action1<Map<String, DeviceStatus>> resultListener) {
        runAllThreaded(devices -> fetchStatusOfDevices(resultListener, devices));
    }

    public static void fetchDeviceStatus(final String token, final String deviceId,
                                         @Nullable final Action2<Integer, DeviceStatus> resultListener) {
        runSingleThreaded(deviceId, deviceInfo -> fetchDeviceStatusWithInfo(resultListener, token, deviceId, deviceInfo));
    }

    /**
     * 获取合并Mesh设备组操作状态
     * @param taskId 任务ID
     * @param resultListener 结果
     */
    public static void fetchMergeMeshGroupStatus(final String taskId, final Action2<Integer, MergeGroupTaskResult> resultListener) {
        // The listener is called without a null check here, unlike the other fetch methods.
        final String token = FlymeAccountManager.getSavedToken();
        if (null == token || token.isEmpty()) {
            Log.w(TAG, "fetchMergeMeshGroupStatus token is null");
            resultListener.call(2, null);
            return;
        }

        Log.i(TAG, "start fetchMergeMeshGroupStatus for || taskId=" + taskId);
        // The network call runs on the IO pool. The result is delivered on the single IO worker,
        // not the main thread.
        NetRequest.fetchMergeMeshGroupStatus(token, taskId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onFetchMergeMeshGroupStatusResult(taskId, resultListener, response),
                        throwable -> onFetchMergeMeshGroupStatusError(resultListener, throwable));
    }

    /**
     * 获取Mesh设备组中设备状态
     *
     * @param deviceIds 设备id列表
     * @param resultListener 结果
     */
    public static void fetchMeshGroupDeviceListStatus(final String token, final List<String> deviceIds,
                                                      @Nullable final Action2<Integer, Map<String, DeviceStatus>> resultListener) {

        runMultiThreaded(deviceIds,
                devices -> fetchMeshGroupDeviceListStatusOfDevices(resultListener, deviceIds, token, devices));
    }

    /**
     * 获取分组状态，异步返回结果
     * @param deviceIdList 缓存中分组设备列表
     * @param resultListener 返回分组设备列表的状态
     */
    public static void fetchMeshGroupStatus(final String token, final List<String> deviceIdList,
                                            final Action2<Integer, Map<String, DeviceStatus>> resultListener) {
        final String token1 = FlymeAccountManager.getSavedToken();
        if (null == token1 || token1.isEmpty()) {
            Log.w(TAG, "fetchMeshGroupStatus token is null");
            if (null != resultListener) {
                resultListener.call(2, null);
            }
            return;
        }

        // Code 1 for an empty id list. The lookup then loads every cached device, not only the
        // given ids.
        if (null == deviceIdList || deviceIdList.size() <= 0) {
            Log.w(TAG, "iotFetchMeshGroupStatus groupIdList is empty");
            if (null != resultListener) {
                resultListener.call(1, null);
            }
            return;
        }

        runAllThreaded(devices -> fetchMeshGroupStatusOfDevices(token1, deviceIdList, token, resultListener, devices));
    }

    /**
     * 查询设备详情，异步返回
     * @param deviceId 设备id
     * @param resultListener 设备信息
     */
    public static void getDeviceInfo(String deviceId, Action1<DeviceInfo> resultListener) {
        runSingleThreaded(deviceId, resultListener);
    }

    /**
     * 获取指定设备和所有设备列表
     * @param deviceId
     * @param resultListener deviceInfo of speicfied deviceId, all device list
     */
    public static void getDeviceAndAllInfo(String deviceId, Action2<DeviceInfo, List<DeviceInfo>> resultListener) {
        runSingleAndAllThreaded(deviceId, resultListener);
    }

    /**
     * 获取所有设备列表，异步返回
     * @param resultListener 设备列表
     */
    public static void getAllDevices(Action1<List<DeviceInfo>> resultListener) {
        runAllThreaded(list -> onAllDevicesLoaded(resultListener, list));
    }

    /**
     * 获取指定设备id列表的信息列表，异步返回
     * @param deviceIdList 设备id列表
     * @param resultListener 设备信息列表
     */
    public static void getDeviceInfoList(List<String> deviceIdList, Action1<List<DeviceInfo>> resultListener) {
        runMultiThreaded(deviceIdList, resultListener);
    }

    /**
     * Returns the cached object itself, so changes to it change the cache. A null or empty id
     * gives null.
     */
    @MainThread
    @Nullable
    public static DeviceInfo getDeviceInfoFromCache(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        // Loops over a snapshot, so adding to sDevices during the loop cannot throw
        // ConcurrentModificationException.
        for (DeviceInfo device : new ArrayList<>(sDevices)) {
            if (deviceId.equals(device.deviceId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * The result follows the order of ids, with the first cache match for each id. Ids that are
     * not found are skipped. A repeated id gives a repeated entry. It never returns null.
     */
    @NonNull
    private static List<DeviceInfo> findByIds(List<String> ids) {
        final List<DeviceInfo> list = new ArrayList<>();
        if (null != ids && ids.size() > 0) {
            for (String id : ids) {
                for (DeviceInfo device : sDevices) {
                    if (id.equals(device.deviceId)) {
                        list.add(device);
                        break;
                    }
                }
            }
        }

        return list;
    }

    /**
     * Entries with a null deviceId are skipped, so a null argument never matches.
     */
    private static DeviceInfo findDevice(String deviceId) {
        for (DeviceInfo item : sDevices) {
            if (null != item.deviceId && item.deviceId.equals(deviceId)) {
                return item;
            }
        }

        return null;
    }

    /**
     * A null response or one without success is mapped from its code, and a null response passes a
     * null code. Success always gives 0.
     */
    public static int convertIotErrorCode(IotCommandResult smartHomeResp) {
        if (null == smartHomeResp || !smartHomeResp.success) {
            return convertIotErrorCode(null == smartHomeResp ? null : smartHomeResp.code);
        }

        return 0;
    }

    /**
     * Maps a failure to a result code. HTTP 401 gives 3, any other HttpException or IOException
     * gives 4, and everything else, null included, gives 5. For example, a 500 response or a
     * SocketTimeoutException gives 4, and a JsonSyntaxException gives 5.
     */
    public static int errorCodeForException(Throwable e) {
        if (null != e) {
            LogUtil.w(TAG, "errorCodeForException type: " + e.getClass().getSimpleName());
        }
        final boolean isHttpException = e instanceof HttpException;
        if (isHttpException) {
            Response<?> response = ((HttpException) e).response();
            if (null != response && response.code() == 401) {
                return 3;
            }
        }
        // retrofit2's HttpException is not an IOException, so it needs its own check to get 4
        // rather than 5.
        if (!(e instanceof IOException) && !isHttpException) {
            return 5;
        }
        return 4;
    }

    /**
     * An empty list reports 0 straight away with a null map. Each id starts its own deletion, so a
     * repeated id is deleted twice. The per-id results gather in the shared map and list passed to
     * every callback.
     */
    public static void deleteDeviceList(final String token, List<String> deviceIdList, Action2<Integer, Map<String, Integer>> resultListener) {
        if (null == deviceIdList || deviceIdList.size() <= 0) {
            resultListener.call(0, null);
            return;
        }

        final Map<String, Integer> deviceResultList = new HashMap<>();
        final List<String> deviceIds = new ArrayList<>();

        for (String deviceId : deviceIdList) {
            deleteDevice(token, deviceId, (result, deviceInfo) -> onDeleteDeviceListItemResult(deviceResultList,
                    deviceId, deviceIds, deviceIdList, resultListener, result, deviceInfo));
        }
    }

    public static void deleteSingleDevice(String token, String deviceId, Action1<Integer> resultListener) {
        deleteDevice(token, deviceId,
                (result, deviceInfo) -> onDeleteSingleDeviceResult(resultListener, deviceId, result, deviceInfo));
    }

    /**
     * The deletion is gated on the saved token. Both tokens are forwarded.
     */
    private static void deleteDevice(final String token, final String deviceId, Action2<Integer, DeviceInfo> resultListener) {
        final String token1 = FlymeAccountManager.getSavedToken();
        if (null == token1 || token1.isEmpty()) {
            Log.w(TAG, "deleteDevice token is null");
            resultListener.call(2, null);
            return;
        }

        runSingleThreaded(deviceId, deviceInfo -> deleteDeviceWithInfo(deviceId, resultListener, token1, token, deviceInfo));
    }

    /**
     * The type is passed to the request unchanged.
     */
    public static void iotGetDevicesMeshInfo(List<String> deviceIdList, int type,
                                             Action2<Integer, MeshAllotInfo> resultListener) {
        final String token = FlymeAccountManager.getSavedToken();
        if (null == token || token.isEmpty()) {
            Log.w(TAG, "iotQueryUserCloud token is null");
            if (null != resultListener) {
                resultListener.call(2, null);
            }
            return;
        }

        Log.i(TAG, "start iotGetDevicesMeshInfo()");
        final long t = SystemClock.elapsedRealtime();
        NetRequest.iotGetDevicesMeshInfo(token, deviceIdList, type)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onIotGetDevicesMeshInfoResult(resultListener, t, response),
                        throwable -> onIotGetDevicesMeshInfoError(resultListener, throwable));
    }

    public static void iotGetDevicesMeshInfoBatch(List<GroupMacBean> groupList, int type,
                                                  Action2<Integer, List<MeshAllotInfo>> resultListener) {
        final String token = FlymeAccountManager.getSavedToken();
        if (null == token || token.isEmpty()) {
            Log.w(TAG, "iotGetDevicesMeshInfoBatch token is null");
            if (null != resultListener) {
                resultListener.call(2, null);
            }
            return;
        }

        Log.d(TAG, "start iotGetDevicesMeshInfoBatch");
        NetRequest.iotGetDevicesMeshInfoBatch(token, groupList, type)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onIotGetDevicesMeshInfoBatchResult(resultListener, response),
                        throwable -> onIotGetDevicesMeshInfoBatchError(resultListener, throwable));
    }

    /**
     * With no token the listener gets 2, the same value other methods use for a missing token, not
     * a sequence number.
     */
    public static void iotGetMeshNetworkSeq(@Nullable Action1<Integer> resultListener) {
        final String token = FlymeAccountManager.getSavedToken();
        if (null == token || token.isEmpty()) {
            LogUtil.w(TAG, "iotGetMeshNetworkSeq token is null");
            if (null != resultListener) {
                resultListener.call(2);
            }
            return;
        }

        LogUtil.i(TAG, "start get mesh network info");
        final long t = SystemClock.elapsedRealtime();
        NetRequest.iotGetMeshNetworkSeq(token)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onIotGetMeshNetworkSeqResult(resultListener, t, response),
                        throwable -> onIotGetMeshNetworkSeqError(resultListener, throwable));
    }

    /**
     * When the token is missing the listener gets null, not false. Callers must tell "unknown"
     * apart from "not connected".
     */
    public static void iotQueryDevicesConnectStatus(String deviceId, Action1<Boolean> resultListener) {
        final String token = FlymeAccountManager.getSavedToken();
        if (null == token || token.isEmpty()) {
            Log.w(TAG, "iotQueryDevicesConnectStatus token is null");
            if (null != resultListener) {
                resultListener.call(null);
            }
            return;
        }

        Log.i(TAG, "start iotQueryDevicesConnectStatus");
        final long t = SystemClock.elapsedRealtime();
        // A single id is sent as a one-element list.
        NetRequest.iotQueryDevicesConnectStatus(token, ArrayUtil.asList(new String[]{deviceId}))
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onIotQueryDevicesConnectStatusResult(deviceId, t, resultListener, response),
                        throwable -> onIotQueryDevicesConnectStatusError(resultListener, throwable));
    }

    /**
     * Code 2 when there is no saved token. Otherwise the result arrives on the single IO worker.
     */
    public static void iotQueryMqttConfig(Action2<Integer, MqttConfig> resultListener) {
        final String token = FlymeAccountManager.getSavedToken();
        if (null == token || token.isEmpty()) {
            Log.w(TAG, "iotQueryMqttConfig token is null");
            if (null != resultListener) {
                resultListener.call(2, null);
            }
            return;
        }

        Log.i(TAG, "start iotQueryMqttConfig");
        NetRequest.iotFetchMqttConfig(token)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(config -> onIotQueryMqttConfigResult(resultListener, config),
                        throwable -> onIotQueryMqttConfigError(resultListener, throwable));
    }

}
