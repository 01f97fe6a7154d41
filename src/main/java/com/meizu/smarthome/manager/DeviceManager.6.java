package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotCommandResult;
import com.meizu.smarthome.bean.ServiceOpResult;
import com.meizu.smarthome.bean.event.IrRemoteInfoChangeEvent;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.IrShortcutManager;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.WorkerScheduler;
import rx.functions.Action1;
import rx.functions.Func2;

/**
 * 设备管理类
 */
@SuppressLint("LogNotTimber")
public class DeviceManager {

    /**
     * Runs on WorkerScheduler.IOSingle, not the main thread. The cached status is changed and
     * saved here, and the caller is told only afterwards through runOnMain.
     */
    private static void onIrSwitchResponse(String deviceId, boolean irSwitch, long startTime, DeviceInfo info,
            Action1<Integer> completion, IotCommandResult response) {
        // An error code of 0 is the only success. The response may be null, which is why the log
        // below guards response.message.
        int errCode = convertIotErrorCode(response);
        boolean succeed = (errCode == 0);
        Log.i("SM_DeviceManager", "setDeviceIrSwitch result: " + succeed + ""
                + ". || deviceId=" + deviceId
                + ", irSwitch=" + (irSwitch ? "1" : "0")
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                + ", message=" + ((response != null) ? response.message : ""));
        DeviceStatus status = info.status;
        // The cached status is touched only on success, so a failed command leaves the local
        // irSwitch and timing fields as they were.
        if (succeed && status != null) {
            status.irSwitch = irSwitch;
            // 记录命令执行数据
            status.lastSetNativeTime = System.currentTimeMillis();
            if (response != null && response.data != null) {
                // Prop-switch commands record lastSetType 4; raw commands record 3 and temperature
                // records 2.
                status.lastSetType = 4;
                status.lastSetServerTime = response.data.pushTimestamp;
            }
            // Save only after all status fields are written, so the file never holds the new
            // switch value with old timing fields.
            saveDataToFile();
        }
        runOnMain(v -> notifyIrSwitchResult(completion, succeed, errCode, v));
    }

