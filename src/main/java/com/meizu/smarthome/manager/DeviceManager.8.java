package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotDeviceStatusBean;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.FileUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Func2;

@SuppressLint("LogNotTimber")
public class DeviceManager {

    public static class AddOrUpdateFlag {
        public boolean newAdded;
        public boolean updateAdded;

        public AddOrUpdateFlag(boolean newAdded, boolean updateAdded) {
            this.newAdded = newAdded;
            this.updateAdded = updateAdded;
        }
    }

    public static class AddMeshGroupResult {
        /**
         * Defaults to no add and no update, with an empty id list, so a result left unfilled still
         * reads as "nothing changed".
         */
        public AddOrUpdateFlag addOrUpdateFlag = new AddOrUpdateFlag(false, false);
        public List<String> deviceIds = new ArrayList<>();
        public long roomId;
        public String roomName;
    }

    public static final Gson GSON = new Gson();

    private static List<DeviceInfo> sDevices;
    /**
     * Guards sDevices and the count during file reads, file writes and cache resets.
     */
    private static final ReentrantLock sCacheLock = new ReentrantLock();
    private static boolean sHasReadData;

    /**
     * Mirrors the size of sDevices and is updated only through resetDevicesCache.
     */
    private static AtomicInteger sDevicesCountFromCache = new AtomicInteger(0);

    /**
     * Maps an IoT error code to the toast error type shown to the user.
     */
    public static int convertIotErrorCode(String iotErrorCode) {
        // Null and any unlisted code both map to the generic type 5.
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

    private static DeviceStatus transformDeviceStatus(IotDeviceStatusBean iotStatus, DeviceConfigBean config, @Nullable DeviceModel model) {
        // A null model is handled as LIGHT, which falls through to the generic DeviceStatus.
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
        // Edits the cached DeviceInfo objects in place and then persists the whole list; if no
        // device matches, nothing is saved or notified.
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
            // The ids are copied into an array, which the main-thread lambda captures.
            String[] changedIdArray = new String[changedIds.size()];
            changedIds.toArray(changedIdArray);
            runOnMain(integer -> _lambda$onRoomRename$14(changedIdArray, logTag, integer));
        }
    }

    @WorkerThread
    static void onDevicesMove(String logTag, long roomId, RoomBean targetRoom) {
        List<DeviceInfo> deviceList = loadDeviceList();
        List<String> movedIds = new ArrayList<>();
        int count = 0;
        boolean deletedAny = false;
        // Walks backwards so that remove(i) does not shift an unvisited entry into index i and
        // skip it.
        for (int i = deviceList.size() - 1; i >= 0; i--) {
            DeviceInfo info = deviceList.get(i);
            if (info.roomId == roomId) {
                if (targetRoom != null) {
                    info.roomId = targetRoom.roomId;
                    info.room = targetRoom.name;
                    movedIds.add(info.deviceId);
                } else {
                    // A null target room deletes every device of the old room instead of moving
                    // it, so one call either moves all matches or deletes all of them, never both.
                    deviceList.remove(i);
                    Log.e("SM_DeviceManager", "onDevicesMove to null Room. Delete this device");
                    deletedAny = true;
                }
                // Counts deleted and moved devices alike, so the file is saved in both cases.
                count++;
            }
        }
        if (count > 0) {
            Log.i("SM_DeviceManager", "onDevicesMove Update " + count + " devices");
            saveDataToFile();
            // Deletion and moving are exclusive within one call, so only one of the two
            // main-thread notifications fires; the deletion one carries no ids.
            if (deletedAny) {
                runOnMain(integer -> _lambda$onDevicesMove$17(logTag, integer));
            } else if (movedIds.size() > 0) {
                String[] movedIdArray = new String[movedIds.size()];
                movedIds.toArray(movedIdArray);
                runOnMain(integer -> _lambda$onDevicesMove$18(movedIdArray, logTag, integer));
            }
        }
    }

