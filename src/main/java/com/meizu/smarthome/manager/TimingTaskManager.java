/*
 * Sends a device's timer add, delete and load requests to the network layer, and converts between
 * "H:mm" strings and the seconds-of-day lists that timers carry. Each network method first reads
 * the saved account token, then looks up the device through DeviceManager.runSingleThreaded and
 * takes iotType from the device config. The request runs on the IO scheduler and the result is
 * observed on the Android main thread. The time helpers work as a pair: getCheckTime builds the
 * open/close seconds list, and getOpenTime/getCloseTime read it back, choosing the slot from the
 * first command in the timer value list.
 */
package com.meizu.smarthome.manager;

import android.icu.util.Calendar;

import androidx.annotation.Nullable;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.TimingTaskBean;
import com.meizu.smarthome.compose.biz.timing.TimingCmd;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.DateUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import rx.functions.Action1;
import rx.functions.Action2;

/**
 * Every member is static, and results reach callers only through rx callbacks.
 */
public class TimingTaskManager extends DeviceManager {
    private static final String TAG = "SM_TimingTaskManager";

    //添加定时器任务
    public static void addTimingInfo(String deviceId, String deviceType, TimingTaskBean.Timing timing, @NotNull Action1<Boolean> callback) {
        // With null input, this returns without calling the callback.
        if(timing == null || deviceId == null) {
            LogUtil.w(TAG, "add timing info exception ");
            return;
        }
        // A null or empty token makes the call fail through the callback without any network
        // request.
        final String token = FlymeAccountManager.getSavedToken();
        if(token != null && !token.isEmpty()) {
            DeviceManager.runSingleThreaded(deviceId, deviceInfo -> {
                if(deviceInfo != null && deviceInfo.status != null) {
                    DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                    String iotType = deviceConfigBean != null ? deviceConfigBean.iotType : null;

                    String iotDeviceId = deviceInfo.status.deviceId;

                    // The request is flagged as BLE only when the device is bound to a gateway and
                    // its config reports BLE control.
                    boolean isBleDevice = false;

                    if (deviceInfo.status.hasBindGateway) {
                        if (null != deviceConfigBean && deviceConfigBean.isBleControl()) {
                            isBleDevice = true;
                        }
                    }
                    // groupId defaults to the device's iotDeviceId, while the request's device id
                    // comes from status.deviceId.
                    String groupId = deviceInfo.iotDeviceId;
                    if (notNeedGroupId(deviceType)) {
                        groupId = "";
                    } else {
                        // Mesh address and mac are written into the timing object before toJson
                        // below, so only values set here reach the request; curtains skip this
                        // step and send an empty groupId.
                        timing.addr = deviceInfo.status.meshAddress;
                        timing.mac = deviceInfo.status.mac;
                    }

                    // Success means a non-null response whose success flag is true; anything else,
                    // including a stream error, reports false on the main thread.
                    NetRequest.addTimingTask(token, iotDeviceId, iotType, timing.toJson(), groupId, isBleDevice)
                            .subscribeOn(WorkerScheduler.IO.GET)
                            .observeOn(WorkerScheduler.AndroidMain.GET)
                            .subscribe(
                                    bean -> callback.call(bean != null && bean.success),
                                    e -> {
                                        callback.call(false);
                                        LogUtil.e(TAG,"add timing info error: ", e);
                                    });
                } else {
                    LogUtil.w(TAG, "queryTimer error. Device not found for: " + deviceId);
                    callback.call(false);
                }
            });
        } else {
            LogUtil.w(TAG, "fetchTimingInfo token is null");
            callback.call(false);
        }
    }

