/*
 * Manages infrared remotes against the IoT backend: it downloads remote data, registers a remote
 * either as a built-in device-driver remote or under a forwarding gateway, lists remotes, sends IR
 * codes and fetches the city. Registration runs as a chain: downloadAndRegister resolves the
 * remote through IrdnaManager, download fetches its code data, register matches the gateway among
 * all devices and requests an allotment, and the allotment result goes to an IrCommandAction built
 * from the same arguments that onAllotResponse takes. Results reach callers through callbacks,
 * most of them posted to the shared main-thread handler. Server-side remote IDs start with
 * "rmt_id_" and hold the real remote ID, the app remote ID and the gateway ID as
 * underscore-separated segments.
 */
package com.meizu.smarthome.biz.ir;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotResponse;
import com.meizu.smarthome.bean.IrControlParam;
import com.meizu.smarthome.bean.IrRemoteBean;
import com.meizu.smarthome.bean.RemoteAllotInfo;
import com.meizu.smarthome.bean.event.IrRemoteListChangeEvent;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rx.functions.Action1;
import rx.functions.Action2;

import remote.IrCommandAction;

/**
 * 红外遥控器device drive相关
 * 1. 遥控器分配：分配到内置设备还是分配到网关; 注册getAllDevices
 * 2. 红外遥控器列表获取，注册live event bus
 * 3. 红外数据下载
 * 4. 红外数据下发
 */
public class IrRemoteManager {

    private static final String TAG = "SM_IrControlManager";
    /**
     * Sent as the SDK version argument of every download request.
     */
    private static final int TIQIAA_IR_SDK_VERSION = 1;
    private static final String IOT_REMOTE_ID_PRE = "rmt_id_";
    /**
     * Gateway segment value that marks a remote as built-in rather than bound to a gateway;
     * parseGatewayDeviceId turns it into an empty string.
     */
    private static final String DEVICE_DRIVER_ID = "00000000";

    /**
     * Passed as the app identifier to the download request.
     */
    private static final String APP_ID = "YOUR_APP_ID";

    public static final String EVENT_SOURCE_GATEWAY = "gateway";
    public static final String EVENT_SOURCE_DEVICE_DRIVE = "device_drive";

    public static final int GATEWAY_IR_REMOTE_MAX_COUNT = 15;

