/*
 * Keeps two in-memory, per-device caches of body-sensor history: sSensorRecord holds lists fetched
 * from the server, and sLocalRecord holds status snapshots recorded on the device side that have
 * not been uploaded yet. refreshLocalRecord appends snapshots to the local cache, and
 * iotUploadBodySensorRecord sends a copy of a device's local list. On success,
 * onLocalRecordUploadSuccess moves those entries into the fetched cache and trims them from the
 * local one. getShownCacheSensorRecord merges both caches for display, and
 * iotFetchBodySensorHistoryRecord replaces a device's fetched list with fresh server data. Entries
 * are keyed by status.deviceId, and SensorRecord equality compares only that id, which is what the
 * indexOf, contains and removeAll lookups rely on.
 */
package com.meizu.smarthome.manager.device;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.SensorHistoryBean;
import com.meizu.smarthome.bean.SensorStatusInfo;
import com.meizu.smarthome.bean.status.BodySensorStatus;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;

public class BodySensorManager {
    private static final String TAG = "SM_BodySensorManager";

    /**
     * Server-fetched history, one entry per device id whenever the entry is added through the
     * fetch path.
     */
    private static final List<SensorRecord> sSensorRecord = new ArrayList<>();

    /**
     * Snapshots recorded by refreshLocalRecord and held until an upload succeeds, in arrival order
     * per device.
     */
    private static final List<SensorRecord> sLocalRecord = new ArrayList<>();

    // Guards sSensorRecord and sLocalRecord, which are touched from several worker threads.
    private static final Object sLock = new Object();

