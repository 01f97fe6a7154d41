/*
 * Decides whether mesh groups of lights may be merged, and runs the merge. canCreateMerge,
 * canMergeGroups and canMergeToOther share the same checks: the config must support merging, and
 * models in FIX_RULE must not need the minimum-brightness fix. Version rules also apply: BLE
 * groups bound to a gateway are judged by the gateway's firmware, non-BLE groups by their own
 * version, and BLE groups without a gateway pass. canMergeGroups fills a MeshMergeParam, and
 * mergeGroups uses its onlineMode to choose OnlineMeshMerge or BleMeshMerger. mergeGroups then
 * wraps the per-group callback so it can rename the target, refresh all devices and report the
 * re-read DeviceInfo.
 */
package com.meizu.smarthome.manager.mesh;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rx.functions.Action2;
import rx.functions.Action3;

/**
 * 基础合并类
 */
public abstract class BaseMeshMerger {
    private static final String TAG = "SM_BaseMeshMerger";
    /**
     * 可能需要修复最低亮度的机型
     */
    private static final List<String> FIX_RULE = Arrays.asList(new String[]{"T2P3", "T2P4",
            "T2P5", "T2P6", "T2PA", "T2PB", "T2PC", "T2PD"});

    /**
     * @param deviceInfo      被创建的群组对象
     * @param allConfigDevice 全部设备
     * @return 是否有资格参与合并（创建群组）
     */
    public static boolean canCreateMerge(DeviceInfo deviceInfo, List<DeviceInfo> allConfigDevice) {
        DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        // A device qualifies only if it is a group with a status whose config exists and supports
        // merging.
        if (deviceInfo == null || !deviceInfo.isGroup || deviceInfo.status == null || config == null || !config.isSupportMerge()) {
            return false;
        }
        boolean bleControl = config.isBleControl();
        // Models in FIX_RULE qualify only when isFixedLight holds, meaning their version is empty
        // or does not need the minimum-brightness fix.
        if (FIX_RULE.contains(deviceInfo.iotName) && !isFixedLight(deviceInfo)) {
            return false;
        }
        // 通过版本判定是否支持合并
        if (bleControl && deviceInfo.status.hasBindGateway) {
            // For a BLE group bound to a gateway, the gateway's firmware version alone decides the
            // result.
            return isDeviceGatewayVersionValid(deviceInfo, allConfigDevice);
        }
        // A BLE group without a gateway always qualifies. A non-BLE group needs a version that
        // isVersionValidForMerge accepts.
        return bleControl || isVersionValidForMerge(deviceInfo.status.version);
    }

