/*
 * Sends timer commands to a device through the server and queries its configured timers. Each
 * public entry first checks the saved account token, then resolves the device for the given remote
 * through runSingleThreaded. It reads the iot type from the device config and issues a network
 * call on the IO scheduler, observed on IOSingle and forwarded to the callback through runOnMain.
 * The four control methods differ only in the action string they pass to timerControl. timerSet
 * sends a time-gear list and, on status 0, posts a timer_list_change event; a null callback is
 * skipped everywhere.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.util.Log;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.event.custom.TimerListChangeEvent;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.List;
import java.util.stream.Collectors;

import rx.functions.Action1;
import rx.functions.Action2;

/**
 * 定时任务
 */
@SuppressLint("LogNotTimber")
public class TimerManager extends DeviceManager {
    private static final String TAG = "TimerManager";

    /**
     * These strings become the value of the action property; timerControl switches on them, and a
     * value with no case there is sent with empty params.
     */
    private static final String ACTION_PAUSE = "pause";
    private static final String ACTION_CANCEL = "cancel";
    private static final String ACTION_CONTINUE = "continue";
    private static final String ACTION_START = "start";

    /**
     * 暂停当前进行的定时任务
     */
    public static void pause(String remote, Action1<Integer> callback) {
        // The 0 argument is ignored for pause, continue and cancel; only start puts it into the
        // command.
        timerControl(remote, ACTION_PAUSE, 0, callback);
    }

    /**
     * 恢复当前暂停的定时任务
     */
    public static void resume(String remote, Action1<Integer> callback) {
        timerControl(remote, ACTION_CONTINUE, 0, callback);
    }


    /**
     * 取消当前的定时任务
     */
    public static void cancel(String remote, Action1<Integer> callback) {
        timerControl(remote, ACTION_CANCEL, 0, callback);
    }

    /**
     * 启动一个定时任务
     */
    public static void start(String remote, int timerInSec, Action1<Integer> callback) {
        // timerInSec is not checked, so zero or negative values are sent as they are.
        timerControl(remote, ACTION_START, timerInSec, callback);
    }