    private static void readDataFromFile() {
        try {
            sCacheLock.lock();
            LogUtil.i("SM_DeviceManager", "readDataFromFile, cur thread: " + Thread.currentThread().getName());
            long startTime = SystemClock.elapsedRealtime();
            List<DeviceInfo> devices = null;
            try {
                String json = FileUtil.read(new File(getStorageFile()));
                devices = GSON.fromJson(json, new TypeToken<List<DeviceInfo>>() {}.getType());
                // A null parse result fails here and lands in the catch below, leaving devices
                // null just like an unreadable file.
                devices.forEach(info -> _lambda$readDataFromFile$2(info));
            } catch (Exception e) {
                LogUtil.w("SM_DeviceManager", "readDataFromFile parse error: " + e.getMessage());
            }
            LogUtil.i("SM_DeviceManager",
                    "read " + (devices != null ? devices.size() : 0) + " devices time="
                    + (SystemClock.elapsedRealtime() - startTime));
            // Hands the cache its own mutable ArrayList, and an empty one when reading or parsing
            // failed, so sDevices is never left null by this method.
            List<DeviceInfo> copy = devices != null ? new ArrayList<>(devices) : new ArrayList<>();
            // Marked as read even when the file was missing or could not be parsed.
            sHasReadData = true;
            // The lock is reentrant, so this nested lock on the same thread does not deadlock.
            resetDevicesCache(copy);
        } catch (Exception e) {
            LogUtil.e("SM_DeviceManager", "readDataFromFile error: " + e.getMessage());
        } finally {
            sCacheLock.unlock();
        }
    }