    /**
     * @param allConfigDevice 全部设备
     * @param fromDeviceList  被创建的群组对象列表
     * @return 有资格参与合并（创建蓝牙群或者Mesh群）
     */
    public static MeshMergeParam canMergeGroups(List<DeviceInfo> fromDeviceList, List<DeviceInfo> allConfigDevice) {
        MeshMergeParam param = new MeshMergeParam();
        param.canMerge = false;
        // At least two groups are needed. A null or single-element list returns canMerge false.
        if (fromDeviceList == null || fromDeviceList.size() < 2) {
            return param;
        }
        List<DeviceInfo> onlineList = new ArrayList<>();
        List<DeviceInfo> bleList = new ArrayList<>();
        String mergeId = null;
        boolean bleControl;
        for (DeviceInfo deviceInfo : fromDeviceList) {
            //不能包含 1. 非群组、 2. 非mesh群组、3. 不支持合并, 分群主群为空
            final DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            // Any group failing any check aborts the whole evaluation, returning the param with
            // canMerge still false.
            if (!deviceInfo.isGroup || deviceInfo.status == null || deviceInfo.status.meshChildDevices.size() <= 0 || config == null
                    || !config.isSupportMerge()) {
                return param;
            }
            bleControl = config.isBleControl();
            // 可能需要修复最低亮度的机型
            if (FIX_RULE.contains(deviceInfo.iotName) && !isFixedLight(deviceInfo)) {
                return param;
            }
            // 通过版本判定是否支持合并
            if (bleControl && deviceInfo.status.hasBindGateway) {
                if (!isDeviceGatewayVersionValid(deviceInfo, allConfigDevice)) {
                    return param;
                }
            } else if (!bleControl && !isVersionValidForMerge(deviceInfo.status.version)) {
                return param;
            }
            // 合并的两个分群mergeId必须一样
            if (mergeId == null) {
                mergeId = config.getMergeId();
            } else if (!mergeId.equals(config.getMergeId())) {
                return param;
            }
            // Non-BLE (2.4G) groups and gateway-bound BLE groups must be connected and count as
            // online. BLE groups without a gateway go to bleList whatever their connectState.
            if (!bleControl) {
                //24G 离线
                if (!deviceInfo.status.connectState) {
                    return param;
                }
                onlineList.add(deviceInfo);
            } else {
                if (deviceInfo.status.hasBindGateway) {
                    if (!deviceInfo.status.connectState) {
                        return param;
                    }
                    onlineList.add(deviceInfo);
                } else {
                    bleList.add(deviceInfo);
                }
            }
        }
        if (onlineList.size() + bleList.size() < 2) {
            return param;
        }
        param.canMerge = true;
        // One online group is enough to make the whole merge online, and the target is then picked
        // from online groups only. For example, two online groups plus one BLE group give
        // onlineMode true, with the target chosen from the two online ones.
        if (onlineList.size() > 0) {
            param.onlineMode = true;
            param.toGroupId = pickBestTargetGroup(onlineList).deviceId;
        } else {
            // 没有在线群组时，从蓝牙群组中选择目标群组
            param.onlineMode = false;
            param.toGroupId = pickBestTargetGroup(bleList).deviceId;
        }
        // fromGroupIds lists every checked group except the target, online groups first and then
        // BLE groups, in input order.
        param.fromGroupIds = Stream.concat(onlineList.stream(), bleList.stream()).filter(it -> !Objects.equals(it.deviceId, param.toGroupId)).map(it -> it.deviceId).collect(Collectors.toList());
        return param;
    }

    /**
     * 子设备是否能合并到群组中
     *
     * @param groupInfo 群组对象
     * @param childInfo 子设备对象
     */
    public static boolean canMergeToOther(DeviceInfo groupInfo, DeviceInfo
            childInfo, List<DeviceInfo> allDevices) {
        // groupInfo itself must be non-null, since its status is read before any null check.
        if (groupInfo.status == null) {
            return false;
        }
        final DeviceConfigBean childConfig = DeviceConfigLoader.getByDeviceInfo(childInfo);
        final DeviceConfigBean groupConfig = DeviceConfigLoader.getByDeviceInfo(groupInfo);
        // 判定群和子设备的能力
        if (!groupInfo.isGroup || groupInfo.status.meshNodeCount <= 0 || childInfo == null || childInfo.status == null
                || childConfig == null || groupConfig == null || !childConfig.isSupportMerge()
                || !Objects.equals(groupConfig.getMergeId(), childConfig.getMergeId())
                || Objects.equals(groupInfo.deviceId, childInfo.deviceId)) {
            // Reached when the target is not a group or has no mesh nodes, or when the child has
            // no status or either config is missing. It is also reached when the child config
            // lacks merge support, the merge ids differ, or the child is the group itself.
            return false;
        }
        // 判定24G的
        boolean group24g = childInfo.status.hasBindGateway || !childConfig.isBleControl();
        boolean group24g2 = groupInfo.status.hasBindGateway || !groupConfig.isBleControl();
        // A device is on the gateway/2.4G side when it is gateway-bound or not BLE-controlled. A
        // BLE-only child cannot join such a group, but a 2.4G child may join a BLE-only group.
        if (group24g2 && !group24g) {
            return false;
        }
        boolean bleControl = groupConfig.isBleControl();
        // 可能需要修复最低亮度的机型
        if (FIX_RULE.contains(groupInfo.iotName) && !TextUtils.isEmpty(groupInfo.status.version)
                && !isFixedLight(groupInfo)) {
            return false;
        }
        // The same version rule as canCreateMerge is applied, but only to the target group, not to
        // the child.
        if (bleControl && groupInfo.status.hasBindGateway) {
            return isDeviceGatewayVersionValid(groupInfo, allDevices);
        }
        return bleControl || isVersionValidForMerge(groupInfo.status.version);
    }

