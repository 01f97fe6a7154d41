/*
 * Merges one or more mesh groups into a target group through a remote merge task and reports the
 * outcome through callbacks. The public override hands straight to an internal method. That method
 * looks up the groups' device records, fetches their mesh status, sends the merge request, then
 * polls the task every 3000 ms until it finishes or the timeout passes. Results reach the caller
 * as a code (0 success, 1 invalid input or send failure, 13 failure or timeout), the target
 * group's record and a list of ids.
 */
package com.meizu.smarthome.manager.mesh;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.MergeGroupTaskResult;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action2;
import rx.functions.Action3;

public class OnlineMeshMerge extends BaseMeshMerger {
    private static final String TAG = "SM_OnlineMeshMerge";

    /**
     * Translates each group result's groupId through idMap (iot id to device id) and files it as
     * succeeded only for status "SUCCESS" or "COMPLETE_SUCCESS"; any other status, null included,
     * counts as failed, and results whose groupId is not in idMap are dropped. Nothing is added
     * when the task result is null, has status 0, or has no group list.
     */
    private static void checkMergeResult(Map<String, String> idMap, MergeGroupTaskResult mergeGroupTaskResult, List<String> succeedIds, List<String> failedIds) {
        List<MergeGroupTaskResult.GroupResult> groupResults;
        if (!(mergeGroupTaskResult == null || mergeGroupTaskResult.status == 0 || (groupResults = mergeGroupTaskResult.groupInfoList) == null || groupResults.size() <= 0)) {
            for (MergeGroupTaskResult.GroupResult groupResult : mergeGroupTaskResult.groupInfoList) {
                String deviceId = idMap.get(groupResult.groupId);
                if (deviceId != null) {
                    if (!"COMPLETE_SUCCESS".equals(groupResult.status) && !"SUCCESS".equals(groupResult.status)) {
                        failedIds.add(deviceId);
                    } else {
                        succeedIds.add(deviceId);
                    }
                }
            }
        }
    }

