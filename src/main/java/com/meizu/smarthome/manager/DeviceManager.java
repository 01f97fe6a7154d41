/*
 * Keeps the device list in a static cache backed by a JSON file, and wraps the cloud calls that
 * add, delete, rename, reorder, query and control devices. Cache reads go through the run*Threaded
 * helpers, which load the file on WorkerScheduler.Single and deliver on the main thread. Replies
 * are handled on WorkerScheduler.IOSingle, where entries are changed in place and saved before
 * runOnMain tells the caller. Changes are announced with local broadcasts and LiveEventBus events.
 * Fetched statuses are weighed against the last local command so a stale snapshot cannot undo it,
 * and a custom Gson picks the DeviceStatus subclass by its keys.
 */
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
import com.meizu.smarthome.device.DevicePropManager;
import com.meizu.smarthome.device.IotName;
import com.meizu.smarthome.bean.MeshNode;
import com.meizu.smarthome.manager.device.LightDeviceManager;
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
import android.content.Intent;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.bean.AllDevicesBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.IotDeviceStatusBean;
import com.meizu.smarthome.bean.IotMeshStatusBean;
import com.meizu.smarthome.bean.IotResponse;
import com.meizu.smarthome.bean.MergeGroupCmdResult;
import com.meizu.smarthome.bean.MeshInfoBean;
import com.meizu.smarthome.bean.QueryUserCloudResponse;
import com.meizu.smarthome.bean.RemoteControlBean;
import com.meizu.smarthome.bean.ServiceOpResult;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.bean.event.IrRemoteInfoChangeEvent;
import com.meizu.smarthome.bean.event.IrRemoteListChangeEvent;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.bean.status.DeviceStatusFactory;
import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.IrShortcutManager;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.device.MqttDevicePayload;
import com.meizu.smarthome.iot.mesh.MeshNetworkManager;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.util.FileUtil;
import com.meizu.smarthome.util.StringUtil;
import java.io.File;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import rx.functions.Func2;

/**
 * 设备管理类
 * <p>
 * Keeps the static device cache and wraps network calls for adding, deleting and querying devices.
 * Results reach callers as integer codes: 0 success, 1 device not found, 2 no saved token, 3
 * unauthorized, 4 empty batch result, 5 generic failure, 7 and 10 from server codes 1104 and 1105,
 * and 8 partial batch success.
 * <p>
 * Device commands here share one shape: validate synchronously, send the request on
 * WorkerScheduler.IO, handle the result on WorkerScheduler.IOSingle, then hand the callback to
 * runOnMain.
 */
@SuppressLint("LogNotTimber")
public class DeviceManager {

    private static final String TAG = "SM_DeviceManager";

    /**
     * Filled only in the static initializer. Arrays.asList gives fixed-size lists, so calling add
     * or remove on them throws UnsupportedOperationException. supportGroupRoot reads this list;
     * supportMeshGroup and isSingleMeshDevice read the next two.
     */
    private static List<String> supportGroupRootIotNameList;
    private static List<String> meshGroupIotNameList;
    private static List<String> singleBleIotNameList;

    /**
     * These are the lastSetType numbers the status merge compares as literals. Types 1 brightness,
     * 2 temperature and 3 switch decide which field must match in onDeviceListStatusFetched and
     * applyFetchedStatus. In this class the property setters write 4, the temperature paths write
     * 2, and the switch and raw-command paths write 3.
     */
    public static final int SET_TYPE_NONE = 0;
    public static final int SET_TYPE_BRIGHTNESS = 1;
    public static final int SET_TYPE_TEMPERATURE = 2;
    public static final int SET_TYPE_SWITCH = 3;
    public static final int SET_TYPE_OTHER = 4; // 百分比等其它
    public static final int SET_TYPE_PROGRESS = 5; // 进度

    /**
     * Room name that addDeviceReal and addMeshGroup look up through RoomManager.getRoomInfoByName
     * when the caller gives no positive room id.
     */
    public static final String DEFAULT_ROOM = "\u672a\u5206\u914d";

    /**
     * Intent extra keys. The broadcasts built in this class write the same keys as string literals
     * rather than through these constants, so a renamed key must be changed in both places for
     * receivers to keep finding their extras.
     */
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_DEVICE_ID_ARRAY = "device_id_array";
    public static final String EXTRA_DEVICE_NAME_ARRAY = "device_name_array";
    public static final String EXTRA_OPT_FROM = "opt_from";

    /**
     * Local broadcast actions, which the senders below write again as literals.
     * LocalBroadcastManager keeps them inside this process. STATUS_CHANGED and INFO_CHANGED carry
     * the affected ids under device_id_array, while LIST_CHANGED carries only opt_from.
     */
    public static final String ACTION_DEVICE_STATUS_CHANGED = "com.meizu.smarthome.action.DEVICE_STATUS_CHANGED";
    public static final String ACTION_DEVICE_INFO_CHANGED = "com.meizu.smarthome.action.DEVICE_INFO_CHANGED";
    public static final String ACTION_DEVICE_LIST_CHANGED = "com.meizu.smarthome.action.DEVICE_LIST_CHANGED";
    public static final String ACTION_DEVICE_LIST_DELETED = "com.meizu.smarthome.action.DEVICE_LIST_DELETED";

    /**
     * Shared Gson for the device file and for MQTT payloads. LAZILY_PARSED_NUMBER keeps untyped
     * numbers exact instead of turning them into doubles, and serializeNulls writes null fields
     * out. The two adapters send every DeviceStatus through deserializeDeviceStatus and
     * serializeDeviceStatus, so the concrete subclass survives a write and read of the file.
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
     * Used inside the DeviceStatus (de)serializers. If this instance had those adapters registered
     * for DeviceStatus, the fallback fromJson/toJsonTree with DeviceStatus.class would call
     * straight back into them without end.
     */
    private static final Gson __GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .serializeNulls()
            .create();

    /**
     * Set to true by readDataFromFile whether or not parsing worked. It is never cleared, so once
     * set, loadDeviceList no longer reaches the file even when the cache is empty again.
     */
    private static boolean sHasReadData = false;

    /**
     * 本地缓存的设备信息
     * The add paths keep this list newest first. It is replaced wholesale through
     * resetDevicesCache and written out through saveDataToFile after each change.
     */
    private static List<DeviceInfo> sDevices = new ArrayList<>();

    /**
     * Count that can be read from any thread without taking the cache lock.
     * Mirrors the size of sDevices and is updated only through resetDevicesCache.
     */
    private static AtomicInteger sDevicesCountFromCache = new AtomicInteger();
    /**
     * Held by readDataFromFile, resetDevicesCache and saveDataToFile. It must be reentrant because
     * readDataFromFile and saveDataToFile call resetDevicesCache while already holding it. The
     * finders and most reply handlers walk sDevices without taking it.
     */
    private static final ReentrantLock sCacheLock = new ReentrantLock();

    static {
        // Lets the mesh library ask for a sequence sync. The request goes through
        // iotGetMeshNetworkSeq, and the listener gets true only when that reports code 0, that is
        // after the cloud keys and seq were saved and the mesh manager was re-initialised.
        MeshSeqSyncer.initDelegate(listener -> requestMeshSeqSync(listener));
        // Models that may be the root of a mesh group and models that pair as a mesh group: the
        // lights provisioned over mesh (see DevicePropManager.isNetConfigByMesh; the gateway is
        // never a group member).
        supportGroupRootIotNameList = Arrays.asList(IotName.LIGHT_23x1, IotName.LIGHT_23x2,
                IotName.LIGHT_23x3, IotName.LIGHT_23F4);
        // Holds the same four models as the root list. Because the two lists are separate,
        // changing one affects only supportMeshGroup or only supportGroupRoot.
        meshGroupIotNameList = Arrays.asList(IotName.LIGHT_23x1, IotName.LIGHT_23x2,
                IotName.LIGHT_23x3, IotName.LIGHT_23F4);
        // Bluetooth-only mesh nodes: switches and sensors (the models without a group address in
        // DevicePropManager.isSupportGroupAddress, less the gateway).
        singleBleIotNameList = Arrays.asList(IotName.SWITCH, IotName.SWITCH_L, IotName.SENSOR_22N1,
                IotName.SENSOR_T22N1, IotName.SENSOR_T22N2, IotName.SENSOR_T2N2);
    }

    /**
     * Returns the application object from SmartHomeApp, which stays valid on any thread. Used for
     * the storage path and for LocalBroadcastManager.
     */
    public static Context getContext() {
        return SmartHomeApp.getApp();
    }

    /**
     * Without a saved token the listener gets code 2 at once, on the caller's thread, and nothing
     * is sent. Otherwise the room is resolved first and the add request follows in
     * addDeviceWithRoom, whose result comes back on the main thread.
     */
    public static void addDevice(final String voiceCmd,
                                 final boolean isGroup,
                                 final String iotDeviceId,
                                 final String iotType,
                                 final String iotName,
                                 final String groupId,
                                 final String deviceType,
                                    long roomIdLong,
                                 final Action2<Integer, AddDeviceBean> resultListener) {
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

    /**
     * Only chooses how the room is looked up. roomInfoAction captures every argument so the
     * request can be built once RoomManager answers with the room.
     */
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
                addDeviceWithRoom(token,
                        isGroup,
                        iotDeviceId,
                        iotType,
                        iotName,
                        groupId,
                        deviceType,
                        voiceCmd,
                        resultListener,
                        roomInfo);

        // A positive id selects that room; 0 or a negative id falls back to looking up
        // DEFAULT_ROOM by name. If the lookup yields null, addDeviceWithRoom sends room id 0.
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
                                                    Action2 resultListener, String iotName, String fromTag,
                                                    RoomBean roomInfo) {
        // Arguments pass by position, not by name. groupType, groupId, groupName, deviceType,
        // groupMode, roomName, roomId and groupExtra fill requestAddMeshGroup's meshName through
        // mac slots. iotName lands in beanServer, which onAddMeshGroupResponse stores as the
        // entry's iotName.
        requestAddMeshGroup(savedToken, groupType, groupId, groupName, deviceType, groupMode, roomName, roomId,
                groupExtra, meshDeviceList, mainDeviceList, resultListener, iotName, fromTag, roomInfo);
    }

    /**
     * Uses the same token gate as addDevice and answers 2 synchronously without a token. The room
     * test mirrors addDeviceReal's: a roomIdL of 0 or below means the default room, looked up by
     * name.
     */
    public static void addMeshGroup(final String fromTag,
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

        final String savedToken = FlymeAccountManager.getSavedToken();
        if (null == savedToken || savedToken.isEmpty()) {
            Log.w(TAG, "addDevice token is null");
            resultListener.call(2, null);
        } else {
            // The saved token and fromTag are both forwarded, in that order.
            Action1<RoomBean> action = roomInfo -> dispatchAddMeshGroupRoomInfo(savedToken,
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
                    fromTag,
                    roomInfo);
            if (roomIdL <= 0) {
                RoomManager.getRoomInfoByName(DEFAULT_ROOM, action);
            } else {
                RoomManager.getRoomInfo(roomIdL, action);
            }
        }
    }