    /**
     * 下载红外数据
     * @param remoteId 远端分配的红外遥控器ID
     */
    public static void download(final String remoteId, final Action1<IrRemoteBean> actionResult) {
        LogUtil.i(TAG, "start download remote, id = " + remoteId);
        NetRequest.downloadIrRemote(APP_ID, TIQIAA_IR_SDK_VERSION, remoteId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(res -> {
                    // Success needs both a non-empty data list and errcode 10000; only the first
                    // element is used, and any other outcome reports null.
                    if (res != null && res.data != null && !res.data.isEmpty() && res.errcode == 10000) {
                        IrRemoteBean irRemoteBean = res.data.get(0);
                        LogUtil.i(TAG, "download ir remote succeed.");
                        if (actionResult != null) {
                            actionResult.call(irRemoteBean);
                        }
                    } else {
                        LogUtil.w(TAG, "download ir remote failed.");
                        if (actionResult != null) {
                            actionResult.call(null);
                        }
                    }
                }, e -> {
                    LogUtil.e(TAG, e);
                    // The error path reports null on the main thread, so the callback runs on the
                    // main thread in every case.
                    sMainHandler.post(() -> {
                        if (actionResult != null) {
                            actionResult.call(null);
                        }
                    });
                });
    }

    /**
     * 下载红外数据并注册到device并关联到网关
     * @param tiqiaaId tiqiaa分配的遥控器ID
     * @param actionResult 执行结果
     */
    public static void downloadAndRegister(String tiqiaaId, String regId, Action2<Boolean, AddDeviceBean> actionResult) {
        // Every failed step, whether the remote lookup, the download or the registration, ends in
        // a single call of (false, null), so the caller gets one result per attempt.
        IrdnaManager.downloadRemote(tiqiaaId, ((code, remote) -> {
            if (remote == null) {
                if (actionResult != null) {
                    actionResult.call(false, null);
                }
            } else {
                String appRemoteId = remote.getId();
                String categoryName = IrResourceManager.getCategoryName(remote);
                String brandName = IrResourceManager.getBrandName(remote);
                // Display name is the brand followed by the category, with no separator.
                String name = brandName + categoryName;
                String modelId = remote.getModel();
                download(appRemoteId, bean -> {
                    if (bean == null) {
                        if (actionResult != null) {
                            actionResult.call(false, null);
                        }
                    } else {
                        // Registration uses the IDs, type and code data from the downloaded bean,
                        // not the ID of the looked-up remote.
                        register(regId, name, modelId, bean.appRemoteId, bean.remoteId, bean.type, bean.data , (isSuccess, addDeviceBean) -> {
                            if (isSuccess && addDeviceBean != null) {
                                if (actionResult != null) {
                                    actionResult.call(true, addDeviceBean);
                                }
                            } else {
                                if (actionResult != null) {
                                    actionResult.call(false, null);
                                }
                            }
                        });
                    }
                });
            }
        }));
    }

    /**
     * 注册遥控器的接口，对iot接口的封装
     * @param gatewayId   网关ID 内置设备为00000000
     * @param model       遥控器名称
     * @param oldRemoteId 旧版本包含头尾的数据..
     * @param newRemoteId 新版裸数据
     * @param irCode      下发红外指令的参数串
     * @param onResult    结果回调
     */
    public static void register(String gatewayId, String model, String modelId, String oldRemoteId, final long newRemoteId, final int controlType, final String irCode, final Action2<Boolean, AddDeviceBean> onResult) {
        String token = FlymeAccountManager.getSavedToken();
        // Without a saved token the failure is reported at once and no device lookup or request is
        // made.
        if (TextUtils.isEmpty(token)) {
            LogUtil.w(TAG, "ir remote allot token is null");
            if (onResult != null) {
                onResult.call(false, null);
            }
            return;
        }
        // A null gateway becomes an empty string, which is the value the built-in device driver
        // case uses below.
        if (gatewayId == null)
            gatewayId = "";
        String finalGatewayId = gatewayId;
        DeviceManager.getAllDevices(infos -> {
            DeviceInfo matchDeviceInfo = null;
            for (DeviceInfo info : infos) {
                DeviceStatus status = info.status;
                // The first device whose status deviceId equals the gateway ID is taken as the
                // gateway; devices without a status are skipped.
                if (status != null && Objects.equals(finalGatewayId, status.deviceId)) {
                    matchDeviceInfo = info;
                    break;
                }
            }
            //id内置设备为00000000 ， 红外转发网关为其设备ID
            String attribute = String.valueOf(controlType);
            String roomName;
            long roomId;
            // A remote counts as forwarded only when the gateway ID is non-empty and a matching
            // device was found; otherwise it goes into the unassigned room with room ID 0.
            boolean isForwardRemote = matchDeviceInfo != null && !TextUtils.isEmpty(finalGatewayId);
            if (isForwardRemote) {
                roomName = matchDeviceInfo.room;
                roomId = matchDeviceInfo.roomId;
            } else {
                roomName = "未分配";
                roomId = 0;
            }
            NetRequest.iotIrRemoteAllot(token, finalGatewayId, oldRemoteId, newRemoteId)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(new IrCommandAction(token, "1", "M2W1_RM", model, modelId, attribute, roomId, roomName, newRemoteId, controlType, irCode, isForwardRemote, matchDeviceInfo, onResult), e -> {
                        LogUtil.e(TAG, e);
                        sMainHandler.post(() -> {
                            if (onResult != null) {
                                onResult.call(false, null);
                            }
                        });
                    });
        });
    }

    /**
     * Static handler on the main looper; every callback posted through it runs on the UI thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void onAllotResponse(final String token, final String type, final String serialNo, final String model, final String modelId, final String attribute, final long roomId, final String roomName, final long remoteId, final int controlType, final String irCode, final boolean isForwardRemote, final DeviceInfo matchDeviceInfo, final Action2<Boolean, AddDeviceBean> onResult, final IotResponse<RemoteAllotInfo> iotResponse) {
        // A null response, a response without success or one without an allotted value ends in a
        // single posted (false, null).
        if (iotResponse == null || !iotResponse.success || iotResponse.typedValue == null) {
            sMainHandler.post(() -> {
                if (onResult != null) {
                    onResult.call(false, null);
                }
            });
        } else {
            String deviceId = iotResponse.typedValue.remoteDeviceId;
            NetRequest.addIrRemote(token, deviceId, type, serialNo, model, modelId, attribute, roomId, roomName, remoteId, controlType, irCode)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.Single.GET)
                    .subscribe(res -> {
                        // The add counts as successful only with code 200 and a returned device
                        // bean.
                        if (res != null && res.code == 200 && res.typedValue != null) {
                            if (isForwardRemote) {
                                // For a gateway remote the device list is refetched so that the
                                // new remote can be found by its device ID and given the gateway's
                                // status object. In this branch the callback runs on the thread
                                // that delivers the fetch result and is not posted to the main
                                // handler, and no list-change event is sent.
                                DeviceManager.fetchAllDevices((isSuccess, infos) -> {
                                    DeviceInfo deviceInfo = null;
                                    for (DeviceInfo info : infos) {
                                        if (info.isIrRemote && info.deviceId.equals(res.typedValue.deviceId)) {
                                            deviceInfo = info;
                                            break;
                                        }
                                    }
                                    if (deviceInfo != null) {
                                        deviceInfo.status = matchDeviceInfo.status;
                                    }
                                    if (onResult != null) {
                                        onResult.call(true, res.typedValue);
                                    }
                                });
                            } else {
                                sMainHandler.post(() -> {
                                    if (onResult != null) {
                                        onResult.call(true, res.typedValue);
                                    }
                                });
                                // Built-in remotes post a list-change event with an empty source
                                // after the result callback is queued.
                                LiveEventBus.get("ir_remote_list_change").post(new IrRemoteListChangeEvent(""));
                            }
                        } else {
                            sMainHandler.post(() -> {
                                if (onResult != null) {
                                    onResult.call(false, null);
                                }
                            });
                        }
                    }, e -> {
                        sMainHandler.post(() -> {
                            LogUtil.e(TAG, e);
                            if (onResult != null) {
                                onResult.call(false, null);
                            }
                        });
                    });
        }
    }

    /**
     * 每次进入遥控器列表页面时获取最新的遥控器列表
     */
    public static void getIrRemoteList(Action1<List<DeviceInfo>> onResult) {
        DeviceManager.getAllDevices(infos -> {
            List<DeviceInfo> irRemotes = new ArrayList<>();
            for (DeviceInfo info : infos) {
                //红外遥控器&能接入device drive
                if (info.isIrRemote && isDeviceDriverRemote(info.iotDeviceId)) {
                    irRemotes.add(info);
                }
            }
            if (onResult != null) {
                onResult.call(irRemotes);
            }
        });
    }

    /**
     * gatewayId must be non-null, since equals is called on it for every IR remote.
     */
    public static void getIrRemoteListByGateway(String gatewayId, Action1<List<DeviceInfo>> onResult) {
        DeviceManager.getAllDevices(infos -> {
            List<DeviceInfo> irRemotes = new ArrayList<>();
            for (DeviceInfo info : infos) {
                //红外遥控器&属于该网关
                if (info.isIrRemote) {
                    String iotRemoteId = IrRemoteManager.parseGatewayDeviceId(info.iotDeviceId);
                    // Built-in remotes parse to an empty gateway and are never matched.
                    if (!TextUtils.isEmpty(iotRemoteId) && gatewayId.equals(iotRemoteId)) {
                        irRemotes.add(info);
                    }
                }
            }
            if (onResult != null) {
                onResult.call(irRemotes);
            }
        });
    }

    /**
     * Checks the prefix only; the segments after it are not validated.
     */
    public static boolean isIrRemote(String deviceId) {
        return deviceId != null && deviceId.startsWith(IOT_REMOTE_ID_PRE);
    }

    /**
     * 根据DeviceId反解出远端为解码地址
     *
     * @param iotDeviceId 服务器侧设备ID
     * @return 远端分配ID
     */
    public static String parseAppRemoteId(String iotDeviceId) {
        if (TextUtils.isEmpty(iotDeviceId)) {
            return "";
        }
        if (!iotDeviceId.startsWith(IOT_REMOTE_ID_PRE)) {
            return "";
        }
        // A well-formed ID splits as rmt, id, real remote ID, app remote ID, gateway ID, so index
        // 3 is the app remote ID. An ID with too few segments lands in the catch and yields an
        // empty string.
        String[] segs = iotDeviceId.split("_");
        try {
            return segs[3];
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 根据DeviceId反解出网关设备ID
     *
     * @param iotDeviceId 服务器侧设备ID
     * @return 网关设备ID，内置设备返回空串
     */
    public static String parseGatewayDeviceId(String iotDeviceId) {
        if (TextUtils.isEmpty(iotDeviceId)) {
            return "";
        }
        if (!iotDeviceId.startsWith(IOT_REMOTE_ID_PRE)) {
            return "";
        }
        String[] segs = iotDeviceId.split("_");
        try {
            // Example: "rmt_id_12_34_00000000" gives segs[4] = "00000000", which returns an empty
            // string, while "rmt_id_12_34_gw9" returns "gw9".
            String gatewayId = segs[4];
            if (DEVICE_DRIVER_ID.equals(gatewayId)) {
                return "";
            }
            return gatewayId;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 根据DeviceId反解出远端为解码地址
     *
     * @param iotDeviceId 服务器侧设备ID
     * @return 远端分配ID
     */
    public static String parseRealRemoteId(String iotDeviceId) {
        if (TextUtils.isEmpty(iotDeviceId)) {
            return "";
        }
        if (!iotDeviceId.startsWith(IOT_REMOTE_ID_PRE)) {
            return "";
        }
        String[] segs = iotDeviceId.split("_");
        try {
            // Index 2 is the real remote ID under the same segment layout as the other parsers.
            return segs[2];
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * True for built-in remotes, and also for any null, empty, unprefixed or too-short ID, because
     * each of those parses to an empty gateway.
     */
    public static boolean isDeviceDriverRemote(String iotDeviceId) {
        return TextUtils.isEmpty(IrRemoteManager.parseGatewayDeviceId(iotDeviceId));
    }

    public static void sendIrData(String iotDeviceId,@Nullable String sdkCode, List<IrControlParam> irCodeList, Action1<Boolean> onResult) {
        String token = FlymeAccountManager.getSavedToken();
        // With no token this returns without calling onResult, so the caller gets no result at
        // all.
        if (TextUtils.isEmpty(token)) {
            LogUtil.w(TAG, "sendIrData token is null");
            return;
        }
        NetRequest.iotSendIrData(token, iotDeviceId, sdkCode, irCodeList)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(res -> {
                    // Converted IoT error code 0 is reported as true; any other code, or an error,
                    // is reported as false.
                    int code = DeviceManager.convertIotErrorCode(res);
                    sMainHandler.post(() -> {
                        if (onResult != null) {
                            onResult.call(code == 0);
                        }
                    });
                }, e -> {
                    LogUtil.e(TAG, e);
                    sMainHandler.post(() -> {
                        if (onResult != null) {
                            onResult.call(false);
                        }
                    });
                });
    }

    public static void getCity(Action2<Integer, String> onResponse) {
        String token = FlymeAccountManager.getSavedToken();
        // As in sendIrData, a missing token returns without calling onResponse.
        if (TextUtils.isEmpty(token)) {
            LogUtil.w(TAG, "getCity token is null");
            return;
        }
        NetRequest.iotFetchCityInfo(token)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(res -> {
                    // A null response gives code 5 with an empty city; a response without a typed
                    // value keeps its converted code but gives an empty city.
                    int code = res == null ? 5 : DeviceManager.convertIotErrorCode(res.code);
                    String city = res == null ? "" : res.typedValue == null ? "" : res.typedValue.getCity();
                    sMainHandler.post(() -> {
                        if (onResponse != null) {
                            onResponse.call(code, city);
                        }
                    });
                }, e -> {
                    LogUtil.e(TAG, e);
                    sMainHandler.post(() -> {
                        if (onResponse != null) {
                            // On error the code is also 5 but the city is null rather than empty.
                            onResponse.call(5, null);
                        }
                    });
                });
    }

    /**
     * Packs each code into two bytes, little-endian, after integer division by 4, so the output is
     * always twice the input length.
     */
    public static byte[] getIrBytes(int[] matchCodes) {
        byte[] commands = new byte[matchCodes.length * 2];
        // 需要处理最后是否包含结束符问题
        for (int i = 0; i < matchCodes.length; i++) {
            // Example: 2000 / 4 = 500 = 0x01F4, giving 0xF4 and then 0x01. Only 16 bits of the
            // quotient survive, so values of 262144 and above lose their high bits.
            commands[i * 2] = (byte) (((matchCodes[i] / 4) & 0xff));
            commands[i * 2 + 1] = (byte) (((matchCodes[i] / 4) >> 8) & 0xff);
        }
        return commands;
    }
}