    //删除定时任务通用方法
    public static void deleteTimingTask(String deviceId, String deviceType, @NotNull List<Long> timerIdList, @NotNull Action1<Boolean> callback) {
        final String token = FlymeAccountManager.getSavedToken();
        if(token != null && !token.isEmpty()) {
            DeviceManager.runSingleThreaded(deviceId, deviceInfo -> {
                if(deviceInfo != null && deviceInfo.status != null) {
                    DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                    String iotType = deviceConfigBean != null ? deviceConfigBean.iotType : null;

                    String iotDeviceId = deviceInfo.status.deviceId;

                    boolean isBleDevice = false;

                    if (deviceInfo.status.hasBindGateway) {
                        if (null != deviceConfigBean && deviceConfigBean.isBleControl()) {
                            isBleDevice = true;
                        }
                    }

                    String groupId = deviceInfo.iotDeviceId;
                    if (notNeedGroupId(deviceType)) {
                        groupId = "";
                    }
                    NetRequest.deleteTimingTask(token, iotDeviceId, iotType, timerIdList, groupId, isBleDevice)
                            .subscribeOn(WorkerScheduler.IO.GET)
                            .observeOn(WorkerScheduler.AndroidMain.GET)
                            .subscribe(
                                    bean -> callback.call(bean != null && bean.success),
                                    e -> {
                                        callback.call(false);
                                        LogUtil.e(TAG,"delete timing info error: ", e);
                                    });
                } else {
                    LogUtil.w(TAG, "queryTimer error. Device not found for: " + deviceId);
                    callback.call(false);
                }
            });
        } else {
            LogUtil.w(TAG, "fetchTimingInfo token is null");
            callback.call(false);
        }
    }

    /**
     * 窗帘设备的定时任务不带groupId
     */
    private static boolean notNeedGroupId(String deviceType) {
        // A null deviceType yields false, so such devices keep their groupId.
        return "curtain".equals(deviceType);
    }

    //设备定时器信息拉取
    public static void loadTimingInfo(String deviceId, @Nullable Action2<Integer, TimingTaskBean> callback) {
        final String token = FlymeAccountManager.getSavedToken();
        if(token != null && !token.isEmpty()) {
            DeviceManager.runSingleThreaded(deviceId, deviceInfo -> {
                if(deviceInfo != null && deviceInfo.status != null) {
                    DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                    String iotType = deviceConfigBean != null ? deviceConfigBean.iotType : null;

                    NetRequest.getDeviceTimingTask(token, deviceInfo.status.deviceId, iotType)
                            .subscribeOn(WorkerScheduler.IO.GET)
                            .observeOn(WorkerScheduler.AndroidMain.GET)
                            .subscribe(bean -> {
                                if(callback != null) {
                                    // Code 0 on success, otherwise CODE_FAIL; the response bean is
                                    // passed back in both cases.
                                    callback.call(bean.success ? 0 : TimingTaskBean.CODE_FAIL.intValue(), bean);
                                }
                            }, e -> {
                                LogUtil.e(TAG,"query timer error: ", e);
                                if(callback != null) {
                                    callback.call(TimingTaskBean.CODE_FAIL, null);
                                }
                            });
                } else {
                    LogUtil.w(TAG, "queryTimer error. Device not found for: " + deviceId);
                    if(callback != null) {
                        callback.call(TimingTaskBean.CODE_FAIL, null);
                    }
                }
            });
        } else {
            LogUtil.w(TAG, "fetchTimingInfo token is null");
        }
    }

    public static List<Integer> getCheckTime(@Nullable String openTime, @Nullable String closeTime) {
        return getCheckTime(openTime, closeTime, false);
    }

    /**
     * Open seconds come first, then close, and each is added only when its string is non-null, so
     * a lone close time sits at index 0. Example: "8:00" and "18:30" give [28800, 66600], or
     * [28800, 153000] when isLampRemote is true.
     */
    public static List<Integer> getCheckTime(@Nullable String openTime, @Nullable String closeTime,
                                             boolean isLampRemote) {
        List<Integer> checkTime = new ArrayList<>();
        if (openTime != null) {
            checkTime.add(transformStrToInt(openTime));
        }
        if (closeTime != null) {
            int seconds = transformStrToInt(closeTime);
            // The extra 86400 moves the close time into the next day's range, and getCloseTime
            // removes it again with a modulo.
            checkTime.add(isLampRemote ? seconds + 86400 : seconds);
        }
        return checkTime;
    }