    /**
     * Stores the given list itself as the cache, with no copy, so later edits to that list change
     * the cache. The count is updated under the same lock so both stay consistent.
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

    public static void saveDataToFile() {
        try {
            sCacheLock.lock();
            LogUtil.i("SM_DeviceManager", "saveDataToFile, cur thread: " + Thread.currentThread().getName());
            long startTime = SystemClock.elapsedRealtime();
            List<DeviceInfo> devices = sDevices;
            // If the cache was never set this throws, the catch logs it and nothing is written.
            int size = devices.size();
            // Re-sets the cache with the same list only to refresh the cached count after in-place
            // edits such as the removals in onDevicesMove.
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

    public static void runOnMain(Action1<Integer> next) {
        // The emitted value is always 0; it only carries the switch to the main thread. Errors go
        // to a separate handler instead of reaching next.
        Observable.just(0)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(next, e -> _lambda$runOnMain$12(e));
    }

    /**
     * delay is in milliseconds, and next runs on the main thread once the timer fires.
     */
    public static void runOnMainDelayed(int delay, Action1<Long> next) {
        Observable.timer(delay, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(next, e -> _lambda$runOnMainDelayed$13(e));
    }

    /**
     * 在单个工作线程中运行
     * @param deviceId 设备 ID
     * @param next 后续函数
     */
    public static void runSingleThreaded(String deviceId, Action1<DeviceInfo> next) {
        // The device lookup runs on the single worker scheduler, so lookups from all run*Threaded
        // helpers run one after another. next then runs on the main thread.
        Observable.just(0)
                .map(integer -> _lambda$runSingleThreaded$7(deviceId, integer))
                .subscribeOn(WorkerScheduler.Single.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(next, e -> _lambda$runSingleThreaded$8(e));
    }

    /**
     * 在单个工作线程中运行
     * @param next 后续函数
     */
    private static void runAllThreaded(Action1<List<DeviceInfo>> next) {
        Observable.just(0)
                .map(integer -> _lambda$runAllThreaded$3(integer))
                .subscribeOn(WorkerScheduler.Single.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(next, e -> _lambda$runAllThreaded$4(e));
    }

    /**
     * 在单个工作线程中运行
     * @param deviceIds 设备id列表
     * @param next 后续函数
     */
    private static void runMultiThreaded(List<String> deviceIds, Action1<List<DeviceInfo>> next) {
        Observable.just(0)
                .map(integer -> _lambda$runMultiThreaded$5(deviceIds, integer))
                .subscribeOn(WorkerScheduler.Single.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(next, e -> _lambda$runMultiThreaded$6(e));
    }

    /**
     * 在单个工作线程中运行
     * @param deviceId 设备 ID
     * @param next 后续函数
     */
    public static void runSingleAndAllThreaded(String deviceId, Action2<DeviceInfo, List<DeviceInfo>> next) {
        // Both the single device and the full list are produced in one worker step and handed to
        // next together on the main thread.
        Observable.just(0)
                .map(integer -> _lambda$runSingleAndAllThreaded$9(deviceId, integer))
                .subscribeOn(WorkerScheduler.Single.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(results -> _lambda$runSingleAndAllThreaded$10(next, results),
                        e -> _lambda$runSingleAndAllThreaded$11(e));
    }

    public static void refreshAddressState(String deviceId, @Nullable Action1<Integer> callback) {
        refreshStateByType(deviceId, "6", callback);
    }

    public static void refreshState(String deviceId, @Nullable Action1<Integer> callback) {
        refreshStateByType(deviceId, "2", callback);
    }

    /**
     * type is passed through unchanged; refreshAddressState uses "6" and refreshState uses "2".
     * Without a token the optional callback receives 2 and no work is scheduled.
     */
    private static void refreshStateByType(String deviceId, String type, @Nullable Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> _lambda$refreshStateByType$167(deviceId, callback, token, type, info));
            return;
        }
        Log.w("SM_DeviceManager", "refresh token is null");
        if (callback != null) {
            callback.call(2);
        }
    }

    /**
     * callback must not be null, because every path calls it. Code 1 means invalid input and code
     * 2 means no saved token.
     */
    public static void reorderDevices(String logTag, List<String> fromOrder, List<String> toOrder, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            String fromOrderStr = ArrayUtil.toString(fromOrder, ",");
            String toOrderStr = ArrayUtil.toString(toOrder, ",");
            // A null joined string counts as invalid input and is reported with code 1 below.
            if (fromOrderStr != null && toOrderStr != null) {
                // The cached list is read here without taking sCacheLock.
                int size = sDevices.size();
                // The new order must name exactly as many devices as the cache holds; otherwise
                // the call fails locally with code 1 before any request is sent.
                if (toOrder.size() != size) {
                    Log.e("SM_DeviceManager",
                            "reorderDevices size not match. order.size=" + toOrder.size() + ", data.size=" + size);
                    callback.call(1);
                    return;
                }
                Log.i("SM_DeviceManager", "start reorderDevices from: " + fromOrderStr + " ||| to: " + toOrderStr);
                // The target order is passed before the original order.
                NetRequest.reorderDeviceList(token, toOrderStr, fromOrderStr)
                        .map(result -> _lambda$reorderDevices$55(result))
                        .subscribeOn(WorkerScheduler.IO.GET)
                        .observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(result -> _lambda$reorderDevices$57(toOrder, callback, logTag, result),
                                e -> _lambda$reorderDevices$59(callback, e));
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

    public static void resetDeviceTemperatureGear(String logTag, String deviceId, int gear, boolean enable, Action1<Integer> callback) {
        runSingleThreaded(deviceId, info -> _lambda$resetDeviceTemperatureGear$150(deviceId, callback, gear, logTag, enable, info));
    }

    public static void setDeviceBeepSwitch(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> _lambda$setDeviceBeepSwitch$134(deviceId, callback, on, token, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceBeepSwitch token is null");
        callback.call(2);
    }

    public static void setDeviceFadeState(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> _lambda$setDeviceFadeState$109(deviceId, callback, on, token, logTag, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceFadeState token is null");
        callback.call(2);
    }

    public static void setDeviceGearAndTemperature(String logTag, String deviceId, int gear, int temperature, boolean enable,
                                                   Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId,
                    info -> _lambda$setDeviceGearAndTemperature$144(deviceId, callback, gear, temperature, token, enable, logTag, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceGearAndTemperature token is null");
        callback.call(2);
    }

    public static void setDeviceIrSwitch(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> _lambda$setDeviceIrSwitch$114(deviceId, callback, on, token, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceIrSwitch token is null");
        callback.call(2);
    }

    public static void setDeviceLdrAutoSwitch(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> _lambda$setDeviceLdrAutoSwitch$124(deviceId, callback, on, token, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceLdrAutoSwitch token is null");
        callback.call(2);
    }

    public static void setDeviceName(String logTag, String deviceId, String name, Action1<Integer> callback) {
        // No token check here, unlike most setters; any token handling happens inside the
        // scheduled step.
        runSingleThreaded(deviceId, info -> _lambda$setDeviceName$65(deviceId, callback, name, logTag, info));
    }

    /**
     * from is used as the log prefix. Both callbacks are optional, and without a token only
     * callbackOnError is called, with 2.
     */
    public static <T extends DeviceStatus> void setDeviceRawState(String logTag, String from, String deviceId,
                                                                  @NonNull Func2<DeviceInfo, T, String> getStateStr,
                                                                  @Nullable Action1<T> callbackOnSuccess,
                                                                  @Nullable Action1<Integer> callbackOnError) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId,
                    info -> _lambda$setDeviceRawState$98(from, deviceId, callbackOnError, getStateStr, token, callbackOnSuccess, logTag, info));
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
            runSingleThreaded(deviceId, info -> _lambda$setDeviceSeatSwitch$129(deviceId, callback, on, token, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceSeatSwitch token is null");
        callback.call(2);
    }

    /**
     * No token check here either; the optional callback is passed on as is.
     */
    public static void setDeviceSwitchStatus(String logTag, String deviceId, boolean on, @Nullable Action1<Integer> callback) {
        runSingleThreaded(deviceId, info -> _lambda$setDeviceSwitchStatus$99(deviceId, callback, on, logTag, info));
    }

    public static void setDeviceTemperature(String logTag, String deviceId, int temperature, int gear, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> _lambda$setDeviceTemperature$149(deviceId, callback, temperature, token, gear, logTag, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceTemperature token is null");
        callback.call(2);
    }

    public static void setDeviceUpperLed(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> _lambda$setDeviceUpperLed$119(deviceId, callback, on, token, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceUpperLed token is null");
        callback.call(2);
    }

    public static void setDeviceWallGearTemperatureSwitch(String logTag, String deviceId, boolean on, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId,
                    info -> _lambda$setDeviceWallGearTemperatureSwitch$139(deviceId, callback, on, token, logTag, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceWallGearTemperatureSwitch token is null");
        callback.call(2);
    }

    private static void setLightSwitchStatus(String logTag, String deviceId, boolean on,
                                             @Nullable Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            runSingleThreaded(deviceId, info -> _lambda$setLightSwitchStatus$104(deviceId, callback, on, token, logTag, info));
            return;
        }
        Log.w("SM_DeviceManager", "setDeviceSwitchStatus token is null");
        if (callback != null) {
            callback.call(2);
        }
    }

    /**
     * Returns null, not "[]", for a null or empty list. For example, devices a named x and b named
     * y give "[a-x,b-y]": the last comma is replaced by the closing bracket.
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
        // A device without a loaded config counts as unsupported.
        return config != null && config.isSupportTemperature();
    }

    public static boolean supportWallTempGear(DeviceInfo info) {
        boolean supported = false;
        if (info == null) {
            return false;
        }
        // Devices with iotName "22Z1" are never reported as supporting this, even with temperature
        // support. Others also need a non-empty wallGearTempSwitchState in their current status.
        if (!"22Z1".equals(info.iotName) && supportTemperature(info)) {
            DeviceStatus status = info.status;
            if (status != null && !TextUtils.isEmpty(status.wallGearTempSwitchState)) {
                supported = true;
            }
        }
        return supported;
    }

    public static void syncBleMergeResultToCloud(String toIotDeviceId, List<String> childDeviceIds, List<Integer> allChildrenAddress,
                                                 Action2<Integer, String> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            Log.i("SM_DeviceManager",
                    "start syncBleMergeResultToCloud for || toIotDeviceId=" + toIotDeviceId + ", allChildrenAddress=" + allChildrenAddress);
            NetRequest.mergeBleGroup(token, toIotDeviceId, childDeviceIds, allChildrenAddress)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> _lambda$syncBleMergeResultToCloud$156(toIotDeviceId, callback, response),
                            e -> _lambda$syncBleMergeResultToCloud$158(callback, e));
            return;
        }
        Log.w("SM_DeviceManager", "syncBleMergeResultToCloud token is null");
        // Without a token the callback receives code 2 and a null second argument.
        callback.call(2, null);
    }

    public static void unbindRemoteControl(String logTag, String deviceId, String controllerId, String controllerName,
                                           String codeGroup, int type, int index, Action1<Integer> callback) {
        runSingleThreaded(deviceId,
                info -> _lambda$unbindRemoteControl$172(deviceId, callback, controllerId, controllerName, codeGroup, type, index, logTag, info));
    }

    public static void fetchAllDevices(String logTag, Action2<Boolean, List<DeviceInfo>> callback) {
        Log.i("SM_DeviceManager", "start fetchAllDevices");
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            long startTime = SystemClock.elapsedRealtime();
            // The flag starts false and is shared with the success handler, which receives it
            // together with the start time.
            AtomicBoolean done = new AtomicBoolean(false);
            NetRequest.fetchAllDevices(token)
                    .map(response -> _lambda$fetchAllDevices$24(response))
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> _lambda$fetchAllDevices$26(done, startTime, callback, logTag, response),
                            e -> _lambda$fetchAllDevices$28(callback, e));
            return;
        }
        Log.w("SM_DeviceManager", "fetchAllDevices token is null");
        // The callback is optional on this path and receives FALSE with a null list.
        if (callback != null) {
            callback.call(Boolean.FALSE, null);
        }
    }

    /**
     * Both id lists and the callback may be null; the full cached list is loaded on the single
     * worker first.
     */
    public static void fetchAllDevicesStatus(@Nullable List<String> deviceIds, @Nullable List<String> iotIds,
                                             @Nullable Action1<Map<String, DeviceStatus>> callback) {
        runAllThreaded(deviceList -> _lambda$fetchAllDevicesStatus$83(deviceIds, callback, iotIds, deviceList));
    }
}
