/*
 * Sends Matter commands and queries for gateway devices and reports each outcome to the caller as
 * an integer code. openWindow and deleteFabric push one raw IoT property through
 * DeviceManager.setDeviceRawState and supply a lambda that patches the cached GatewayDeviceStatus.
 * fetchBridgeInfo, fetchVendorNames and startMatterBind first read the saved account token. They
 * then run a NetRequest observable on WorkerScheduler.IO, observe it on WorkerScheduler.IOSingle
 * and deliver the result through DeviceManager.runOnMain. A null or empty token ends these three
 * methods early with code 2 and no request.
 */
package com.meizu.smarthome.manager.matter;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.Nullable;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.MatterBridgeInfo;
import com.meizu.smarthome.bean.MatterVendorInfo;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.List;

import rx.functions.Action1;
import rx.functions.Action2;

public class MatterManager {
    public static final int WINDOW_ACTIVE_MINUTE = 15;
    /**
     * 15 * 60 gives 900 seconds, which openWindow sends as the string "900" for the mOpenWindow
     * property.
     */
    private static final int WINDOW_ACTIVE_SECONDS = WINDOW_ACTIVE_MINUTE * 60;
    public static final int ID_FAQ_MATTER_HELP = 129;// 接入 matter
    private static final String TAG = "SM_MatterManager";

    public static void openWindow(String deviceId, @Nullable Action1<Integer> callback) {
        // The second lambda builds the property payload. The third updates the cached status, and
        // callback may be null.
        DeviceManager.setDeviceRawState(TAG, "openWindow", deviceId,
                (deviceInfo1, status1) -> NetRequest.buildIotProperty("mOpenWindow", String.valueOf(WINDOW_ACTIVE_SECONDS)),
                status1 -> {
                    // The instanceof test skips null and every status type other than
                    // GatewayDeviceStatus, so those are left unchanged.
                    if (status1 instanceof GatewayDeviceStatus) {
                        ((GatewayDeviceStatus) status1).windowSta = true;
                    }
                }, callback);
    }

    public static void deleteFabric(String deviceId, int fabricIdx, @Nullable Action1<Integer> callback) {
        DeviceManager.setDeviceRawState(TAG, "deleteFabric", deviceId,
                (deviceInfo1, status1) -> NetRequest.buildIotProperty("mDelFabric", fabricIdx),
                status1 -> {
                    if (status1 instanceof GatewayDeviceStatus) {
                        ((GatewayDeviceStatus) status1).fabricList.removeIf(it -> it.idx == fabricIdx);
                    }
                }, callback);
    }

    @SuppressLint("CheckResult")
    public static void fetchBridgeInfo(List<Integer> idList, Action2<Integer,
            List<MatterBridgeInfo>> callback) {
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "fetchBridgeInfo token is null");
            if (callback != null) {
                // On a missing token the callback runs synchronously on the calling thread, not
                // through runOnMain, and it gets a null list.
                callback.call(2, null);
            }
            return;
        }
        NetRequest.iotFetchMatterBridgeConfig(token, idList)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(iotResponse1 -> {
                            // The converted code is computed on every response but is only passed
                            // on when success is false. A successful response always reports 0.
                            int errorCode = DeviceManager.convertIotErrorCode(iotResponse1.code);
                            boolean success = iotResponse1.success;
                            // typedValue is passed as it stands even on failure, so callers must
                            // not assume a non-null list.
                            final List<MatterBridgeInfo> bridgeInfoList = iotResponse1.typedValue;
                            // Hands the callback to DeviceManager.runOnMain. The lambda's own
                            // parameter is ignored.
                            DeviceManager.runOnMain(relativeSecond -> {
                                if (callback != null) {
                                    callback.call(success ? 0
                                            : errorCode, bridgeInfoList);
                                }
                            });
                        },
                        throwable -> {
                            LogUtil.e(TAG, "fetchBridgeInfo error: ", throwable);
                            DeviceManager.runOnMain(integer -> {
                                if (null != callback) {
                                    // Failures in the observable are mapped to a code by
                                    // DeviceManager.errorCodeForException, and the list is always
                                    // null here.
                                    callback.call(DeviceManager.errorCodeForException(throwable), null);
                                }
                            });
                        });

    }

    /**
     * Uses the same token check, scheduler chain and result mapping as fetchBridgeInfo, but
     * returns vendor info.
     */
    @SuppressLint("CheckResult")
    public static void fetchVendorNames(List<Integer> idList, Action2<Integer,
            List<MatterVendorInfo>> callback) {
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "fetchVendorNames token is null");
            if (callback != null) {
                callback.call(2, null);
            }
            return;
        }
        NetRequest.iotFetchMatterVendorInfo(token, idList)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(iotResponse1 -> {
                            int errorCode = DeviceManager.convertIotErrorCode(iotResponse1.code);
                            boolean success = iotResponse1.success;
                            final List<MatterVendorInfo> vendorInfoList = iotResponse1.typedValue;
                            DeviceManager.runOnMain(relativeSecond -> {
                                if (callback != null) {
                                    callback.call(success ? 0
                                            : errorCode, vendorInfoList);
                                }
                            });
                        },
                        throwable -> {
                            LogUtil.e(TAG, "fetchVendorNames error: ", throwable);
                            DeviceManager.runOnMain(integer -> {
                                if (null != callback) {
                                    callback.call(DeviceManager.errorCodeForException(throwable), null);
                                }
                            });
                        });
    }

    @SuppressLint("CheckResult")
    public static void startMatterBind(String deviceId, Action1<Integer> callback) {
        final String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "startMatterBind token is null");
            if (callback != null) {
                callback.call(2);
            }
            return;
        }
        // The token is checked before the device lookup. The command is only sent from inside the
        // getDeviceInfo callback.
        DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
            final DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            // With no matching config, the command is sent with a null model.
            final String iotModel = deviceConfig != null ? deviceConfig.iotType : null;
            final String mac = deviceInfo.iotDeviceId;
            final DeviceStatus deviceStatus = deviceInfo.status;
            // The status deviceId goes out as the group argument, or an empty string when the
            // device has no status.
            final String groupIdExtra = deviceStatus != null ? deviceStatus.deviceId : "";
            NetRequest.sendCommandToMeshGroup(token, "MATTER_BIND", groupIdExtra, iotModel, mac, "")
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(ret -> {
                                // Unlike the fetch methods, the observable emits a bare code,
                                // which is converted and passed on directly with no separate
                                // success flag.
                                int errorCode = DeviceManager.convertIotErrorCode(ret);
                                DeviceManager.runOnMain(integer -> {
                                    if (callback != null) {
                                        callback.call(errorCode);
                                    }
                                });
                            },
                            throwable -> {
                                Log.e(TAG, "startMatterBind error: ", throwable);
                                DeviceManager.runOnMain(integer -> {
                                    if (null != callback) {
                                        callback.call(DeviceManager.errorCodeForException(throwable));
                                    }
                                });
                            });
        });
    }
}