    /**
     * Returns true when the device has no gateway binding or gateway id, or when no device in the
     * list has that id as its status deviceId.
     */
    private static boolean isDeviceGatewayVersionValid(DeviceInfo deviceInfo, List<DeviceInfo> allConfigDevices) {
        if (deviceInfo == null || deviceInfo.status == null || !deviceInfo.status.hasBindGateway || deviceInfo.status.gatewayDeviceId == null) {
            return true;
        }
        for (DeviceInfo config : allConfigDevices) {
            if (config != null && config.status != null && Objects.equals(config.status.deviceId, deviceInfo.status.gatewayDeviceId)) {
                LogUtil.i(TAG, "Gateway version of " + deviceInfo.status.deviceId
                        + " is " + config.status.version + ", " + config.status.deviceId);
                // The first matching gateway decides. It passes when its version is null or does
                // not end in ".20", so "7.1.30" passes by the suffix alone. Any version ending in
                // ".20" passes only if VersionUtil.compare ranks it above "7.1.20".
                return config.status.version == null || !config.status.version.endsWith(".20")
                        || VersionUtil.compare(config.status.version, "7.1.20") > 0;
            }
        }
        return true;
    }

    /**
     * A missing status or empty version is treated as already fixed. Otherwise the answer is the
     * opposite of LightDeviceManager.isNeedFixMinBrightness for this model and version.
     */
    static boolean isFixedLight(DeviceInfo deviceInfo) {
        String version = "";
        if (deviceInfo.status != null) {
            version = deviceInfo.status.version;
        }
        if (TextUtils.isEmpty(version)) {
            return true;
        }
        return !LightDeviceManager.isNeedFixMinBrightness(deviceInfo.iotName, version);
    }

    /**
     * The version must contain at least two dots, and the first dot must not be at index 0. For
     * example, "5.0" fails because its only dot is both first and last.
     */
    private static boolean isVersionValidForMerge(String version) {
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        int indexOf = version.indexOf(".");
        int lastIndexOf = version.lastIndexOf(".");
        if (indexOf <= 0 || lastIndexOf <= 0 || indexOf == lastIndexOf) {
            return false;
        }
        // Exactly 5.0.10, 5.0.20 and 5.0.30 are accepted. Otherwise the version passes when the
        // first element of VersionUtil.getCanonicalVersion is 2 (as for "2.3.4"), or when compare
        // ranks it above "5.1.0".
        return version.equals("5.0.10") || version.equals("5.0.20") || version.equals("5.0.30")
                || (VersionUtil.getCanonicalVersion(version)[0] == 2 || VersionUtil.compare(version, "5.1.0") > 0);
    }

    /**
     * Implemented by OnlineMeshMerge and BleMeshMerger. Results go to callbackItem per merged item
     * and to callback at the end.
     */
    public abstract void moveGroupsToGroup(String toGroupId, int sceneId, @NonNull MeshMergeParam param,
                                           Action3<Integer, DeviceInfo, List<String>> callbackItem, Action2<List<String>, String> callback);

