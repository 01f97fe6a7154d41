/*
 * Merges several BLE mesh light groups into one target group and reports the outcome once through
 * a caller-supplied callback. moveGroupsToGroup looks up the group records, picks the target and
 * source groups and checks the network. connectBle then reaches the target over BLE under a
 * timeout and hands its property to startMerge. startMerge runs a worker thread that may switch
 * the target to a group whose root has a remote-control list, rewrites each source group's address
 * to the target's and waits for node reports. postResult is the single exit: when child addresses
 * were gathered it syncs them to the cloud and checks the task status before calling back on the
 * main thread.
 */
package com.meizu.smarthome.manager.mesh;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.MeshChildDevice;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.common.IMeshConnectCallback;
import com.meizu.smarthome.iot.mesh.connect.channel.DeviceMeshChannel;
import com.meizu.smarthome.iot.mesh.connect.channel.GroupMeshChannel;
import com.meizu.smarthome.iot.mesh.connect.channel.RemoteMeshChannel;
import com.meizu.smarthome.iot.mesh.connect.data.RemoteControlInfo;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IPropertyCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IProvisionCallback;
import com.meizu.smarthome.iot.mesh.connect.prop.LightDeviceProperty;
import com.meizu.smarthome.iot.mesh.connect.prop.MeshDeviceProperty;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.MathUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action2;
import rx.functions.Action3;

/**
 * Holds the state of one merge run; nothing resets the lists or the resultSent flag, so an
 * instance serves a single call of moveGroupsToGroup.
 */
public class BleMeshMerger extends BaseMeshMerger {
    private static final String TAG = "SM_BleMeshMerger";

    /**
     * Ids from the caller, target first then sources; used for the lookup, compared with its
     * count, and reported as failed when the cloud check fails before any group result exists.
     */
    private final List<String> allGroupWelnonexIds = new ArrayList<>();
    /**
     * DeviceIds of source groups whose devices all reported the target address, in merge order;
     * its size indexes the next source group for progress reports.
     */
    private final List<String> succeedGroupIds = new ArrayList<>();
    /**
     * Set by setupFromAndToGroups to every source deviceId; each merged group is removed, so what
     * remains is what failed.
     */
    private List<String> failedGroupIds = new ArrayList<>();

    private final List<DeviceInfo> allGroupInfoList = new ArrayList<>();

    /**
     * All resolved groups except the target; the merge thread walks this list in order.
     */
    private List<DeviceInfo> fromGroupInfos;
    private DeviceInfo toGroupInfo;

    /**
     * Mesh addresses of the merged group's nodes, filled only at the end of the merge thread;
     * postResult treats a non-empty set as the sign that a cloud sync is needed.
     */
    private ArraySet<Integer> newGroupChildren = new ArraySet<>();
    private final AtomicBoolean resultSent = new AtomicBoolean();
    /**
     * Set when the source loop ends so that late address reports stop changing nodeGroupAddrList
     * while it is scanned.
     */
    private final AtomicBoolean mergeDone = new AtomicBoolean();

    private Subscription timeoutSub;
    private long startConnectBleTime;

    private Action3<Integer, DeviceInfo, List<String>> callback;
    private Action2<List<String>, String> progressCallback;
    /**
     * Set by the first startMerge; postResult reads it to choose which ids to report when the
     * cloud check fails.
     */
    private boolean mergeStarted;

    /**
     * Parsed from the target's iotDeviceId suffix; each source group is rewritten to this value
     * and node reports are compared with it.
     */
    private int toGroupAddr;
    /**
     * Address of the target's gateway child; in this class it is only logged.
     */
    private int toGatewayAddr;
    /**
     * Source group now being merged; the address-list callback sets it to null once all its
     * devices report toGroupAddr, and the merge thread polls for that.
     */
    private DeviceInfo processingGroup;

    /**
     * Node address to the group address it last reported, kept across all source groups.
     */
    private final SparseIntArray nodeGroupAddrList = new SparseIntArray(64);
    private final SparseIntArray nodeGatewayAddrList = new SparseIntArray(64);
    /**
     * Node address to 1 when its remote-control list is non-empty and -1 when it is empty or null;
     * written by the callback and polled by the merge thread.
     */
    private final ConcurrentHashMap<Integer, Integer> nodeRcList = new ConcurrentHashMap<>(64);