    /**
     * Sends every group in one request and resolves no room first. Each cached entry takes its
     * room from the server's answer, and the RoomManager notice uses the room of the first
     * returned bean. A null or empty list answer gives code 4.
     */
    public static void batchAddMeshGroup(final String fromTag, final List<AddMeshGroupParam> paramList,
                                         final Action2<Integer, List<String>> resultListener) {
        final String savedToken = FlymeAccountManager.getSavedToken();
        if (null == savedToken || savedToken.isEmpty()) {
            Log.w(TAG, "addDevice token is null");
            resultListener.call(2, null);
        } else {
            // The map step runs on the IO thread and only unwraps typedValue. onBatchListReceived
            // then runs on IOSingle, where the cache is changed.
            NetRequest.batchAddMeshGroup(savedToken, paramList)
                    .map(response -> batchResultList(response))
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> onBatchListReceived(resultListener, fromTag, response),
                            e -> onBatchAddError(resultListener, e));
        }
    }

    /**
     * Used only by the batch mesh-group path. A bean whose deviceId is not cached becomes a new
     * group entry at the head of sDevices; an existing entry is overwritten field by field,
     * including iotName from the bean. Nothing is saved here: notifyMeshGroupAddedResult saves
     * once after all beans. For a non-null bean exactly one flag comes back true.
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

            // Inserting at index 0 keeps the newest entry first: a batch answer of A, B, C leaves
            // the cache starting with C, B, A.
            sDevices.add(0, info);
        } else {
            updateAdded = true;
            info = target;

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

    /**
     * The batch path ORs these flags over many beans, so both can end up true.
     * notifyAddMeshGroupResult then sends only DEVICE_LIST_CHANGED, because it tests newAdded
     * first.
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
     * The map goes from deviceId to deviceType in cache order, since LinkedHashMap keeps insertion
     * order. The action runs on the main thread after the cache was loaded.
     */
    public static void getAllDeviceTypes(Action1<LinkedHashMap<String, String>> action) {
        runAllThreaded(list -> reportDeviceTypes(action, list));
    }

    /**
     * Path of the JSON cache inside the app's private files directory. readDataFromFile reads it
     * and saveDataToFile rewrites it whole.
     */
    public static String getStorageFile() {
        return getContext().getFilesDir() + "/devices.txt";
    }

    /**
     * Lock-free read of the last size stored by resetDevicesCache, which saveDataToFile also
     * calls. In-place additions to or removals from sDevices show up here only after the next
     * save.
     */
    public static int getCountFromCache() {
        return sDevicesCountFromCache.get();
    }

    /**
     * The clearing runs on IOSingle, the scheduler the reply handlers that edit sDevices also use,
     * rather than on the caller's thread.
     */
    public static void clearCache(final String fromTag) {
        Observable.just(0)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(integer -> clearCacheAndNotify(fromTag, integer),
                        throwable -> logClearCacheError(throwable));
    }

    /**
     * Returns null, not an empty list, for null or empty input. onFetchAllDevicesResponse relies
     * on Objects.equals treating two null results as equal. The order follows the input, so [a, b]
     * and [b, a] give unequal lists.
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

    /**
     * Without a tag, the DEVICE_LIST_CHANGED broadcast is sent with no opt_from extra.
     */
    public static void fetchAllDevices(Action2<Boolean, List<DeviceInfo>> resultListener) {
        fetchAllDevices(null, resultListener);
    }

    /**
     * 获取指定设备列表的状态，异步返回结果
     * @param deviceIdList 设备id列表
     * @param resultListener 返回设备列表的状态
     */
    @SuppressLint("LogNotTimber")
    public static void fetchDeviceListStatus(final String fromTag,
                                             final List<String> deviceIdList,
                                             @Nullable final Action2<Integer, Map<String, DeviceStatus>> resultListener) {

        // The saved token gates the call, but fromTag is also forwarded to the worker.
        final String savedToken = FlymeAccountManager.getSavedToken();
        // The token is checked before the id list, so with both missing the listener sees 2, not
        // 1. Both answers are synchronous on the caller's thread.
        if (null == savedToken || savedToken.isEmpty()) {
            Log.w(TAG, "iotFetchDeviceListStatus token is null");
            if (null != resultListener) {
                resultListener.call(2, null);
            }
            return;
        }

        if (null == deviceIdList || deviceIdList.size() <= 0) {
            Log.w(TAG, "iotFetchDeviceListStatus deviceIdList is: '" + deviceIdList + "'");
            if (null != resultListener) {
                resultListener.call(1, null);
            }
            return;
        }

        final long t = SystemClock.elapsedRealtime();
        // findByIds drops ids that are not cached. queryStatusForDevices then runs on the main
        // thread with the cached entries themselves, so accepted statuses are written straight
        // into the cache objects.
        runMultiThreaded(deviceIdList,
                devices -> queryStatusForDevices(deviceIdList, resultListener, savedToken, t, fromTag, devices));
    }

    /**
     * 获取所有设备状态，异步返回结果
     * @param resultListener 返回设备列表的状态
     */
    public static void fetchAllDevicesStatus(@Nullable final Action1<Map<String, DeviceStatus>> resultListener) {
        // Loads the whole cache, then onDevicesForStatus splits it. Group-controlled entries are
        // queried by iotDeviceId through the mesh-group call, IR remotes outside groups are left
        // out, and everything else goes by deviceId. The listener gets one merged map once both
        // halves have answered.
        runAllThreaded(devices -> onDevicesForStatus(resultListener, devices));
    }

    public static void fetchDeviceStatus(final String fromTag, final String deviceId,
                                         @Nullable final Action2<Integer, DeviceStatus> resultListener) {
        // An uncached id answers 21. Group-controlled entries go through fetchMeshGroupStatus, and
        // the status is picked out by iotDeviceId; the rest go through fetchDeviceListStatus by
        // deviceId. Either way the listener gets the inner call's code, with a null status if none
        // came back.
        runSingleThreaded(deviceId, deviceInfo -> onDeviceFetched(resultListener, fromTag, deviceId, deviceInfo));
    }

    /**
     * 获取合并Mesh设备组操作状态
     * @param taskId 任务ID
     * @param resultListener 结果
     */
    public static void fetchMergeMeshGroupStatus(final String taskId, final Action2<Integer, MergeGroupTaskResult> resultListener) {
        // Answers 2 synchronously without a token. Otherwise the reply is judged on IOSingle and
        // delivered on the main thread: 0 with the task result, 5 when the code is not 200 or the
        // value is empty, or an errorCodeForException code.
        final String token = FlymeAccountManager.getSavedToken();
        if (null == token || token.isEmpty()) {
            Log.w(TAG, "fetchMergeMeshGroupStatus token is null");
            resultListener.call(2, null);
            return;
        }

        Log.i(TAG, "start fetchMergeMeshGroupStatus for || taskId=" + taskId);
        NetRequest.fetchMergeMeshGroupStatus(token, taskId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onMergeMeshGroupResponse(taskId, resultListener, response),
                        throwable -> onMergeMeshGroupError(resultListener, throwable));
    }

    /**
     * 获取Mesh设备组中设备状态
     *
     * @param deviceIds 设备id列表
     * @param resultListener 结果
     */
    public static void fetchMeshGroupDeviceListStatus(final String fromTag, final List<String> deviceIds,
                                                      @Nullable final Action2<Integer, Map<String, DeviceStatus>> resultListener) {

        // No token check here; fetchMeshGroupStatus makes it after the ids are mapped to group iot
        // ids. A list in which none of the ids is cached answers 21.
        runMultiThreaded(deviceIds,
                devices -> onMeshGroupDeviceList(resultListener, deviceIds, fromTag, devices));
    }

    /**
     * 获取分组状态，异步返回结果
     * @param deviceIdList 缓存中分组设备列表
     * @param resultListener 返回分组设备列表的状态
     */
    public static void fetchMeshGroupStatus(final String fromTag, final List<String> deviceIdList,
                                            final Action2<Integer, Map<String, DeviceStatus>> resultListener) {
        // Here deviceIdList holds iot group ids. mapMeshStatuses matches them against each cached
        // entry's iotDeviceId, and the result map is keyed by those group ids, not by deviceId.
        final String savedToken = FlymeAccountManager.getSavedToken();
        if (null == savedToken || savedToken.isEmpty()) {
            Log.w(TAG, "fetchMeshGroupStatus token is null");
            if (null != resultListener) {
                resultListener.call(2, null);
            }
            return;
        }

        if (null == deviceIdList || deviceIdList.size() <= 0) {
            Log.w(TAG, "iotFetchMeshGroupStatus groupIdList is empty");
            if (null != resultListener) {
                resultListener.call(1, null);
            }
            return;
        }

        // The whole cache is loaded, not just the requested ids, because mapMeshStatuses searches
        // all entries for the one whose iotDeviceId equals each returned groupId.
        runAllThreaded(devices -> queryMeshGroupStatus(savedToken, deviceIdList, fromTag, resultListener, devices));
    }

    /**
     * 查询设备详情，异步返回
     * @param deviceId 设备id
     * @param resultListener 设备信息
     */
    public static void getDeviceInfo(String deviceId, Action1<DeviceInfo> resultListener) {
        // The action runs on the main thread and receives null when the id is not cached.
        runSingleThreaded(deviceId, resultListener);
    }

    /**
     * 获取指定设备和所有设备列表
     * @param deviceId
     * @param resultListener deviceInfo of speicfied deviceId, all device list
     */
    public static void getDeviceAndAllInfo(String deviceId, Action2<DeviceInfo, List<DeviceInfo>> resultListener) {
        // Both values come from the same load, so the entry, when found, is one of the objects in
        // the list.
        runSingleAndAllThreaded(deviceId, resultListener);
    }

    /**
     * 获取所有设备列表，异步返回
     * @param resultListener 设备列表
     */
    public static void getAllDevices(Action1<List<DeviceInfo>> resultListener) {
        // The list is a fresh copy, but its elements are the cached DeviceInfo objects, so editing
        // an element edits the cache.
        runAllThreaded(list -> reportAllDevices(resultListener, list));
    }

    /**
     * 获取指定设备id列表的信息列表，异步返回
     * @param deviceIdList 设备id列表
     * @param resultListener 设备信息列表
     */
    public static void getDeviceInfoList(List<String> deviceIdList, Action1<List<DeviceInfo>> resultListener) {
        // The result follows the order of deviceIdList. Ids that are not cached are skipped, so
        // the list can be shorter than the input.
        runMultiThreaded(deviceIdList, resultListener);
    }

    /**
     * Reads the live cache without loading the file, so before any load it returns null for every
     * id. The annotation requires a main-thread caller.
     */
    @MainThread
    @Nullable
    public static DeviceInfo getDeviceInfoFromCache(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        // Walks a copy of the list taken here instead of the live list, which the reply handlers
        // change on IOSingle.
        for (DeviceInfo device : new ArrayList<>(sDevices)) {
            if (deviceId.equals(device.deviceId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * For each id, in order, takes the first cached entry with that deviceId. Duplicate ids give
     * duplicate entries: ids [a, a] with a cached give a two-element list. The cost is the number
     * of ids times the cache size.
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
     * Linear search of the live cache. Entries without a deviceId are skipped, and a null argument
     * matches nothing because equals(null) is false.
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
     * Success maps to 0. A failed result is mapped by its code string through the String overload;
     * a null result reaches that overload as null and gives 5.
     */
    public static int convertIotErrorCode(IotCommandResult smartHomeResp) {
        if (null == smartHomeResp || !smartHomeResp.success) {
            return convertIotErrorCode(null == smartHomeResp ? null : smartHomeResp.code);
        }

        return 0;
    }

    /**
     * Worked cases: an HttpException with status 401 gives 3; any other HttpException, or an
     * IOException such as a timeout, gives 4; anything else, including null, gives 5.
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
        if (!(e instanceof IOException) && !isHttpException) {
            return 5;
        }
        return 4;
    }

    /**
     * Deletes each id independently through deleteDevice and answers once every id has a result.
     * An empty list answers 0 with a null map at once. The combined code is 0 when all succeed, 8
     * on partial success, the shared code when all failures agree, or 5 otherwise.
     */
    public static void deleteDeviceList(final String fromTag, List<String> deviceIdList, Action2<Integer, Map<String, Integer>> resultListener) {
        if (null == deviceIdList || deviceIdList.size() <= 0) {
            resultListener.call(0, null);
            return;
        }

        // Every per-device callback shares both collections. Those callbacks arrive on the main
        // thread, or synchronously on the caller's thread when no token is saved.
        // onDeviceDeleteResult uses the map's size to tell when all ids have answered.
        final Map<String, Integer> deviceResultList = new HashMap<>();
        // Although typed as String, this list receives the DeviceInfo of each successful deletion.
        // onDeviceDeleteResult takes it as a raw List and casts its elements back to DeviceInfo.
        final List<String> deviceIds = new ArrayList<>();

        for (String deviceId : deviceIdList) {
            deleteDevice(fromTag, deviceId, (result, deviceInfo) -> onDeviceDeleteResult(deviceResultList,
                    deviceId, deviceIds, deviceIdList, resultListener, result, deviceInfo));
        }
    }

    /**
     * On code 0, notifyDeleteResult sends DEVICE_LIST_DELETED for this id with its name. The
     * shared delete path sends DEVICE_LIST_CHANGED afterwards.
     */
    public static void deleteSingleDevice(String fromTag, String deviceId, Action1<Integer> resultListener) {
        deleteDevice(fromTag, deviceId,
                (result, deviceInfo) -> notifyDeleteResult(resultListener, deviceId, result, deviceInfo));
    }

    /**
     * The deletion is gated on the saved token. The saved token and fromTag are both forwarded.
     */
    private static void deleteDevice(final String fromTag, final String deviceId, Action2<Integer, DeviceInfo> resultListener) {
        final String savedToken = FlymeAccountManager.getSavedToken();
        if (null == savedToken || savedToken.isEmpty()) {
            Log.w(TAG, "deleteDevice token is null");
            resultListener.call(2, null);
            return;
        }

        // The lookup runs on WorkerScheduler.Single. deleteDeviceWithInfo then runs on the main
        // thread and starts the request, so an uncached id answers 1 on the main thread.
        runSingleThreaded(deviceId, deviceInfo -> deleteDeviceWithInfo(deviceId, resultListener, savedToken, fromTag, deviceInfo));
    }

    /**
     * A reply that is unsuccessful or has no value still answers 0, with a null info; only a
     * thrown error gives a non-zero code. The timestamp t feeds only the cost log.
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
                .subscribe(response -> handleMeshInfoResponse(resultListener, t, response),
                        throwable -> handleMeshInfoError(resultListener, throwable));
    }

    /**
     * Same contract as iotGetDevicesMeshInfo: 0 with the list on success, 0 with null for an
     * unsuccessful reply, and an errorCodeForException code on a thrown error.
     */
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
                .subscribe(response -> handleMeshInfoBatchResponse(resultListener, response),
                        throwable -> handleMeshInfoBatchError(resultListener, throwable));
    }

    /**
     * Answers 0 after the cloud's app key, net key and seq were stored and the mesh network was
     * re-initialised. Answers 5 when the reply fails, either key is empty or seq is not positive,
     * and an errorCodeForException code on a thrown error. The listener may be null.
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
                .subscribe(response -> handleMeshNetworkSeqResponse(resultListener, t, response),
                        throwable -> handleMeshNetworkSeqError(resultListener, throwable));
    }

    /**
     * The listener gets null without a token or on a thrown error. Otherwise it gets the device's
     * Boolean from the reply map, and a missing entry is reported as false.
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
        NetRequest.iotQueryDevicesConnectStatus(token, ArrayUtil.asList(new String[]{deviceId}))
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> handleConnectStatusResponse(deviceId, t, resultListener, response),
                        throwable -> handleConnectStatusError(resultListener, throwable));
    }

    /**
     * On success the config is handed on unchanged with code 0, even if it is null.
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
                .subscribe(config -> handleMqttConfigResponse(resultListener, config),
                        throwable -> handleMqttConfigError(resultListener, throwable));
    }


    /**
     * The list from the reply's data field is passed on as is with code 0; errors give an
     * errorCodeForException code.
     */
    public static void iotQueryUserCloud(Action2<Integer, List<Integer>> action) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w("SM_DeviceManager", "iotQueryUserCloud token is null");
            if(action != null) action.call(2, null);
            return;
        }
        Log.i("SM_DeviceManager", "start iotQueryUserCloud");
        long startTime = SystemClock.elapsedRealtime();
        NetRequest.iotQueryUserCloud(token)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(resp -> handleUserCloudResponse(startTime, action, resp),
                        ex -> handleUserCloudError(action, ex));
    }

    /**
     * A device needs a link when its status says it is not being reset and either it has no
     * gateway, or it has one but is offline and its config marks it as Bluetooth controlled. A
     * null device or status means no link. Example: hasBindGateway true, connectState false and a
     * config without BLE control give false.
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

    /**
     * A Bluetooth-only mesh node: it registers as mesh type 2 against a BLE gateway and updates
     * over GATT.
     */
    public static boolean isSingleMeshDevice(String iotName) {
        // Membership test against the fixed model list from the static block; null never matches.
        return iotName != null && singleBleIotNameList.contains(iotName);
    }

    public static boolean isNetConfigByMesh(String iotName) {
        return DevicePropManager.isNetConfigByMesh(iotName);
    }

    /**
     * Models scanned together are paired as one mesh group (MeshGroupPairActivity).
     */
    public static boolean supportMeshGroup(String iotName) {
        return iotName != null && meshGroupIotNameList.contains(iotName);
    }

    public static boolean supportGroupAddress(String iotName) {
        return DevicePropManager.isSupportGroupAddress(iotName);
    }

    /**
     * True only for the four models in the root list; null never matches.
     */
    public static boolean supportGroupRoot(String iotName) {
        return iotName != null && supportGroupRootIotNameList.contains(iotName);
    }

    /**
     * The addresses the cloud allotted to the nodes must be usable before pairing starts: each
     * node has a unicast mesh address (0x0001..0x7FFF), and no two nodes share one.
     */
    public static boolean checkMeshAddress(List<MeshNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return false;
        }
        // Addresses are boxed to Long, so contains compares values. Example: nodes with addresses
        // 1, 2 and 2 fail on the third, and a node without info counts as address 0 and fails at
        // once.
        List<Long> seen = new ArrayList<>(nodes.size());
        for (MeshNode node : nodes) {
            long address = node.info != null ? node.info.address : 0;
            if (address < 0x0001 || address > 0x7FFF || seen.contains(address)) {
                Log.w(TAG, "checkMeshAddress invalid address " + address + " for " + node.getMac());
                return false;
            }
            seen.add(address);
        }
        return true;
    }

    /**
     * The iot ids (serials) of the devices the account holds but the device list leaves out: the
     * index answer names them in its devices and not in its order, which the list keeps. The
     * listener runs on the main thread and gets null without a token or when the request fails.
     */
    public static void iotQueryBoundNotAddDevices(Action1<List<String>> resultListener) {
        final String token = FlymeAccountManager.getSavedToken();
        if (null == token || token.isEmpty()) {
            Log.w(TAG, "iotQueryBoundNotAddDevices token is null");
            resultListener.call(null);
            return;
        }
        NetRequest.fetchAllDevices(token)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(response -> {
                    // Anything other than code 200 with a value and a devices list answers null,
                    // just like a failed request.
                    final AllDevicesBean bean = response != null && response.code == 200 ? response.typedValue : null;
                    if (bean == null || bean.devices == null) {
                        resultListener.call(null);
                        return;
                    }
                    // The order string is split on commas; without an order, every device that has
                    // a serial is reported. Example: order "a,b" with devices a, b and c reports
                    // only c's serial. Devices without a serial are never listed.
                    final List<String> order = bean.order != null ? ArrayUtil.parseToStringList(bean.order.device, ",") : null;
                    final List<String> result = new ArrayList<>();
                    for (AllDevicesBean.Device d : bean.devices) {
                        if ((order == null || !order.contains(d.deviceId)) && d.serial != null) {
                            result.add(d.serial);
                        }
                    }
                    resultListener.call(result);
                }, e -> {
                    Log.e(TAG, "iotQueryBoundNotAddDevices: " + e.getMessage());
                    resultListener.call(null);
                });
    }

    /**
     * Drops the Bluetooth link the control page opened to a device without a gateway: the mesh
     * connection stops its scan and disconnects.
     */
    public static void disconnectBt(Context context) {
        // Acts on the process-wide MeshConnection instance returned by get().
        com.meizu.smarthome.iot.mesh.connect.MeshConnection.get().stopConnect();
    }

    /**
     * Sets the brightness through the cloud (not locally).
     */
    public static void setDeviceBrightness(String logTag, String deviceId, int brightness, Action1<Integer> callback) {
        LightDeviceManager.setBrightness(logTag, deviceId, brightness, false, callback);
    }

    /**
     * A null response and a null value both yield null, which onAddDeviceResponse turns into code
     * 5 with no broadcast. Runs on the IO thread inside map.
     */
    private static AddDeviceBean toAddDeviceBean(SmartHomeResponse response) {
        AddDeviceBean value =
                response == null ? null : (AddDeviceBean) response.typedValue;
        Log.i("SM_DeviceManager", "addDeviceReal response=" + response + ", value=" + value);
        return value;
    }

    /**
     * Runs on the main thread. A new entry sends DEVICE_LIST_CHANGED, and an updated one sends
     * DEVICE_INFO_CHANGED with its id. A null bean sets neither flag, so the listener gets 5 and
     * no broadcast is sent.
     */
    private static void notifyAddDeviceResult(boolean newAdded, boolean updateAdded,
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

    /**
     * Runs on IOSingle. A bean for an uncached id becomes a non-group entry at the head of the
     * cache; it is saved, reported to RoomManager and has its status fetched. A known id is
     * refreshed in place and saved but not reported to RoomManager. iotName comes from the caller,
     * not from the bean.
     */
    private static void onAddDeviceResponse(String iotName, String fromTag,
            Action2<Integer, AddDeviceBean> action, AddDeviceBean value) {
        boolean newAdded = false;
        boolean updateAdded = false;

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
            sDevices.add(0, newInfo);
            saveDataToFile();
            RoomManager.onDeviceAdded(fromTag, newInfo.roomId, newInfo.deviceId,
                    newInfo.room);
            // Fire and forget: with a null listener, the fetched status only reaches the cache and
            // the DEVICE_STATUS_CHANGED broadcast.
            fetchDeviceStatus(fromTag, newInfo.deviceId, null);
            newAdded = true;
        } else if (findInfo != null) {
            // isGroup is left as it was on this path, unlike the mesh-group path, which forces it
            // to true.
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

        // Copied into final locals so the main-thread lambda below can capture them.
        boolean finalNewAdded = newAdded;
        boolean finalUpdateAdded = updateAdded;
        runOnMain(rc -> notifyAddDeviceResult(finalNewAdded, finalUpdateAdded, action, value,
                fromTag, rc));
    }

    /**
     * rc is the constant 0 that runOnMain emits; only the exception decides the code.
     */
    private static void notifyAddDeviceError(Action2<Integer, AddDeviceBean> action,
            Throwable ex, Integer rc) {
        action.call(errorCodeForException(ex), null);
    }

    private static void onAddDeviceError(Action2<Integer, AddDeviceBean> action, Throwable ex) {
        Log.e("SM_DeviceManager", "addDeviceReal error: " + ex.getMessage());
        runOnMain(rc -> notifyAddDeviceError(action, ex, rc));
    }

    /**
     * Filled by position from addDeviceReal's lambda. isGroup, iotDeviceId, iotType, iotName,
     * groupId, deviceType and voiceCmd arrive as isGateway, cloudProductId, deviceId, iotName,
     * phyModel, beanServer and fromTag. The caller's first argument therefore becomes the opt_from
     * of the broadcasts.
     */
    private static void addDeviceWithRoom(final String token, final boolean isGateway,
            final String cloudProductId, final String deviceId, final String iotName,
            final String phyModel, final String beanServer, final String fromTag,
            final Action2<Integer, AddDeviceBean> action, RoomBean isHaveRoom) {
        final String roomName;
        final long roomId;
        // A null room, which comes from a failed lookup, sends room id 0 with the fixed unassigned
        // name.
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
                .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(value -> onAddDeviceResponse(iotName, fromTag, action, value),
                        ex -> onAddDeviceError(action, ex));
    }

    /**
     * Used when the reply body carries code 401. A thrown HTTP 401 reaches 3 through
     * errorCodeForException instead.
     */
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

    /**
     * Runs on IOSingle. A body code of 401 stops here with 3. Otherwise it works like
     * onAddDeviceResponse, except that the entry is always marked isGroup, for new and existing
     * ids alike.
     */
    private static void onAddMeshGroupResponse(final Action2<Integer, AddDeviceBean> action,
            final String iotName, final String fromTag, SmartHomeResponse response) {
        if (response != null && response.code == 401) {
            runOnMain(rc -> notifyAddMeshGroupUnauthorized(action, rc));
            return;
        }

        AddDeviceBean value =
                response == null ? null : (AddDeviceBean) response.typedValue;
        boolean newAdded = false;
        boolean updateAdded = false;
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

    /**
     * Arguments arrive by position from dispatchAddMeshGroupRoomInfo and go to
     * NetRequest.addMeshGroup in the same order, with the room id and name inserted after mac. A
     * null room sends 0 and the fixed unassigned name.
     */
    private static void requestAddMeshGroup(String token, String meshName, String meshDesc,
            String meshProductId, String deviceIdList, int gatewayId, String proType,
            String phyModel, String mac, List<MeshDeviceParams> subItems, Map<String, String> hwInfo,
            final Action2<Integer, AddDeviceBean> action, final String beanServer,
            final String fromTag, RoomBean isHaveRoom) {
        NetRequest.addMeshGroup(token, meshName, meshDesc, meshProductId,
                deviceIdList, gatewayId, proType, phyModel, mac,
                isHaveRoom == null ? 0 : isHaveRoom.roomId,
                isHaveRoom == null ? "未分配" : isHaveRoom.name, subItems, hwInfo)
                .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onAddMeshGroupResponse(action, beanServer, fromTag, response),
                        ex -> onAddMeshGroupError(action, ex));
    }

    /**
     * Unchecked cast of typedValue. A null response gives null, which onBatchListReceived treats
     * like an empty list.
     */
    private static List batchResultList(SmartHomeResponse response) {
        return response != null ? (List) response.typedValue : null;
    }

    private static void notifyBatchAddMeshGroupEmpty(Action2<Integer, List<String>> action,
            Integer rc) {
        action.call(4, null);
    }

    /**
     * Only the non-empty case touches the cache. It continues on IOSingle in
     * onBatchAddMeshGroupResult, whose read of the first element relies on this size check.
     */
    private static void onBatchListReceived(final Action2<Integer, List<String>> action,
            String fromTag, final List result) {
        if (result == null || result.size() == 0) {
            runOnMain(rc -> notifyBatchAddMeshGroupEmpty(action, rc));
        } else {
            onBatchAddMeshGroupResult(fromTag, result, action);
        }
    }

    private static void notifyBatchAddError(Action2<Integer, List<String>> action,
            Throwable ex, Integer rc) {
        action.call(errorCodeForException(ex), null);
    }

    private static void onBatchAddError(final Action2<Integer, List<String>> action,
            Throwable ex) {
        Log.e("SM_DeviceManager", "addMeshGroup error: " + ex.getMessage());
        runOnMain(rc -> notifyBatchAddError(action, ex, rc));
    }

    private static void notifyDeviceListCleared(String fromTag, Integer rc) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                new Intent("com.meizu.smarthome.action.DEVICE_LIST_CHANGED").putExtra("opt_from", fromTag));
    }

    /**
     * Swaps in a fresh empty list instead of clearing the old one, so anyone holding the old list
     * reference keeps its contents. When the cache was already empty, nothing is written or
     * broadcast.
     */
    private static void clearCacheAndNotify(String fromTag, Integer response) {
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

    /**
     * Order of precedence: success gives 0, then server code 1105 gives 10, then 1104 gives 7, and
     * anything else gives 5. Example: a reply with code 1104 gives 7 and, not being a success,
     * sends no broadcast or remote-list event.
     */
    private static void notifyDeleteDeviceResult(boolean succeed, boolean authorize,
            boolean isOffline, Action2<Integer, DeviceInfo> action, DeviceInfo deviceInfo,
            String fromTag, Integer rc) {
        action.call(succeed ? 0
                        : authorize ? 10
                        : isOffline ? 7
                        : 5,
                deviceInfo);
        if (succeed) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(
                            "com.meizu.smarthome.action.DEVICE_LIST_CHANGED")
                            .putExtra("opt_from", fromTag));
            LiveEventBus.get("ir_remote_list_change")
                    .post(new IrRemoteListChangeEvent(fromTag));
        }
    }

    /**
     * Runs on IOSingle. Only code 200 changes anything. The entry is removed, the file is
     * rewritten, and RoomManager, CurtainDeviceManager and DoorSensorManager are told, all before
     * the main-thread callback, so listeners already see the smaller cache.
     */
    private static void onDeleteDeviceResponse(DeviceInfo deviceInfo, String fromTag,
            Action2<Integer, DeviceInfo> action, ServiceOpResult response) {
        boolean succeed = response != null && response.code == 200;
        boolean isOffline = response != null && 1104 == response.code;
        boolean authorize = response != null && 1105 == response.code;
        Log.i("SM_DeviceManager", "deleteDevice succeed=" + succeed + ", offline="
                + isOffline + ", response=" + response);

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

    /**
     * Runs on the main thread after the cache lookup. An uncached id answers 1 without sending a
     * request.
     */
    private static void deleteDeviceWithInfo(final String deviceId,
            final Action2<Integer, DeviceInfo> action, String token, String fromTag,
            DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            Log.i("SM_DeviceManager", "deleteDevice but not found: " + deviceId);
            action.call(1, null);
            return;
        }
        // isUUID marks placeholder ids, the same test queryStatusForDevices uses to skip them. Its
        // negation is sent as the delete flag.
        boolean iotDeviceIsUuid = StringUtil.isUUID(deviceInfo.iotDeviceId);
        Log.i("SM_DeviceManager", "start deleteDevice for: id=" + deviceInfo.deviceId
                + ", name=" + deviceInfo.deviceName + ", type=" + deviceInfo.deviceType
                + ", iotDeviceId=" + deviceInfo.iotDeviceId + ", isUuid=" + iotDeviceIsUuid);
        DeviceConfigBean dc = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        String cloudProductId = dc != null ? dc.iotType : null;

        // 有状态且非蓝牙控制、不支持合并的非红外设备使用状态中的 deviceId，其余使用 iotDeviceId
        boolean isUuidDeleteInIot = !iotDeviceIsUuid;
        String deleteDeviceId;
        // An IR remote always deletes by iotDeviceId. A device with a status and a config that is
        // neither BLE controlled nor mergeable, or with no config at all, deletes by the id in its
        // status. All others delete by iotDeviceId.
        if (deviceInfo.isIrRemote) {
            deleteDeviceId = deviceInfo.iotDeviceId;
        } else if (deviceInfo.status != null &&
                (dc == null || (!dc.isBleControl() &&
                        !dc.isSupportMerge()))) {
            deleteDeviceId = deviceInfo.status.deviceId;
        } else {
            deleteDeviceId = deviceInfo.iotDeviceId;
        }
        // cloudProductId is the config's iotType and is null when no config matches. The cached
        // name, type and room are sent with the request too.
        NetRequest.deleteDevice(token, isUuidDeleteInIot, deleteDeviceId, cloudProductId,
                        deviceInfo.deviceId, deviceInfo.deviceType, deviceInfo.deviceName,
                        deviceInfo.room, deviceInfo.roomId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onDeleteDeviceResponse(deviceInfo, fromTag, action, response),
                        ex -> onDeleteDeviceError(action, deviceInfo, ex));
    }

    /**
     * Raw types: result maps deviceId to code, and deletedList collects DeviceInfo objects. Called
     * once per id; the final answer comes when the map holds as many entries as the requested
     * list.
     */
    private static void onDeviceDeleteResult(Map result, String deviceId, List deletedList,
            List deviceList, Action2<Integer, Map<String, Integer>> action, Integer response,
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
            // Examples with three ids: codes 0, 0, 0 give 0; 0, 0, 7 give 8; 7, 7, 7 give 7; 7,
            // 10, 5 give 5. The map of per-id codes is passed along in every case.
            action.call(succeedCount == deviceList.size() ? 0
                    : (succeedCount > 0 ? 8
                    : (codes.size() == 1) ? codes.get(0) : 5), result);
            // Sent only when at least one device was deleted, and only for those devices, with ids
            // and names at matching indexes.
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

    /**
     * Sends DEVICE_LIST_DELETED only on 0. info is non-null then, because the success path hands
     * over the looked-up entry.
     */
    private static void notifyDeleteResult(Action1<Integer> action, String deviceId,
            Integer result, DeviceInfo info) {
        action.call(result);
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

    /**
     * The callback always gets true and the fetched list, even when the cache was not replaced.
     * The broadcast depends only on finalDevicesModified.
     */
    private static void notifyFetchAllResult(Action2<Boolean, ArrayList> callback,
            ArrayList deviceInfoList, boolean finalDevicesModified, String fromTag,
            Integer count) {
        if (callback != null) {
            callback.call(true, deviceInfoList);
        }
        if (finalDevicesModified) {
            final Intent intent = new Intent(
                    "com.meizu.smarthome.action.DEVICE_LIST_CHANGED");
            if (fromTag != null) {
                intent.putExtra("opt_from", fromTag);
            }
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Runs on IOSingle. Builds a new list in the server's order and compares it with the cache
     * through changed. The cache is replaced and saved only when the code is 200 and something
     * changed. All statuses are fetched when a non-IR device is new, then the result is reported
     * on the main thread. changed starts false for each fetch.
     */
    private static void onFetchAllDevicesResponse(AtomicBoolean changed, long startTime, Action2 action, String fromEvent, SmartHomeResponse response) {
        boolean acceptNewDevices;
        boolean needBroadcast;
        int code;
        ArrayList<AllDevicesBean.Device> orderedDevices = null;
        final AllDevicesBean bean = response != null ? (AllDevicesBean) response.typedValue : null;
        List<String> orderList;
        // A device is kept only if its id appears in the order string. With no order, or an empty
        // one, the new list stays empty.
        if (bean != null && bean.order != null && bean.devices != null) {
            orderList = ArrayUtil.parseToStringList(bean.order.device, ",");
            if (orderList != null && orderList.size() > 0) {
                orderedDevices = new ArrayList<>(16);
                // Empty tokens are skipped, and each id takes its first matching device. Example:
                // order "b,,a" with devices a, b and c gives [b, a]; c is left out.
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
        final int oldCount = oldDevices.size();
        if (orderedDevices != null && orderedDevices.size() > 0) {
            for (AllDevicesBean.Device newDevice : orderedDevices) {
                DeviceInfo deviceInfo = new DeviceInfo();
                DeviceInfo oldDevice = null;
                long oldModifyTime = -1;
                // Carries the cached status over, so a list refresh keeps statuses. The old
                // iotName is kept as a fallback when the server's is empty.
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
                // An entry counts as an IR remote when the server flags it or when its serial
                // matches IrRemoteManager's pattern.
                deviceInfo.isIrRemote = (newDevice.irRemote != null && newDevice.irRemote) || IrRemoteManager.isIrRemote(deviceInfo.iotDeviceId);
                deviceInfo.deviceId = newDevice.deviceId;
                deviceInfo.deviceType = (newDevice.type);
                deviceInfo.deviceName = newDevice.deviceName;
                deviceInfo.productId = newDevice.productId;
                deviceInfo.roomId = newDevice.roomId;
                deviceInfo.room = newDevice.roomName;
                deviceInfo.deviceModel = DeviceModel.parse(newDevice.physicalModel);
                deviceInfo.iotName = !TextUtils.isEmpty(newDevice.iotName) ? newDevice.iotName : deviceInfo.iotName;
                // -1 marks an id the cache did not have. Such an id, or a changed lastModifyAt,
                // counts as a change.
                if (oldModifyTime == -1 || oldModifyTime != newDevice.lastModifyAt) {
                    changed.set(true);
                }
                // Any field difference under DeviceInfo.equals also counts as a change, including
                // the carried-over status.
                if (!deviceInfo.equals(oldDevice)) {
                    changed.set(true);
                }
                results.add(deviceInfo);
            }
        }

        // At this point acceptNewDevices only means nothing has differed yet; it is reassigned
        // below.
        acceptNewDevices = !changed.get();
        if (acceptNewDevices) {
            // Even with every entry unchanged, a different count or order is a change. Example:
            // cache [a, b, c] and list [a, b] differ in count; [a, b] and [b, a] differ in order.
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
        // A device is new when no cached entry has its id. IR remotes never count, so adding one
        // does not trigger a full status fetch.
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

        // A null response counts as code -1 and so is never accepted.
        code = response != null ? response.code : -1;
        acceptNewDevices = (code == 200 && changed.get());
        // Broadcast when the list is accepted or when it came back empty. Example: an unchanged
        // list of five gives no update and no broadcast; a 200 reply with no devices while five
        // are cached is accepted and broadcast.
        needBroadcast = !(!acceptNewDevices && results.size() > 0);
        Log.i(TAG, "fetchAllDevices done. time=" + (SystemClock.elapsedRealtime() - startTime) + ", code=" + code + ", changed=" + changed.get() + ", hasNewAdded=" + hasNewAdded
                + ", needUpdate=" + acceptNewDevices + ", needBroadcast=" + needBroadcast + ", result=" + results.size() + ", oldSize=" + oldCount);
        final boolean needUpdate = acceptNewDevices;

        // resetDevicesCache makes results the live cache list itself, and saveDataToFile then
        // writes it out.
        if (needUpdate) {
            resetDevicesCache(results);
            saveDataToFile();
        }
        // 有新增的device，才获取下状态
        if (hasNewAdded) {
            // Goes through runAllThreaded, so it reads the cache as it stands after any reset
            // above.
            fetchAllDevicesStatus(null);
        }

        // A copy, because results may now be the live cache list and the callback must not share
        // it.
        final ArrayList<DeviceInfo> finalDevices = new ArrayList<>(results);
        final boolean shouldNotify = needBroadcast;
        runOnMain(code1 -> notifyFetchAllResult(
                action,
                finalDevices,
                shouldNotify,
                fromEvent,
                code1)
        );
    }

    /**
     * Failure path: false and null. A missing token gives the same answer synchronously.
     */
    private static void notifyAllDevicesFailed(Action2 action, Integer code) {
        if (action != null) {
            action.call(false, null);
        }
    }

    private static void onAllDevicesError(Action2 action, Throwable e) {
        Log.e(TAG, "fetchAllDevices: " + e.getMessage());
        runOnMain(code -> notifyAllDevicesFailed(action, code));
    }

    /**
     * Group-controlled entries are queried by iotDeviceId through the mesh call, even when they
     * are IR remotes; IR remotes outside groups are skipped. fetchAllDevicesStatus then reloads
     * the cache before the two fetches.
     */
    private static void onDevicesForStatus(Action1 action, List deviceInfos) {
        List<DeviceInfo> cachedDevices = (List<DeviceInfo>) deviceInfos;
        List<String> deviceIdList = new ArrayList<>();
        List<String> iotDeviceIdList = new ArrayList<>();
        for (DeviceInfo deviceInfo : cachedDevices) {
            if (deviceInfo.isControlByGroup()) {
                iotDeviceIdList.add(deviceInfo.iotDeviceId);
            } else if (!isIrRemoteDevice(deviceInfo)) {
                deviceIdList.add(deviceInfo.deviceId);
            }
        }
        fetchAllDevicesStatus(deviceIdList, iotDeviceIdList, action);
    }

    /**
     * The AtomicBoolean acts as a two-way latch. The first answer to arrive flips it and returns;
     * the second finds it set and calls the action with the merged map. When only one fetch is
     * made, the flag is set up front so that fetch's answer completes at once.
     */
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

    /**
     * Same latch as onDeviceListStatusForAll, on the shared flag. A failed half adds nothing to
     * the map but still counts as answered.
     */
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

    /**
     * Cases: when both lists are empty, an empty map is answered at once. When only one is
     * non-empty, the flag is pre-set so that fetch's answer completes. When both are non-empty,
     * the flag stays false for the latch. fromTag is empty, so the status broadcasts carry an
     * empty opt_from.
     */
    private static void fetchStatusForBothLists(List deviceIdList, Action1 action, List meshIotIdList, List rawDeviceIds) {
        final Map<String, DeviceStatus> finalResults = new HashMap<>();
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
            if (action != null) {
                action.call(new HashMap<String, DeviceStatus>());
            }
        } else {
            isDeviceListDone.set(true);
        }
    }

    /**
     * Answers 1 when every requested device has a placeholder iot id.
     */
    private static void notifyNoRealDevices(Action2 action, Integer code) {
        if (action != null) {
            action.call(1, null);
        }
    }

    /**
     * Runs on the IO thread inside map. Returns an empty map when the reply has no value, which
     * callers treat as success with nothing changed. Each returned iot id is mapped back to the
     * app deviceId and turned into the subclass for its model; unknown ids are dropped.
     */
    private static HashMap mapDeviceStatuses(HashMap iotId2DeviceId, HashMap deviceId2Model, HashMap deviceId2Config, IotResponse iotResponse) {
        if (iotResponse == null || iotResponse.typedValue == null) {
            if (iotResponse != null && !iotResponse.success) {
                Log.w(TAG, "iotFetchDeviceListStatus error: " + iotResponse.code + ", " + iotResponse.message);
            }
            return new HashMap<>();
        }
        List<IotDeviceStatusBean> statusBeans = (List<IotDeviceStatusBean>) iotResponse.typedValue;
        HashMap<String, DeviceStatus> finalResults = new HashMap<String, DeviceStatus>(statusBeans.size());
        for (IotDeviceStatusBean iotDeviceStatusBean : statusBeans) {
            String deviceId = (String) iotId2DeviceId.get(iotDeviceStatusBean.deviceId);

            final DeviceModel deviceModel = (DeviceModel) deviceId2Model.get(deviceId);
            if (deviceId != null) {
                DeviceStatus status = transformDeviceStatus(iotDeviceStatusBean, (DeviceConfigBean) deviceId2Config.get(deviceId), deviceModel);
                finalResults.put(deviceId, status);
            }
        }
        return finalResults;
    }

    /**
     * Always code 0 here, even with an empty map. Only ids whose status was accepted go into the
     * broadcast.
     */
    private static void notifyDeviceListStatus(Action2 action, HashMap newStatusMap, ArrayList changedList, String fromEvent, Integer code) {
        action.call(0, newStatusMap);
        if (changedList.size() > 0) {
            LocalBroadcastManager.getInstance(DeviceManager.getContext())
                    .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                            .putExtra("opt_from", fromEvent)
                            .putExtra("device_id_array", ArrayUtil.toArray((Collection) changedList)));
        }
    }

    /**
     * Runs on IOSingle over the cached DeviceInfo objects. Each fetched status is accepted,
     * ignored or skipped by comparing it with the last local command. Ignored ones are swapped
     * back in the map, so the listener sees the cached status instead of the stale one.
     */
    private static void onDeviceListStatusFetched(long startTime, List deviceInfos, Action2 action, String fromEvent, HashMap newStatusMap) {
        //发送返回状态信息
        ArrayList<String> changedList;
        Log.i(TAG, "iotFetchDeviceListStatus done. device.size=" + newStatusMap.size() + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
        changedList = new ArrayList<>();
        for (DeviceInfo deviceInfo : (List<DeviceInfo>) deviceInfos) {
            if (newStatusMap.containsKey(deviceInfo.deviceId)) {
                int acceptNewStatus; // 1: 接收; -1: 忽略; 0: 不处理
                long timeSinceLastSetService = Long.MAX_VALUE; // 最后一次设置到服务器的时间间隔
                long timeSinceLastSetNative = Long.MAX_VALUE; // 最后一次设置到本地控件的时间间隔
                DeviceStatus oldStatus = deviceInfo.status;
                DeviceStatus newStatus = (DeviceStatus) newStatusMap.get(deviceInfo.deviceId);
                if (newStatus == null) {
                    Log.w(TAG, deviceInfo.deviceId + ". Fetched Status is null!");
                    acceptNewStatus = 0;
                } else {
                    // The timing rules apply only after a recorded local command with both
                    // timestamps set; otherwise the fetched status is accepted.
                    if (oldStatus != null && oldStatus.lastSetType != 0
                            && oldStatus.lastSetServerTime > 0 && oldStatus.lastSetNativeTime > 0) {
                        // Example: the last command was pushed at server time 10000 and set
                        // locally 2 s ago. A snapshot with latestSyncTimestamp 9800 gives -200 and
                        // is ignored. One at 11500 gives 1500, inside the 3 s window, so the
                        // changed field must match. One at 14000 gives 4000 and is accepted.
                        timeSinceLastSetService = newStatus.latestSyncTimestamp - oldStatus.lastSetServerTime;
                        // abs keeps the age positive if the wall clock moved backwards since the
                        // command.
                        timeSinceLastSetNative = Math.abs(System.currentTimeMillis() - oldStatus.lastSetNativeTime);
                        // 服务器状态不晚于最后一次设置，且本地设置在 10 秒内，则忽略新状态
                        if (timeSinceLastSetService <= 0 && timeSinceLastSetNative <= 10000) {
                            acceptNewStatus = -1;
                        } else if (timeSinceLastSetService > 0 && timeSinceLastSetService <= 3000
                                && timeSinceLastSetNative <= 3000) {
                            // Inside the window only the field the last command set is compared.
                            // Example: with lastSetType 1 and local brightness 60, a fetched 60 is
                            // accepted and a fetched 40 is ignored. Other types are accepted.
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
                    // Accepted statuses keep the locally chosen gear. Curtains get their on/off
                    // state from CurtainDeviceManager and fall back to the cached value when it
                    // has no answer.
                    if (oldStatus != null && newStatus != null) {
                        newStatus.lastGearIndex = oldStatus.lastGearIndex;
                        if (newStatus instanceof CurtainDeviceStatus) {
                            Boolean onOff = CurtainDeviceManager.calcCurtainOnOffState(deviceInfo.deviceId, newStatus);
                            if (onOff != null) {
                                Log.w(TAG, "Curtain onoff changes to: " + onOff);
                                newStatus.switchOn = onOff;
                            } else {
                                newStatus.switchOn = deviceInfo.status.switchOn;
                            }
                        }
                    }
                    // Writes into the cached object itself, so the cache is updated without a
                    // reset.
                    deviceInfo.status = newStatus;
                    changedList.add(deviceInfo.deviceId);
                } else if (acceptNewStatus == -1) {
                    Log.w(TAG, deviceInfo.deviceId + ". Ignore newStatus!!!, timeSinceLastSetService=" + timeSinceLastSetService + ", timeSinceLastSetNative=" + timeSinceLastSetNative);
                    // Puts the cached status back in the map so the listener does not see the
                    // ignored one.
                    newStatusMap.put(deviceInfo.deviceId, oldStatus);
                }
            }
        }
        // The file is written only when at least one status was accepted.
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

    /**
     * With a null listener the error is only logged.
     */
    private static void onDeviceListStatusError(Action2 action, Throwable throwable) {
        Log.e(TAG, "iotFetchDeviceListStatus: " + throwable.getMessage());
        //返回错误
        if (action != null) {
            runOnMain(code -> notifyDeviceListStatusError(action, throwable, code));
        }
    }

    /**
     * Runs on the main thread with the cached entries. The three maps let the IO-thread map step
     * translate iot ids back and pick each status subclass without touching the cache.
     */
    private static void queryStatusForDevices(List deviceIdList, Action2 action, String savedToken, long startTime, String fromEvent, List rawDeviceIds) {
        final List<DeviceInfo> infoList = (List<DeviceInfo>) rawDeviceIds;
        final ArrayList<String> iotDeviceIdList = new ArrayList<>();
        final HashMap<String, String> iotId2DeviceId = new HashMap<>();
        final HashMap<String, DeviceConfigBean> deviceId2Config = new HashMap<>();
        final HashMap<String, DeviceModel> deviceId2Model = new HashMap<>();
        for (DeviceInfo deviceInfo : infoList) {
            if (!StringUtil.isUUID(deviceInfo.iotDeviceId)) { // ignore fake devices
                iotDeviceIdList.add(deviceInfo.iotDeviceId);
                iotId2DeviceId.put(deviceInfo.iotDeviceId, deviceInfo.deviceId);
                deviceId2Config.put(deviceInfo.deviceId, DeviceConfigLoader.getByDeviceInfo(deviceInfo));
                deviceId2Model.put(deviceInfo.deviceId, deviceInfo.deviceModel);
            }
        }
        // When every requested device is a placeholder, the listener gets 1 and no request is
        // sent.
        if (iotDeviceIdList.size() <= 0) {
            Log.i(TAG, "iotFetchDeviceListStatus. All Devices is faked. return! deviceIdList=" + deviceIdList);
            runOnMain(code -> notifyNoRealDevices(action, code));
            return;
        }
        Log.i(TAG, "start iotFetchDeviceListStatus. deviceIdList=" + deviceIdList + ", iotDeviceIdList=" + iotDeviceIdList);
        //0. 在 map 中转换相关参数到 rxjava 链条中
        NetRequest.iotQueryDevicesStatus(savedToken, iotDeviceIdList)
                .map(iotResponse -> mapDeviceStatuses(iotId2DeviceId, deviceId2Model, deviceId2Config, iotResponse))
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(newStatusMap -> onDeviceListStatusFetched(startTime, rawDeviceIds, action, fromEvent, newStatusMap),
                        throwable -> onDeviceListStatusError(action, throwable));
    }

    /**
     * Mesh results are keyed by group iot id, so the status is looked up by iotDeviceId.
     */
    private static void onGroupStatusForDevice(DeviceInfo deviceInfo, Action2 action, Integer code, Map resultMap) {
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

    /**
     * Code 21 means the id was not in the cache.
     */
    private static void onDeviceFetched(Action2 action, String fromEvent, String deviceId, DeviceInfo deviceInfo) {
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
        action.call(success ? 0 : 5, result);
    }

    private static void onMergeMeshGroupResponse(String id, Action2 action, SmartHomeResponse response) {
        MergeGroupTaskResult result = response != null ? (MergeGroupTaskResult) response.typedValue : null;
        // A 200 reply with no result still fails with 5. The result, if any, is passed along
        // either way.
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

    /**
     * For every requested id, scans all cached entries and adds the iotDeviceId of each entry with
     * that deviceId.
     */
    private static void collectGroupIotIds(List cachedDevices, List groupIotIds, String id) {
        cachedDevices.forEach((Consumer<DeviceInfo>) deviceInfo -> collectGroupIotId(id, groupIotIds, deviceInfo));
    }

    private static void onMeshGroupDeviceListStatus(Action2 action, Integer code, Map resultMap) {
        if (action != null) {
            action.call(code, resultMap);
        }
    }

    /**
     * Here iotDeviceIdList holds the cached DeviceInfo objects from runMultiThreaded, not ids.
     */
    private static void onMeshGroupDeviceList(Action2 action, List deviceIdList, String from, List iotDeviceIdList) {
        final List<DeviceInfo> cachedDevices = (List<DeviceInfo>) iotDeviceIdList;
        if (cachedDevices == null || cachedDevices.size() == 0) {
            if (action != null) {
                action.call(21, null);
            }
        } else {
            List<String> groupIotIds = new ArrayList<>();
            deviceIdList.forEach((Consumer<String>) id -> collectGroupIotIds(cachedDevices, groupIotIds, id));
            fetchMeshGroupStatus(from, groupIotIds,
                    (code, resultMap) -> onMeshGroupDeviceListStatus(action, code, resultMap));
        }
    }

    private static boolean matchesMeshGroup(IotMeshStatusBean iotMeshStatusBean, DeviceInfo deviceInfo) {
        return Objects.equals(deviceInfo.iotDeviceId, iotMeshStatusBean.groupId);
    }

    /**
     * Runs on the IO thread. iotDeviceIdList holds every cached DeviceInfo. For each returned
     * group, the first entry whose iotDeviceId equals the groupId decides the subclass through
     * DeviceStatusFactory. Groups that are not cached are skipped, and the map is keyed by
     * groupId.
     */
    private static Map mapMeshStatuses(List iotDeviceIdList, IotResponse response) {
        final Map<String, DeviceStatus> finalResults = new HashMap<>();
        if (response != null && response.typedValue != null && !((List<IotMeshStatusBean>) response.typedValue).isEmpty()) {
            for (IotMeshStatusBean iotMeshStatusBean : (List<IotMeshStatusBean>) response.typedValue) {
                DeviceInfo deviceInfo = ((List<DeviceInfo>) iotDeviceIdList).stream()
                        .filter(d -> matchesMeshGroup(iotMeshStatusBean, d))
                        .findFirst()
                        .orElse(null);
                if (deviceInfo == null) {
                    continue;
                }
                DeviceStatus deviceStatus = DeviceStatusFactory.get(deviceInfo, iotMeshStatusBean);
                finalResults.put(iotMeshStatusBean.groupId, deviceStatus);
            }
        }
        return finalResults;
    }

    private static boolean isIrRemoteDevice(DeviceInfo deviceInfo) {
        return deviceInfo.isIrRemote;
    }

    /**
     * A device hangs under a gateway when its iotDeviceId names the gateway (see
     * copyGatewayStatus); such devices take the gateway's status.
     */
    private static boolean isGatewaySubDevice(DeviceInfo deviceInfo) {
        return !TextUtils.isEmpty(IrRemoteManager.parseGatewayDeviceId(deviceInfo.iotDeviceId));
    }

    /**
     * Shares the gateway's status object, not a copy, when the sub-device's parsed gateway id
     * equals that status's deviceId. Later edits to one therefore show in the other.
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
     * Mesh counterpart of onDeviceListStatusFetched: same timing rules, but keyed by iotDeviceId.
     * devices is a copy of the cache list holding the cached objects, so accepted statuses land in
     * the cache. The broadcast carries app deviceIds, while the callback gets the map keyed by iot
     * id.
     */
    private static void applyFetchedStatus(List<DeviceInfo> devices, String optFrom, Action2<Integer, Map<String, DeviceStatus>> callback, Map<String, DeviceStatus> result) {
        ArrayList<String> updated = new ArrayList<>();

        // Sub-devices are collected once, before any status is assigned.
        List<DeviceInfo> gatewaySubDevices = devices.stream().filter(it -> isGatewaySubDevice(it)).collect(Collectors.toList());
        for (DeviceInfo deviceInfo : devices) {
            if (result.containsKey(deviceInfo.iotDeviceId)) {
                DeviceStatus oldStatus = deviceInfo.status;
                long diff1 = Long.MAX_VALUE, diff2 = Long.MAX_VALUE;
                int ret = 1;//1：更新，-1：忽略，0：无新状态
                DeviceStatus newStatus = result.get(deviceInfo.iotDeviceId);
                if (newStatus == null) {
                    ret = 0;
                    Log.w(TAG, deviceInfo.iotDeviceId + ". Fetched Status is null!");
                }
                else if (oldStatus != null && oldStatus.lastSetType != 0 && oldStatus.lastSetServerTime > 0 && oldStatus.lastSetNativeTime > 0) {
                    diff1 = newStatus.latestSyncTimestamp - oldStatus.lastSetServerTime;
                    diff2 = Math.abs(System.currentTimeMillis() - oldStatus.lastSetNativeTime);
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
                        // same starts as true, so a recorded command of any other type inside the
                        // window accepts the status.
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
                                newStatus.switchOn = deviceInfo.status.switchOn;
                            }
                        }
                    }
                    deviceInfo.status = newStatus;
                    updated.add(deviceInfo.deviceId);
                } else if (ret == -1) {
                    Log.w(TAG, deviceInfo.iotDeviceId + ". Ignore newStatus!!!, timeSinceLastSetService=" + diff1 + ", timeSinceLastSetNative=" + diff2);
                    // Puts the cached status back in the result so the callback sees it.
                    result.put(deviceInfo.iotDeviceId, oldStatus);
                }

                // Runs for every gateway in the result, whether its status was accepted, ignored
                // or null. It copies whatever status the gateway now holds to the matching
                // sub-devices.
                if (DeviceCategoryManager.isGateway(deviceInfo.deviceModel)) {
                    gatewaySubDevices.forEach(it -> copyGatewayStatus(deviceInfo, it));
                }
            }
        }
        // Saves and broadcasts only when at least one status was accepted; the callback follows
        // separately.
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
     * Every failure here answers 5, whatever the exception, unlike the paths that use
     * errorCodeForException.
     */
    private static void handleFetchError(Action2<Integer, Map<String, DeviceStatus>> callback, Throwable e) {
        Log.e(TAG, "iotQueryMeshGroupStatus error : ", e);
        runOnMain(it -> notifyFetchFailed(callback, it));
    }

    /**
     * The map step runs on the IO thread; applyFetchedStatus then runs on IOSingle.
     */
    private static void queryMeshGroupStatus(String savedToken, List<String> needFetchStatusIotDeviceIds, String optFrom, Action2<Integer, Map<String, DeviceStatus>> callback, List<DeviceInfo> devices) {
        NetRequest.iotQueryMeshGroupStatus(savedToken, needFetchStatusIotDeviceIds)
                .map(it -> mapMeshStatuses(devices, it))
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(it -> applyFetchedStatus(devices, optFrom, callback, it),
                        it -> handleFetchError(callback, it));
    }

    /**
     * A duplicate deviceId keeps its first position with the last type, because a LinkedHashMap
     * put on an existing key does not move it.
     */
    private static void reportDeviceTypes(Action1 callback, List<DeviceInfo> devices) {
        Log.i(TAG, "getAllDeviceTypes size=" + devices.size());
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

    /**
     * Code 0 whether or not the reply succeeded; only the info is null on failure.
     */
    private static void deliverMeshInfo(Action2<Integer, MeshAllotInfo> callback, boolean succeed, IotResponse response,
            Integer integer) {
        callback.call(0, succeed ? (MeshAllotInfo) response.typedValue : null);
    }

    /**
     * Hands the result to the main thread before logging; both steps start here on IOSingle.
     */
    private static void handleMeshInfoResponse(Action2<Integer, MeshAllotInfo> callback, long startTime, IotResponse response) {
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

    private static void deliverMeshInfoBatch(Action2<Integer, List<MeshAllotInfo>> callback, boolean succeed, IotResponse response,
            Integer integer) {
        callback.call(0, succeed ? (List<MeshAllotInfo>) response.typedValue : null);
    }

    private static void handleMeshInfoBatchResponse(Action2<Integer, List<MeshAllotInfo>> callback, IotResponse response) {
        boolean succeed = response != null && response.success && response.typedValue != null;
        runOnMain(it -> deliverMeshInfoBatch(callback, succeed, response, it));
    }

    private static void deliverMeshInfoBatchError(Action2<Integer, List<MeshAllotInfo>> callback, Throwable e, Integer integer) {
        callback.call(errorCodeForException(e), null);
    }

    private static void handleMeshInfoBatchError(Action2<Integer, List<MeshAllotInfo>> callback, Throwable e) {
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

    /**
     * Example: app key and net key set but seq 0 gives 5 and stores nothing. With all three valid
     * they are saved, then MeshNetworkManager.init runs, and then 0 is reported.
     */
    private static void handleMeshNetworkSeqResponse(Action1<Integer> callback, long startTime, IotResponse response) {
        if (response != null && response.success && response.typedValue != null) {
            MeshInfoBean bean = (MeshInfoBean) response.typedValue;
            String appKey = bean.appKey;
            String netKey = bean.netKey;
            int seq = bean.seq;
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(netKey) || seq <= 0) {
                runOnMain(it -> notifyMeshSeqInvalid(callback, it));
                return;
            }
            // 保存网络参数后重新初始化 mesh 网络
            MeshNetworkManager.saveAppKey(appKey);
            MeshNetworkManager.saveNetKey(netKey);
            MeshNetworkManager.saveSeq(seq);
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

    /**
     * A missing entry becomes false. null is kept for a missing token or a thrown error.
     */
    private static void deliverConnectStatus(Action1<Boolean> callback, Boolean connectState, Integer integer) {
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

    private static void deliverUserCloud(Action2<Integer, List<Integer>> callback, List<Integer> data, Integer integer) {
        callback.call(0, data);
    }

    /**
     * Reads response.data directly; the list is passed on unchanged with code 0.
     */
    private static void handleUserCloudResponse(long startTime, Action2<Integer, List<Integer>> callback, QueryUserCloudResponse response) {
        List<Integer> data = response.data;
        Log.i(TAG, "iotQueryUserCloud result: " + response + ", cost=" + (SystemClock.elapsedRealtime() - startTime) + ", data="
                + data);
        runOnMain(it -> deliverUserCloud(callback, data, it));
    }

    private static void deliverUserCloudError(Action2<Integer, List<Integer>> callback, Throwable e, Integer integer) {
        callback.call(errorCodeForException(e), null);
    }

    private static void handleUserCloudError(Action2<Integer, List<Integer>> callback, Throwable e) {
        Log.e(TAG, "iotQueryUserCloud error: ", e);
        runOnMain(it -> deliverUserCloudError(callback, e, it));
    }

    private static void deliverMergeResult(Action2<Integer, String> callback, boolean succeed, String taskId, Integer integer) {
        callback.call(succeed ? 0 : 5, taskId);
    }

    /**
     * Success needs code 200 and a task id. On failure the listener gets 5 with whatever task id
     * was present.
     */
    private static void handleMergeResponse(String targetGroupIotId, Action2<Integer, String> callback, SmartHomeResponse response) {
        String taskId = response != null && response.typedValue != null
                ? ((MergeGroupCmdResult) response.typedValue).taskId : null;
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
     * Batch overload: answers 0 or 5 with every returned deviceId. A batch with any new group
     * sends only DEVICE_LIST_CHANGED; otherwise DEVICE_INFO_CHANGED lists all returned ids.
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
     * Flags are ORed over the batch, and every returned id is added, whether new or updated.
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
     * Runs on the main thread after runMultiThreaded looked up the ids. The objects are the cached
     * ones, so setting the room fields changes the cache before the save. optFrom carries the
     * sourceRoomId argument of onDevicesMove.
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
            saveDataToFile();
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
     * 处理MQTT设备状态推送的消息。
     */
    private static void handleDeviceStatusMessage(String topic, String payload, Integer state) {
        // The first argument is split as a slash-separated topic whose third segment names the
        // device: "x/y/ID/z" gives ID. A topic with fewer than three segments throws here and ends
        // in handleDeviceStatusError. The second argument is the JSON payload.
        String[] parts = topic.split("/");
        String iotDeviceId = parts[2];
        if (TextUtils.isEmpty(payload) || TextUtils.isEmpty(iotDeviceId)) {
            return;
        }
        MqttDevicePayload devicePayload = null;
        try {
            devicePayload = GSON.fromJson(payload, MqttDevicePayload.class);
        } catch (JsonSyntaxException e) {
            LogUtil.e("SM_DeviceManager", "parse mqtt device payload error: " + e.getMessage());
        }
        if (devicePayload == null) {
            return;
        }
        DeviceInfo targetDevice = null;
        // Matched by iotDeviceId, not deviceId. An unknown device is logged and dropped.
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
        // From here MqttPayloadHandler edits the cached entry in place, the file is rewritten, and
        // DEVICE_STATUS_CHANGED is sent straight from IOSingle with an empty opt_from.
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

    private static void sendRoomRenameBroadcast(String[] deviceIds, String optFrom, Integer state) {
        Intent intent = new Intent("com.meizu.smarthome.action.DEVICE_INFO_CHANGED").
                putExtra("device_id_array", deviceIds).
                putExtra("opt_from", optFrom);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        LiveEventBus.get("ir_remote_info_change").post(new IrRemoteInfoChangeEvent(optFrom, deviceIds));
    }

    /**
     * Only UNKNOWN models are replaced, using iotName and the IR flag. Applied to every entry read
     * from the file.
     */
    private static void ensureDeviceModel(DeviceInfo deviceInfo) {
        if (deviceInfo.deviceModel == DeviceModel.UNKNOWN) {
            deviceInfo.deviceModel = DeviceModel.parseByIotName(deviceInfo.iotName, deviceInfo.isIrRemote);
        }
    }

    /**
     * Arguments arrive by position from refreshStateByType: iotId holds the saved token and
     * iotHomeId the refresh type, 2 or 6. The request needs a cached, group-controlled entry with
     * a status; anything else answers 1 without a request.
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
        // The entry's iotDeviceId fills two slots, and the status's meshAddress goes last. iotType
        // is null when no config matches.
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
     * Runs on IOSingle. On code 200 the cache is rebuilt in the requested order from a working
     * copy. Taking each match out of the copy keeps one entry from being used twice. Example:
     * cache [a, b, c] and order [c, a, b] give [c, a, b].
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
                for (int i = 0; i < allDevices.size(); i++) {
                    DeviceInfo deviceInfo = allDevices.get(i);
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
        // Success also needs every requested id to be found. A 200 reply with an unknown id fails
        // with 5 and leaves the cache alone.
        if (success) {
            // 重排成功后，保存对应的设备顺序。
            resetDevicesCache(reorderedDevices);
            // 持久化变更。
            saveDataToFile();
        }
        int resultCode = 0;
        if (!success) {
            int iotErrorCode = code;
            // Server codes 12000 to 12099 give 6, and every other failure gives 5. Example: 12050
            // gives 6, and a null result, counted as -1, gives 5.
            if(iotErrorCode >= 12000 && iotErrorCode < 12100) {
                resultCode = 6;
            } else {
                resultCode = 5;
            }
        }
        boolean finalSuccess = success;
        int finalResultCode = resultCode;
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
     * Arguments arrive by position from resetDeviceTemperatureGear: index is the gear, iotId the
     * caller's logTag and isIrRemote its enable flag. The last two go back into
     * setDeviceGearAndTemperature's logTag and enable slots, and that method fetches the token
     * itself. The new temperature is the config's default for this gear.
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
        setDeviceGearAndTemperature(iotId, deviceId, index, deviceConfig.getDefaultGears()[index], isIrRemote, callback);
    }

    /**
     * A new list over the same cached objects. Adding or removing elements does not touch the
     * cache, but editing an element does.
     */
    private static List<DeviceInfo> loadAllDevicesCopy(Integer state) {
        loadDeviceList();
        return new ArrayList<>(sDevices);
    }

    private static void logRunAllThreadedError(Throwable throwable) {
        Log.e("SM_DeviceManager", "runListThreaded: " + throwable.getMessage());
    }

    private static List<DeviceInfo> loadDevicesByIds(List deviceIds, Integer state) {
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

    private static void callSingleAndAll(Action2 mainExecutor, Object[] deviceInfos) {
        mainExecutor.call((DeviceInfo) deviceInfos[0], (List) deviceInfos[1]);
    }

    private static void logRunSingleAndAllError(Throwable throwable) {
        Log.e("SM_DeviceManager", "runSingleAndAllThreaded: " + throwable.getMessage());
        throwable.printStackTrace();
    }

    /**
     * Loads once and returns the entry, or null, together with a copy of the list, packed in an
     * array that callSingleAndAll unpacks.
     */
    private static Object[] loadDeviceAndAll(String deviceId, Integer state) {
        loadDeviceList();
        return new Object[]{findDevice(deviceId), new ArrayList<>(sDevices)};
    }

    /**
     * Runs on WorkerScheduler.Single. Returns null when the id is not cached, and RxJava 1 passes
     * that null on to the subscriber.
     */
    private static DeviceInfo loadDeviceById(String deviceId, Integer state) {
        loadDeviceList();
        return findDevice(deviceId);
    }

    private static void logRunSingleError(Throwable throwable) {
        Log.e("SM_DeviceManager", "runSingleThreaded: " + throwable.getMessage());
        throwable.printStackTrace();
    }

    /**
     * Arguments arrive from setDeviceBeepSwitch, with iotId holding the saved token. Runs on the
     * main thread. Heaters are addressed as single devices even when marked as a group; other
     * groups are addressed by their group id.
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
        long startTimestamp = SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(targetDevice);
        // 若存在分组，则发给分组。
        String deviceType = deviceConfig != null ? deviceConfig.iotType : null;
        String groupId = null;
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
                    DeviceStatus deviceStatus = targetDevice.status;
                    if (success && deviceStatus != null) {
                        deviceStatus.beepSwitch = switchState;
                        // Records the local time, and with push data type 4 and the push time, so
                        // the next status fetch holds back a snapshot older than this change. No
                        // broadcast follows on this path.
                        deviceStatus.lastSetNativeTime = System.currentTimeMillis();
                        IotCommandResult.Data data;
                        if (result != null && (data = result.data) != null) {
                            deviceStatus.lastSetType = 4;
                            deviceStatus.lastSetServerTime = data.pushTimestamp;
                        }
                        saveDataToFile();
                    }
                    runOnMain(ignoredResult -> callback.call(success ? 0 : resultCode));
                }, throwable -> {
                    Log.e("SM_DeviceManager", "setDeviceBeepSwitch error: ", throwable);
                    runOnMain(ignoredResult -> callback.call(errorCodeForException(throwable)));
                });
    }

    /**
     * iotId holds the token, and optFrom the caller's logTag. Groups are addressed by group id. On
     * success the change is saved and DEVICE_STATUS_CHANGED is sent.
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
     * Arguments arrive from setDeviceGearAndTemperature: index is the gear, iotId the token,
     * isHeatingMode the enable flag and optFrom the logTag. Needs a cached entry with a status;
     * otherwise answers 1.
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
        // Works on a copy so the status changes only after the server accepts. Example: gears [40,
        // 50, 60] with index 1 and temperature 55 send [40, 55, 60]. An index outside the array
        // throws ArrayIndexOutOfBoundsException.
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
                    DeviceStatus currentStatus = targetDevice.status;
                    if (isSuccess && currentStatus != null) {
                        ArrayUtil.set(currentStatus.temperatureGears, gearList);
                        // Only in heating mode do the current temperature and last gear index
                        // change; otherwise just the stored gear list is updated.
                        if (isHeatingMode) {
                            currentStatus.temperature = temperature;
                            currentStatus.lastGearIndex = index;
                        }
                        currentStatus.lastSetNativeTime = System.currentTimeMillis();
                        IotCommandResult.Data data;
                        if (result != null && (data = result.data) != null) {
                            currentStatus.lastSetType = 2;
                            currentStatus.lastSetServerTime = data.pushTimestamp;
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

    private static void callWithSwitchResult(Action1 callback, boolean success, int resultCode, Integer state) {
        callback.call(success ? 0 : resultCode);
    }

    /**
     * Runs on IOSingle. On success the cached status gets the new flag and the local time, plus
     * type 4 and the push time when push data came back, and is then saved. The caller gets 0 or
     * the mapped error on the main thread; no broadcast is sent.
     */
    private static void onIrSwitchResponse(String deviceId, boolean irSwitch, long startTime, DeviceInfo info,
            Action1<Integer> completion, IotCommandResult response) {
        int errCode = convertIotErrorCode(response);
        boolean succeed = (errCode == 0);
        Log.i("SM_DeviceManager", "setDeviceIrSwitch result: " + succeed + ""
                + ". || deviceId=" + deviceId
                + ", irSwitch=" + (irSwitch ? "1" : "0")
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                + ", message=" + ((response != null) ? response.message : ""));
        DeviceStatus status = info.status;
        if (succeed && status != null) {
            status.irSwitch = irSwitch;
            // 记录命令执行数据
            status.lastSetNativeTime = System.currentTimeMillis();
            if (response != null && response.data != null) {
                status.lastSetType = 4;
                status.lastSetServerTime = response.data.pushTimestamp;
            }
            saveDataToFile();
        }
        runOnMain(v -> callWithSwitchResult(completion, succeed, errCode, v));
    }

    private static void notifyIrSwitchErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        completion.call(errorCodeForException(e));
    }

    private static void onIrSwitchError(Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceIrSwitch error: ", e);
        runOnMain(v -> notifyIrSwitchErrorCode(completion, e, v));
    }

    /**
     * 设置智能设备 IR Switch 属性
     */
    private static void startSetDeviceIrSwitch(String deviceId, Action1<Integer> completion, boolean irSwitch,
            String token, DeviceInfo info) {
        if (info == null) {
            Log.w("SM_DeviceManager", "setDeviceIrSwitch error. Device not found for: " + deviceId);
            completion.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceIrSwitch for || deviceId=" + deviceId
                + ", iotDeviceId=" + info.iotDeviceId
                + ", irSwitch=" + (irSwitch ? "1" : "0"));
        final long startTime = SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String iotType = deviceConfig != null ? deviceConfig.iotType : null;
        // Groups are addressed by their group id; other devices only by iotDeviceId.
        String iotGroupId = (info.isGroup) ? info.iotDeviceId : null;
        NetRequest.iotSetDeviceIrSwitch(token, irSwitch, info.iotDeviceId, iotType, iotGroupId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onIrSwitchResponse(deviceId, irSwitch, startTime, info, completion, response),
                        e -> onIrSwitchError(completion, e));
    }

    private static void notifyLdrAutoSwitchResult(Action1<Integer> completion, boolean succeed, int errCode, Integer v) {
        completion.call(succeed ? 0 : errCode);
    }

    /**
     * Same flow as onIrSwitchResponse, for the ldrAutoSwitch field.
     */
    private static void onLdrAutoSwitchResponse(String deviceId, boolean ldrAutoSwitch, long startTime,
            DeviceInfo info, Action1<Integer> completion, IotCommandResult response) {
        int errCode = convertIotErrorCode(response);
        boolean succeed = (errCode == 0);
        Log.i("SM_DeviceManager", "setDeviceLdrAutoSwitch result: " + succeed + ""
                + ". || deviceId=" + deviceId
                + ", ldrAutoSwitch=" + (ldrAutoSwitch ? "1" : "0")
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                + ", message=" + ((response != null) ? response.message : ""));
        DeviceStatus status = info.status;
        if (succeed && status != null) {
            status.ldrAutoSwitch = ldrAutoSwitch;
            // 记录命令执行数据
            status.lastSetNativeTime = System.currentTimeMillis();
            if (response != null && response.data != null) {
                status.lastSetType = 4;
                status.lastSetServerTime = response.data.pushTimestamp;
            }
            saveDataToFile();
        }
        runOnMain(v -> notifyLdrAutoSwitchResult(completion, succeed, errCode, v));
    }

    private static void notifyLdrAutoSwitchErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        completion.call(errorCodeForException(e));
    }

    private static void onLdrAutoSwitchError(Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceLdrAutoSwitch error: ", e);
        runOnMain(v -> notifyLdrAutoSwitchErrorCode(completion, e, v));
    }

    /**
     * 设置智能设备 LDR Auto Switch 属性
     */
    private static void startSetDeviceLdrAutoSwitch(String deviceId, Action1<Integer> completion,
            boolean ldrAutoSwitch, String token, DeviceInfo info) {
        if (info == null) {
            Log.w("SM_DeviceManager", "setDeviceLdrAutoSwitch error. Device not found for: " + deviceId);
            completion.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceLdrAutoSwitch for || deviceId=" + deviceId
                + ", iotDeviceId=" + info.iotDeviceId
                + ", ldrAutoSwitch=" + (ldrAutoSwitch ? "1" : "0"));
        final long startTime = SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String iotType = deviceConfig != null ? deviceConfig.iotType : null;
        String iotGroupId = (info.isGroup) ? info.iotDeviceId : null;
        NetRequest.iotSetDevicePropSwitch(token, "ldrAutoSwitch", ldrAutoSwitch, info.iotDeviceId, iotType, iotGroupId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onLdrAutoSwitchResponse(deviceId, ldrAutoSwitch, startTime, info, completion,
                        response), e -> onLdrAutoSwitchError(completion, e));
    }

    private static ServiceOpResult toServiceOpResult(ServiceOpResult it) {
        return it;
    }

    private static void notifyDeviceNameResult(Action1<Integer> completion, boolean succeed, String deviceId,
            String optFrom, Integer v) {
        completion.call(succeed ? 0 : 5);
        if (succeed) {
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_INFO_CHANGED")
                            .putExtra("device_id_array", new String[]{deviceId})
                            .putExtra("opt_from", optFrom));
            LiveEventBus.get("ir_remote_info_change")
                    .post(new IrRemoteInfoChangeEvent(optFrom, new String[]{deviceId}));
        }
    }

    /**
     * Runs on IOSingle. Code 200 updates the cached name and saves it, and for IR remotes also
     * renames the shortcut through IrShortcutManager. The caller gets 0 or 5 on the main thread.
     */
    private static void onDeviceNameResponse(String deviceId, long startTime, DeviceInfo deviceInfo,
            String deviceName, Action1<Integer> completion, String optFrom, ServiceOpResult result) {
        int code = result != null ? result.code : -1;
        boolean succeed = (code == 200);
        Log.i("SM_DeviceManager", "setDeviceName succeed=" + succeed + ", code=" + code + ", for deviceId=" + deviceId
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
        if (succeed) {
            deviceInfo.deviceName = deviceName;
            saveDataToFile();
            if (deviceInfo.isIrRemote) {
                // 更新桌面应用快捷方式名称
                final String appRemoteId = IrRemoteManager.parseAppRemoteId(deviceInfo.iotDeviceId);
                IrShortcutManager.updateShortcutName(getContext(), deviceId, appRemoteId, deviceName);
            }
        }
        runOnMain(v -> notifyDeviceNameResult(completion, succeed, deviceId, optFrom, v));
    }

    private static void notifyDeviceNameErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        completion.call(errorCodeForException(e));
    }

    private static void onDeviceNameError(Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceName: " + e.getMessage());
        runOnMain(v -> notifyDeviceNameErrorCode(completion, e, v));
    }

    /**
     * 修改智能设备名称
     */
    private static void startSetDeviceName(String deviceId, Action1<Integer> completion, String deviceName,
            String optFrom, DeviceInfo deviceInfo) {
        // Runs on the main thread. An uncached id answers 1 before the token is checked, so 1
        // takes precedence over 2. The old name is sent along with the new one.
        if (deviceInfo == null) {
            Log.i("SM_DeviceManager", "setDeviceName find info is null for: " + deviceId);
            completion.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceName. deviceId=" + deviceId
                + ", type=" + deviceInfo.deviceType
                + ", iotId=" + deviceInfo.iotDeviceId
                + ", fromName=" + deviceInfo.deviceName
                + ", toName=" + deviceName);
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            final long startTime = SystemClock.elapsedRealtime();
            NetRequest.renameDevice(token, deviceId, deviceInfo.deviceType, deviceInfo.iotDeviceId, deviceInfo.deviceName, deviceName)
                    .map(result -> toServiceOpResult(result))
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(result -> onDeviceNameResponse(deviceId, startTime, deviceInfo, deviceName, completion,
                            optFrom, result), e -> onDeviceNameError(completion, e));
        } else {
            Log.w("SM_DeviceManager", "setDeviceName token is null");
            completion.call(2);
        }
    }

    private static void notifyRawStateResult(Action1<Integer> completion, boolean succeed, int errCode,
            String optFrom, String deviceId, Integer v) {
        if (completion != null) {
            completion.call(succeed ? 0 : errCode);
        }
        if (succeed) {
            // 智能设备状态变化
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                            .putExtra("opt_from", optFrom)
                            .putExtra("device_id_array", new String[]{deviceId}));
        }
    }

    /**
     * Runs on IOSingle. succeed implies a non-null response, since convertIotErrorCode maps null
     * to 5, so response.data is read without a check. statusUpdater edits the cached status, and
     * then type 3 and the push time are recorded.
     */
    private static <T extends DeviceStatus> void onRawStateResponse(String opName, String deviceId, DeviceInfo info, String cmd,
            long startTime, Action1<T> statusUpdater, Action1<Integer> completion, String optFrom,
            IotCommandResult response) {
        int errCode = convertIotErrorCode(response);
        boolean succeed = (errCode == 0);
        if (succeed) {
            Log.i("SM_DeviceManager", opName + " succeed. || deviceId=" + deviceId
                    + ", iotDeviceId=" + info.iotDeviceId
                    + ", cmd=" + cmd
                    + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
            DeviceStatus status = info.status;
            if (status != null) {
                if (statusUpdater != null) {
                    statusUpdater.call((T) status);
                }
                // 记录命令执行数据
                status.lastSetNativeTime = System.currentTimeMillis();
                if (response.data != null) {
                    status.lastSetType = 3;
                    status.lastSetServerTime = response.data.pushTimestamp;
                }
                saveDataToFile();
            }
        } else if (response != null) {
            Log.e("SM_DeviceManager", opName + " failed. response=" + response + ". || deviceId=" + deviceId
                    + ", iotDeviceId=" + info.iotDeviceId + ", cmd=" + cmd);
        }
        runOnMain(v -> notifyRawStateResult(completion, succeed, errCode, optFrom, deviceId, v));
    }

    private static void notifyRawStateErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        if (completion != null) {
            completion.call(errorCodeForException(e));
        }
    }

    private static void onRawStateError(String opName, Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", opName + " error: ", e);
        runOnMain(v -> notifyRawStateErrorCode(completion, e, v));
    }

    /**
     * 通过透传指令设置智能设备Native状态
     */
    private static <T extends DeviceStatus> void startSetDeviceRawState(String opName, String deviceId, Action1<Integer> completion,
            Func2<DeviceInfo, T, String> cmdBuilder, String token, Action1<T> statusUpdater,
            String optFrom, DeviceInfo info) {
        // Arguments arrive from setDeviceRawState: opName is its from, completion its
        // callbackOnError, statusUpdater its callbackOnSuccess and optFrom its logTag. Completion
        // therefore receives every code, 0 included. The command is built from the current cached
        // status and sent as a PENETRATE command.
        if (info != null) {
            DeviceStatus status = info.status;
            if (status != null) {
                String cmd = cmdBuilder.call(info, (T) status);
                Log.i("SM_DeviceManager", "start " + opName + " for || deviceId=" + deviceId
                        + ", iotDeviceId=" + info.iotDeviceId
                        + ", cmd=" + cmd);
                final long startTime = SystemClock.elapsedRealtime();
                DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
                String iotType = deviceConfig != null ? deviceConfig.iotType : null;
                NetRequest.sendCommandToDevice(token, "PENETRATE", info.iotDeviceId, iotType, cmd)
                        .subscribeOn(WorkerScheduler.IO.GET)
                        .observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(response -> onRawStateResponse(opName, deviceId, info, cmd, startTime,
                                statusUpdater, completion, optFrom, response),
                                e -> onRawStateError(opName, completion, e));
                return;
            }
        }
        Log.w("SM_DeviceManager", opName + " error. Device info or status not found for: " + deviceId);
        if (completion != null) {
            completion.call(1);
        }
    }

    private static void notifySeatSwitchResult(Action1<Integer> completion, boolean succeed, int errCode, Integer v) {
        completion.call(succeed ? 0 : errCode);
    }

    /**
     * Same flow as onIrSwitchResponse, for the seatSwitch field.
     */
    private static void onSeatSwitchResponse(String deviceId, boolean seatSwitch, long startTime, DeviceInfo info,
            Action1<Integer> completion, IotCommandResult response) {
        int errCode = convertIotErrorCode(response);
        boolean succeed = (errCode == 0);
        Log.i("SM_DeviceManager", "setDeviceSeatSwitch result: " + succeed + ""
                + ". || deviceId=" + deviceId
                + ", seatSwitch=" + (seatSwitch ? "1" : "0")
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                + ", message=" + ((response != null) ? response.message : ""));
        DeviceStatus status = info.status;
        if (succeed && status != null) {
            status.seatSwitch = seatSwitch;
            // 记录命令执行数据
            status.lastSetNativeTime = System.currentTimeMillis();
            if (response != null && response.data != null) {
                status.lastSetType = 4;
                status.lastSetServerTime = response.data.pushTimestamp;
            }
            saveDataToFile();
        }
        runOnMain(v -> notifySeatSwitchResult(completion, succeed, errCode, v));
    }

    private static void notifySeatSwitchErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        completion.call(errorCodeForException(e));
    }

    private static void onSeatSwitchError(Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceSeatSwitch error: ", e);
        runOnMain(v -> notifySeatSwitchErrorCode(completion, e, v));
    }

    /**
     * 设置智能设备Native 座椅加热开关属性
     */
    private static void startSetDeviceSeatSwitch(String deviceId, Action1<Integer> completion, boolean seatSwitch,
            String token, DeviceInfo info) {
        if (info == null) {
            Log.w("SM_DeviceManager", "setDeviceSeatSwitch error. Device not found for: " + deviceId);
            completion.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceSeatSwitch for || deviceId=" + deviceId
                + ", iotDeviceId=" + info.iotDeviceId
                + ", seatSwitch=" + (seatSwitch ? "1" : "0"));
        final long startTime = SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String iotType = deviceConfig != null ? deviceConfig.iotType : null;
        String iotGroupId = (info.isGroup) ? info.iotDeviceId : null;
        NetRequest.iotSetDevicePropSwitch(token, "seatSwitch", seatSwitch, info.iotDeviceId, iotType, iotGroupId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onSeatSwitchResponse(deviceId, seatSwitch, startTime, info, completion,
                        response), e -> onSeatSwitchError(completion, e));
    }

    /**
     * 设置智能设备开关状态
     */
    private static void startSetDeviceSwitchStatus(String deviceId, Action1<Integer> completion, boolean on,
            String token, DeviceInfo info) {
        // The token parameter carries the caller's logTag, because setDeviceSwitchStatus passes it
        // in that slot; the light path fetches the real token itself. Needs a status; otherwise
        // answers 1.
        if (info == null || info.status == null) {
            Log.w("SM_DeviceManager", "setDeviceSwitchStatus error. Device info or status not found for: " + deviceId);
            if (completion != null) {
                completion.call(1);
            }
            return;
        }
        // Curtains go to CurtainDeviceManager with 1 for on and 2 for off; everything else goes to
        // setLightSwitchStatus.
        if (info.status instanceof CurtainDeviceStatus) {
            // 窗帘开关
            CurtainDeviceManager.setCurtainState(token, deviceId, on ? 1 : 2, completion);
        } else {
            // 普通开关
            setLightSwitchStatus(token, deviceId, on, completion);
        }
    }

    private static void notifyTemperatureResult(Action1<Integer> completion, boolean succeed, int errCode, String optFrom, String deviceId, Integer v) {
        completion.call(succeed ? 0 : errCode);
        if (succeed) {
            // 智能设备状态变化
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                            .putExtra("opt_from", optFrom)
                            .putExtra("device_id_array", new String[]{deviceId}));
        }
    }

    /**
     * On success, stores the temperature and gear index with type 2 and the push time, saves, and
     * broadcasts DEVICE_STATUS_CHANGED on the main thread.
     */
    private static void onTemperatureResponse(String deviceId, int temperature, DeviceInfo info, int lastGearIndex,
            Action1<Integer> completion, String optFrom, IotCommandResult response) {
        int errCode = convertIotErrorCode(response);
        boolean succeed = (errCode == 0);
        Log.i("SM_DeviceManager", "setDeviceTemperature result: " + succeed + ""
                + "|| deviceId=" + deviceId
                + ", temperature=" + temperature);
        DeviceStatus status = info.status;
        if (succeed && status != null) {
            status.temperature = temperature;
            status.lastGearIndex = lastGearIndex;
            // 记录命令执行数据
            status.lastSetNativeTime = System.currentTimeMillis();
            if (response != null && response.data != null) {
                status.lastSetType = 2;
                status.lastSetServerTime = response.data.pushTimestamp;
            }
            saveDataToFile();
        }
        runOnMain(v -> notifyTemperatureResult(completion, succeed, errCode, optFrom, deviceId, v));
    }

    private static void notifyTemperatureErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        completion.call(errorCodeForException(e));
    }

    private static void onTemperatureError(Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceTemperature error: ", e);
        runOnMain(v -> notifyTemperatureErrorCode(completion, e, v));
    }

    /**
     * 设置智能设备色温值
     */
    private static void startSetDeviceTemperature(String deviceId, Action1<Integer> completion, int temperature, String token, int lastGearIndex, String optFrom, DeviceInfo info) {
        // lastGearIndex is the gear from setDeviceTemperature, and optFrom its logTag. Needs both
        // an entry and a status; otherwise answers 1.
        if (info == null) {
            Log.w("SM_DeviceManager", "setDeviceTemperature error. Device not found for: " + deviceId);
            completion.call(1);
            return;
        }
        if (info.status == null) {
            Log.w("SM_DeviceManager", "setDeviceTemperature error. Device status not found for: " + deviceId);
            completion.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceTemperature for || deviceId=" + deviceId
                + ", iotDeviceId=" + info.iotDeviceId
                + ", temperature=" + temperature);
        SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String iotType = deviceConfig != null ? deviceConfig.iotType : null;
        String iotGroupId = (info.isGroup) ? info.iotDeviceId : null;
        NetRequest.iotSetDeviceTemperature(token, temperature, info.iotDeviceId, iotType, iotGroupId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onTemperatureResponse(deviceId, temperature, info, lastGearIndex, completion,
                        optFrom, response), e -> onTemperatureError(completion, e));
    }

    private static void notifyUpperLedResult(Action1<Integer> completion, boolean result, int v, Integer code) {
        completion.call(result ? 0 : v);
    }

    /**
     * Answers 2 synchronously without a token. Otherwise the reply gives 0 with the task id, 5, or
     * an exception code, on the main thread.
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
                .subscribe(cloudResponse -> handleMergeResponse(targetGroupIotId, callback, cloudResponse),
                        e -> handleMergeError(callback, e));
    }

    private static void notifyBleMergeResult(Action2 callback, boolean callbackSuccess, String callbackTaskId, Integer cmdStatus) {
        callback.call(callbackSuccess ? 0 : 5, callbackTaskId);
    }

    /**
     * Same success rule as handleMergeResponse: code 200 and a task id.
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
     * Here taskId carries the batch's fromTag from onBatchAddMeshGroupResult. Runs on IOSingle:
     * saves once for the whole batch, fetches statuses for the returned ids through their group
     * iot ids, tells RoomManager the first bean's room, then reports on the main thread.
     */
    private static void notifyMeshGroupAddedResult(String taskId, AddMeshGroupResult result, Action2 callback) {
        saveDataToFile();

        fetchMeshGroupDeviceListStatus(taskId, result.deviceIds, null);

        RoomManager.onDeviceListAdded(taskId, result.roomId, result.deviceIds, result.roomName);

        AddOrUpdateFlag flag = result.addOrUpdateFlag;
        boolean callbackNewAdded = flag.newAdded;
        boolean callbackUpdateAdded = flag.updateAdded;
        runOnMain(cmdStatus -> notifyAddMeshGroupResult(callbackNewAdded, callbackUpdateAdded, callback, result, taskId, cmdStatus));
    }

    /**
     * Groups are addressed by group id. On success, the upperLed flag, the local time and, with
     * push data, type 4 and the push time are saved. No broadcast is sent on this path.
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
        final int errorCode = convertIotErrorCode(response);
        boolean isSetSuccess = errorCode == 0;
        Log.i("SM_DeviceManager", "setDeviceUpperLed result: " + isSetSuccess + ". || deviceId=" + deviceId + ", upperLed=" + (upperLedOpen ? "1" : "0")
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime) + ", message=" + (response != null ? response.message : ""));

        DeviceStatus deviceStatus = tempDevice.status;
        if (isSetSuccess && deviceStatus != null) {
            deviceStatus.upperLed = upperLedOpen;

            deviceStatus.lastSetNativeTime = System.currentTimeMillis();
            if (response != null && response.data != null) {
                deviceStatus.lastSetType = 4;
                deviceStatus.lastSetServerTime = response.data.pushTimestamp;
            }

            saveDataToFile();
        }
        boolean callbackSuccess = isSetSuccess;
        runOnMain(cmdStatus -> notifyUpperLedResult(callback, callbackSuccess, errorCode, cmdStatus));
    }

    private static void notifySetDeviceUpperLedError(Action1 callback, Throwable e, Integer cmdStatus) {
        callback.call(errorCodeForException(e));
    }

    private static void onSetDeviceUpperLedError(Action1 callback, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceUpperLed error: ", e);
        runOnMain(cmdStatus -> notifySetDeviceUpperLedError(callback, e, cmdStatus));
    }

    /**
     * callerAppV3 holds the caller's logTag. On success the state is stored as the string 1 or 0
     * with type 3, which supportWallTempGear later reads as non-empty, and DEVICE_STATUS_CHANGED
     * is sent.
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
     * Model 25b1 is addressed by the id in its status and never by group id; other groups use
     * their group id. The status read for 25b1 relies on startSetDeviceSwitchStatus having checked
     * that it is non-null.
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

    /**
     * Success implies a non-null response, so response.data is read directly. The cached switch,
     * the local time and, with push data, type 3 and the push time are stored and saved.
     */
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
     * Picks the subclass by the keys present: heaterSwitch first, then state, otherwise the base
     * class. An object with both keys becomes a heater status.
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
     * Checks subclasses before the base class, so each is written with its own fields through
     * __GSON.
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
     * Code 0 from iotGetMeshNetworkSeq means the keys were saved and the mesh re-initialised; any
     * other code reports false.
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
     * Runs on IOSingle after onBatchListReceived has made sure the list is not empty, so get(0)
     * always finds an element.
     */
    private static void onBatchAddMeshGroupResult(String groupId, List<AddDeviceBean> scanResults, Action2 callback) {
        AddMeshGroupResult result = new AddMeshGroupResult();
        scanResults.forEach(deviceResult -> addBatchMeshGroupBean(result, deviceResult));
        AddDeviceBean firstScanResult = scanResults.get(0);
        result.roomId = firstScanResult.roomId;
        result.roomName = firstScanResult.roomName;

        notifyMeshGroupAddedResult(groupId, result, callback);
    }

    /**
     * Arguments arrive from unbindRemoteControl: controllerId, controllerName and codeGroup fill
     * the BLE address, name and manufacturer id; type and index fill the icon type and button
     * count; logTag becomes callerAppV3. Needs a cached entry with a status, and the token is
     * checked only after that.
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
        // Same id rule as deleteDeviceWithInfo. A non-remote with a status and a config that is
        // neither BLE controlled nor mergeable, or with no config, goes by its status deviceId
        // with no group id.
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
                    // Only the first remote control with a matching address is removed.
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
        // When the request succeeds but no remote matches, callbackSuccess is false and errorCode
        // is 0. The callback therefore still receives 0, and only the broadcast is skipped.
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
     * Reads the file only while the cache is empty and has not been read yet; otherwise returns
     * the live list as is.
     */
    private static List<DeviceInfo> loadDeviceList() {
        // 尝试读出缓存数据
        if (!sHasReadData && sDevices.size() <= 0) {
            readDataFromFile();
        }
        return sDevices;
    }

    /**
     * Goes through runMultiThreaded, so the move itself happens on the main thread in
     * handleDevicesMove.
     */
    @WorkerThread
    static void onDevicesMove(String sourceRoomId, List<String> ids, @NonNull RoomBean targetRoom) {
        runMultiThreaded(ids, devices -> handleDevicesMove(targetRoom, sourceRoomId, devices));
    }

    /**
     * Hands both arguments to IOSingle, where the first is parsed as an MQTT topic and the second
     * as its payload. Any failure there is only logged.
     */
    public static void onHandleDeviseStatusChange(String deviceId, String deviceIotId) {
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(integer -> handleDeviceStatusMessage(deviceId, deviceIotId, integer),
                        throwable -> handleDeviceStatusError(throwable));

    }

    /**
     * Collects the result of a batch mesh-group add: the merged flags, every returned id, and the
     * first bean's room for the RoomManager notice.
     */
    public static class AddMeshGroupResult {
        public AddOrUpdateFlag addOrUpdateFlag = new AddOrUpdateFlag(false, false);
        public List<String> deviceIds = new ArrayList<>();
        public long roomId;
        public String roomName;
    }

    /**
     * Maps an IoT error code to the toast error type shown to the user.
     */
    public static int convertIotErrorCode(String iotErrorCode) {
        // Each of the five listed strings gives its own code: 7, 10, 12, 11 or 9. null and any
        // other string give 5.
        if (iotErrorCode == null) {
            return 5;
        }
        switch (iotErrorCode) {
            case "140004":
                return 7;
            case "140014":
                return 10;
            case "140015":
                return 12;
            case "140101":
                return 11;
            case "250001":
                return 9;
            default:
                return 5;
        }
    }

    /**
     * A null model is treated as LIGHT and so takes the base DeviceStatus.
     */
    private static DeviceStatus transformDeviceStatus(IotDeviceStatusBean iotStatus, DeviceConfigBean config, @Nullable DeviceModel model) {
        switch (model == null ? DeviceModel.LIGHT : model) {
            case CURTAIN:
                return CurtainDeviceStatus.from(iotStatus, config);
            case HEATER:
                return HeaterDeviceStatus.from(iotStatus, config);
            default:
                return DeviceStatus.from(iotStatus, config);
        }
    }

    @WorkerThread
    static void onRoomRename(String logTag, long roomId, String room) {
        List<DeviceInfo> deviceList = loadDeviceList();
        List<String> changedIds = new ArrayList<>();
        int count = 0;
        for (DeviceInfo info : deviceList) {
            if (info.roomId == roomId) {
                info.room = room;
                changedIds.add(info.deviceId);
                count++;
            }
        }
        if (count > 0) {
            Log.i("SM_DeviceManager", "onRoomRename Update " + count + " devices room to " + room + ", roomId=" + roomId);
            saveDataToFile();
            String[] changedIdArray = new String[changedIds.size()];
            changedIds.toArray(changedIdArray);
            runOnMain(integer -> sendRoomRenameBroadcast(changedIdArray, logTag, integer));
        }
    }

    @WorkerThread
    static void onDevicesMove(String logTag, long roomId, RoomBean targetRoom) {
        List<DeviceInfo> deviceList = loadDeviceList();
        List<String> movedIds = new ArrayList<>();
        int count = 0;
        boolean deletedAny = false;
        // Walks backwards so that removing index i leaves the indexes still to be visited
        // unchanged. Example: with entries 0 to 3, where 1 and 3 match and there is no target
        // room, 3 goes first, then 1, and 0 and 2 keep their places.
        for (int i = deviceList.size() - 1; i >= 0; i--) {
            DeviceInfo info = deviceList.get(i);
            if (info.roomId == roomId) {
                if (targetRoom != null) {
                    info.roomId = targetRoom.roomId;
                    info.room = targetRoom.name;
                    movedIds.add(info.deviceId);
                } else {
                    // Without a target room, the entry is dropped from the live list.
                    // sDevicesCountFromCache catches up when saveDataToFile resets the cache.
                    deviceList.remove(i);
                    Log.e("SM_DeviceManager", "onDevicesMove to null Room. Delete this device");
                    deletedAny = true;
                }
                count++;
            }
        }
        if (count > 0) {
            Log.i("SM_DeviceManager", "onDevicesMove Update " + count + " devices");
            saveDataToFile();
            // Any deletion makes the notice DEVICE_LIST_CHANGED; only pure moves send
            // DEVICE_INFO_CHANGED with the moved ids.
            if (deletedAny) {
                runOnMain(integer -> broadcastDeviceListChanged(logTag, integer));
            } else if (movedIds.size() > 0) {
                String[] movedIdArray = new String[movedIds.size()];
                movedIds.toArray(movedIdArray);
                runOnMain(integer -> notifyDevicesInfoChanged(movedIdArray, logTag, integer));
            }
        }
    }

    /**
     * Runs under sCacheLock. Any parse problem, including a null result whose forEach throws, is
     * logged by the inner catch and leaves an empty cache. The flag is set before the reset either
     * way.
     */
    private static void readDataFromFile() {
        try {
            sCacheLock.lock();
            LogUtil.i("SM_DeviceManager", "readDataFromFile, cur thread: " + Thread.currentThread().getName());
            long startTime = SystemClock.elapsedRealtime();
            List<DeviceInfo> devices = null;
            try {
                String json = FileUtil.read(new File(getStorageFile()));
                // The TypeToken gives Gson the element type, and DeviceStatus fields go through
                // the custom adapter.
                devices = GSON.fromJson(json, new TypeToken<List<DeviceInfo>>() {}.getType());
                devices.forEach(info -> ensureDeviceModel(info));
            } catch (Exception e) {
                LogUtil.w("SM_DeviceManager", "readDataFromFile parse error: " + e.getMessage());
            }
            LogUtil.i("SM_DeviceManager",
                    "read " + (devices != null ? devices.size() : 0) + " devices time="
                    + (SystemClock.elapsedRealtime() - startTime));
            List<DeviceInfo> copy = devices != null ? new ArrayList<>(devices) : new ArrayList<>();
            sHasReadData = true;
            resetDevicesCache(copy);
        } catch (Exception e) {
            LogUtil.e("SM_DeviceManager", "readDataFromFile error: " + e.getMessage());
        } finally {
            sCacheLock.unlock();
        }
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list are changes to the
     * cache. The count is refreshed under the same lock.
     */
    public static void resetDevicesCache(@NonNull List<DeviceInfo> devices) {
        try {
            sCacheLock.lock();
            sDevices = devices;
            sDevicesCountFromCache.getAndSet(devices.size());
        } catch (Exception e) {
            LogUtil.e("SM_DeviceManager", "resetDevicesCache error: " + e.getMessage());
        } finally {
            sCacheLock.unlock();
        }
    }

    /**
     * Re-stores the current list through resetDevicesCache, which refreshes the count after
     * in-place additions or removals, then writes the whole list as JSON. Failures are logged and
     * not rethrown.
     */
    public static void saveDataToFile() {
        try {
            sCacheLock.lock();
            LogUtil.i("SM_DeviceManager", "saveDataToFile, cur thread: " + Thread.currentThread().getName());
            long startTime = SystemClock.elapsedRealtime();
            List<DeviceInfo> devices = sDevices;
            int size = devices.size();
            resetDevicesCache(devices);
            String json = GSON.toJson(devices);
            boolean written = FileUtil.writeFile(getStorageFile(), json);
            LogUtil.i("SM_DeviceManager",
                    "write " + size + " devices time=" + (SystemClock.elapsedRealtime() - startTime)
                    + ", result=" + written);
        } catch (Exception e) {
            LogUtil.e("SM_DeviceManager", "saveDataToFile error: " + e.getMessage());
        } finally {
            sCacheLock.unlock();
        }
    }

    /**
     * Emits a single 0 on the main thread. That 0 is the Integer every next action receives, which
     * is why the notify helpers take an Integer parameter.
     */
    public static void runOnMain(Action1<Integer> next) {
        Observable.just(0)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(next, e -> logRunOnMainError(e));
    }

    /**
     * The timer emits 0L on the main thread after delay milliseconds; errors are only logged.
     */
    public static void runOnMainDelayed(int delay, Action1<Long> next) {
        Observable.timer(delay, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(next, e -> logRunOnMainDelayedError(e));
    }

    /**
     * 在单个工作线程中运行
     * @param deviceId 设备 ID
     * @param next 后续函数
     */
    public static void runSingleThreaded(String deviceId, Action1<DeviceInfo> next) {
        // Loads the cache on WorkerScheduler.Single and calls next on the main thread with the
        // entry, or with null when it is not cached; RxJava 1 lets the null pass through.
        Observable.just(0)
                .map(integer -> loadDeviceById(deviceId, integer))
                .subscribeOn(WorkerScheduler.Single.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(next, e -> logRunSingleError(e));
    }

    /**
     * 在单个工作线程中运行
     * @param next 后续函数
     */
    private static void runAllThreaded(Action1<List<DeviceInfo>> next) {
        // Loads on WorkerScheduler.Single and, on the main thread, gives next a copy of the list
        // that holds the cached objects.
        Observable.just(0)
                .map(integer -> loadAllDevicesCopy(integer))
                .subscribeOn(WorkerScheduler.Single.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(next, e -> logRunAllThreadedError(e));
    }

    /**
     * 在单个工作线程中运行
     * @param deviceIds 设备id列表
     * @param next 后续函数
     */
    private static void runMultiThreaded(List<String> deviceIds, Action1<List<DeviceInfo>> next) {
        // Loads on WorkerScheduler.Single. On the main thread, next gets the cached entries for
        // the known ids in the order given.
        Observable.just(0)
                .map(integer -> loadDevicesByIds(deviceIds, integer))
                .subscribeOn(WorkerScheduler.Single.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(next, e -> logRunMultiThreadedError(e));
    }

    /**
     * 在单个工作线程中运行
     * @param deviceId 设备 ID
     * @param next 后续函数
     */
    public static void runSingleAndAllThreaded(String deviceId, Action2<DeviceInfo, List<DeviceInfo>> next) {
        // Loads once on WorkerScheduler.Single and unpacks the entry and the list copy for next on
        // the main thread.
        Observable.just(0)
                .map(integer -> loadDeviceAndAll(deviceId, integer))
                .subscribeOn(WorkerScheduler.Single.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(results -> callSingleAndAll(next, results),
                        e -> logRunSingleAndAllError(e));
    }

    /**
     * refreshAddressState and refreshState differ only in the type string they pass to the refresh
     * request: 6 here, 2 in refreshState.
     */
    public static void refreshAddressState(String deviceId, @Nullable Action1<Integer> callback) {
        refreshStateByType(deviceId, "6", callback);
    }

    public static void refreshState(String deviceId, @Nullable Action1<Integer> callback) {
        refreshStateByType(deviceId, "2", callback);
    }

    /**
     * Without a token, answers 2 at once. Otherwise looks up the entry and continues in
     * refreshMeshStateForDevice on the main thread.
     */
    private static void refreshStateByType(String deviceId, String type, @Nullable Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> refreshMeshStateForDevice(deviceId, callback, token, type, info));
            return;
        }
        Log.w("SM_DeviceManager", "refresh token is null");
        if (callback != null) {
            callback.call(2);
        }
    }

    /**
     * Checks the token, then that both orders join to non-null strings, then that toOrder has as
     * many ids as the live cache; failures answer 2, 1 or 1 synchronously. The cache size is read
     * without loading the file. The request sends the new order before the old one.
     */
    public static void reorderDevices(String logTag, List<String> fromOrder, List<String> toOrder, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            String fromOrderStr = ArrayUtil.toString(fromOrder, ",");
            String toOrderStr = ArrayUtil.toString(toOrder, ",");
            if (fromOrderStr != null && toOrderStr != null) {
                int size = sDevices.size();
                if (toOrder.size() != size) {
                    Log.e("SM_DeviceManager",
                            "reorderDevices size not match. order.size=" + toOrder.size() + ", data.size=" + size);
                    callback.call(1);
                    return;
                }
                Log.i("SM_DeviceManager", "start reorderDevices from: " + fromOrderStr + " ||| to: " + toOrderStr);
                NetRequest.reorderDeviceList(token, toOrderStr, fromOrderStr)
                        .map(result -> passThroughResult(result))
                        .subscribeOn(WorkerScheduler.IO.GET)
                        .observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(result -> onReorderResult(toOrder, callback, logTag, result),
                                e -> onReorderError(callback, e));
                return;
            }
            Log.w("SM_DeviceManager",
                    "reorderDevices param is invalid: fromOrderStr=" + fromOrderStr + ", toOrderStr=" + toOrderStr
                    + ", token.length=" + token.length());
            callback.call(1);
            return;
        }
        Log.w("SM_DeviceManager", "reorderDevices token is null");
        callback.call(2);
    }

    /**
     * No token check here; setDeviceGearAndTemperature makes it after the gear's default
     * temperature has been looked up.
     */
    public static void resetDeviceTemperatureGear(String logTag, String deviceId, int gear, boolean enable, Action1<Integer> callback) {
        runSingleThreaded(deviceId, info -> resetGearForDevice(deviceId, callback, gear, logTag, enable, info));
    }

    /**
     * The token is read on the caller's thread and captured for the request; without one the
     * callback gets 2 at once.
     */
    public static void setDeviceBeepSwitch(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> setBeepSwitchForDevice(deviceId, callback, on, token, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceBeepSwitch token is null");
        callback.call(2);
    }

    /**
     * Same token gate as setDeviceBeepSwitch. logTag becomes the opt_from of the success
     * broadcast.
     */
    public static void setDeviceFadeState(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> setFadeStateForDevice(deviceId, callback, on, token, logTag, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceFadeState token is null");
        callback.call(2);
    }

    /**
     * enable decides whether the current temperature and gear index change as well as the stored
     * gear list.
     */
    public static void setDeviceGearAndTemperature(String logTag, String deviceId, int gear, int temperature, boolean enable,
                                                   Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId,
                    info -> applyGearAndTemperature(deviceId, callback, gear, temperature, token, enable, logTag, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceGearAndTemperature token is null");
        callback.call(2);
    }

    public static void setDeviceIrSwitch(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> startSetDeviceIrSwitch(deviceId, callback, on, token, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceIrSwitch token is null");
        callback.call(2);
    }

    public static void setDeviceLdrAutoSwitch(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> startSetDeviceLdrAutoSwitch(deviceId, callback, on, token, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceLdrAutoSwitch token is null");
        callback.call(2);
    }

    /**
     * No token check before the lookup. startSetDeviceName checks it afterwards, so an uncached id
     * answers 1 even without a token.
     */
    public static void setDeviceName(String logTag, String deviceId, String name, Action1<Integer> callback) {
        runSingleThreaded(deviceId, info -> startSetDeviceName(deviceId, callback, name, logTag, info));
    }

    /**
     * getStateStr builds the command from the cached status, and callbackOnSuccess edits that
     * status on success. callbackOnError receives every result code, 0 included. Without a token,
     * only callbackOnError is told, with 2.
     */
    public static <T extends DeviceStatus> void setDeviceRawState(String logTag, String from, String deviceId,
                                                                  @NonNull Func2<DeviceInfo, T, String> getStateStr,
                                                                  @Nullable Action1<T> callbackOnSuccess,
                                                                  @Nullable Action1<Integer> callbackOnError) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId,
                    info -> startSetDeviceRawState(from, deviceId, callbackOnError, getStateStr, token, callbackOnSuccess, logTag, info));
            return;
        }
        Log.w("SM_DeviceManager", from + " token is null");
        if (callbackOnError != null) {
            callbackOnError.call(2);
        }
    }

    public static void setDeviceSeatSwitch(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> startSetDeviceSeatSwitch(deviceId, callback, on, token, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceSeatSwitch token is null");
        callback.call(2);
    }

    /**
     * No token check here. logTag travels in the token slot of startSetDeviceSwitchStatus, and the
     * light path fetches the token later.
     */
    public static void setDeviceSwitchStatus(String logTag, String deviceId, boolean on, @Nullable Action1<Integer> callback) {
        runSingleThreaded(deviceId, info -> startSetDeviceSwitchStatus(deviceId, callback, on, logTag, info));
    }

    public static void setDeviceTemperature(String logTag, String deviceId, int temperature, int gear, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> startSetDeviceTemperature(deviceId, callback, temperature, token, gear, logTag, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceTemperature token is null");
        callback.call(2);
    }

    public static void setDeviceUpperLed(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> setDeviceUpperLedInternal(deviceId, callback, on, token, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceUpperLed token is null");
        callback.call(2);
    }

    public static void setDeviceWallGearTemperatureSwitch(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId,
                    info -> setDeviceWallGearTemperatureSwitchInternal(deviceId, callback, on, token, logTag, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceWallGearTemperatureSwitch token is null");
        callback.call(2);
    }

    /**
     * Here logTag receives the value startSetDeviceSwitchStatus got as its token, which is the
     * original caller's logTag.
     */
    private static void setLightSwitchStatus(String logTag, String deviceId, boolean on,
                                             @Nullable Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> setLightSwitchStatusInternal(deviceId, callback, on, token, logTag, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceSwitchStatus token is null");
        if (callback != null) {
            callback.call(2);
        }
    }

    /**
     * Example: two entries give "[d1-Lamp,d2-Fan]", where the trailing comma is replaced by the
     * closing bracket. Null or empty input gives null.
     */
    public static String stringOfDeviceList(List<DeviceInfo> deviceList) {
        if (deviceList != null && deviceList.size() > 0) {
            StringBuilder builder = new StringBuilder("[");
            for (DeviceInfo info : deviceList) {
                builder.append(info.deviceId);
                builder.append("-");
                builder.append(info.deviceName);
                builder.append(",");
            }
            builder.replace(builder.length() - 1, builder.length(), "]");
            return builder.toString();
        }
        return null;
    }

    public static boolean supportTemperature(DeviceInfo info) {
        if (info == null) {
            return false;
        }
        DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
        return config != null && config.isSupportTemperature();
    }

    public static boolean supportWallTempGear(DeviceInfo info) {
        boolean supported = false;
        if (info == null) {
            return false;
        }
        // Model 22Z1 never qualifies. Other models need temperature support in their config and a
        // non-empty wallGearTempSwitchState in their status.
        if (!"22Z1".equals(info.iotName) && supportTemperature(info)) {
            DeviceStatus status = info.status;
            if (status != null && !TextUtils.isEmpty(status.wallGearTempSwitchState)) {
                supported = true;
            }
        }
        return supported;
    }

    /**
     * Answers 2 synchronously without a token; otherwise the reply is judged like
     * mergeMeshGroup's.
     */
    public static void syncBleMergeResultToCloud(String toIotDeviceId, List<String> childDeviceIds, List<Integer> allChildrenAddress,
                                                 Action2<Integer, String> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            Log.i("SM_DeviceManager",
                    "start syncBleMergeResultToCloud for || toIotDeviceId=" + toIotDeviceId + ", allChildrenAddress=" + allChildrenAddress);
            NetRequest.mergeBleGroup(token, toIotDeviceId, childDeviceIds, allChildrenAddress)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> onBleMergeResponse(toIotDeviceId, callback, response),
                            e -> onBleMergeError(callback, e));
            return;
        }
        Log.w("SM_DeviceManager", "syncBleMergeResultToCloud token is null");
        callback.call(2, null);
    }

    /**
     * The lookup runs first, and unbindRemoteControlInternal checks the token after it, so an
     * uncached id answers 1 even without a token.
     */
    public static void unbindRemoteControl(String logTag, String deviceId, String controllerId, String controllerName,
                                           String codeGroup, int type, int index, Action1<Integer> callback) {
        runSingleThreaded(deviceId,
                info -> unbindRemoteControlInternal(deviceId, callback, controllerId, controllerName, codeGroup, type, index, logTag, info));
    }

    /**
     * Without a token, the callback gets false and null at once. The AtomicBoolean is the per-call
     * change flag that onFetchAllDevicesResponse sets.
     */
    public static void fetchAllDevices(String logTag, Action2<Boolean, List<DeviceInfo>> callback) {
        Log.i("SM_DeviceManager", "start fetchAllDevices");
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            long startTime = SystemClock.elapsedRealtime();
            AtomicBoolean done = new AtomicBoolean(false);
            NetRequest.fetchAllDevices(token)
                    .map(response -> identityResponse(response))
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> onFetchAllDevicesResponse(done, startTime, callback, logTag, response),
                            e -> onAllDevicesError(callback, e));
            return;
        }
        Log.w("SM_DeviceManager", "fetchAllDevices token is null");
        if (callback != null) {
            callback.call(Boolean.FALSE, null);
        }
    }

    /**
     * Loads the cache first on WorkerScheduler.Single, then starts the id and group fetches from
     * the main thread and merges their maps for the callback.
     */
    public static void fetchAllDevicesStatus(@Nullable List<String> deviceIds, @Nullable List<String> iotIds,
                                             @Nullable Action1<Map<String, DeviceStatus>> callback) {
        runAllThreaded(deviceList -> fetchStatusForBothLists(deviceIds, callback, iotIds, deviceList));
    }
}