    /**
     * Reports 2 when no token is saved, 1 when the remote resolves to no device, 5 on a request
     * error, an unsuccessful result or an empty timer list, and 0 with the parsed list otherwise.
     * The token check runs on the calling thread before the device lookup, so the code 2 callback
     * fires before this method returns.
     */
    public static void queryTimer(String remote, Action2<Integer, List<Integer>> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "token is null");
            if (callback != null) {
                callback.call(2, null);
            }
            return;
        }
        runSingleThreaded(remote, (it) -> {
            if (it == null) {
                Log.w(TAG, "queryTimer error. Device not found for: " + remote);
                if (callback != null) {
                    callback.call(1, null);
                }
                return;
            }
            DeviceConfigBean cfg = DeviceConfigLoader.getByDeviceInfo(it);
            String iotType = cfg != null ? cfg.iotType : null;
            // The device's iotDeviceId is sent as the order id, alongside the status device id,
            // which is empty when status is null.
            String orderId = it.iotDeviceId;
            String devId = it.status != null ? it.status.deviceId : "";

            NetRequest.iotQueryTimerList(token, devId, iotType, orderId)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(result -> {
                        // An empty timer list reports 5, the same code as a failed request,
                        // instead of 0 with an empty list.
                        if (!result.success || result.timerList == null || result.timerList.isEmpty()) {
                            runOnMain(handle -> {
                                if (callback != null) {
                                    callback.call(5, null);
                                }
                            });
                        } else {
                            runOnMain(handle -> {
                                if (callback != null) {
                                    // Each entry is parsed with Integer.parseInt inside the
                                    // runOnMain action, so entries must be decimal integer
                                    // strings; for example ["30","60"] becomes [30, 60].
                                    List<Integer> collect = result.timerList
                                            .stream()
                                            .mapToInt(
                                                    Integer::parseInt)
                                            .boxed()
                                            .collect(Collectors.toList());
                                    callback.call(0, collect);
                                }
                            });
                        }
                    }, throwable -> {
                        Log.e(TAG, "query timer error: ", throwable);
                        runOnMain(handle -> {
                            if (callback != null) {
                                callback.call(5, null);
                            }
                        });
                    });
        });
    }


    /**
     * Uses the same token and device checks and the same TIMER_CONTROL command as timerControl,
     * but sends action=set with timeGear holding the list as ArrayUtil.toString renders it.
     */
    public static void timerSet(String remote, List<Integer> timeSet, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "token is null");
            if (callback != null) {
                callback.call(2);
            }
            return;
        }
        runSingleThreaded(remote, (it -> {
            if (it == null) {
                Log.w(TAG, "timerControl error. Device not found for: " + remote);
                if (callback != null) {
                    callback.call(1);
                }
                return;
            }
            String action = NetRequest.buildIotProperty("action", "set", "timeGear", ArrayUtil.toString(timeSet));

            DeviceConfigBean cfg = DeviceConfigLoader.getByDeviceInfo(it);
            String iotType = cfg != null ? cfg.iotType : null;
            String orderId = it.iotDeviceId;
            String devId = it.status != null ? it.status.deviceId : "";

            NetRequest.sendCommandToMeshGroup(token, "TIMER_CONTROL", devId, iotType, orderId, action)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(result -> {
                        // convertIotErrorCode turns the server response into the status passed to
                        // the callback, and the event below depends on that status being 0.
                        int status = convertIotErrorCode(result);
                        runOnMain(handle -> {
                            if (callback != null) {
                                callback.call(status);
                            }
                        });
                        // The event carries the caller's timeSet as it was sent, not a list read
                        // back from the device.
                        if (status == 0) {
                            //发送事件
                            LiveEventBus.get("timer_list_change").post(new TimerListChangeEvent(timeSet));
                        }
                    }, throwable -> {
                        Log.e(TAG, "timerControl error: ", throwable);
                        runOnMain(handle -> {
                            if (callback != null) {
                                // A failed request reports the code from errorCodeForException
                                // instead of a fixed value, unlike queryTimer, which always
                                // reports 5.
                                callback.call(errorCodeForException(throwable));
                            }
                        });
                    });
        }));
    }


    /**
     * Shared by pause, resume, cancel and start. Reports 2 on the calling thread when no token is
     * saved and 1 when the remote resolves to no device. Otherwise it sends a TIMER_CONTROL
     * command and reports either the converted server status or a code derived from the exception.
     */
    private static void timerControl(String remote, String action, int arg, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "token is null");
            if (callback != null) {
                callback.call(2);
            }
            return;
        }
        runSingleThreaded(remote, (it -> {
            if (it == null) {
                Log.w(TAG, "timerControl error. Device not found for: " + remote);
                if (callback != null) {
                    callback.call(1);
                }
                return;
            }
            String params = "";
            switch (action) {
                case ACTION_CANCEL:
                case ACTION_CONTINUE:
                case ACTION_PAUSE:
                    // For these three actions only the action property is sent, and arg is
                    // ignored.
                    params = NetRequest.buildIotProperty("action", action);
                    break;
                case ACTION_START:
                    // For example, start with 300 gives buildIotProperty the pairs action/"start"
                    // and time/"300".
                    params = NetRequest.buildIotProperty("action", action, "time", String.valueOf(arg));
                    break;
            }

            DeviceConfigBean cfg = DeviceConfigLoader.getByDeviceInfo(it);
            String iotType = cfg != null ? cfg.iotType : null;
            String orderId = it.iotDeviceId;
            String devId = it.status != null ? it.status.deviceId : "";

            // Unlike timerSet, a successful control action posts no timer_list_change event.
            NetRequest.sendCommandToMeshGroup(token, "TIMER_CONTROL", devId, iotType, orderId, params)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(result -> {
                        int status = convertIotErrorCode(result);
                        runOnMain((handle) -> {
                            if (callback != null) {
                                callback.call(status);
                            }
                        });
                    }, throwable -> {
                        Log.e(TAG, "timerControl error: ", throwable);
                        runOnMain((handle) -> {
                            if (callback != null) {
                                callback.call(errorCodeForException(throwable));
                            }
                        });
                    });
        }));
    }
}