    /**
     * For the matching device, the fetched history comes first and its local snapshots are
     * appended after it. When no merge happened for that device, the callback receives the list
     * stored in sSensorRecord itself.
     */
    public static void getShownCacheSensorRecord(String deviceId, Action1<List<SensorHistoryBean>> callback) {
        DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
            if (deviceInfo != null && deviceInfo.status != null) {
                // Only the outer list is copied. A matching entry is replaced by a merged copy, so
                // the history lists held in sSensorRecord are not changed.
                List<SensorRecord> records;
                synchronized (sLock) {
                    records = new ArrayList<>(sSensorRecord);
                    if (!sLocalRecord.isEmpty()) {
                        List<SensorRecord> extraRecords = new ArrayList<>();
                        for (SensorRecord localRecord : sLocalRecord) {
                            // indexOf finds the fetched entry with the same deviceId because
                            // SensorRecord.equals compares only that field.
                            int index = records.indexOf(localRecord);
                            if (index >= 0) {
                                SensorRecord merged = new SensorRecord();
                                merged.deviceId = localRecord.deviceId;
                                merged.history = new ArrayList<>(records.get(index).history);
                                merged.history.addAll(localRecord.history);
                                records.set(index, merged);
                            } else {
                                extraRecords.add(localRecord);
                            }
                        }
                        // Local entries with no fetched counterpart are appended after all fetched
                        // ones.
                        records.addAll(extraRecords);
                    }
                }

                for (SensorRecord record : records) {
                    if (Objects.equals(deviceInfo.status.deviceId, record.deviceId)) {
                        callback.call(record.history);
                        return;
                    }
                }
            }
            // Reached when the device or its status is missing, or when neither cache has an entry
            // for it.
            callback.call(new ArrayList<>());
        });
    }

    /**
     * 拉取后台的历史记录，人体传感器只保留30天内的数据
     */
    public static void iotFetchBodySensorHistoryRecord(final Context context,
                                                       final String deviceId,
                                                       Action2<Integer, List<SensorHistoryBean>> callback) {
        final String token = FlymeAccountManager.getSavedToken();
        if(token != null && !token.isEmpty()) {
            final long start = SystemClock.elapsedRealtime();
            DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
                if(deviceInfo != null) {
                    DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                    String iotType = deviceConfigBean != null ? deviceConfigBean.iotType : null;
                    // A missing status gives an empty id, which then becomes the cache key for the
                    // stored result.
                    String iotDeviceId = deviceInfo.status != null ? deviceInfo.status.deviceId : "";
                    String groupId = deviceInfo.iotDeviceId;
                    NetRequest.iotFetchBodySensorHistoryRecord(token, iotDeviceId, iotType, groupId)
                            .map(resp -> {
                                SensorStatusInfo statusInfo = resp != null ? (SensorStatusInfo) resp.typedValue : null;
                                // A null response or null list yields an empty list, so the cached
                                // history for the device is still replaced.
                                List<SensorHistoryBean> records = statusInfo != null && statusInfo.doorStateList != null ? statusInfo.doorStateList : new ArrayList<>();
                                if (deviceInfo.deviceModel == DeviceModel.BODY_SENSOR) {
                                    long now = System.currentTimeMillis() / 1000;
                                    // Walking backwards keeps remove(i) from shifting entries that
                                    // have not been checked yet.
                                    for (int i = records.size() - 1; i >= 0; i--) {
                                        long t = now - records.get(i).t;
                                        //t<0 系统时间被修改过导致的
                                        if (t < 0 || t > 60 * 60 * 24 * 30) {
                                            records.remove(i);
                                        }
                                    }
                                }

                                synchronized (sLock) {
                                    List<SensorRecord> sensorRecord = sSensorRecord;
                                    SensorRecord record = new SensorRecord();
                                    record.deviceId = iotDeviceId;
                                    // contains matches on deviceId only. An existing entry has its
                                    // history replaced by the fresh list, not merged with it.
                                    if (!sensorRecord.contains(record)) {
                                        record.history = records;
                                        sensorRecord.add(record);
                                    } else {
                                        for (SensorRecord r : sensorRecord) {
                                            if (TextUtils.equals(iotDeviceId, r.deviceId)) {
                                                r.history = records;
                                            }
                                        }
                                    }
                                }
                                LogUtil.i(TAG, "fetch body record result: " + resp
                                        + ", cost=" + (SystemClock.elapsedRealtime() - start));
                                return records;
                            }).subscribeOn(WorkerScheduler.IO.GET)
                            .observeOn(WorkerScheduler.IOSingle.GET)
                            .subscribe(result -> {
                                        if (result != null) {
                                            DeviceManager.runOnMain(c -> {
                                                callback.call(0, result);
                                            });
                                        }
                                    },
                                    e -> {
                                        LogUtil.e(TAG, "fetch body record error :", e);
                                        DeviceManager.runOnMain(c -> {
                                            callback.call(25, null);
                                        });
                                    });
                } else {
                    LogUtil.w(TAG, "iotFetchBodySensorHistoryRecord error. Device not found for: " + deviceId);
                    callback.call(21, null);
                }
            });
        } else {
            LogUtil.w(TAG, "iotFetchBodySensorHistoryRecord token is null");
            callback.call(2, null);
        }
    }

    /**
     * Callback codes: 21 when the device is not found, 2 without a token, convertIotErrorCode of
     * the response, or errorCodeForException on a stream error. When the device has no local
     * entry, the method returns without calling back.
     */
    public static void iotUploadBodySensorRecord(String deviceId, Action1<Integer> callback) {
        final String token = FlymeAccountManager.getSavedToken();
        if(token != null && !token.isEmpty()) {
            DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
                if(deviceInfo != null) {
                    DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                    String iotType = deviceConfigBean != null ? deviceConfigBean.iotType : null;
                    String iotDeviceId = deviceInfo.status != null ? deviceInfo.status.deviceId : "";
                    String groupId = deviceInfo.iotDeviceId;
                    // This is a copy taken under the lock, so snapshots added while the request is
                    // in flight stay in sLocalRecord.
                    List<SensorHistoryBean> myRecord = findLocalRecord(iotDeviceId);
                    if (myRecord == null) {
                        return;
                    }
                    NetRequest.iotUploadBodySensorRecord(token, iotDeviceId, iotType, groupId, myRecord)
                            .subscribeOn(WorkerScheduler.IO.GET)
                            .observeOn(WorkerScheduler.IOSingle.GET)
                            .subscribe(resp -> {
                                        int code = DeviceManager.convertIotErrorCode(resp);
                                        if (code == 0) {
                                            // The cache cleanup runs on the single IO worker
                                            // before the code is posted to main, so a caller that
                                            // reads the caches from its callback sees the moved
                                            // entries.
                                            onLocalRecordUploadSuccess(iotDeviceId, myRecord);
                                        }
                                        DeviceManager.runOnMain(c -> {
                                            callback.call(code);
                                        });
                                    },
                                    e -> {
                                        LogUtil.e(TAG, "upload body-sensor record error: ", e);
                                        DeviceManager.runOnMain(c -> {
                                            callback.call(DeviceManager.errorCodeForException(e));
                                        });
                                    });
                } else {
                    LogUtil.w(TAG, "upload record error. Device not found for: " + deviceId);
                    callback.call(21);
                }
            });
        } else {
            LogUtil.w(TAG, "iotFetchBodySensorHistoryRecord token is null");
            callback.call(2);
        }
    }

    /**
     * Returns a copy of the first matching entry's history, or null when the device has no local
     * entry.
     */
    private static List<SensorHistoryBean> findLocalRecord(String iotDeviceId) {
        synchronized (sLock) {
            for (SensorRecord record : sLocalRecord) {
                if (record.deviceId != null && record.deviceId.equals(iotDeviceId)) {
                    return new ArrayList<>(record.history);
                }
            }
        }
        LogUtil.w(TAG, "findLocalRecord is null");
        return null;
    }

    /**
     * Only BODY_SENSOR devices are handled. Their history lists are emptied, but the entries stay
     * in both caches.
     */
    public static void onDeviceDeleted(DeviceInfo info) {
        if(info == null || info.status == null) {return;}

        if(info.deviceModel != DeviceModel.BODY_SENSOR) {
            return;
        }

        String deviceId = info.status.deviceId;

        for (SensorRecord record : sSensorRecord) {
            if (record.deviceId != null && record.deviceId.equals(deviceId)) {
                record.history.clear();
            }
        }
        for (SensorRecord record : sLocalRecord) {
            if (record.deviceId != null && record.deviceId.equals(deviceId)) {
                record.history.clear();
            }
        }
    }

    /**
     * Uploaded entries are appended to the device's fetched list, or added as a new entry holding
     * a copy. Then the first uploaded.size() local entries are removed, which are the oldest
     * because refreshLocalRecord appends at the end. Example: if three snapshots were uploaded and
     * two arrived meanwhile, two remain.
     */
    private static void onLocalRecordUploadSuccess(String deviceId, List<SensorHistoryBean> uploaded) {
        synchronized (sLock) {
            List<SensorRecord> sensorRecord = sSensorRecord;
            List<SensorRecord> myRecord = sLocalRecord;
            // If the local cache is empty, nothing is merged either.
            if (!myRecord.isEmpty()) {
                //把本地记录合并到已拉取的记录中
                List<SensorRecord> records = new ArrayList<>();
                // Only the records uploaded for this device are merged into the fetched cache
                // and removed from the local list.
                SensorRecord merged = new SensorRecord();
                merged.deviceId = deviceId;
                int index = sensorRecord.indexOf(merged);
                if (index >= 0) {
                    sensorRecord.get(index).history.addAll(uploaded);
                } else {
                    merged.history = new ArrayList<>(uploaded);
                    sensorRecord.add(merged);
                }

                for (SensorRecord record : myRecord) {
                    if (Objects.equals(deviceId, record.deviceId)) {
                        // Math.min keeps subList in range if the local list was emptied, for
                        // example by onDeviceDeleted, while the upload was in progress.
                        record.history.subList(0, Math.min(uploaded.size(), record.history.size())).clear();
                        if (record.history.isEmpty()) {
                            records.add(record);
                        }
                    }
                }
                // removeAll matches by deviceId, so only entries whose history became empty are
                // dropped.
                myRecord.removeAll(records);
            }
        }
    }

    /**
     * Work is moved to the IO scheduler. The flags are packed as bit 0 lowBattery, bit 1 activated
     * and bit 2 dark, so activated and dark give 2 | 4 = 6, stored as "6" with a timestamp in
     * seconds. A null status is ignored.
     */
    public static void refreshLocalRecord(BodySensorStatus status) {
        Observable.just(0).observeOn(WorkerScheduler.IO.GET)
                .subscribe(timeMills -> {
                    if (status == null) {
                        return;
                    }
                    List<SensorRecord> myRecord = sLocalRecord;
                    int statusInt = (status.lowBattery ? 1 : 0)
                            | (status.activated ? (1 << 1) : 0)
                            | (status.dark ? (1 << 2) : 0);
                    long nowTime = System.currentTimeMillis() / 1000;
                    SensorHistoryBean record = new SensorHistoryBean(nowTime, String.valueOf(statusInt));
                    synchronized (sLock) {
                        boolean contains = false;
                        for (SensorRecord deviceRecord : myRecord) {
                            if (TextUtils.equals(status.deviceId, deviceRecord.deviceId)) {
                                contains = true;
                            }
                        }

                        // The first snapshot for a device creates its entry with a one-element
                        // list; later ones are appended to each entry with that id.
                        if (!contains) {
                            SensorRecord deviceRecord = new SensorRecord();
                            deviceRecord.deviceId = status.deviceId;
                            List<SensorHistoryBean> beans = new ArrayList<>();
                            beans.add(record);
                            deviceRecord.history = beans;
                            myRecord.add(deviceRecord);
                        } else {
                            for (SensorRecord deviceRecord : myRecord) {
                                if (TextUtils.equals(status.deviceId, deviceRecord.deviceId)) {
                                    deviceRecord.history.add(record);
                                }
                            }
                        }
                    }
                }, throwable -> {
                    LogUtil.e(TAG, "refreshLocalRecord: " + throwable.getMessage());
                });
    }

    /**
     * Equality and hash use deviceId only, so history never affects list lookups, and two entries
     * for the same device compare equal.
     */
    private static class SensorRecord {
        private String deviceId;
        private List<SensorHistoryBean> history;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SensorRecord record = (SensorRecord) o;
            return Objects.equals(deviceId, record.deviceId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceId);
        }

    }
}
