/*
 * Keeps door-sensor state history per device in two static lists: history fetched from the server,
 * and state changes captured locally that have not yet been uploaded. Both lists are loaded once
 * from JSON files in the app's files directory and rewritten whole with Gson after changes. Local
 * changes are appended by refreshLocalRecord and uploaded by saveRecordAndUpload; after a
 * successful upload they move into the server list. Readers get a merged view of both lists. The
 * static synchronized methods and the block in refreshLocalRecord share the class monitor.
 */
package com.meizu.smarthome.manager;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.SensorHistoryBean;
import com.meizu.smarthome.bean.SensorStatusInfo;
import com.meizu.smarthome.bean.status.DoorSensorStatus;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.FileUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;

public class DoorSensorManager {
    private static final String TAG = "SM_"+DoorSensorManager.class.getSimpleName();

    /**
     * Server history entries, matched by deviceId, persisted to the door_sensor file;
     * readDataFromFile replaces the whole list object.
     */
    private static List<SensorRecordEntry> sSensorRecord = new ArrayList<SensorRecordEntry>();
    /**
     * Set only after both files have been read without an outer exception; initSensorRecordList
     * skips reading once it is true.
     */
    private static boolean sHasReadData;
    /**
     * Locally captured state changes waiting for upload, persisted to door_sensor_local; a
     * device's entries are removed after its upload succeeds.
     */
    private static List<SensorRecordEntry> sLocalRecord = new ArrayList<>();

    /**
     * LAZILY_PARSED_NUMBER keeps numbers read into Object-typed fields as lazily parsed numbers
     * instead of doubles, and serializeNulls writes null fields so every key appears in the stored
     * JSON.
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .serializeNulls()
            .create();

    /**
     * Returns the history list itself, not a copy, of the first local entry whose deviceId equals
     * the argument, or null when none matches; a null argument never matches.
     */
    private static List<SensorHistoryBean> findLocalRecord(String deviceId) {
        for (SensorRecordEntry entry : sLocalRecord) {
            if (entry.deviceId != null && entry.deviceId.equals(deviceId)) {
                return entry.history;
            }
        }
        Log.w(TAG, "findLocalRecord is null");
        return null;
    }

    /**
     * Local history is appended to a copy of the matching server entry's history list. Local entries for
     * other devices are placed after the server entries. The first entry whose deviceId equals the
     * argument wins, and an unknown device gets a new empty list.
     */
    public static synchronized List<SensorHistoryBean> getShownCacheSensorRecord(String deviceId) {
        // Working on a copy lets entries be replaced and appended without changing sSensorRecord
        // itself.
        List<SensorRecordEntry> tempSrl = new ArrayList<>(sSensorRecord);
        List<SensorRecordEntry> tempHrl = new ArrayList<>();
        if (!sLocalRecord.isEmpty()) {
            for (SensorRecordEntry hr : sLocalRecord) {
                int index = tempSrl.indexOf(hr);
                if (index >= 0) {
                    SensorRecordEntry sr = tempSrl.get(index);
                    // A new entry with a new list keeps the server entry's own history unchanged;
                    // for example server A [s1, s2] with local A [l1] gives A [s1, s2, l1] here
                    // while sSensorRecord still holds [s1, s2].
                    SensorRecordEntry merged = new SensorRecordEntry();
                    merged.deviceId = sr.deviceId;
                    merged.history = new ArrayList<>(sr.history);
                    merged.history.addAll(hr.history);
                    tempSrl.set(index, merged);
                } else {
                    tempHrl.add(hr);
                }
            }
            tempSrl.addAll(tempHrl);
        }

        // For an entry that was not merged, the list returned is the one stored in sSensorRecord
        // or sLocalRecord, not a copy.
        for (SensorRecordEntry entry : tempSrl) {
            if (Objects.equals(deviceId, entry.deviceId)) {
                return entry.history;
            }
        }
        return new ArrayList<SensorHistoryBean>();
    }



    private static String getDoorStorageFile() {
        return SmartHomeApp.getApp().getFilesDir() + "/door_sensor";
    }
    private static String getLocalCacheFile() {
        return SmartHomeApp.getApp().getFilesDir() + "/door_sensor_local";
    }

    /**
     * Reads the files on the main scheduler the first time only. Other methods do not wait for
     * this read, so until it runs they see the initial empty lists.
     */
    public static void initSensorRecordList() {
        Observable.just(0)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(t -> {
                    if (!sHasReadData) {
                        readDataFromFile();
                    }
                }, e -> Log.e(TAG, "runOnMain: " + e.getMessage()));
    }