    @SuppressLint("SetTextI18n")
    public static void mergeGroups(String toGroupId, int sceneId, boolean fixBrightness, @NonNull MeshMergeParam
            param, Action3<Integer, DeviceInfo, List<String>> callbackItem, Action2<List<String>, String> callback) {
        // onlineMode as set by canMergeGroups picks the implementation, so param should come from
        // that method.
        BaseMeshMerger merger = param.onlineMode ? new OnlineMeshMerge() : new BleMeshMerger();
        // Only callbackItem is wrapped. The final callback is passed straight to the subclass.
        merger.moveGroupsToGroup(toGroupId, sceneId, param, new Action3<Integer, DeviceInfo, List<String>>() {
            @Override
            public void call(Integer errorCode, DeviceInfo dest, List<String> toMove) {
                // The rename runs only when fixBrightness is set and the merge step succeeded, and
                // uses the config's groupName. The rename result is only logged, and the flow
                // continues either way.
                if (fixBrightness && errorCode == 0) {
                    DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(dest);
                    if (config != null) {
                        String finalName = config.groupName;
                        DeviceManager.setDeviceName(TAG, dest.deviceId, finalName, integer -> {
                            LogUtil.d(TAG, "Rename " + dest.deviceId + " to "
                                    + finalName + " " + (integer == 0 ? "succeed" : "failed"));
                            fetchAndContinue(errorCode, dest, toMove);
                        });
                    } else {
                        fetchAndContinue(errorCode, dest, toMove);
                    }
                } else {
                    fetchAndContinue(errorCode, dest, toMove);
                }

            }

            private static void callAction(Action3<Integer, DeviceInfo, List<String>>
                                                   callback, Integer errorCode, List<String> toMove, DeviceInfo device) {
                callback.call(errorCode, device, toMove);
            }

            // Ignores the fetch result flag and list and looks dest up again by deviceId, so
            // callbackItem gets the re-read DeviceInfo rather than the object passed in.
            private static void getDeviceThenCall(DeviceInfo dest, Action3<Integer, DeviceInfo,
                    List<String>> callback, Integer errorCode, List<String> toMove, Boolean
                                                          aBoolean, List<DeviceInfo> deviceInfos) {
                DeviceManager.getDeviceInfo(dest.deviceId, deviceInfo ->
                        callAction(callback, errorCode, toMove, deviceInfo));
            }

            // Refreshes all devices first, so the following getDeviceInfo lookup runs after that
            // refresh.
            private void fetchAndContinue(Integer errorCode, DeviceInfo dest, List<String> toMove) {
                DeviceManager.fetchAllDevices((aBoolean, deviceInfos) ->
                        getDeviceThenCall(dest, callbackItem, errorCode, toMove, aBoolean, deviceInfos));
            }
        }, callback);
    }

    @NonNull
    public static DeviceInfo pickBestTargetGroup(@NonNull List<DeviceInfo> devices) {
        DeviceInfo targetGroupId = null;
        for (DeviceInfo groupId : devices) {
            if (groupId.status == null) {
                continue;
            }
            // 优先选择有遥控器的群组
            if (groupId.status.rcList != null && !groupId.status.rcList.isEmpty()) {
                targetGroupId = groupId;
                break;
            }
        }
        if (targetGroupId == null) {
            // 子设备最多的群组
            int mostNodeCount = 0;
            for (DeviceInfo deviceInfo : devices) {
                if (deviceInfo.status == null) {
                    continue;
                }
                final int meshNodeCount = deviceInfo.status.meshNodeCount;
                if (meshNodeCount > mostNodeCount) {
                    targetGroupId = deviceInfo;
                    mostNodeCount = meshNodeCount;
                }

            }
        }
        if (targetGroupId == null) {
            targetGroupId = devices.get(0);
        }
        return targetGroupId;
    }

    /**
     * Result of canMergeGroups. canMerge gates the rest, toGroupId is the merge target,
     * fromGroupIds are the groups to move into it, and onlineMode selects the merger.
     */
    public static class MeshMergeParam {
        public boolean onlineMode;
        public boolean canMerge;
        public String toGroupId;
        public List<String> fromGroupIds;
    }
}