    /**
     * Gets the target's property to startMerge, racing a timer that posts code 21 if no result is
     * out within timeout milliseconds.
     */
    private void connectBle(String deviceId, long meshAddr, long timeout) {
        LogUtil.i(TAG, "connectBle mac=" + deviceId + ", meshAddress=" + meshAddr);
        startConnectBleTime = SystemClock.uptimeMillis();

        DeviceManager.iotGetMeshNetworkSeq(e -> {
            // When a link already exists the status is read over it; the return keeps
            // connectByAddress from running as well.
            if(MzIot.isConnected()) {
                DeviceMeshChannel.getDeviceStatus(new IPropertyCallback() {
                    @Override
                    public void onGetMeshDeviceProp(MeshDeviceProperty property) {
                        startMerge(property);
                    }
                });
                return;
            }
            // Only onConnectSuccess acts; a failure or disconnect leaves the outcome to the timer.
            MzIot.connectByAddress(deviceId, meshAddr, new IMeshConnectCallback() {
                @Override
                public void onDisconnect() {
                }

                @Override
                public void onPropertyChange(MeshDeviceProperty prop) {
                }

                @Override
                public void onConnectFailure(String deviceId, boolean hasTerminate) {
                }

                @Override
                public void onConnectSuccess(MeshDeviceProperty prop) {
                    startMerge(prop);
                }
            });
        });

        // Started right after the sequence request, so the timeout covers the whole connect.
        timeoutSub = Observable.timer(timeout, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(ignored -> {
                    timeoutSub = null;
                    // startMerge cancels this timer, and a result already posted (such as code 1)
                    // also makes the firing a no-op.
                    if (resultSent.get()) return;
                    LogUtil.i(TAG, "Connect ble device timeout!");
                    postResult(21);
                });
    }

    /**
     * Returns the first gateway child's mesh address, or 0 when info or status is missing or no
     * child is a gateway.
     */
    private static int parseGatewayAddr(DeviceInfo info) {
        if (info != null &&
                info.status != null &&
                info.status.meshChildDevices.size() > 0) {

            for (MeshChildDevice child : info.status.meshChildDevices) {
                if (child.isGateWay) {
                    return child.meshAddress;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the first group-root device's address narrowed to int; 0 means no root.
     */
    private static int parseGroupRoot(DeviceInfo info) {
        if (info != null && info.status != null && null != info.status.deviceList) {
            for (DeviceStatus.MeshDevice device : info.status.deviceList) {
                if (device.isGroupRoot()) {
                    return (int) device.getAddress();
                }
            }
        }
        return 0;
    }

    /**
     * "mesh_group_" has 11 characters, so substring(10 + 1) keeps only the suffix: for
     * "mesh_group_42" the text "42" goes to parseIntSafe with 0 as fallback. Ids without the
     * prefix give 0.
     */
    private static int parseMeshAddress(DeviceInfo info) {
        if (null != info && info.iotDeviceId != null && info.iotDeviceId.startsWith("mesh_group_")) {
            return MathUtil.parseIntSafe(info.iotDeviceId.substring(10 + 1), 0);
        }
        return 0;
    }

    private void postResult(int code) {
        // Only the first caller, whether the timer, a lookup check or the merge thread, gets past
        // this.
        if (resultSent.getAndSet(true)) return;

        // Early failures leave newGroupChildren empty and skip straight to the direct callback
        // below.
        if (newGroupChildren.size() > 0 && null != toGroupInfo && fromGroupInfos != null) {
            MzIot.disconnect();
            //need fetch mesh devices again if ok
            if (code == 0) RoomManager.fetchAllRooms(null);

            ArrayList<Integer> arr = new ArrayList<>(newGroupChildren);
            // The cloud gets iotDeviceIds, while the lists reported to the callback hold
            // deviceIds.
            List<String> fromGroupIds = fromGroupInfos.stream().map(deviceInfo -> deviceInfo.iotDeviceId).collect(Collectors.toList());
            LogUtil.i(TAG, String.format(Locale.US, "syncMergeResultToCloud group:%s, children=%s",
                    toGroupInfo.iotDeviceId, arr));
            DeviceManager.syncBleMergeResultToCloud(toGroupInfo.iotDeviceId, fromGroupIds, arr, (result, taskId) -> {
                DeviceManager.fetchMergeMeshGroupStatus(taskId, (ret, taskResult) -> {
                    boolean success = false;
                    // Only task status 1 counts as success; a null result or any other status
                    // takes the failure branch.
                    if (taskResult != null && taskResult.status != 0) {
                        if (taskResult.status == 1)
                            success = true;
                    }
                    LogUtil.i(TAG, "merge taskId=" + taskId + ", result=" + success);
                    // The caller still gets the original code, so a partial merge keeps code 13
                    // with its failed ids.
                    if (success)
                        DeviceManager.runOnMain(ignored -> callback.call(code, toGroupInfo, failedGroupIds));
                    else {
                        // Falls back to every requested id, target included, when no narrower
                        // failed set is known.
                        List<String> groupIds = (mergeStarted && (failedGroupIds.size() > 0)) ? failedGroupIds : allGroupWelnonexIds;
                        DeviceManager.runOnMain(ignored -> callback.call(13, toGroupInfo, groupIds));
                    }
                });
            });
        } else {
            DeviceManager.runOnMain(e -> callback.call(code, toGroupInfo, failedGroupIds));
        }
    }

    /**
     * The target is the record whose deviceId matches; all others become sources. With no match
     * toGroupInfo is null and the addresses keep their earlier values.
     */
    private void setupFromAndToGroups(String toGroupId) {
        toGroupInfo = allGroupInfoList.stream()
                .filter(deviceInfo -> Objects.equals(deviceInfo.deviceId, toGroupId))
                .findFirst()
                .orElse(null);
        fromGroupInfos = allGroupInfoList.stream()
                .filter(deviceInfo -> !Objects.equals(toGroupId, deviceInfo.deviceId))
                .collect(Collectors.toList());
        failedGroupIds = fromGroupInfos.stream().map(deviceInfo -> deviceInfo.deviceId).collect(Collectors.toList());

        if (toGroupInfo != null) {
            toGroupAddr = parseMeshAddress(toGroupInfo);
            toGatewayAddr = parseGatewayAddr(toGroupInfo);
        }
    }

    @Override
    public void moveGroupsToGroup(String gateway, int timeout, @NonNull MeshMergeParam param,
                                  Action3<Integer, DeviceInfo, List<String>> result,
                                  Action2<List<String>, String> pushCallBack) {
        allGroupWelnonexIds.add(param.toGroupId);
        allGroupWelnonexIds.addAll(param.fromGroupIds);
        callback = result;
        progressCallback = pushCallBack;

        // All remaining steps run in this lookup callback.
        DeviceManager.getDeviceInfoList(allGroupWelnonexIds, groups -> {
            // Posts result 1 if any group cannot be resolved.
            if (null == groups || groups.size() <= 0 || groups.size() != allGroupWelnonexIds.size()) {
                postResult(1);
                return;
            }

            allGroupInfoList.addAll(groups);
            setupFromAndToGroups(param.toGroupId);
            // First progress report: an empty success list and the first source group's name.
            if (null != progressCallback && fromGroupInfos.size() > 0) {
                progressCallback.call(succeedGroupIds, fromGroupInfos.get(0).deviceName);
            }

            LogUtil.i(TAG, String.format("Should move to group: %x, getaway: %x", toGroupAddr, toGatewayAddr));

            // The BLE connect needs the target's mac and a non-zero mesh address, so their absence
            // posts code 1.
            if (toGroupInfo == null || toGroupInfo.status == null ||
                    TextUtils.isEmpty(toGroupInfo.status.mac) ||
                    toGroupInfo.status.meshAddress == 0) {
                postResult(1);
                return;
            }

            if (!NetWorkUtil.isNetworkAvailable(SmartHomeApp.getApp())) {
                postResult(1);
                return;
            }

            connectBle(toGroupInfo.status.mac, toGroupInfo.status.meshAddress, timeout);
        });
    }

    /**
     * Blocks the calling thread; an interrupt is logged and ends the wait early.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            LogUtil.w(TAG, "" + e.getMessage());
        }
    }

    private void startMerge(MeshDeviceProperty prop) {
        // Both the direct-status path and the connect callback lead here, so only the first call
        // may start the merge thread. No merge starts once a result has already been sent.
        if (mergeStarted || resultSent.get()) return;
        LogUtil.i(TAG, "onGetMeshDeviceProp. connect ble cost=" + (SystemClock.uptimeMillis() - startConnectBleTime));
        mergeStarted = true;

        // From here only the merge thread posts a result; its waits are bounded by the retry loops
        // below.
        if (null != timeoutSub) {
            timeoutSub.unsubscribe();
            timeoutSub = null;
        }

        // A separate thread, because every step sleeps while waiting for mesh replies.
        new Thread(() -> {
            final long startTime = SystemClock.uptimeMillis();
            Locale locale = Locale.US;
            LogUtil.i(TAG, String.format(locale, "target group: 0x%x, original children=%s", toGroupAddr,
                    toGroupInfo.status.meshChildDevices.stream().map(c -> c.meshAddress).collect(Collectors.toList())));

            if (prop instanceof LightDeviceProperty && ((LightDeviceProperty) prop).hasRcList) {
                LogUtil.i(TAG, "ToGroup has RcList. continue merge. toGroup=" + toGroupInfo);
            } else {
                // if toGroup has no rc, then find a group which has rc.
                searchLoop:
                for (DeviceInfo info : allGroupInfoList) {
                    final int groupRoot = parseGroupRoot(info);
                    if (groupRoot == 0) continue;
                    RemoteMeshChannel.getRcListProperty(new IInfoCallback() {
                        @Override
                        public void onGetRcList(int nodeAddr, List<RemoteControlInfo> controlInfoList) {
                            nodeRcList.put(nodeAddr, controlInfoList != null && controlInfoList.size() > 0 ? 1 : -1);
                        }
                    });

                    Integer hasRc = null;
                    // retry-- > 0 starting at 6 allows six checks, so at most 6 × 500 ms = 3 s of
                    // waiting per group.
                    int retry = 6;
                    while (retry-- > 0) {
                        hasRc = nodeRcList.get(groupRoot);
                        if (hasRc == null) {
                            sleep(500);
                            continue;
                        }
                        break;
                    }

                    // An answer of -1, or none, keeps the current target; 1 rebuilds target,
                    // sources and failed list around this group.
                    if (hasRc != null && hasRc == 1) {
                        setupFromAndToGroups(info.deviceId);
                        LogUtil.i(TAG, "Reset toGroup=" + toGroupInfo + ", fromGroups=" + fromGroupInfos);
                        break searchLoop;
                    }
                }
            }

            for (DeviceInfo group : fromGroupInfos) {
                if (group == null || group.iotDeviceId == null) continue;
                // Set before any mesh command so the address-list callback knows whose devices to
                // check.
                processingGroup = group;

                int groupAddr = parseMeshAddress(group);
                LogUtil.i(TAG, String.format(Locale.US, "Start merge from group:%s, groupAddr=0x%x, children=%s" +
                                " to group:%s, newAddr=0x%x",
                        group.iotDeviceId, groupAddr,
                        group.status.meshChildDevices.stream().map(c -> c.meshAddress).collect(Collectors.toList()),
                        toGroupInfo.iotDeviceId, toGroupAddr
                ));

                // disable replay
                long groupRoot = 0;
                for (DeviceStatus.MeshDevice device : group.status.deviceList) {
                    if (device.isGroupRoot()) {
                        groupRoot = device.getAddress();
                        break;
                    }
                }
                if (groupRoot != 0) {
                    LogUtil.i(TAG, String.format(Locale.US, "Disable root node for 0x%x, replayEnabled=false", groupRoot));
                    // The root's replay is turned off with an empty list before the address
                    // change; the 1.5 s pause replaces waiting for a reply.
                    GroupMeshChannel.setGroupRoot(groupRoot, false, Collections.emptyList(), new IProvisionCallback() {
                    });
                    sleep(1500);
                }
                // set same address (from > to)
                GroupMeshChannel.setGroupAddress(toGroupAddr, groupAddr);
                sleep(500);
                // query addr list in group
                LogUtil.i(TAG, String.format(Locale.US, "Query children's addr list in target group: 0x%x", toGroupAddr));
                // Replies arrive per node; this callback, not the merge thread, decides when the
                // group is done.
                GroupMeshChannel.getGroupAddrList(toGroupAddr, new IProvisionCallback() {
                    @Override
                    public void onGetAddrList(int deviceAddr, int groupAddr, int gatewayAddr) {
                        LogUtil.i(TAG, String.format(Locale.US, "node %d report groupAddr=0x%x, gatewayAddr=0x%x",
                                deviceAddr, groupAddr, gatewayAddr));
                        if (mergeDone.get()) return;
                        nodeGroupAddrList.put(deviceAddr, groupAddr);
                        nodeGatewayAddrList.put(deviceAddr, gatewayAddr);
                        if (null != processingGroup) {
                            boolean finish = true;
                            for (DeviceStatus.MeshDevice child : processingGroup.status.deviceList) {
                                int addr = (int) child.getAddress();
                                // Both sides are boxed ints, so this compares values; an
                                // unreported address reads as 0 and fails unless toGroupAddr is 0.
                                if (!Objects.equals(nodeGroupAddrList.get(addr), toGroupAddr)) {
                                    finish = false;
                                    break;
                                }
                            }
                            LogUtil.i(TAG, "merge group " + processingGroup.iotDeviceId + " finished=" + finish);
                            if (finish) {
                                processingGroup = null;
                            }
                        }
                    }
                });
                // Up to five one-second checks, so about 5 s per group.
                int retry = 5;
                while (retry-- > 0 && processingGroup != null) {
                    sleep(1000);
                }

                // An unfinished group ends the loop; it and all later sources stay in
                // failedGroupIds.
                if (null != processingGroup) {
                    LogUtil.w(TAG, "Merge not finish for group: " + processingGroup.iotDeviceId);
                    break;
                } else {
                    LogUtil.i(TAG, "Merge group succeed: " + group.iotDeviceId);
                    succeedGroupIds.add(group.deviceId);
                    failedGroupIds.remove(group.deviceId);

                    // With 3 sources, after the first success size 1 names fromGroupInfos.get(1);
                    // after the third, 3 < 3 fails and no report is made.
                    if (null != progressCallback && succeedGroupIds.size() < fromGroupInfos.size())
                        progressCallback.call(succeedGroupIds, fromGroupInfos.get(succeedGroupIds.size()).deviceName);
                }
            }
            mergeDone.set(true);

            // The target's original children are kept and every node that reported toGroupAddr is
            // added; ArraySet drops duplicates.
            if (null != toGroupInfo && toGroupInfo.status != null) {
                for (MeshChildDevice device : toGroupInfo.status.meshChildDevices) {
                    newGroupChildren.add(device.meshAddress);
                }
            }

            // find all children in nodeGroupAddrList
            for (int i = 0; i < nodeGroupAddrList.size(); i++) {
                int addr = nodeGroupAddrList.keyAt(i);
                if (nodeGroupAddrList.valueAt(i) == toGroupAddr) {
                    newGroupChildren.add(addr);
                }
            }

            long costTs = SystemClock.uptimeMillis() - startTime;
            // Any remaining failed group gives 13, otherwise 0; postResult then decides on the
            // cloud sync.
            if (failedGroupIds.size() > 0) {
                LogUtil.i(TAG, "All result mark as failed. failed groups=" + failedGroupIds + ", cost=" + costTs);
                postResult(13);
            } else {
                LogUtil.i(TAG, "All result mark as OK. cost=" + costTs);
                postResult(0);
            }
        }).start();
    }
}
