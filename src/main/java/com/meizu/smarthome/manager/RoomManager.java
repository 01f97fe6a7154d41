/*
 * Keeps a process-wide cached list of rooms, each with its ordered device ids, applies server
 * changes to that list and persists it as JSON in rooms.txt under the app files directory. Most
 * room-based calls first look a room up through runSingleThreaded, runDefRoomSingleThreaded or
 * runListThreaded, which load the cache on the single scheduler and hand the result to the main
 * thread. Mutating calls then check the saved token, send a NetRequest on the IO scheduler and
 * apply the response on the IOSingle scheduler. After a successful change the cache is written
 * with saveDataToFile, DeviceManager is told where needed, and the result code and a local
 * broadcast go out on the main thread. Result codes are 0 for success, 1 for a missing room or bad
 * argument, 2 for a missing token, 5 for a refused request, and 3 or 4 from errorCodeForException.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.AllRoomsBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.FileUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import retrofit2.HttpException;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;

/**
 * 房间管理类，注意，任意方法修改sRooms，都要更新文件；
 */
@SuppressLint("LogNotTimber")
public class RoomManager {
    private static final String TAG = "SM_RoomManager";

    /**
     * EXTRA_OPT_FROM carries the from argument of the call that caused the broadcast;
     * EXTRA_ROOM_ID is a single long and EXTRA_ROOM_ID_ARRAY a long[] of the rooms whose device
     * lists changed.
     */
    public static final String EXTRA_OPT_FROM = "opt_from";// 请求调用的from
    public static final String EXTRA_ROOM_ID = "room_id";// ACTION_ROOM_INFO_CHANGED中的房间id
    public static final String EXTRA_ROOM_ID_ARRAY = "room_id_array";// ACTION_ROOM_DEVICES_CHANGED中的房间id数组
    /**
     * Sent through LocalBroadcastManager on the main thread, and only after a successful change:
     * INFO_CHANGED after a rename, LIST_CHANGED when rooms are added, removed, reordered, cleared
     * or refetched with changes, DEVICES_CHANGED when a room's device list changes.
     */
    public static final String ACTION_ROOM_INFO_CHANGED = "com.meizu.smarthome.action.ROOM_INFO_CHANGED";
    public static final String ACTION_ROOM_LIST_CHANGED = "com.meizu.smarthome.action.ROOM_LIST_CHANGED";
    public static final String ACTION_ROOM_DEVICES_CHANGED = "com.meizu.smarthome.action.ROOM_DEVICES_CHANGED";

    public static final String DEFAULT_ROOM_NAME = "未分配";// 名称
    public static final int DEFAULT_ROOM_ID = 0;

    /**
     * Used both to write and to read rooms.txt, so changing these settings changes the file
     * format; serializeNulls keeps null fields in the output, and untyped numbers are read back as
     * lazily parsed numbers.
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .serializeNulls().create();

    /**
     * Set once readDataFromFile has run, even when the file was missing or could not be parsed, so
     * the file is read at most once per process.
     */
    private static boolean sHasReadData;
    /**
     * The cache itself; fetchAllRooms, reorderRooms, clearCache and readDataFromFile replace it
     * wholesale, while the other writers edit it in place, and each must call saveDataToFile
     * afterwards to keep rooms.txt in step.
     */
    private static List<RoomBean> sRooms = new ArrayList<>();

    /**
     * Adds device ids to the head of a cached room when the server side has already changed, so no
     * request is sent. The lookup result arrives on the main thread, and the list edit and save
     * are moved to the IOSingle scheduler, the same one that applies network results. Ids already
     * in the room are skipped and the rest are inserted one by one at index 0, so adding [a, b] to
     * a room holding [c] gives [b, a, c].
     */
    static void onDeviceListAdded(String from, long roomId, List<String> deviceIds, String roomName) {
        runSingleThreaded(roomId, findInfo -> {
            // An unknown room id means the cache is stale, so a full refetch is started instead
            // and these ids are not recorded locally.
            if (findInfo == null) {
                Log.e(TAG, "onDeviceAdded but room not exist. roomId=" + roomId
                        + ", roomName=" + roomName + ", try fetchAllRooms");

                //TODO 是否应该fetch所有房间信息
                fetchAllRooms(null);
                return;
            }

            Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(v -> {
                Log.i(TAG, "onDeviceAdded " + ArrayUtil.toString(deviceIds) + ", room=" + roomName);
                for (String deviceId : deviceIds) {
                    if (!findInfo.deviceList.contains(deviceId)) {
                        findInfo.deviceList.add(0, deviceId);
                    }
                }
                saveDataToFile();

                // Both broadcasts go out: the list one with only the caller tag, the devices one
                // naming just this room.
                runOnMain(i -> {// broadcast
                    LocalBroadcastManager.getInstance(getContext())
                            .sendBroadcast(new Intent(ACTION_ROOM_LIST_CHANGED).putExtra(EXTRA_OPT_FROM, from));
                    LocalBroadcastManager.getInstance(getContext())
                            .sendBroadcast(new Intent(ACTION_ROOM_DEVICES_CHANGED).putExtra(EXTRA_OPT_FROM, from)
                                    .putExtra(EXTRA_ROOM_ID_ARRAY, new long[]{roomId}));
                });
            }, error -> Log.e(TAG, "onDeviceListAdded: " + error.getMessage()));
        });
    }

    /**
     * Single-id form of onDeviceListAdded; the id is wrapped in an immutable list that is only
     * read.
     */
    @WorkerThread
    static void onDeviceAdded(String from, long roomId, String deviceId, String roomName) {
        onDeviceListAdded(from, roomId, Collections.singletonList(deviceId), roomName);
    }