    /**
     * Example: "7:05" gives 7*3600 + 5*60 = 25500. Parts after the second are ignored, so
     * "7:05:30" also gives 25500. Input with fewer than two parts, or input that fails to parse,
     * gives 0.
     */
    private static int transformStrToInt(String time) {
        try {
            String[] t = time.split(":");
            if (t.length < 2) {
                return 0;
            }
            int hour = Integer.parseInt(t[0]);
            int min = Integer.parseInt(t[1]);
            return hour * 3600 + min * 60;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "parse transform exception");
        }
        return 0;
    }

    public static String getCloseTime(List<Integer> checkTime, List<Integer> timerValue) {
        // Returns "18:00" when the list is null or too short for the chosen index.
        String closeTime = "18:00";
        int index = findOpenOrCloseIndex(false, timerValue);
        if (checkTime != null && checkTime.size() > index) {
            int seconds = checkTime.get(index);
            // The modulo undoes the lamp-remote offset: 153000 % 86400 = 66600, which formats as
            // "18:30".
            closeTime = getOpenOrCloseTime(seconds % (86400));
        }
        return closeTime;
    }

    public static String getOpenTime(List<Integer> checkTime, List<Integer> timerValue) {
        // The default is "8:00"; unlike the close time, no modulo is applied here.
        String openTime = "8:00";
        int index = findOpenOrCloseIndex(true, timerValue);
        if (checkTime != null && checkTime.size() > index) {
            int seconds = checkTime.get(index);
            openTime = getOpenOrCloseTime(seconds);
        }
        return openTime;
    }

    /**
     * Hours are not padded and minutes are padded to two digits: 25500 gives 7 and 5, so "7:05".
     * Values of a day or more are not wrapped, so 90000 prints "25:00".
     */
    private static String getOpenOrCloseTime(int seconds) {
        int hour = (seconds / 3600);
        int min = ((seconds % 3600) / 60);
        LogUtil.i(TAG, "hour : " + hour + "  min : " + min);
        StringBuilder sb = new StringBuilder();
        sb.append(hour).append(":");
        if (min < 10) {
            sb.append("0");
        }
        sb.append(min);
        return sb.toString();
    }

    /**
     * When the first command is 0, 100, 102 or the first value of one of the listed *_OPEN
     * commands, open is read from index 0 and close from index 1; any other command swaps them. A
     * null or empty list gives 0 for both.
     */
    private static int findOpenOrCloseIndex(boolean isFindOpen, List<Integer> timerValue) {
        int index = 0;
        if (timerValue != null && timerValue.size() > 0) {
            int cmd = timerValue.get(0);
            if (cmd == 0
                    || cmd == 100
                    || cmd == 102
                    || cmd == (Integer) TimingCmd.LIGHT_OPEN.getCmd().get(0)
                    || cmd == (Integer) TimingCmd.FAN_OPEN.getCmd().get(0)
                    || cmd == (Integer) TimingCmd.OUTLET_OPEN.getCmd().get(0)
                    || cmd == (Integer) TimingCmd.LEFT_KEY_OPEN.getCmd().get(0)
                    || cmd == (Integer) TimingCmd.MIDDLE_KEY_OPEN.getCmd().get(0)
                    || cmd == (Integer) TimingCmd.RIGHT_KEY_OPEN.getCmd().get(0)) {
                index = 1;
            }
            // XOR flips 0 and 1, so the open lookup always gets the opposite slot from the close
            // lookup.
            index = isFindOpen ? index ^ 1 : index;
        }
        return index;
    }

    /**
     * Any -1 in the first two slots of the parsed array is replaced by the current hour or minute
     * from the ICU Calendar; other slots are left as DateUtil returned them.
     */
    public static int[] getTime(String planTime) {
        Calendar calendar = Calendar.getInstance();
        int[] time = DateUtil.getTimeOfDay(planTime);
        if (time[0] == -1) {
            time[0] = calendar.get(Calendar.HOUR_OF_DAY);
        }
        if (time[1] == -1) {
            time[1] = calendar.get(Calendar.MINUTE);
        }
        return time;
    }
}