    /**
     * v is whatever runOnMain passes and is not used; the error code comes from the exception
     * alone.
     */
    private static void notifyIrSwitchErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        completion.call(errorCodeForException(e));
    }

    private static void onIrSwitchError(Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceIrSwitch error: ", e);
        runOnMain(v -> notifyIrSwitchErrorCode(completion, e, v));
    }

    /**
     * 设置智能设备 IR Switch 属性
     */
    private static void startSetDeviceIrSwitch(String deviceId, Action1<Integer> completion, boolean irSwitch,
            String token, DeviceInfo info) {
        // Code 1 means the device was not found. Here the completion must be non-null, unlike in
        // the raw-state path.
        if (info == null) {
            Log.w("SM_DeviceManager", "setDeviceIrSwitch error. Device not found for: " + deviceId);
            completion.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceIrSwitch for || deviceId=" + deviceId
                + ", iotDeviceId=" + info.iotDeviceId
                + ", irSwitch=" + (irSwitch ? "1" : "0"));
        // elapsedRealtime is monotonic, so the logged cost is unaffected by wall-clock changes
        // during the request.
        final long startTime = SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String iotType = deviceConfig != null ? deviceConfig.iotType : null;
        // For a group, the group id sent is the device's own iotDeviceId; for a single device it
        // is null.
        String iotGroupId = (info.isGroup) ? info.iotDeviceId : null;
        // The request runs on the IO scheduler and the response is handled on IOSingle. Every
        // setter here uses the same pair of schedulers, so their cache updates and saves all
        // happen on IOSingle.
        NetRequest.iotSetDeviceIrSwitch(token, irSwitch, info.iotDeviceId, iotType, iotGroupId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onIrSwitchResponse(deviceId, irSwitch, startTime, info, completion, response),
                        e -> onIrSwitchError(completion, e));
    }

    private static void notifyLdrAutoSwitchResult(Action1<Integer> completion, boolean succeed, int errCode, Integer v) {
        completion.call(succeed ? 0 : errCode);
    }

    private static void onLdrAutoSwitchResponse(String deviceId, boolean ldrAutoSwitch, long startTime,
            DeviceInfo info, Action1<Integer> completion, IotCommandResult response) {
        int errCode = convertIotErrorCode(response);
        boolean succeed = (errCode == 0);
        Log.i("SM_DeviceManager", "setDeviceLdrAutoSwitch result: " + succeed + ""
                + ". || deviceId=" + deviceId
                + ", ldrAutoSwitch=" + (ldrAutoSwitch ? "1" : "0")
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                + ", message=" + ((response != null) ? response.message : ""));
        DeviceStatus status = info.status;
        if (succeed && status != null) {
            status.ldrAutoSwitch = ldrAutoSwitch;
            // 记录命令执行数据
            status.lastSetNativeTime = System.currentTimeMillis();
            if (response != null && response.data != null) {
                status.lastSetType = 4;
                status.lastSetServerTime = response.data.pushTimestamp;
            }
            saveDataToFile();
        }
        runOnMain(v -> notifyLdrAutoSwitchResult(completion, succeed, errCode, v));
    }

    private static void notifyLdrAutoSwitchErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        completion.call(errorCodeForException(e));
    }

    private static void onLdrAutoSwitchError(Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceLdrAutoSwitch error: ", e);
        runOnMain(v -> notifyLdrAutoSwitchErrorCode(completion, e, v));
    }

    /**
     * 设置智能设备 LDR Auto Switch 属性
     */
    private static void startSetDeviceLdrAutoSwitch(String deviceId, Action1<Integer> completion,
            boolean ldrAutoSwitch, String token, DeviceInfo info) {
        if (info == null) {
            Log.w("SM_DeviceManager", "setDeviceLdrAutoSwitch error. Device not found for: " + deviceId);
            completion.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceLdrAutoSwitch for || deviceId=" + deviceId
                + ", iotDeviceId=" + info.iotDeviceId
                + ", ldrAutoSwitch=" + (ldrAutoSwitch ? "1" : "0"));
        final long startTime = SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String iotType = deviceConfig != null ? deviceConfig.iotType : null;
        String iotGroupId = (info.isGroup) ? info.iotDeviceId : null;
        // Same path as the IR switch, but through the generic property call with the key
        // "ldrAutoSwitch".
        NetRequest.iotSetDevicePropSwitch(token, "ldrAutoSwitch", ldrAutoSwitch, info.iotDeviceId, iotType, iotGroupId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onLdrAutoSwitchResponse(deviceId, ldrAutoSwitch, startTime, info, completion,
                        response), e -> onLdrAutoSwitchError(completion, e));
    }

    /**
     * Identity mapping; the result passes through unchanged.
     */
    private static ServiceOpResult toServiceOpResult(ServiceOpResult it) {
        return it;
    }

    private static void notifyDeviceNameResult(Action1<Integer> completion, boolean succeed, String deviceId,
            String optFrom, Integer v) {
        // Any failure reports 5, whatever code the server returned; the real code appears only in
        // the log.
        completion.call(succeed ? 0 : 5);
        if (succeed) {
            // Listeners are notified only after a successful rename, and after the completion has
            // run.
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_INFO_CHANGED")
                            .putExtra("device_id_array", new String[]{deviceId})
                            .putExtra("opt_from", optFrom));
            // The same device id is also posted on the "ir_remote_info_change" bus, for every
            // device and not only IR remotes.
            LiveEventBus.get("ir_remote_info_change")
                    .post(new IrRemoteInfoChangeEvent(optFrom, new String[]{deviceId}));
        }
    }

    private static void onDeviceNameResponse(String deviceId, long startTime, DeviceInfo deviceInfo,
            String deviceName, Action1<Integer> completion, String optFrom, ServiceOpResult result) {
        // A null result becomes -1, so it counts as a failure. Only code 200 is a success.
        int code = result != null ? result.code : -1;
        boolean succeed = (code == 200);
        Log.i("SM_DeviceManager", "setDeviceName succeed=" + succeed + ", code=" + code + ", for deviceId=" + deviceId
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
        if (succeed) {
            // The local name changes only after the server accepts it, so a failed rename keeps
            // the old name.
            deviceInfo.deviceName = deviceName;
            saveDataToFile();
            // IR remotes also have a launcher shortcut whose label must follow the new name.
            if (deviceInfo.isIrRemote) {
                // 更新桌面应用快捷方式名称
                final String appRemoteId = IrRemoteManager.parseAppRemoteId(deviceInfo.iotDeviceId);
                IrShortcutManager.updateShortcutName(getContext(), deviceId, appRemoteId, deviceName);
            }
        }
        runOnMain(v -> notifyDeviceNameResult(completion, succeed, deviceId, optFrom, v));
    }

    private static void notifyDeviceNameErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        completion.call(errorCodeForException(e));
    }

    private static void onDeviceNameError(Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceName: " + e.getMessage());
        runOnMain(v -> notifyDeviceNameErrorCode(completion, e, v));
    }

    /**
     * 修改智能设备名称
     */
    private static void startSetDeviceName(String deviceId, Action1<Integer> completion, String deviceName,
            String optFrom, DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            Log.i("SM_DeviceManager", "setDeviceName find info is null for: " + deviceId);
            completion.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceName. deviceId=" + deviceId
                + ", type=" + deviceInfo.deviceType
                + ", iotId=" + deviceInfo.iotDeviceId
                + ", fromName=" + deviceInfo.deviceName
                + ", toName=" + deviceName);
        // The rename reads the saved token itself instead of taking one from the caller. A null or
        // empty token reports 2 without any request.
        String token = FlymeAccountManager.getSavedToken();
        if (token != null && !token.isEmpty()) {
            final long startTime = SystemClock.elapsedRealtime();
            // The old name is sent along with the new one, so it must be read before
            // deviceInfo.deviceName is overwritten in the response handler.
            NetRequest.renameDevice(token, deviceId, deviceInfo.deviceType, deviceInfo.iotDeviceId, deviceInfo.deviceName, deviceName)
                    .map(result -> toServiceOpResult(result))
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(result -> onDeviceNameResponse(deviceId, startTime, deviceInfo, deviceName, completion,
                            optFrom, result), e -> onDeviceNameError(completion, e));
        } else {
            Log.w("SM_DeviceManager", "setDeviceName token is null");
            completion.call(2);
        }
    }

    private static void notifyRawStateResult(Action1<Integer> completion, boolean succeed, int errCode,
            String optFrom, String deviceId, Integer v) {
        // In the raw-state path the completion is optional; a null completion still lets the
        // status broadcast go out.
        if (completion != null) {
            completion.call(succeed ? 0 : errCode);
        }
        if (succeed) {
            // 智能设备状态变化
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                            .putExtra("opt_from", optFrom)
                            .putExtra("device_id_array", new String[]{deviceId}));
        }
    }

    private static void onRawStateResponse(String opName, String deviceId, DeviceInfo info, String cmd,
            long startTime, Action1<DeviceStatus> statusUpdater, Action1<Integer> completion, String optFrom,
            IotCommandResult response) {
        int errCode = convertIotErrorCode(response);
        boolean succeed = (errCode == 0);
        if (succeed) {
            Log.i("SM_DeviceManager", opName + " succeed. || deviceId=" + deviceId
                    + ", iotDeviceId=" + info.iotDeviceId
                    + ", cmd=" + cmd
                    + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
            DeviceStatus status = info.status;
            if (status != null) {
                // statusUpdater applies the intended change to the cached status only after the
                // device accepted the command. It may be null, leaving just the timing fields
                // updated.
                if (statusUpdater != null) {
                    statusUpdater.call(status);
                }
                // 记录命令执行数据
                status.lastSetNativeTime = System.currentTimeMillis();
                if (response.data != null) {
                    status.lastSetType = 3;
                    status.lastSetServerTime = response.data.pushTimestamp;
                }
                saveDataToFile();
            }
        } else if (response != null) {
            Log.e("SM_DeviceManager", opName + " failed. response=" + response + ". || deviceId=" + deviceId
                    + ", iotDeviceId=" + info.iotDeviceId + ", cmd=" + cmd);
        }
        runOnMain(v -> notifyRawStateResult(completion, succeed, errCode, optFrom, deviceId, v));
    }

    private static void notifyRawStateErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        if (completion != null) {
            completion.call(errorCodeForException(e));
        }
    }

    private static void onRawStateError(String opName, Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", opName + " error: ", e);
        runOnMain(v -> notifyRawStateErrorCode(completion, e, v));
    }

    /**
     * 通过透传指令设置智能设备Native状态
     */
    private static void startSetDeviceRawState(String opName, String deviceId, Action1<Integer> completion,
            Func2<DeviceInfo, DeviceStatus, String> cmdBuilder, String token, Action1<DeviceStatus> statusUpdater,
            String optFrom, DeviceInfo info) {
        if (info != null) {
            DeviceStatus status = info.status;
            if (status != null) {
                // The command is built from the status as it is before the change.
                String cmd = cmdBuilder.call(info, status);
                Log.i("SM_DeviceManager", "start " + opName + " for || deviceId=" + deviceId
                        + ", iotDeviceId=" + info.iotDeviceId
                        + ", cmd=" + cmd);
                final long startTime = SystemClock.elapsedRealtime();
                DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
                String iotType = deviceConfig != null ? deviceConfig.iotType : null;
                // "PENETRATE" sends cmd through to the device as is; iotType may be null when no
                // config matches.
                NetRequest.sendCommandToDevice(token, "PENETRATE", info.iotDeviceId, iotType, cmd)
                        .subscribeOn(WorkerScheduler.IO.GET)
                        .observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(response -> onRawStateResponse(opName, deviceId, info, cmd, startTime,
                                statusUpdater, completion, optFrom, response),
                                e -> onRawStateError(opName, completion, e));
                // The return keeps the success path from falling into the not-found handling
                // below.
                return;
            }
        }
        // Reached when either info or its status is null; both cases report 1.
        Log.w("SM_DeviceManager", opName + " error. Device info or status not found for: " + deviceId);
        if (completion != null) {
            completion.call(1);
        }
    }

    private static void notifySeatSwitchResult(Action1<Integer> completion, boolean succeed, int errCode, Integer v) {
        completion.call(succeed ? 0 : errCode);
    }

    private static void onSeatSwitchResponse(String deviceId, boolean seatSwitch, long startTime, DeviceInfo info,
            Action1<Integer> completion, IotCommandResult response) {
        int errCode = convertIotErrorCode(response);
        boolean succeed = (errCode == 0);
        Log.i("SM_DeviceManager", "setDeviceSeatSwitch result: " + succeed + ""
                + ". || deviceId=" + deviceId
                + ", seatSwitch=" + (seatSwitch ? "1" : "0")
                + ", cost=" + (SystemClock.elapsedRealtime() - startTime)
                + ", message=" + ((response != null) ? response.message : ""));
        DeviceStatus status = info.status;
        if (succeed && status != null) {
            status.seatSwitch = seatSwitch;
            // 记录命令执行数据
            status.lastSetNativeTime = System.currentTimeMillis();
            if (response != null && response.data != null) {
                status.lastSetType = 4;
                status.lastSetServerTime = response.data.pushTimestamp;
            }
            saveDataToFile();
        }
        runOnMain(v -> notifySeatSwitchResult(completion, succeed, errCode, v));
    }

    private static void notifySeatSwitchErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        completion.call(errorCodeForException(e));
    }

    private static void onSeatSwitchError(Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceSeatSwitch error: ", e);
        runOnMain(v -> notifySeatSwitchErrorCode(completion, e, v));
    }

    /**
     * 设置智能设备Native 座椅加热开关属性
     */
    private static void startSetDeviceSeatSwitch(String deviceId, Action1<Integer> completion, boolean seatSwitch,
            String token, DeviceInfo info) {
        if (info == null) {
            Log.w("SM_DeviceManager", "setDeviceSeatSwitch error. Device not found for: " + deviceId);
            completion.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceSeatSwitch for || deviceId=" + deviceId
                + ", iotDeviceId=" + info.iotDeviceId
                + ", seatSwitch=" + (seatSwitch ? "1" : "0"));
        final long startTime = SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String iotType = deviceConfig != null ? deviceConfig.iotType : null;
        String iotGroupId = (info.isGroup) ? info.iotDeviceId : null;
        NetRequest.iotSetDevicePropSwitch(token, "seatSwitch", seatSwitch, info.iotDeviceId, iotType, iotGroupId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onSeatSwitchResponse(deviceId, seatSwitch, startTime, info, completion,
                        response), e -> onSeatSwitchError(completion, e));
    }

    /**
     * 设置智能设备开关状态
     */
    private static void startSetDeviceSwitchStatus(String deviceId, Action1<Integer> completion, boolean on,
            String token, DeviceInfo info) {
        // A missing status is rejected here because the branch below depends on its runtime type.
        if (info == null || info.status == null) {
            Log.w("SM_DeviceManager", "setDeviceSwitchStatus error. Device info or status not found for: " + deviceId);
            if (completion != null) {
                completion.call(1);
            }
            return;
        }
        // Curtains take a state code instead of a boolean: on becomes 1, off becomes 2.
        if (info.status instanceof CurtainDeviceStatus) {
            // 窗帘开关
            CurtainDeviceManager.setCurtainState(token, deviceId, on ? 1 : 2, completion);
        } else {
            // 普通开关
            setLightSwitchStatus(token, deviceId, on, completion);
        }
    }

    private static void notifyTemperatureResult(Action1<Integer> completion, boolean succeed, int errCode, String optFrom, String deviceId, Integer v) {
        completion.call(succeed ? 0 : errCode);
        if (succeed) {
            // 智能设备状态变化
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")
                            .putExtra("opt_from", optFrom)
                            .putExtra("device_id_array", new String[]{deviceId}));
        }
    }

    private static void onTemperatureResponse(String deviceId, int temperature, DeviceInfo info, int lastGearIndex,
            Action1<Integer> completion, String optFrom, IotCommandResult response) {
        int errCode = convertIotErrorCode(response);
        boolean succeed = (errCode == 0);
        Log.i("SM_DeviceManager", "setDeviceTemperature result: " + succeed + ""
                + "|| deviceId=" + deviceId
                + ", temperature=" + temperature);
        DeviceStatus status = info.status;
        if (succeed && status != null) {
            status.temperature = temperature;
            // lastGearIndex is stored together with the temperature, and only on success.
            status.lastGearIndex = lastGearIndex;
            // 记录命令执行数据
            status.lastSetNativeTime = System.currentTimeMillis();
            if (response != null && response.data != null) {
                status.lastSetType = 2;
                status.lastSetServerTime = response.data.pushTimestamp;
            }
            saveDataToFile();
        }
        runOnMain(v -> notifyTemperatureResult(completion, succeed, errCode, optFrom, deviceId, v));
    }

    private static void notifyTemperatureErrorCode(Action1<Integer> completion, Throwable e, Integer v) {
        completion.call(errorCodeForException(e));
    }

    private static void onTemperatureError(Action1<Integer> completion, Throwable e) {
        Log.e("SM_DeviceManager", "setDeviceTemperature error: ", e);
        runOnMain(v -> notifyTemperatureErrorCode(completion, e, v));
    }

    /**
     * 设置智能设备色温值
     */
    private static void startSetDeviceTemperature(String deviceId, Action1<Integer> completion, int temperature, String token, int lastGearIndex, String optFrom, DeviceInfo info) {
        // Here the completion must be non-null. A missing device and a missing status both report
        // 1.
        if (info == null) {
            Log.w("SM_DeviceManager", "setDeviceTemperature error. Device not found for: " + deviceId);
            completion.call(1);
            return;
        }
        if (info.status == null) {
            Log.w("SM_DeviceManager", "setDeviceTemperature error. Device status not found for: " + deviceId);
            completion.call(1);
            return;
        }
        Log.i("SM_DeviceManager", "start setDeviceTemperature for || deviceId=" + deviceId
                + ", iotDeviceId=" + info.iotDeviceId
                + ", temperature=" + temperature);
        SystemClock.elapsedRealtime();
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String iotType = deviceConfig != null ? deviceConfig.iotType : null;
        String iotGroupId = (info.isGroup) ? info.iotDeviceId : null;
        NetRequest.iotSetDeviceTemperature(token, temperature, info.iotDeviceId, iotType, iotGroupId)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> onTemperatureResponse(deviceId, temperature, info, lastGearIndex, completion,
                        optFrom, response), e -> onTemperatureError(completion, e));
    }

    /**
     * result selects success; v is the error code returned on failure, and code is not used.
     */
    private static void notifyUpperLedResult(Action1<Integer> completion, boolean result, int v, Integer code) {
        completion.call(result ? 0 : v);
    }
}