    /**
     * Gives rs an ErrorCode and a history list. Without a network it returns the merged cached
     * view with OK. Otherwise it looks up the device and requires a saved token, then fetches the
     * server history. That history replaces the device's entry in sSensorRecord and the
     * door_sensor file, and the fetched list, without local records, is returned.
     */
    public static void iotFetchDoorSensorHistoryRecord(Context context, String deviceId, Action2<Integer, List<SensorHistoryBean>> rs) {
        long t = android.os.SystemClock.elapsedRealtime();
        if (!NetWorkUtil.isNetworkAvailable(context)) {
            // Offline path: the merge runs on the single-thread scheduler and the callback is
            // posted to the main thread.
            Observable.just(0)
                    .map(t1->getShownCacheSensorRecord(deviceId))
                    .subscribeOn(WorkerScheduler.Single.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(list->DeviceManager.runOnMain(v->rs.call(ErrorCode.OK, list)), e -> {
                        e.printStackTrace();
                        Log.e(TAG, "iotFetchDoorSensorHistoryRecord runSingleThreaded: " + e.getMessage());
                        DeviceManager.runOnMain(v->rs.call(ErrorCode.ERR_DOWNLOAD, null));
                    });
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "iotFetchDoorSensorHistoryRecord error. Device not found for: " + deviceId);
                rs.call(ErrorCode.ERR_DEVICE_NOT_FOUND, null);
                return;
            }

            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "iotFetchDoorSensorHistoryRecord token is null");
                rs.call(ErrorCode.ERR_NOT_LOGIN, null);
                return;
            }

            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = config != null ? config.iotType : null;
            DeviceStatus deviceStatus = deviceInfo.status;
            // The server entry is keyed by the status's deviceId, not by the deviceId argument,
            // and by an empty string when the device has no status.
            final String requestDeviceId = deviceStatus != null ? deviceStatus.deviceId : "";
            String iotDeviceId = deviceInfo.iotDeviceId;
            NetRequest.iotFetchDoorSensorHistoryRecord(token, requestDeviceId, iotType, iotDeviceId)
                    .map(sensorStatusInfoServerResponse -> {
                        SensorStatusInfo sensorStatusInfo = null;
                        if (sensorStatusInfoServerResponse != null) {
                            sensorStatusInfo = sensorStatusInfoServerResponse.typedValue;
                        }
                        // A null response, body or doorStateList stores an empty history.
                        List<SensorHistoryBean> doorStateList = sensorStatusInfo != null && sensorStatusInfo.doorStateList != null ? sensorStatusInfo.doorStateList : new ArrayList<>();
                        List<SensorRecordEntry> srl = sSensorRecord;
                        SensorRecordEntry sr = new SensorRecordEntry();
                        sr.deviceId = requestDeviceId;
                        // contains matches by deviceId; on a match, every entry with that id gets
                        // the new list, which replaces the old history rather than merging with
                        // it.
                        if (!srl.contains(sr)) {
                            sr.history = doorStateList;
                            srl.add(sr);
                        } else {
                            for (SensorRecordEntry r :
                                srl) {
                                if (TextUtils.equals(requestDeviceId, r.deviceId)) {
                                    r.history = doorStateList;
                                }
                            }
                        }
                        saveServerDataToFile();

                        Log.i(TAG, "fetch door record result: " + sensorStatusInfoServerResponse + ", cost=" + (SystemClock.elapsedRealtime() - t));
                        return doorStateList;
                    }).subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(list -> {
                        if (list != null) {
                            DeviceManager.runOnMain(v -> rs.call(ErrorCode.OK, list));
                        }
                    }, e -> {
                        Log.e(TAG, "fetch door record error :", e);
                        // Errors from the request or the map step reach rs as ERR_DOWNLOAD with a
                        // null list.
                        DeviceManager.runOnMain(v -> rs.call(ErrorCode.ERR_DOWNLOAD, null));
                    });

        });

    }

    /**
     * Uploads one device's local records and reports an ErrorCode to rs. The token is checked
     * before the device lookup, the reverse of the fetch order. When the device has no local
     * entry, the method returns without calling rs.
     */
    public static void iotUploadDoorSensorRecord(String deviceId, Action1<Integer> rs) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "upload record token is null");
            rs.call(ErrorCode.ERR_NOT_LOGIN);
            return;
        }

        DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "upload record error. Device not found for: " + deviceId);
                rs.call(ErrorCode.ERR_DEVICE_NOT_FOUND);
                return;
            }
            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = config != null ? config.iotType : null;
            DeviceStatus deviceStatus = deviceInfo.status;
            final String requestDeviceId = deviceStatus != null ? deviceStatus.deviceId : "";
            String iotDeviceId = deviceInfo.iotDeviceId;
            // Local records are keyed by the status's deviceId, as in the fetch path.
            List<SensorHistoryBean> historyBeans = findLocalRecord(requestDeviceId);
            if (historyBeans == null) return;
            NetRequest.iotUploadDoorSensorRecord(token, requestDeviceId, iotType, iotDeviceId, historyBeans)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(r -> {
                        int code = DeviceManager.convertIotErrorCode(r);
                        // On OK the uploaded entries move into the server list before rs is called
                        // on the main thread.
                        if (code == ErrorCode.OK) {
                            onLocalRecordUploadSuccess(requestDeviceId);
                        }
                        DeviceManager.runOnMain(v -> rs.call(code));
                    }, e -> {
                        Log.e(TAG, "upload door-sensor record error: ",  e);
                        DeviceManager.runOnMain(v -> rs.call(DeviceManager.errorCodeForException(e)));
                    });
        });
    }

    /**
     * Empties the stored history of a deleted door sensor in both lists but keeps the entries
     * themselves, then rewrites both files. Other device models and a missing status are ignored.
     */
    public static void onDeviceDeleted(DeviceInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.status == null) return;
        if (deviceInfo.deviceModel != DeviceModel.DOOR_SENSOR) return;
        String deviceId = deviceInfo.status.deviceId;
        List<SensorRecordEntry> srl = sSensorRecord;
        List<SensorRecordEntry> hrl = sLocalRecord;
        for (SensorRecordEntry r : srl) {
            if (r.deviceId != null && r.deviceId.equals(deviceId)) {
                r.history.clear();
            }
        }
        for (SensorRecordEntry r : hrl) {
            if (r.deviceId != null && r.deviceId.equals(deviceId)) {
                r.history.clear();
            }
        }
        saveServerDataToFile();
        saveLocalRecordToFile();
    }

    /**
     * The local entries for deviceId are merged or appended into sSensorRecord and then removed
     * from sLocalRecord. Nothing happens when sLocalRecord is empty.
     */
    private static synchronized void onLocalRecordUploadSuccess(String deviceId) {
        List<SensorRecordEntry> srl = sSensorRecord;
        List<SensorRecordEntry> hrl = sLocalRecord;
        List<SensorRecordEntry> tempHrl = new ArrayList<>();
        if (!sLocalRecord.isEmpty()) {
            for (SensorRecordEntry hr : hrl) {
                if (!Objects.equals(deviceId, hr.deviceId)) continue;
                int index = srl.indexOf(hr);
                if (index >= 0) {
                    // Local history is appended to the live server list in place, unlike the copy
                    // made in getShownCacheSensorRecord; for example server A [s1] and local A
                    // [l1], B [l2] with deviceId A leave server A [s1, l1] and local B [l2].
                    srl.get(index).history.addAll(hr.history);
                } else {
                    // A device with no server entry gets the local entry object itself added to
                    // sSensorRecord.
                    tempHrl.add(hr);
                }
            }
            srl.addAll(tempHrl);
            saveServerDataToFile();

            tempHrl.clear();
            // Matching entries are collected first because removing them while iterating hrl would
            // throw ConcurrentModificationException; removeAll then drops every entry equal by
            // deviceId.
            for (SensorRecordEntry sr : hrl) {
                if (Objects.equals(deviceId, sr.deviceId)) {
                    tempHrl.add(sr);
                }
            }
            hrl.removeAll(tempHrl);
            saveLocalRecordToFile();
        }
    }

    /**
     * Each file is read and parsed in its own try block, so a missing or unreadable server file
     * still lets the local file load; a failure or a null parse result gives an empty list.
     */
    private static synchronized void readDataFromFile() {
        try {
            long startTime = SystemClock.elapsedRealtime();
            List<SensorRecordEntry> records = null;
            String file = null;
            try {
                file = FileUtil.read(new File(getDoorStorageFile()));
                records = GSON.fromJson(file, new TypeToken<List<SensorRecordEntry>>() {}.getType());
            } catch (Exception e) {
                Log.i(TAG, "readDataFromFile parse: " + e.getMessage());
            }
            Log.i(TAG, "read " + (records != null ? records.size() : 0) + " sensor devices time=" + (SystemClock.elapsedRealtime() - startTime));
            // Copying into a new ArrayList gives a list that can be appended to, whatever list
            // type Gson returned.
            sSensorRecord = records != null ? new ArrayList<>(records) : new ArrayList<>();

            List<SensorRecordEntry> sensorRecordEntries = null;
            try {
                file = FileUtil.read(new File(getLocalCacheFile()));
                sensorRecordEntries = GSON.fromJson(file, new TypeToken<List<SensorRecordEntry>>() {}.getType());
            } catch (Exception e) {
                Log.i(TAG, "readRecordCacheFile parse: " + e.getMessage());
            }
            sLocalRecord = sensorRecordEntries != null ? new ArrayList<>(sensorRecordEntries) : new ArrayList<>();
            // Set last, so an exception before this point leaves the flag false and a later
            // initSensorRecordList call reads again.
            sHasReadData = true;
        } catch (Exception e) {
            Log.i(TAG, "readDataFromFile: " + e.getMessage());
        }
    }

    /**
     * 插入一条设备变化时刻状态
     * @param doorSensorStatus 设备状态
     */
    public static void refreshLocalRecord(DoorSensorStatus doorSensorStatus) {
        // This changes sLocalRecord in memory only. The file is written by the delete,
        // save-and-upload and upload-success paths.
        Observable.just(0)
                .observeOn(WorkerScheduler.IO.GET)
                .subscribe(t -> {
                    // A null status adds nothing. The block locks the class monitor, which the
                    // static synchronized methods also hold, so it cannot run while one of them is
                    // running.
                    if (doorSensorStatus != null) synchronized (DoorSensorManager.class) {
                        List<SensorRecordEntry> srl = sLocalRecord;
                        // State is packed as bits: 1 for low battery, 2 for door open, 4 for dark;
                        // an open door in the dark with a good battery gives 2 | 4 = 6, stored as
                        // the string "6".
                        int state = (doorSensorStatus.lowBattery ? 1 : 0) |
                                (doorSensorStatus.doorOpen ? 1 << 1 : 0) |
                                (doorSensorStatus.dark ? 1 << 2 : 0);
                        SensorHistoryBean historyBean = new SensorHistoryBean(doorSensorStatus.changeTime, String.valueOf(state));
                        // couldAdd becomes true when any entry already has this deviceId; then the
                        // record is appended to every such entry, otherwise a new entry with a
                        // one-element list is added.
                        boolean couldAdd = false;
                        for (SensorRecordEntry r : srl) {
                            if (TextUtils.equals(doorSensorStatus.deviceId, r.deviceId)) {
                                couldAdd = true;
                            }
                        }
                        if (!couldAdd) {
                            SensorRecordEntry sr = new SensorRecordEntry();
                            sr.deviceId = doorSensorStatus.deviceId;
                            List<SensorHistoryBean> doorStateList = new ArrayList<>();
                            doorStateList.add(historyBean);
                            sr.history = doorStateList;
                            srl.add(sr);
                        } else {
                            for (SensorRecordEntry r :
                                    srl) {
                                if (TextUtils.equals(doorSensorStatus.deviceId, r.deviceId)) {
                                    r.history.add(historyBean);
                                }
                            }
                        }
                    }
                }, e -> Log.e(TAG, "runOnMain: " + e.getMessage()));
    }

    /**
     * Serializes the whole local list and overwrites door_sensor_local; exceptions are only
     * logged.
     */
    private static synchronized void saveLocalRecordToFile() {
        Log.d(TAG, "saveLocalRecordToFile");
        try {
            List<SensorRecordEntry> srl = sLocalRecord;
            if (srl != null) {
                String configString = GSON.toJson(srl);
                FileUtil.writeFile(getLocalCacheFile(), configString);
            }
        } catch (Exception e) {
            Log.e(TAG, ""+e.getMessage());
        }
    }

    /**
     * 保存本地缓存并尝试上送服务器
     * @param deviceId 设备id
     */
    public static void saveRecordAndUpload(String deviceId) {
        // Writes the local records to their file, then runs the upload on the single-thread
        // scheduler and ignores its result code. The server file is persisted only if the upload
        // succeeds.
        Log.d(TAG, "saveRecordAndUpload");
        Observable.just(0)
                .observeOn(WorkerScheduler.Single.GET)
                .subscribe(t -> {
                    saveLocalRecordToFile();
                    iotUploadDoorSensorRecord(deviceId, integer -> {
                    });
                }, e -> Log.e(TAG, "runOnMain: " + e.getMessage()));
    }

    /**
     * Serializes the whole server list and overwrites door_sensor, then logs the write result and
     * the elapsed time; exceptions are only logged.
     */
    private static void saveServerDataToFile() {
        try {
            long t0 = SystemClock.elapsedRealtime();
            List<SensorRecordEntry> records = sSensorRecord;
            int deviceCount = records.size();
            String configString = GSON.toJson(records);
            boolean result = FileUtil.writeFile(getDoorStorageFile(), configString);
            Log.i(TAG, "write " + deviceCount + " door sensor time=" + (SystemClock.elapsedRealtime() - t0) + ", result=" + result);
        } catch (Exception e) {
            Log.i(TAG, ""+e.getMessage());
        }
    }

    /**
     * One device's history under its deviceId; the element type of both lists and both JSON files.
     */
    private static class SensorRecordEntry {
        // JSON keys match the format already stored on disk
        @SerializedName("a")
        private String deviceId;
        @SerializedName("b")
        private List<SensorHistoryBean> history;

        /**
         * Equality and hash use deviceId only, so contains, indexOf and removeAll match entries by
         * device whatever their history; two null ids are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SensorRecordEntry that = (SensorRecordEntry) o;
            return Objects.equals(deviceId, that.deviceId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceId);
        }
    }
}