    /**
     * Runs as nested asynchronous callbacks: device lookup, then status fetch, then merge request,
     * then polling. The timeout is in milliseconds of uptime, measured from before the device
     * lookup rather than from when the merge was sent.
     */
    private void mergeMeshGroupInternal(String tag, int timeout, @NonNull BaseMeshMerger.MeshMergeParam meshMergeParam, Action3<Integer, DeviceInfo, List<String>> resultCallback, Action2<List<String>, String> progressCallback) {
        String toGroupId = meshMergeParam.toGroupId;
        List<String> fromGroupIds = meshMergeParam.fromGroupIds;
        if (toGroupId == null || fromGroupIds == null || fromGroupIds.size() <= 0) {
            LogUtil.w(TAG, "invalid groups for merge");
            // Passes fromGroupIds as given, possibly null, with no device record.
            resultCallback.call(1, null, fromGroupIds);
            return;
        }
        // Target first, then sources; this full list is reported when a failure has no per-group
        // detail.
        ArrayList<String> groupIds = new ArrayList<>();
        groupIds.add(toGroupId);
        groupIds.addAll(fromGroupIds);
        // uptimeMillis is monotonic, so wall-clock changes do not shorten or extend the timeout.
        long startTime = SystemClock.uptimeMillis();
        LogUtil.i(TAG, "mergeMeshGroupInternal tag=" + tag + ", timeout=" + timeout + ", toGroupWelnonexId=" + toGroupId + ", fromGroupWelnonexIds=" + fromGroupIds);
        DeviceManager.getDeviceInfoList(groupIds, deviceInfos -> {
            // iot id -> welnonex id
            Map<String, String> iotToDeviceId = new HashMap<>();
            // A duplicate iot id keeps the last device id put for it.
            deviceInfos.forEach((Consumer<DeviceInfo>) info -> iotToDeviceId.put(info.iotDeviceId, info.deviceId));
            // Null here if the target's record was not returned; that is checked only after the
            // status fetch.
            final DeviceInfo deviceInfo = deviceInfos.stream().filter(info -> Objects.equals(info.deviceId, toGroupId)).findFirst().orElse(null);
            // Order matters for progress: after n successes, the entry at index n names the group
            // being merged next.
            List otherGroups = (List) deviceInfos.stream().filter(info -> !Objects.equals(toGroupId, info.deviceId)).collect(Collectors.toList());
            final List iotIds = (List) deviceInfos.stream().map(info -> info.iotDeviceId).collect(Collectors.toList());
            if (progressCallback != null && otherGroups.size() > 0) {
                // Initial progress: nothing merged yet, first source group named.
                progressCallback.call(new ArrayList(), ((DeviceInfo) otherGroups.get(0)).deviceName);
            }
            DeviceManager.fetchMeshGroupStatus(TAG, (List<String>) iotIds, (statusCode, statusMap) -> {
                // The status code is ignored; only the record and the count comparison in
                // validForMerge decide whether the merge may proceed.
                if (deviceInfo == null || !validForMerge(deviceInfos, statusMap)) {
                    LogUtil.w(OnlineMeshMerge.TAG, "invalid groups for merge");
                    resultCallback.call(1, deviceInfo, groupIds);
                    return;
                }
                String toGroupIotId = deviceInfos.stream().filter(info -> Objects.equals(info.deviceId, toGroupId)).map(info -> info.iotDeviceId).findFirst().orElse(null);
                final List fromGroupIotIds = (List) deviceInfos.stream().filter(info -> fromGroupIds.contains(info.deviceId)).map(info -> info.iotDeviceId).collect(Collectors.toList());
                // The child-device total is computed only for this log line.
                LogUtil.i(OnlineMeshMerge.TAG, "Start mergeMeshGroup. totalDeviceCount=" + statusMap.values().stream().mapToInt(deviceStatus -> deviceStatus.meshChildDevices.size()).sum() + ", toGroupWelnonexId=" + toGroupId + ", toGroupIotId=" + toGroupIotId + ", fromGroupIotIds=" + fromGroupIotIds);
                DeviceManager.mergeMeshGroup(tag, toGroupIotId, fromGroupIotIds, (resultCode, taskId) -> {
                    if (resultCode.intValue() != 0 || taskId == null) {
                        LogUtil.i(OnlineMeshMerge.TAG, "Send merge group error!");
                        resultCallback.call(1, deviceInfo, groupIds);
                        return;
                    }
                    // poll the merge task status until it finishes or times out
                    final AtomicReference atomicReference = new AtomicReference();
                    // The interval's first tick comes 3000 ms after subscribing, on the
                    // main-thread scheduler. The subscription is parked in the reference so a poll
                    // callback can cancel it. getAndSet(null) below lets only one callback cancel
                    // and report; later responses see null and return silently.
                    atomicReference.set(Observable.interval(3000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(aLong -> {
                        DeviceManager.fetchMergeMeshGroupStatus(taskId, (taskCode, mergeGroupTaskResult) -> {
                            boolean succeed;
                            long cost = SystemClock.uptimeMillis() - startTime;
                            ArrayList<String> failedIds = new ArrayList<>();
                            ArrayList<String> succeedIds = new ArrayList<>();
                            // A null result or status 0 means the task is still running, so
                            // polling continues until cost exceeds timeout. Example: with timeout
                            // 60000, a still-running result arriving at cost 61000 ends with code
                            // 13 and the full groupIds list.
                            if (mergeGroupTaskResult == null || mergeGroupTaskResult.status == 0) {
                                if (cost > timeout) {
                                    Subscription subscription = (Subscription) atomicReference.getAndSet(null);
                                    if (subscription != null) {
                                        subscription.unsubscribe();
                                        LogUtil.w(OnlineMeshMerge.TAG, "mergeMeshGroup timeout. cost=" + cost);
                                        succeed = false;
                                    } else {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            } else {
                                // Any non-zero status ends polling, but only status 1 is success.
                                // Other statuses still collect per-group results so failed ids can
                                // be reported.
                                Subscription subscription2 = (Subscription) atomicReference.getAndSet(null);
                                if (subscription2 != null) {
                                    subscription2.unsubscribe();
                                    succeed = mergeGroupTaskResult.status == 1;
                                    OnlineMeshMerge.checkMergeResult(iotToDeviceId, mergeGroupTaskResult, succeedIds, failedIds);
                                    // Example: three source groups with one succeeded reports the
                                    // name at index 1 as the current group; with all three
                                    // succeeded no progress call is made.
                                    if (progressCallback != null && succeedIds.size() < otherGroups.size()) {
                                        progressCallback.call(succeedIds, ((DeviceInfo) otherGroups.get(succeedIds.size())).deviceName);
                                    }
                                    LogUtil.w(OnlineMeshMerge.TAG, "mergeMeshGroup " + (succeed ? "succeed" : "failed") + ". cost=" + cost + ", succeedWelnonexIds=" + succeedIds + ", failedWelnonexIds=" + failedIds);
                                } else {
                                    return;
                                }
                            }
                            // On a failure with no per-group failures, such as a timeout, the
                            // whole groupIds list is reported; otherwise failedIds is, which may
                            // be empty on success.
                            List<String> reportIds = failedIds.size() <= 0 && !succeed ? groupIds : failedIds;
                            int callbackCode = 13;
                            if (succeed) {
                                callbackCode = 0;
                            }
                            resultCallback.call(Integer.valueOf(callbackCode), deviceInfo, reportIds);
                            if (succeed) {
                                // Room data is refetched after a successful merge, with no
                                // callback.
                                RoomManager.fetchAllRooms(null);
                            }
                        });
                    }));
                });
            });
        });
    }

    /**
     * Compares sizes only, so one missing record or status entry for any requested group fails the
     * check, but mismatched ids with equal counts pass.
     */
    private static boolean validForMerge(List<DeviceInfo> deviceInfos, Map<String, DeviceStatus> statusMap) {
        if (deviceInfos == null || statusMap == null || deviceInfos.size() != statusMap.size()) {
            return false;
        }
        return true;
    }

    /**
     * Delegates unchanged to the internal merge.
     */
    @Override // com.meizu.smarthome.manager.mesh.BaseMeshMerger
    public void moveGroupsToGroup(String tag, int timeout, @NonNull BaseMeshMerger.MeshMergeParam meshMergeParam, Action3<Integer, DeviceInfo, List<String>> resultCallback, Action2<List<String>, String> progressCallback) {
        mergeMeshGroupInternal(tag, timeout, meshMergeParam, resultCallback, progressCallback);
    }
}