    /**
     * Runs entirely inside the lookup callback, so the removal happens on the main thread and
     * saveDataToFile defers the actual write to the IOSingle scheduler. Removing an id the room
     * does not hold leaves the list as it was but still saves and sends both broadcasts.
     */
    @WorkerThread
    static void onDeviceDeleted(String from, long roomId, String deviceId, String roomName) {
        runSingleThreaded(roomId, findInfo -> {
            if (findInfo == null) {
                Log.e(TAG, "onDeviceDeleted but room not exist. roomId=" + roomId
                        + ", roomName=" + roomName + ", try fetchAllRooms");

                //TODO 是否应该fetch所有房间信息
                fetchAllRooms(null);
                return;
            }
            Log.i(TAG, "onDeviceDeleted " + deviceId + ", room=" + roomName);
            findInfo.deviceList.remove(deviceId);
            saveDataToFile();

            runOnMain(i -> {// broadcast
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent(ACTION_ROOM_LIST_CHANGED).putExtra(EXTRA_OPT_FROM, from));
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent(ACTION_ROOM_DEVICES_CHANGED).putExtra(EXTRA_OPT_FROM, from)
                                .putExtra(EXTRA_ROOM_ID_ARRAY, new long[]{roomId}));
            });
        });
    }

    // 默认房间中的设备信息列表
    public static void getDevicesInDefRoom(Action1<List<DeviceInfo>> callback) {
        // The default room's ids are copied before being handed to DeviceManager, so later cache
        // edits do not change the list being resolved; the callback receives null when no cached
        // room has a nonzero def field.
        long begin = SystemClock.elapsedRealtime();
        runDefRoomSingleThreaded(findInfo -> {
            if (findInfo == null) {
                Log.e(TAG, "No room found for def room!");
                callback.call(null);
                return;
            }

            // 从智能设备管理器中，获取设备基本信息
            List<String> devices = new ArrayList<>(findInfo.deviceList);
            Log.i(TAG, "getDevicesInDefRoom roomId=" + findInfo.roomId
                    + ", devices.size=" + devices.size() + ", devices=" + devices);
            DeviceManager.getDeviceInfoList(devices, deviceInfos -> {
                Log.i(TAG, "getDevicesInDefRoom deviceInfos.size=" + deviceInfos.size()
                        + ", time=" + (SystemClock.elapsedRealtime() - begin));
                callback.call(deviceInfos);
            });
        });
    }

    // 遍历其他房间中的设备信息列表
    public static void getDevicesNotInDefRoom(Action1<List<DeviceInfo>> callback) {
        SystemClock.elapsedRealtime();
        // Does not read the default room's id list; instead it takes every device DeviceManager
        // returns and keeps those whose roomId differs from the default room's id. A missing
        // default room and a null or empty device set both give the callback null rather than an
        // empty list.
        runDefRoomSingleThreaded(findInfo -> {
            if (findInfo == null) {
                Log.e(TAG, "No room found for def room!");
                callback.call(null);
                return;
            }

            // 从智能设备管理器中，获取设备基本信息
            DeviceManager.getAllDevices(deviceInfos -> {
                if (deviceInfos != null && deviceInfos.size() > 0) {
                    List<DeviceInfo> findDeviceInfos = new ArrayList<>();
                    for (DeviceInfo deviceInfo : deviceInfos) {
                        if (deviceInfo.roomId != findInfo.roomId) {
                            findDeviceInfos.add(deviceInfo);
                        }
                    }
                    callback.call(findDeviceInfos);
                } else {
                    Log.e(TAG, "No Devices for All");
                    callback.call(null);
                }
            });
        });
    }

    // 遍历房间中的设备信息列表
    public static void getDevicesInRoom(long roomId, Action1<List<DeviceInfo>> callback) {
        long begin = SystemClock.elapsedRealtime();
        // Same two-step flow as the default-room query but keyed by room id; an unknown id gives
        // the callback null.
        runSingleThreaded(roomId, findInfo -> {
            if (findInfo == null) {
                Log.e(TAG, "No room found for: " + roomId);
                callback.call(null);
                return;
            }

            // 从智能设备管理器中，获取设备基本信息
            List<String> devices = new ArrayList<>(findInfo.deviceList);
            Log.i(TAG, "getDevicesInRoom roomId=" + roomId + ", devices.size=" + devices.size()
                    + ", devices=" + devices);
            DeviceManager.getDeviceInfoList(devices, deviceInfos -> {
                Log.i(TAG, "getDevicesInRoom deviceInfos.size=" + deviceInfos.size()
                        + ", time=" + (SystemClock.elapsedRealtime() - begin));
                callback.call(deviceInfos);
            });
        });
    }

    // 单独某个房间的信息
    public static void getRoomInfo(long roomId, Action1<RoomBean> callback) {
        // The callback runs on the main thread with the cached bean itself, not a copy, so editing
        // it changes the cache without saving; an unknown id gives null.
        runSingleThreaded(roomId, callback);
    }

    public static void getRoomInfoByName(String roomName, Action1<RoomBean> callback) {
        // Matches on exact, case-sensitive name equality and returns the first match in list
        // order; a null name always gives null.
        runSingleThreaded(roomName, callback);
    }

    // 默认房间的信息
    public static void getDefRoomInfo(Action1<RoomBean> callback) {
        // Returns the first cached room whose def field is nonzero, or null.
        runDefRoomSingleThreaded(callback);
    }

    /**
     * 删除一个房间，会将该房间中所有设备移动到默认房间，会触发DeviceManager.onDevicesMove
     *
     * @param from        调用请求的from
     * @param roomId      房间id
     * @param onOptResult 结果
     */
    public static void deleteRoom(String from, long roomId, Action1<Integer> onOptResult) {
        // The lookup comes first so the request can carry the room's cached name; an unknown id
        // gives 1 and a missing token gives 2, both delivered on the main thread.
        runSingleThreaded(roomId, findInfo -> {
            if (findInfo == null) {
                Log.w(TAG, "deleteRoom but room is not found: " + roomId);
                onOptResult.call(1);
                return;
            }

            Log.i(TAG, "start deleteRoom for: id=" + roomId + ", name=" + findInfo.name);
            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "deleteRoom token is null");
                onOptResult.call(2);
                return;
            }

            NetRequest.deleteRoom(token, roomId, findInfo.name)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> {
                        // These values are read by the main-thread lambda below, which needs
                        // effectively final copies; defRoomId stays -1 when no default room
                        // exists.
                        boolean succeed = false;
                        int moveDevicesCount = 0;
                        long defRoomId = -1;
                        if (response != null && response.code == 200) {
                            succeed = true;
                            // On success the room leaves the cache and its ids are prepended to
                            // the default room in their existing order; deleting a room holding
                            // [x, y] when the default room holds [z] leaves [x, y, z].
                            // onDevicesMove is then called with the default room, which may be
                            // null.
                            sRooms.remove(findInfo);
                            RoomBean defRoom = findDefRoom();
                            if (defRoom != null) {
                                defRoomId = defRoom.roomId;
                                moveDevicesCount = findInfo.deviceList.size();
                                defRoom.deviceList.addAll(0, findInfo.deviceList);
                            }
                            saveDataToFile();
                            DeviceManager.onDevicesMove(from, roomId, defRoom);
                        }
                        Log.i(TAG, "deleteRoom succeed=" + succeed);

                        boolean finalSucceed = succeed;
                        int finalMoveDevicesCount = moveDevicesCount;// 用于提交给主线程
                        final long finalDefRoomId = defRoomId;
                        runOnMain(v -> {
                            Log.i(TAG, "deleteRoom callback run on " + Thread.currentThread()
                                    + ", removed=" + finalSucceed + ", moveDevicesCount=" + finalMoveDevicesCount);
                            // This callback is called with 0 when the room was removed, otherwise
                            // with 5.
                            onOptResult.call(finalSucceed ? 0 : 5);

                            if (finalSucceed) {
                                // broadcast
                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(new Intent(ACTION_ROOM_LIST_CHANGED)
                                                .putExtra(EXTRA_OPT_FROM, from));
                                if (finalMoveDevicesCount > 0) {
                                    long[] array;
                                    // The default room is named only when its id is positive, so
                                    // the array is [deleted, default] or just [deleted]; no
                                    // devices-changed broadcast goes out when the deleted room
                                    // held no devices.
                                    if (finalDefRoomId > 0) {
                                        array = new long[]{roomId, finalDefRoomId};
                                    } else {
                                        array = new long[]{roomId};
                                    }
                                    LocalBroadcastManager.getInstance(getContext())
                                            .sendBroadcast(new Intent(ACTION_ROOM_DEVICES_CHANGED)
                                                    .putExtra(EXTRA_OPT_FROM, from)
                                                    .putExtra(EXTRA_ROOM_ID_ARRAY, array));
                                }
                            }
                        });
                    }, throwable -> {
                        Log.e(TAG, "deleteRoom error: " + throwable.getMessage());
                        // Transport failures map through errorCodeForException to 3, 4 or 5.
                        runOnMain(v -> onOptResult.call(errorCodeForException(throwable)));
                    });
        });
    }

    /**
     * Starts one deleteRoom per id at once and reports once, after the last result arrives. Each
     * deleteRoom result is delivered on the main thread, so both lists are touched only there. The
     * final code is 0 only when every id succeeded, otherwise 5 with the ids that did; ids [4, 7]
     * with 7 failing give (5, [4]). A null or empty list gives (1, null) at once on the caller's
     * thread.
     */
    public static void deleteRooms(String from, List<Long> roomIdList, Action2<Integer, List<Long>> callback) {
        if (roomIdList == null || roomIdList.size() <= 0) {
            callback.call(1, null);
            return;
        }

        List<Long> waitingIdList = new ArrayList<>(roomIdList);
        ArrayList<Long> successIds = new ArrayList<>();
        for (Long deleteRoomId : roomIdList) {
            long roomId = deleteRoomId;
            deleteRoom(from, roomId, code -> {
                // Removes by value, not index, hence Long.valueOf; with duplicate ids each result
                // removes one copy, so completion still waits for every call.
                waitingIdList.remove(Long.valueOf(roomId));
                if (code == 0) {
                    successIds.add(roomId);
                }
                if (waitingIdList.size() == 0) {// 全部完成
                    callback.call(successIds.size() == roomIdList.size() ? 0 : 5, successIds);
                }
            });
        }
    }

    /**
     * 重命名房间，成功后会触发DeviceManager.onRoomRename
     *
     * @param from     调用请求的from
     * @param roomId   房间id
     * @param oldName  房间原名称
     * @param toName   房间新名称
     * @param listener 结果
     */
    public static void renameRoom(String from, long roomId, String oldName, String toName, Action1<Integer> listener) {
        // Only on code 200 is the cached bean renamed, saved and DeviceManager.onRoomRename
        // called, all on the IOSingle scheduler before the main-thread callback; the request sends
        // the caller's oldName, not the cached name.
        runSingleThreaded(roomId, findInfo -> {
            if (findInfo == null) {
                Log.i(TAG, "renameRoom find info is null for: " + roomId);
                listener.call(1);
                return;
            }
            Log.i(TAG, "start renameRoom. roomId=" + roomId + ", name=" + findInfo.name + ", toName=" + toName);
            long begin = SystemClock.elapsedRealtime();
            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "renameRoom token is null");
                listener.call(2);
                return;
            }

            // The map step passes each response through unchanged.
            NetRequest.renameRoom(token, roomId, oldName, toName).map(response -> response)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> {
                        int code = response != null ? response.code : -1;
                        boolean succeed = code == 200;
                        Log.i(TAG, "renameRoom succeed=" + succeed + ", code=" + code + ", for roomId=" + roomId
                                + ", time=" + (SystemClock.elapsedRealtime() - begin));
                        if (succeed) {
                            findInfo.name = toName;
                            saveDataToFile();
                            DeviceManager.onRoomRename(from, roomId, toName);
                        }
                        runOnMain(v -> {
                            listener.call(succeed ? 0 : 5);

                            if (succeed) {
                                // Rename is the only path that sends ACTION_ROOM_INFO_CHANGED,
                                // carrying the single room id.
                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(new Intent(ACTION_ROOM_INFO_CHANGED)
                                                .putExtra(EXTRA_ROOM_ID, roomId)
                                                .putExtra(EXTRA_OPT_FROM, from));
                            }
                        });
                    }, error -> {
                        Log.e(TAG, "renameRoom: " + error.getMessage());
                        runOnMain(v -> listener.call(errorCodeForException(error)));
                    });
        });
    }

    public static void clearCache(String from) {
        // Empties the cache on the IOSingle scheduler by replacing the list, so anyone holding the
        // old list keeps its contents. The file is rewritten and LIST_CHANGED sent only when
        // something was cached; when nothing was cached the file is left untouched and
        // sHasReadData is not changed, so a later loadRoomList may still read it.
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(v -> {
            int oldSize = sRooms.size();
            sRooms = new ArrayList<>();
            if (oldSize > 0) {
                saveDataToFile();

                // broadcast
                runOnMain(integer -> LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent(ACTION_ROOM_LIST_CHANGED).putExtra(EXTRA_OPT_FROM, from)));
            }
        }, error -> Log.w(TAG, "clearCache: " + error.getMessage()));
    }

    public static void addRoom(String from, String roomName, Action2<Integer, RoomBean> callback) {
        // Looks the name up first and refuses a duplicate with code 1 and the existing bean, or
        // returns 2 when no token is saved; otherwise the request and the cache insert happen in
        // addRoomReal.
        runSingleThreaded(roomName, isExist -> {
            if (isExist != null) {// 不重复添加
                Log.w(TAG, "addRoom this room is exist: " + roomName);
                callback.call(1, isExist);
                return;
            }
            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "addRoom token is null");
                callback.call(2, isExist);
                return;
            }
            addRoomReal(from, token, roomName, callback);
        });
    }

    /**
     * Runs its checks on the caller's thread and reads sRooms directly, without loadRoomList, so
     * the size check compares against whatever is cached at that moment. A null token or a null
     * joined order string gives 2, and a newOrder whose length differs from the cache gives 1.
     */
    public static void reorderRooms(String from, List<Long> fromOrder, List<Long> newOrder, Action1<Integer> onOptResult) {
        String token = FlymeAccountManager.getSavedToken();
        String orderStr = ArrayUtil.toString(fromOrder, ",");
        String roomsString = ArrayUtil.toString(newOrder, ",");
        if (token == null || orderStr == null || roomsString == null) {
            Log.w(TAG, "reorderRooms param is invalid: fromOrderStr=" + orderStr
                    + ", toOrderStr=" + roomsString + ", token.length=" + (token != null ? token.length() : 0));
            onOptResult.call(2);
            return;
        }

        // 检查参数是否有效
        int size = sRooms.size();
        if (newOrder.size() != size) {
            Log.e(TAG, "reorderRooms size not match. order.size=" + newOrder.size() + ", data.size=" + size);
            onOptResult.call(1);
            return;
        }

        Log.i(TAG, "start reorderRooms from: " + orderStr + " ||| to: " + roomsString);
        long begin = SystemClock.elapsedRealtime();
        // The request takes the new order before the old one.
        NetRequest.reorderRoomList(token, roomsString, orderStr).map(response -> response)
                .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> {
                    // Rebuilds the cache in newOrder by moving matching beans out of a copy, so
                    // each bean is used at most once. Cache ids [1, 2, 3] with newOrder [3, 1, 2]
                    // give [3, 1, 2]; newOrder [3, 1, 9] finds only two beans, so the call fails
                    // even though the server answered 200.
                    List<RoomBean> findResult = new ArrayList<>(newOrder.size());// 新的数据
                    boolean succeed = response != null && response.code == 200;
                    if (succeed) {
                        List<RoomBean> copy = new ArrayList<>(sRooms);

                        // 看是否匹配，以ID为准
                        for (Long newId : newOrder) {
                            long newIdValue = newId;
                            for (int i = 0; i < copy.size(); i++) {
                                RoomBean info = copy.get(i);
                                if (newIdValue == info.roomId) {
                                    findResult.add(info);
                                    copy.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                    succeed = succeed && findResult.size() == newOrder.size();

                    Log.i(TAG, "reorderRooms done. succeed=" + succeed + ", time=" + (SystemClock.elapsedRealtime() - begin));
                    boolean finalSucceed = succeed;
                    if (finalSucceed) {
                        sRooms = findResult;
                        saveDataToFile();
                    }

                    // A successful reorder gives 0; otherwise a server code from 12000 up to but
                    // not including 12100 gives 6, and anything else, including a null response,
                    // gives 5.
                    int finalCode = 0;
                    if (!finalSucceed) {
                        if (response != null && response.code >= 12000 && response.code < 12100) {
                            finalCode = 6;
                        } else {
                            finalCode = 5;
                        }
                    }
                    int resultCode = finalCode; // 局部变量才能使用到lambda中
                    runOnMain(v -> {
                        onOptResult.call(resultCode);

                        if (finalSucceed) {
                            LocalBroadcastManager.getInstance(getContext())
                                    .sendBroadcast(new Intent(ACTION_ROOM_LIST_CHANGED).putExtra(EXTRA_OPT_FROM, from));
                        }
                    });
                }, error -> {
                    Log.e(TAG, "reorderRooms: " + error.getMessage());
                    runOnMain(v -> onOptResult.call(errorCodeForException(error)));
                });
    }

    /**
     * 重排房间中的设备
     *
     * @param from      调用请求的from
     * @param roomId    房间id
     * @param fromOrder 源顺序
     * @param toOrder   要求目标顺序
     * @param listener  结果
     */
    public static void reorderDevicesInRoom(String from, long roomId,
                                            ArrayList<String> fromOrder, ArrayList<String> toOrder, Action1<Integer> listener) {
        // Null or empty orders fail with 1 at once on the caller's thread, before any lookup.
        if (fromOrder == null || fromOrder.size() <= 0 || toOrder == null || toOrder.size() <= 0) {
            listener.call(1);
            return;
        }
        runSingleThreaded(roomId, findInfo -> {
            if (findInfo == null) {
                Log.e(TAG, "reorderDevicesInRoom room not found for: " + roomId);
                listener.call(1);
                return;
            }
            String toOrderStr = ArrayUtil.toString(toOrder, ",");
            String fromOrderStr = ArrayUtil.toString(fromOrder, ",");
            Log.i(TAG, "start reorderDevicesInRoom. roomId=" + roomId + ", toOrder=" + toOrderStr
                    + ", fromOrder=" + fromOrderStr + ", optFrom=" + from);
            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "reorderDevicesInRoom token is null");
                listener.call(2);
                return;
            }

            long begin = SystemClock.elapsedRealtime();
            // The server receives the cached room name together with both orders, target order
            // first.
            NetRequest.reorderDevicesInRoom(token, roomId, findInfo.name, toOrderStr, fromOrderStr)
                    .map(response -> response)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> {
                        boolean isSucceed = response != null && response.code == 200;
                        Log.i(TAG, "reorderDevicesInRoom done. succeed=" + isSucceed + ", code="
                                + (response != null ? response.code : -1)
                                + ", time=" + (SystemClock.elapsedRealtime() - begin));

                        if (isSucceed) {
                            // The caller's toOrder list object becomes the room's device list, so
                            // later edits the caller makes to that list show up in the cache
                            // without being saved.
                            findInfo.deviceList = toOrder;
                            saveDataToFile();
                        }
                        boolean finalIsSucceed = isSucceed;
                        runOnMain(v -> {
                            listener.call(finalIsSucceed ? 0 : 5);

                            if (finalIsSucceed) {
                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(new Intent(ACTION_ROOM_DEVICES_CHANGED)
                                                .putExtra(EXTRA_OPT_FROM, from)
                                                .putExtra(EXTRA_ROOM_ID_ARRAY, new long[]{roomId}));
                            }
                        });
                    }, error -> {
                        Log.e(TAG, "reorderDevicesInRoom: " + error.getMessage());
                        runOnMain(v -> listener.call(errorCodeForException(error)));
                    });
        });
    }

    /**
     * 将设备在服务器和本地都移到目标房间中，成功后设备会插入到目标房间队头
     *
     * @param from     调用请求的from
     * @param toOrder  设备id列表
     * @param toRoomId 目标房间id
     * @param listener 结果
     */
    public static void moveDevicesToRoom(String from, List<String> toOrder, long toRoomId, Action1<Integer> listener) {
        // Resolves the ids through DeviceManager first because the request sends DeviceInfo
        // objects, not bare ids; if none resolve it fails with 1 before touching rooms. The source
        // rooms are not looked up; on success every cached room drops the moved ids, the target
        // included, and the target then receives them at its head in the given order.
        DeviceManager.getDeviceInfoList(toOrder, deviceInfos -> {
            if (deviceInfos == null || deviceInfos.size() <= 0) {
                Log.e(TAG, "moveDevicesToRoom deviceInfos not found for: " + toOrder);
                listener.call(1);
                return;
            }
            // 查找目标房间
            runSingleThreaded(toRoomId, toRoomInfo -> {
                if (toRoomInfo == null) {
                    Log.e(TAG, "moveDevicesToRoom room not found for: " + toRoomId);
                    listener.call(1);
                    return;
                }
                Log.i(TAG, "start moveDevicesToRoom. deviceIds=" + toOrder + ", toRoomId=" + toRoomId
                        + ", toRoomName=" + toRoomInfo.name + ", optFrom=" + from);
                String token = FlymeAccountManager.getSavedToken();
                if (token == null || token.isEmpty()) {
                    Log.w(TAG, "moveDevicesToRoom token is null");
                    listener.call(2);
                    return;
                }

                long begin = SystemClock.elapsedRealtime();
                NetRequest.moveDevicesToRoom(token, deviceInfos, toRoomId, toRoomInfo.name)
                        .map(response -> response)
                        .subscribeOn(WorkerScheduler.IO.GET)
                        .observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(response -> {
                            // A null response is logged as code -1 and counts as failure.
                            int code = response != null ? response.code : -1;
                            boolean succeed = code == 200;

                            ArrayList<Long> changedRoomList = new ArrayList<>(); // 有变化的房间列表
                            Log.i(TAG, "moveDevicesToRoom done. succeed=" + succeed + ", code=" + code
                                    + ", time=" + (SystemClock.elapsedRealtime() - begin));

                            if (succeed) {// 先通知设备，后修改数据，需要源房间信息
                                DeviceManager.onDevicesMove(from, toOrder, toRoomInfo);
                                // 从所有房间中删除设备
                                for (RoomBean info : sRooms) {
                                    boolean changed = info.deviceList.removeAll(toOrder);
                                    if (changed) {
                                        changedRoomList.add(info.roomId);
                                    }
                                }
                                toRoomInfo.deviceList.addAll(0, toOrder);
                                changedRoomList.add(toRoomInfo.roomId);
                                saveDataToFile();
                            }
                            boolean finalIsSucceed = succeed;
                            runOnMain(v -> {
                                listener.call(finalIsSucceed ? 0 : 5);

                                if (finalIsSucceed) {
                                    LocalBroadcastManager.getInstance(getContext())
                                            .sendBroadcast(new Intent(ACTION_ROOM_DEVICES_CHANGED)
                                                    .putExtra(EXTRA_OPT_FROM, from)
                                                    .putExtra(EXTRA_ROOM_ID_ARRAY, ArrayUtil.toArray(changedRoomList)));
                                }
                            });
                        }, error -> {
                            Log.e(TAG, "moveDevicesToRoom: " + error.getMessage());
                            runOnMain(v -> listener.call(errorCodeForException(error)));
                        });
            });
        });
    }

    /**
     * 创建新名称的房间，并将设备移动到该房间
     *
     * @param from              调用请求的from
     * @param deviceId          设备id
     * @param roomBelongs       设备当前所在房间id
     * @param roomBelongCreated 要创建的房间
     * @param listener          创建和移动时的结果
     */
    public static void setDeviceToCreateRoom(String from, String deviceId, long roomBelongs,
                                             String roomBelongCreated, Action2<Integer, RoomBean> listener) {
        // Chains addRoom and setDeviceRoom; an existing name makes addRoom report 1, which is
        // passed on with a null bean, so this never moves a device into a room that already
        // existed.
        Log.i(TAG, "setDeviceToCreateRoom deviceId=" + deviceId + ", toCreateRoom=" + roomBelongCreated
                + ", fromRoomId=" + roomBelongs + ", optFrom=" + from);
        addRoom(from, roomBelongCreated, (code, roomBean) -> {
            if (code != 0 || roomBean == null) {// 不成功时，失败
                listener.call(code, null);
                return;
            }
            setDeviceRoom(from, deviceId, roomBelongs, roomBean.roomId, listener);
        });
    }

    /**
     * 创建新名称的房间，并将一批设备移动到该房间
     *
     * @param from      调用请求的from
     * @param deviceIds 设备id列表
     * @param roomName  要创建的房间
     * @param listener  结果
     */
    public static void batchSetDeviceToCreateRoom(String from, List<String> deviceIds, String roomName,
                                                  Action1<Integer> listener) {
        // Same chain as the single-device form but moves through moveDevicesToRoom, which strips
        // the ids from whichever rooms hold them instead of from a named source room.
        Log.i(TAG, "batchSetDeviceToCreateRoom deviceId=" + ArrayUtil.toString(deviceIds) + ", optFrom=" + from);
        addRoom(from, roomName, (code, roomBean) -> {
            if (code == 0 && roomBean != null) {
                moveDevicesToRoom(from, deviceIds, roomBean.roomId, listener);
            } else {
                listener.call(code);
            }
        });
    }

    /**
     * 移动设备所属房间
     *
     * @param keyFrom         调用请求的from
     * @param deviceId        设备id
     * @param fromRoomBelongs 从指定房间
     * @param toRoomBelongs   到指定房间
     * @param listener        结果
     */
    public static void setDeviceRoom(String keyFrom, String deviceId, long fromRoomBelongs,
                                     long toRoomBelongs, Action2<Integer, RoomBean> listener) {
        // Moves one device through moveDevicesRoomToRoom, then on success looks the target room up
        // again so the listener gets the bean as it is after the move, on the main thread.
        Log.i(TAG, "setDeviceRoom deviceId=" + deviceId
                + ", fromRoomId=" + fromRoomBelongs + ", toRoomId=" + toRoomBelongs
                + ", optFrom=" + keyFrom);
        //  移动设备
        moveDevicesRoomToRoom(keyFrom, ArrayUtil.asList(new String[]{deviceId}), fromRoomBelongs, toRoomBelongs, code -> {
            if (code != 0) {// 不成功时，失败
                listener.call(code, null);
                return;
            }
            runSingleThreaded(toRoomBelongs, tempInfo -> listener.call(code, tempInfo));
        });
    }

    /**
     * Builds a log string by appending id-name pairs each followed by a comma, then replacing the
     * last comma with the closing bracket; beans (1, A) and (2, B) give [1-A,2-B]. Null or empty
     * input returns null.
     */
    public static String stringOfRoomList(List<RoomBean> devicePair) {
        if (devicePair != null && devicePair.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (RoomBean info : devicePair) {
                sb.append(info.roomId).append("-").append(info.name).append(",");
            }
            sb.replace(sb.length() - 1, sb.length(), "]");
            return sb.toString();
        }
        return null;
    }

    /**
     * Replaces the cache with the server's room list when the server answers 200 and the list
     * differs from what is cached. The callback gets true with the parsed list whenever the
     * request completes, even for a non-200 code, and false with null for a missing token or a
     * transport error; a null callback is accepted.
     */
    public static void fetchAllRooms(Action2<Boolean, List<RoomBean>> callback) {
        Log.i(TAG, "start fetchAllRooms");
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "fetchAllRooms token is null");
            if (callback != null) {
                callback.call(false, null);
            }
            return;
        }

        long begin = SystemClock.elapsedRealtime();
        // True here means a change was detected; it starts false and is only ever set to true.
        AtomicBoolean noDataChanged = new AtomicBoolean(false);

        NetRequest.fetchAllRooms(token).map(response -> response)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> {
                    // 顺序为此处response的顺序
                    AllRoomsBean data = response != null ? (AllRoomsBean) response.typedValue : null;
                    int code = response != null ? response.code : -1;

                    ArrayList<AllRoomsBean.Room> rooms = new ArrayList<>();
                    if (data != null && data.order != null && data.rooms != null) {
                        // The order string is parsed to ids with duplicates removed, then each id
                        // picks its room from data.rooms, so rooms missing from the order are
                        // dropped; order 3,1,2 with rooms 1, 2, 3 and 5 yields rooms 3, 1, 2. Only
                        // when the parsed order is null or empty are all rooms kept in server
                        // order.
                        long[] roomOrder = ArrayUtil.removeDuplicate(ArrayUtil.parseToLongArray(data.order.room, ","));
                        if (roomOrder != null && roomOrder.length > 0) {
                            for (long roomNewOrder : roomOrder) {
                                for (AllRoomsBean.Room tempRoom : data.rooms) {
                                    if (tempRoom.roomId == roomNewOrder) {
                                        rooms.add(tempRoom);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // 如果没有顺序，按照所有房间一次增加
                            if (data.rooms.size() > 0) {
                                rooms.addAll(data.rooms);
                            }
                        }
                    }

                    // 房间列表中def房间固定在末尾，只要不是末尾，将其移动到末尾
                    int defaultRoomIndex = -1;
                    // Searches from the end for a room whose def is 1 and moves it last. With
                    // [A(def), B, C] the index is 0 and the end is 2; removing index 0 leaves [B,
                    // C], and inserting at 2 appends A, giving [B, C, A].
                    for (int i = rooms.size() - 1; i >= 0; i--) {
                        if (rooms.get(i).def == 1) {// 默认房间固定在最后面
                            defaultRoomIndex = i;
                            break;
                        }
                    }
                    int endIndex = rooms.size() - 1;
                    if (defaultRoomIndex >= 0 && endIndex > 0 && defaultRoomIndex != endIndex) {
                        Log.i(TAG, "fetchAllRooms Move def room to tail");
                        rooms.add(endIndex, rooms.remove(defaultRoomIndex));
                    }

                    List<RoomBean> findResult = new ArrayList<>();
                    // Reads the cache directly without loadRoomList; when the file has never been
                    // read, the comparison is against an empty list and every room counts as new.
                    List<RoomBean> copy = sRooms;
                    int oldSize = copy.size();

                    if (rooms.size() > 0) {
                        for (AllRoomsBean.Room tempRoom : rooms) {
                            // 检查是否改变了
                            RoomBean info = new RoomBean();

                            // lastModifyAt stays -1 for rooms not in the cache; the local checked
                            // flag is the only field carried over from the old bean, and
                            // everything else comes from the server.
                            long lastModifyAt = -1;
                            for (RoomBean temp : copy) {
                                if (tempRoom.roomId == temp.roomId) {
                                    info.checked = temp.checked;
                                    lastModifyAt = temp.lastModifyAt;
                                    break;
                                }
                            }

                            info.lastModifyAt = tempRoom.lastModifyAt;
                            info.roomId = tempRoom.roomId;
                            info.name = tempRoom.name;
                            info.def = tempRoom.def;
                            // Device ids come from the room's comma-separated orders string, with
                            // duplicates removed and first appearances kept in order.
                            info.deviceList = ArrayUtil.parseToStringList(tempRoom.orders, ",")
                                    .stream().distinct().collect(Collectors.toList());// 去除重复

                            // A room counts as changed when it is new or its server lastModifyAt
                            // differs from the cached one; the count check below also catches
                            // removed rooms when every remaining room is unchanged.
                            if (lastModifyAt == -1 ||// 没设置过时间，新的
                                    lastModifyAt != info.lastModifyAt) {
                                noDataChanged.set(true);
                            }

                            findResult.add(info);
                        }
                    }
                    // 在这里进行长度改变对比
                    if (oldSize != findResult.size()) {
                        noDataChanged.set(true);
                    }
                    // 如果服务器返回错误码，则不进行更新
                    boolean needUpdate = code == 200 && noDataChanged.get();// 广播只在需要更新数据时发送，通知Ui刷新
                    Log.i(TAG, "fetchAllRooms done."
                            + " time=" + (SystemClock.elapsedRealtime() - begin)
                            + ", code=" + code
                            + ", changed=" + noDataChanged.get()
                            + ", needUpdate=" + needUpdate
                            + ", needBroadcast=" + needUpdate
                            + ", result=" + findResult.size()
                            + ", oldSize=" + oldSize
                    );
                    // When nothing changed, the existing beans stay in the cache, so their
                    // identity and any in-place edits survive; the callback still receives the
                    // freshly built list.
                    if (needUpdate) {
                        sRooms = findResult;
                        saveDataToFile();
                    }

                    // The callback gets its own copy, so it does not share a list with sRooms when
                    // findResult has just become the cache.
                    List<RoomBean> finalFindResult = new ArrayList<>(findResult);
                    boolean finalNeedUpdate = needUpdate;
                    runOnMain(v -> {
                        if (callback != null) {
                            callback.call(true, finalFindResult);
                        }
                        // This broadcast carries no EXTRA_OPT_FROM because fetchAllRooms takes no
                        // caller tag.
                        if (finalNeedUpdate) {
                            Intent intent = new Intent(ACTION_ROOM_LIST_CHANGED);
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        }
                    });
                }, error -> {
                    Log.e(TAG, "fetchAllRooms: " + error.getMessage());
                    runOnMain(v -> {
                        if (callback != null) {
                            callback.call(false, null);
                        }
                    });
                });
    }

    public static void getAllRoomExcludeDefault(Action1<List<RoomBean>> callback) {
        // Gets a copy of the cache without the last room whose def is 1, while getAllRooms gets a
        // full copy; both lists are new but hold the cached bean objects.
        runListThreaded(false, findResult -> {
            Log.i(TAG, "getAllRoomExcludeDefault size=" + findResult.size());
            callback.call(findResult);
        });
    }

    public static void getAllRooms(Action1<List<RoomBean>> callback) {
        runListThreaded(true, findResult -> {
            Log.i(TAG, "getAllRooms size=" + findResult.size());
            callback.call(findResult);
        });
    }

    /**
     * 将一批设备从源房间移动到目标房间
     *
     * @param from       调用请求的from
     * @param toOrder    设备id，要求必须是一批
     * @param fromRoomId 从该房间id
     * @param toRoomId   到该房间id
     * @param listener   结果
     */
    public static void moveDevicesRoomToRoom(String from, List<String> toOrder,
                                             long fromRoomId, long toRoomId, Action1<Integer> listener) {
        // Looks up the source and then, inside that callback, the target, so both results are
        // known before either is checked; a null or empty id list fails with 1 on the caller's
        // thread.
        if (toOrder == null || toOrder.size() <= 0) {
            listener.call(1);
            return;
        }
        runSingleThreaded(fromRoomId, fromRoomInfo -> runSingleThreaded(toRoomId, toRoomInfo -> {
            if (fromRoomInfo == null || toRoomInfo == null) {
                Log.w(TAG, "moveDevicesToRoom fromRoom to toRoom not found. from=" + fromRoomInfo
                        + ", to=" + toRoomInfo);
                listener.call(1);
                return;
            }
            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "moveDevicesRoomToRoom token is null");
                listener.call(2);
                return;
            }
            String orders = ArrayUtil.toString(toOrder, ",");
            long begin = SystemClock.elapsedRealtime();
            Log.i(TAG, "start moveDevicesToRoom. deviceIds=" + orders + ", from=" + fromRoomId + ", to=" + toRoomId
                    + ", optFrom=" + from);
            // The request carries the ids joined with commas plus both room names and ids.
            NetRequest.moveDevicesToRoom(token, orders, fromRoomInfo.name, fromRoomId, toRoomInfo.name, toRoomId)
                    .map(response -> response)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> {
                        boolean succeed = response != null && response.code == 200;
                        Log.i(TAG, "moveDevicesToRoom end. succeed=" + succeed + ", time=" + (SystemClock.elapsedRealtime() - begin));

                        // On success the ids leave the source room only and are prepended to the
                        // target before DeviceManager is told; other rooms holding the same ids
                        // are left as they are.
                        if (succeed) {
                            fromRoomInfo.deviceList.removeAll(toOrder);
                            toRoomInfo.deviceList.addAll(0, toOrder);
                            saveDataToFile();

                            DeviceManager.onDevicesMove(from, toOrder, toRoomInfo);
                        }
                        boolean finalSucceed = succeed;
                        runOnMain(o -> {
                            listener.call(finalSucceed ? 0 : 5);

                            if (finalSucceed) {
                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(new Intent(ACTION_ROOM_DEVICES_CHANGED)
                                                .putExtra(EXTRA_OPT_FROM, from)
                                                .putExtra(EXTRA_ROOM_ID_ARRAY, new long[]{fromRoomId, toRoomId}));
                            }
                        });
                    }, error -> {
                        Log.e(TAG, "moveDevicesToRoom: " + error.getMessage());
                        runOnMain(v -> listener.call(errorCodeForException(error)));
                    });
        }));
    }

    /**
     * Loads the cache and computes suggestions on the IOSingle scheduler rather than the single
     * lookup scheduler, then delivers both on the main thread. The room list is a copy; errors are
     * only logged and the callback is then not called.
     */
    public static void getMyRoomsAndSuggestRooms(int suggestCount,
                                                 Action2<List<RoomBean>, List<String>> callback) {
        long begin = SystemClock.elapsedRealtime();
        int param = 0;
        Observable.just(param).map(p -> {
            List<RoomBean> allRooms = new ArrayList<>(loadRoomList());
            return new Pair<>(allRooms, getSuggestRooms(allRooms, suggestCount));
        }).subscribeOn(WorkerScheduler.IOSingle.GET).observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(pair -> {
                    Log.i(TAG, "getMyRoomsAndSuggestRooms done. time=" + (SystemClock.elapsedRealtime() - begin));
                    callback.call(pair.first, pair.second);
                }, error -> Log.e(TAG, "", error));
    }

    /**
     * Success needs code 200, a nonzero returned id and no cached room with that id; the new bean
     * gets only the id and name, with other fields left at their RoomBean defaults.
     */
    private static void addRoomReal(String from, String token, String roomName,
                                    Action2<Integer, RoomBean> callback) {
        Log.i(TAG, "start addRoomReal. name=" + roomName + ", optFrom=" + from);
        long begin = SystemClock.elapsedRealtime();
        NetRequest.addRoom(token, roomName).map(response -> response)
                .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> {
                    int code = response != null ? response.code : -1;
                    // A null response falls back to id 0, which then fails the success test.
                    long roomId = response != null ? response.value : 0;
                    boolean succeed = code == 200 && roomId != 0L && findRoom(roomId) == null;
                    Log.i(TAG, "addRoomReal done."
                            + " succeed=" + succeed
                            + ", time=" + (SystemClock.elapsedRealtime() - begin)
                            + ", roomId=" + roomId
                    );

                    RoomBean findInfo = null;
                    boolean finalSucceed = succeed;
                    if (finalSucceed) {
                        findInfo = new RoomBean();
                        findInfo.roomId = roomId;
                        findInfo.name = roomName;

                        // 房间列表中def房间固定在末尾
                        List<RoomBean> rooms = sRooms;
                        // 有def则放在他前一个，否则放在末尾
                        if (rooms.size() >= 1 && rooms.get(rooms.size() - 1).def == 1) {
                            rooms.add(rooms.size() - 1, findInfo);
                        } else {
                            rooms.add(findInfo);
                        }
                        saveDataToFile();
                    }

                    RoomBean finalFindInfo = findInfo;
                    runOnMain(v -> {
                        Log.i(TAG, "addDevice callback run on " + Thread.currentThread());
                        callback.call(finalSucceed ? 0 : 5, finalFindInfo);

                        if (finalSucceed) {
                            LocalBroadcastManager.getInstance(getContext())
                                    .sendBroadcast(new Intent(ACTION_ROOM_LIST_CHANGED).putExtra(EXTRA_OPT_FROM, from));
                        }
                    });
                }, error -> {
                    Log.e(TAG, "addRoomReal: " + error.getMessage());
                    runOnMain(v -> callback.call(errorCodeForException(error), null));
                });
    }

    // 根据异常错误，返回自定义code
    private static int errorCodeForException(Throwable error) {
        // Maps a failure to 3 for an HTTP 401 response, 4 for any other HTTP error or any
        // IOException, and 5 otherwise; the 401 check runs first because an HttpException would
        // also count as a network error.
        boolean serverNoAuth = false;
        if (error instanceof HttpException) {// retrofit错误，包括服务器返回的错误
            serverNoAuth = ((HttpException) error).response() != null
                    && ((HttpException) error).response().code() == 401;// 未登录
        }
        if (serverNoAuth) {
            return 3;
        }

        // 网络超时也是IOException的异常
        boolean isNetwork = (error instanceof IOException) || (error instanceof HttpException);
        return isNetwork ? 4 : 5;
    }

    @NonNull
    private static List<String> getSuggestRooms(List<RoomBean> allRooms, int suggestCount) {
        // Candidates come from the stored suggest_rooms list, with the built-in names passed as
        // the default. Names already used by a room are skipped and the first suggestCount unused
        // names are returned in order. If fewer unused names exist the result is empty, not
        // partial: 11 candidates, 10 in use and suggestCount 2 give []. A suggestCount of 0 or
        // less returns just the first unused name.
        List<String> allSuggestRooms = SharedUtil.getStringList("suggest_rooms",
                ArrayUtil.asList(new String[]{"客厅", "主卧", "厨房", "卫生间", "书房", "次卧", "厕所", "阳台", "儿童房", "餐厅", "电脑房"}));
        Log.i(TAG, "allSuggestRooms: " + allSuggestRooms);
        List<String> suggestRooms = new ArrayList<>();
        for (String tempss : allSuggestRooms) {
            boolean exist = false;
            for (RoomBean room : allRooms) {// 剔除已有的名称
                if (tempss.equals(room.name)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                suggestRooms.add(tempss);
                if (suggestRooms.size() >= suggestCount) {
                    return suggestRooms;
                }
            }
        }
        return new ArrayList<>();
    }

    // 不可在主线程调用
    private static void doSaveDataToFile() {
        // Serialises whatever list sRooms refers to when it starts; a later replacement of sRooms
        // is picked up by the next save, not this one. Any exception from JSON or file writing is
        // only logged.
        try {
            long begin = SystemClock.elapsedRealtime();
            List<RoomBean> writeData = sRooms;
            int writeSize = writeData.size();
            String dataStr = GSON.toJson(writeData);
            boolean succeed = FileUtil.writeFile(getStorageFile(), dataStr);
            Log.i(TAG, "write " + writeSize + " rooms time=" + (SystemClock.elapsedRealtime() - begin)
                    + ", result=" + succeed);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage() + "");
        }
    }

    // 尽量在子线程调用，保证数据尽量最新
    private static void saveDataToFile() {
        // On the main looper the write is posted to the IOSingle scheduler; on any other thread it
        // runs synchronously, so callers already on IOSingle finish writing before their own
        // main-thread callback is posted.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(i -> doSaveDataToFile(), error -> Log.i(TAG, "", error));
        } else {
            doSaveDataToFile();
        }
    }

    private static String getStorageFile() {
        // Reads and writes share this path inside the app's private files directory.
        return getContext().getFilesDir() + "/rooms.txt";
    }

    private static Context getContext() {
        return SmartHomeApp.getApp();
    }

    private static List<RoomBean> loadRoomList() {
        // A non-empty cache counts as loaded even before the file is read, so a fetch that fills
        // sRooms first keeps the file from being read at all.
        if (sHasReadData || sRooms.size() > 0) {// 已读取
            return sRooms;
        }
        readDataFromFile();
        return sRooms;
    }

    /**
     * A missing file or bad JSON is logged and treated as no data, giving an empty cache;
     * sHasReadData is set either way, so the file is not read again.
     */
    private static void readDataFromFile() {
        try {
            long begin = SystemClock.elapsedRealtime();
            List<RoomBean> readData = null;
            try {
                String roomStr = FileUtil.read(new File(getStorageFile()));
                readData = GSON.fromJson(roomStr, new TypeToken<List<RoomBean>>() {
                }.getType());
            } catch (Exception e) {
                Log.w(TAG, "readDataFromFile parse: " + e);
            }
            Log.i(TAG, "read " + (readData != null ? readData.size() : 0) + " rooms"
                    + " time=" + (SystemClock.elapsedRealtime() - begin));
            // The parsed list is copied into a new ArrayList so the in-place inserts and removals
            // made elsewhere work on it.
            List<RoomBean> initData = readData != null ? new ArrayList<>(readData) : new ArrayList<>();
            sHasReadData = true;
            sRooms = initData;
        } catch (Exception e) {
            Log.i(TAG, "readDataFromFile: " + e);
        }
    }

    /**
     * Treats any nonzero def as the default room and returns the first one in list order, whereas
     * the other default-room checks test def == 1 and look at the end of the list.
     */
    private static RoomBean findDefRoom() {
        List<RoomBean> orderedList = sRooms;
        for (RoomBean info : orderedList) {
            if (info.def != 0) {// 默认房间
                return info;
            }
        }
        return null;
    }

    /**
     * Linear scan by id over the current list; addRoomReal also uses it to reject ids already
     * cached.
     */
    private static RoomBean findRoom(long id) {
        List<RoomBean> orderedList = sRooms;
        for (RoomBean info : orderedList) {
            if (info.roomId == id) {
                return info;
            }
        }
        return null;
    }

    private static RoomBean findRoom(String name) {
        List<RoomBean> orderedList = sRooms;
        for (RoomBean info : orderedList) {
            if (name != null && name.equals(info.name)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Posts the action to the main thread with a dummy value of 0; exceptions thrown by the action
     * are logged rather than rethrown.
     */
    private static void runOnMain(Action1<Integer> onMain) {
        int success = 0;
        Observable.just(success).observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(onMain, error -> Log.e(TAG, "runOnMain: " + error.getMessage()));
    }

    /**
     * Loads the cache if needed and finds the room on the single scheduler, then calls onRun on
     * the main thread with the cached bean or with null, which RxJava 1 lets through. Lookups made
     * through this method and its variants all run on that one scheduler.
     */
    private static void runSingleThreaded(long roomId, Action1<RoomBean> onRun) {
        int success = 0;
        Observable.just(success)
                .map(ok -> {
                    loadRoomList();
                    return findRoom(roomId);
                })
                .subscribeOn(WorkerScheduler.Single.GET).observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(onRun, error -> Log.e(TAG, "runSingleThreaded: " + error.getMessage()));
    }

    /**
     * Same as the id form but matches by name through findRoom(String).
     */
    private static void runSingleThreaded(String name, Action1<RoomBean> onRun) {
        int success = 0;
        Observable.just(success)
                .map(ok -> {
                    loadRoomList();
                    return findRoom(name);
                }).subscribeOn(WorkerScheduler.Single.GET).observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(onRun, error -> Log.e(TAG, "runSingleThreaded: " + error.getMessage()));
    }

    private static void runListThreaded(boolean withDefault, Action1<List<RoomBean>> onRun) {
        int success = 0;
        Observable.just(success)
                .<List<RoomBean>>map(ok -> {
                    List<RoomBean> currentData = loadRoomList();
                    if (withDefault) {
                        return new ArrayList<>(currentData);
                    }
                    List<RoomBean> copy = new ArrayList<>(currentData);
                    // Removes only the last room whose def is 1, searched from the end; other
                    // rooms with a nonzero def stay in the list.
                    for (int i = copy.size() - 1; i >= 0; i--) {// 默认房间固定在最后面
                        if (copy.get(i).def == 1) {
                            copy.remove(i);
                            break;
                        }
                    }
                    return copy;
                }).subscribeOn(WorkerScheduler.Single.GET).observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(onRun, error -> Log.e(TAG, "runListThreaded: " + error.getMessage()));
    }

    /**
     * Default-room variant of the lookup, handing onRun the first room with a nonzero def or null.
     */
    private static void runDefRoomSingleThreaded(Action1<RoomBean> onRun) {
        int success = 0;
        Observable.just(success)
                .map(ok -> {
                    loadRoomList();
                    return findDefRoom();
                })
                .subscribeOn(WorkerScheduler.Single.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(onRun, error -> Log.e(TAG, "runSingleThreaded: " + error.getMessage()));
    }
}
