/*
 * Turns a scanned list of GatewayInfo into the gateways usable for pairing, delivered to a
 * callback on the main thread. After all known devices are loaded, a worker thread matches each
 * scanned entry by MAC against devices that are online, have a mesh address and are not reset.
 * Each match is filled with display data and grouped by category. If nothing matches, the result
 * is instead built from known online gateway boxes and lights.
 */
package com.meizu.smarthome.biz.pair.logic.common;

import android.text.TextUtils;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rx.Observable;
import rx.functions.Action1;

/**
 * 过滤出所有在线的网关
 * 没有在线的网关就查询所有在线的灯
 */
public class GatewayFilter {
    static final String TAG = "SM_GatewayFilter";

    /**
     * Side effects on the caller's objects: the gateways list is sorted in place, and matched
     * entries are changed through their setters.
     */
    public static void filterGateways(boolean isMeshDevice, List<GatewayInfo> gateways, Action1<List<GatewayInfo>> callback) {
        DeviceManager.getAllDevices(allDevices -> Observable.just(0)
                .map(input -> {
                    // Ascending RSSI combined with the first-wins guard below means duplicate MACs
                    // keep the lowest-RSSI entry. For example, one MAC scanned at -80 and -40
                    // keeps the -80 entry.
                    gateways.sort(Comparator.comparingInt(GatewayInfo::getRssi));
                    // Keyed by MAC. The four maps are concatenated later so gateways come first,
                    // then switch panels, outlets and the rest. Order inside each map follows
                    // HashMap iteration.
                    Map<String, GatewayInfo> gatewayMap = new HashMap<>();
                    Map<String, GatewayInfo> switchPanelMap = new HashMap<>();
                    Map<String, GatewayInfo> socketPanelMap = new HashMap<>();
                    Map<String, GatewayInfo> otherMap = new HashMap<>();
                    for (GatewayInfo g : gateways) {
                        for (DeviceInfo deviceInfo : allDevices) {
                            // A known device matches only when it has a status, has the same MAC
                            // and is not an IR remote. Objects.equals makes two null MACs equal,
                            // but the empty-MAC check on the next line rejects that case.
                            if (deviceInfo.status != null && Objects.equals(g.getMac(), deviceInfo.status.mac) && !deviceInfo.isIrRemote) {
                                // This continue moves to the next known device, not the next
                                // scanned entry, so a later device with the same MAC can still
                                // match.
                                if (TextUtils.isEmpty(deviceInfo.status.mac) || deviceInfo.status.meshAddress <= 0 || deviceInfo.status.deviceReset || !deviceInfo.status.connectState) {
                                    LogUtil.d(TAG, "gateway status invalid: " + g.getMac());
                                    continue;
                                }
                                // First-wins per MAC across all four maps, so an entry is never
                                // listed twice.
                                if (!gatewayMap.containsKey(g.getMac()) && !switchPanelMap.containsKey(g.getMac()) && !socketPanelMap.containsKey(g.getMac()) && !otherMap.containsKey(g.getMac())) {
                                    DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                                    // An entry whose device has no config is dropped, with only a
                                    // log line.
                                    if (configBean == null) {
                                        LogUtil.d(TAG, "gateway config info is null: " + deviceInfo.status.mac);

                                    } else {
                                        // Display fields are written onto the scanned object
                                        // itself, so the caller's instances change too.
                                        g.setDeviceName(deviceInfo.deviceName);
                                        g.setRoom(deviceInfo.room);
                                        g.setIconUrl(configBean.iconUrl);
                                        g.setAddress(deviceInfo.status.meshAddress);
                                        g.setIotName(deviceInfo.iotName);
                                        g.setFwVersion(deviceInfo.status.version);
                                        DeviceModel model = deviceInfo.deviceModel;
                                        // In mesh mode only gateway-category devices qualify;
                                        // matched switches, outlets and others are discarded.
                                        if (isMeshDevice) {
                                            if (DeviceCategoryManager.isGateway(model)) {
                                                gatewayMap.put(g.getMac(), g);
                                            }
                                        } else {
                                            if (DeviceCategoryManager.isGateway(model)) {
                                                gatewayMap.put(g.getMac(), g);
                                            } else if (DeviceCategoryManager.isSwitch(model)) {
                                                switchPanelMap.put(g.getMac(), g);
                                            } else if (DeviceCategoryManager.isOutlet(model)) {
                                                socketPanelMap.put(g.getMac(), g);
                                            } else {
                                                otherMap.put(g.getMac(), g);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Every entry in result has passed both the match and the validity checks.
                    List<GatewayInfo> result = new ArrayList<>();
                    result.addAll(gatewayMap.values());
                    result.addAll(switchPanelMap.values());
                    result.addAll(socketPanelMap.values());
                    result.addAll(otherMap.values());
                    LogUtil.i(TAG, "filterGateways result size: " + result.size());


                    // 没有找到网关，查找所有的在线灯
                    if (result.isEmpty()) {
                        List<GatewayInfo> onlineLight = new ArrayList<>();
                        boolean findGW = false;//如果是网关，且已经找到盒子网关了，就不要灯了
                        for (DeviceInfo deviceInfo : allDevices) {
                            if (deviceInfo.status == null) {
                                continue;
                            }
                            if (deviceInfo.isIrRemote) {
                                continue;
                            }
                            DeviceModel model = deviceInfo.deviceModel;
                            // Only gateway or light categories are candidates here.
                            if (!DeviceCategoryManager.isGateway(model) && !DeviceCategoryManager.isLight(model)) {
                                continue;
                            }
                            if (TextUtils.isEmpty(deviceInfo.status.mac) || deviceInfo.status.meshAddress <= 0 || deviceInfo.status.deviceReset || !deviceInfo.status.connectState) {
                                continue;
                            }

                            DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                            // Also skips configs for which isBleControl() is true. The log text is
                            // the same for both reasons.
                            if (configBean == null || configBean.isBleControl()) {
                                LogUtil.d(TAG, "gateway config info is null: " + deviceInfo.status.mac);
                                continue;
                            }
                            GatewayInfo d = null;
                            // A GatewayDeviceStatus marks a gateway box. Its entry records the
                            // matter flag and whether the fabric list is non-empty.
                            if (deviceInfo.status instanceof GatewayDeviceStatus) {//找到盒子网关
                                GatewayDeviceStatus gwStatus = (GatewayDeviceStatus)deviceInfo.status;
                                // Boxes are built with 11 in this position and lights with 1. The
                                // pruning step below keeps entries whose getDeviceType() is 11.
                                d = new GatewayInfo(gwStatus.mac, 0, 11, gwStatus.isMatterEnable, !gwStatus.fabricList.isEmpty()
                                );
                                LogUtil.i(TAG, "found online gateway box: " + gwStatus.mac);
                                findGW = true;
                            } else {
                                // In mesh mode plain lights are never added, so the fallback can
                                // only yield boxes.
                                if (!isMeshDevice) {//isMeshDevice 为 false 时才把灯加入
                                    d = new GatewayInfo(deviceInfo.status.mac, 0, 1, false, false);
                                    LogUtil.i(TAG, "found online gateway light" + deviceInfo.status.mac);
                                }
                            }

                            if (d != null) {
                                d.setDeviceName(deviceInfo.deviceName);
                                d.setRoom(deviceInfo.room);
                                d.setIconUrl(configBean.iconUrl);
                                d.setAddress(deviceInfo.status.meshAddress);
                                d.setIotName(deviceInfo.iotName);
                                d.setFwVersion(deviceInfo.status.version);
                                onlineLight.add(d);
                            }
                        }
                        // Once any box is found, every non-11 entry is removed. For example,
                        // [light B, box A, light C] becomes [box A]. Iterating backwards keeps the
                        // remaining indices valid while removing.
                        if (findGW) {//要是找到可控制的盒子， 所有的灯都干掉
                            for (int i = onlineLight.size() - 1; i >= 0; i--) {
                                GatewayInfo d = onlineLight.get(i);
                                if (d.getDeviceType() != 11) {
                                    onlineLight.remove(d);
                                }
                            }
                        }
                        result.addAll(onlineLight);
                    }

                    LogUtil.i(TAG, "final gateways size: " + result.size());
                    return result;
                })
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(gatewayInfos -> {
                    // A null callback is allowed, and the result is then discarded.
                    if (callback != null) {
                        callback.call(gatewayInfos);
                    }
                }));
    }
}
