/*
 * Reports app usage events to UsageStatsProxy3, which init creates in offline mode. Each public
 * method builds an ordered map of string parameters and hands it to a private onEvent. onEvent
 * silently drops the event while the proxy is still null, so anything reported before init is
 * lost. Some reports first fetch data through DeviceManager or RoomManager callbacks and send from
 * inside the callback. The daily report and the IR init report store a timestamp or flag to limit
 * how often they are sent. Page start and stop calls pair up through a shared PageStartRecords to
 * turn a start stamp into a usage duration.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import com.meizu.smarthome.util.AppUtil;
import com.meizu.smarthome.util.DateUtil;
import com.meizu.smarthome.util.DeviceUtil;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.statsapp.v3.InitConfig;
import com.meizu.statsapp.v3.PkgType;
import com.meizu.statsapp.v3.UsageStatsProxy3;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;

@SuppressLint("LogNotTimber")
public class UsageStats {
    private static final String TAG = "SM_UsageStats";

    private static final String PKG_KEY = "YOUR_USAGE_STATS_PKG_KEY";
    /**
     * KvUtil key whose boolean records that the IR init event has already been reported.
     */
    private static final String KEY_IR_INIT_REPORT = "ir_init";

    /**
     * Set only by the first init call and used for app version lookups in onActionStart and
     * onActionInitIrSdk.
     */
    private static Application sApp;
    @SuppressLint("StaticFieldLeak")
    private static UsageStatsProxy3 sUsageStatsProxy;

    /**
     * Shared by onActionPageStart and onActionPageStop, which store and take page start stamps
     * keyed by page name.
     */
    private static PageStartRecords sPageStatics = new PageStartRecords();

    /**
     * Only the first call configures the SDK; later calls just log a warning and keep the first
     * Application and proxy.
     */
    public static void init(Application app) {
        Log.d(TAG, "init: CtaOk");
        if (sUsageStatsProxy == null) {
            Log.d(TAG, "init: UsageStatsProxy3.init");
            sApp = app;
            InitConfig config = new InitConfig();
            config.setOffline(true);
            UsageStatsProxy3.init(app, PkgType.APP, PKG_KEY, config);
            // The instance is fetched only after UsageStatsProxy3.init has run with the config.
            sUsageStatsProxy = UsageStatsProxy3.getInstance();
        } else {
            Log.w(TAG, "init: sUsageStatsProxy != null !!!!");
        }

    }

    //登录相关
    public static void onActionBindingRegister() {
        onEvent("action_binding_register", null);
    }

    public static void onActionBindingLogin() {
        onEvent("action_binding_login", null);
    }

    public static void onActionBindingSkip() {
        onEvent("action_binding_skip", null);
    }

    public static void onActionLoginFlyme() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("flyme_os", DeviceUtil.isFlymeOs() ? "1" : "0");
        onEvent("action_login_flyme", params);
    }

    public static void onActionLoginWechat() {
        onEvent("action_login_wechat", null);
    }

    public static void onActionBindingUnbind() {
        onEvent("action_unbind", null);
    }

    public static void onActionAddDeviceSucceed(String fromSource, String toRoom, boolean munualScan, Boolean quickLinkWifi) {
        // Delegates with a null gateway mode, so gateway_network_mode is still put into the map,
        // with a null value.
        onActionAddDeviceSucceed(fromSource, toRoom, munualScan, quickLinkWifi, null);
    }

    public static void onActionAddDeviceError(int code, String desc) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The code and description are joined into one string, for example code 3 and "timeout"
        // give "3 : timeout".
        params.put("error", code + " : " + desc);
        onEvent("action_device_adderr", params);
    }

    public static void onActionAddDeviceSucceed(String fromSource, String toRoom, boolean munualScan, Boolean quickLinkWifi, Integer gatewayNetworkMode) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("from_source", fromSource);
        params.put("munual_scan", munualScan ? "1" : "0");
        // Tri-state encoding: null becomes "-1", true becomes "1", false becomes "0".
        params.put("quick_link_wifi", quickLinkWifi == null ? "-1" : quickLinkWifi ? "1" : "0");
        params.put("to_room", toRoom);
        // A null mode keeps the key in the map with a null value rather than omitting it.
        params.put("gateway_network_mode", gatewayNetworkMode == null ? null : gatewayNetworkMode.toString());


        onEvent("action_device_add", params);
    }
    public static void onActionAddRoomSucceed(String fromSource, String roomName) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("from_source", fromSource); //创建来源
        params.put("room_name", roomName);
        onEvent("action_room_add", params);
    }

    public static void onActionRepairDeviceSucceed(String fromSource, String toRoom, Boolean quickLinkWifi) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("from_source", fromSource);
        params.put("quick_link_wifi", quickLinkWifi == null ? "-1" : quickLinkWifi ? "1" : "0");
        params.put("to_room", toRoom);
        onEvent("action_device_repair_succeed", params);
    }

    public static void onActionRepairDeviceError(String desc) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("error", desc);
        onEvent("action_device_repair_error", params);
    }

    public static void onActionDeleteDevice(String fromSource) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("from_source", fromSource);
        onEvent("action_device_delete", params);
    }

    public static void onActionConfigDeviceSucceed(String fromSource, String toRoom, boolean munualScan, Boolean quickLinkWifi) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("from_source", fromSource);
        params.put("munual_scan", munualScan ? "1" : "0");
        params.put("quick_link_wifi", quickLinkWifi == null ? "-1" : quickLinkWifi ? "1" : "0");
        params.put("to_room", toRoom);
        onEvent("action_device_config_done", params);
    }

    public static void onActionAddShortcutSucceed(String deviceId) {
        // The event is sent from the lookup callback; when no device info comes back, nothing is
        // reported.
        DeviceManager.getDeviceInfo(deviceId, (deviceInfo) -> {
            if (deviceInfo == null) {
                return;
            }
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("device_type", deviceInfo.deviceType);  // 设备型号
            onEvent("action_add_shortcut", params);
        });
    }

    public static void onActionStart(String fromSource) {
        // Waits 5000 ms on WorkerScheduler.AndroidMain.GET before building the map, so the login
        // state and version are read when the timer fires, not at call time.
        Observable.timer(5000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe((it) -> {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("from_source", fromSource);
            params.put("app_version", AppUtil.getMyVersionName(sApp));
            params.put("phone_model", DeviceUtil.getFlymeOrDeviceModel());
            // is_login is "1" whenever a saved token exists, otherwise "0".
            params.put("is_login", FlymeAccountManager.getSavedToken() == null ? "0" : "1"); // 是否登录
            onEvent("action_sh_start", params);
        });
    }

    public static void onActionOTASucceed(String deviceType, String fromVersion, String toVersion) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("device_type", deviceType);
        params.put("from_version", fromVersion);
        params.put("to_version", toVersion);
        onEvent("action_ota_succeed", params);
    }

    public static void onActionOTAFailed(String deviceType, String fromVersion, String toVersion, String msg) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("device_type", deviceType);
        params.put("from_version", fromVersion);
        params.put("to_version", toVersion);
        params.put("error_msg", msg);
        onEvent("action_ota_failed", params);
    }

    public static void onDailyReportIfNeed() {
        // Without a saved token, no daily report is attempted and the stored time is left
        // unchanged.
        if (FlymeAccountManager.getSavedToken() == null) {
            return;
        }
        long lastReportTime = SharedUtil.getLong("daily_report_time", 0);
        long nowTimeMillis = System.currentTimeMillis();
        // Returns early when the last stored report time falls on the same day as now. With the
        // default 0, the first call always proceeds unless the clock is at that same day.
        if (DateUtil.isSameDay(lastReportTime, nowTimeMillis)) {
            return;
        }
        // Writing today's time before the asynchronous room queries makes a second call during
        // those queries return early.
        SharedUtil.setLong("daily_report_time", nowTimeMillis);
        // Three nested callbacks run in order: rooms excluding the default one, devices in the
        // default room, then devices outside it. All counts are taken in the innermost callback.
        RoomManager.getAllRoomExcludeDefault((rooms) -> {
            RoomManager.getDevicesInDefRoom((defRoomDevices) -> {
                RoomManager.getDevicesNotInDefRoom((otherRoomDevices) -> {
                    int rlen = rooms.size();
                    int oclen = otherRoomDevices.size();
                    int deflen = defRoomDevices.size();
                    // For example, 3 rooms, 5 devices outside the default room and 2 inside it
                    // send "3", "5" and "2".
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("room_number", String.valueOf(rlen)); //分组数量
                    params.put("allocated_device_count", String.valueOf(oclen)); // 已分组的设备数量
                    params.put("unallocated_device_count", String.valueOf(deflen)); // 未分组的设备数量
                    // onEvent returns false only while the proxy is null; restoring the previous
                    // time then lets a later call try again today.
                    if (!onEvent("action_daily_report", params)) {
                        SharedUtil.setLong("daily_report_time", lastReportTime);
                    }
                });
            });
        });
    }

    public static void onReportDeviceStatus(String did) {
        DeviceManager.getDeviceInfo(did, (deviceInfo) -> {
            // A missing device or a device without status logs a warning and sends nothing.
            if (deviceInfo == null || deviceInfo.status == null) {
                Log.w(TAG, "onReportDeviceStatus device not found: " + did);
                return;
            }

            String type = deviceInfo.deviceType;
            float brightness = deviceInfo.status.userBrightness;
            int tempture = deviceInfo.status.temperature;
            int[] tempGears = deviceInfo.status.temperatureGears;
            String brightStr;
            // At 1.0 or above, brightness is truncated to an integer, so 57.8 becomes "57". Below
            // 1.0 it keeps two decimals with Locale.US, so the separator is always a dot and 0.456
            // becomes "0.46".
            if (brightness >= 1.0f) {
                brightStr = Integer.toString((int) brightness);
            } else {
                brightStr = String.format(Locale.US, "%.2f", brightness);
            }

            // temperatureGears must hold at least three entries. Fewer throws
            // ArrayIndexOutOfBoundsException inside the callback, and a null array throws
            // NullPointerException.
            int t1 = tempGears[0];
            int t2 = tempGears[1];
            int t3 = tempGears[2];

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("device_type", type);  // 设备型号
            params.put("brightness", brightStr);  // 亮度
            params.put("temperature", String.valueOf(tempture));  // 色温
            params.put("gear1", String.valueOf(t1));  // 色温的 档位1
            params.put("gear2", String.valueOf(t2));  // 色温的 档位2
            params.put("gear3", String.valueOf(t3));  // 色温的 档位3
            onEvent("action_device_status", params);
        });
    }

    public static void onActionInitIrSdk(String fromSource) {
        // The stored flag gates the report, and it is written before sending. Once set, later
        // calls return immediately whatever onEvent returned.
        boolean reported = KvUtil.decodeBoolean(KEY_IR_INIT_REPORT);
        if (reported) {
            return;
        }
        KvUtil.encode(KEY_IR_INIT_REPORT, true);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("from_source", fromSource);
        params.put("app_version", AppUtil.getMyVersionName(sApp));
        params.put("phone_model", DeviceUtil.getFlymeOrDeviceModel());
        onEvent("action_ir_init", params);
    }

    public static void onActionClickDeviceQA(String title, String deviceType) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("qa_title", title);
        params.put("device_type", deviceType);
        onEvent("action_device_qa_click", params);
    }

    public static void onActionClickGeneralQA(String title) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("qa_title", title);
        onEvent("action_general_qa_click", params);
    }

    public static void onActionPageStart(String pageName) {
        if (sUsageStatsProxy != null) {
            // The proxy receives the page name with a "page_statics_" prefix, while the local
            // record below uses the bare name.
            sUsageStatsProxy.onPageStart("page_statics_" + pageName);
        }
        // The start is recorded even when the proxy is null, so durations can still be paired up
        // later.
        sPageStatics.recordStart(pageName);
    }

    public static void onActionPageStop(String pageName) {
        if (sUsageStatsProxy != null) {
            sUsageStatsProxy.onPageStop("page_statics_" + pageName);
        }
        // When takeStart yields null, for example a stop with no matching start, no duration event
        // is sent.
        PageStartRecords.PageStart statics = sPageStatics.takeStart(pageName);
        if (statics == null) {
            return;
        }
        // statics.startTime holds the elapsed-realtime stamp of the page start
        long usageTime = SystemClock.elapsedRealtime() - statics.startTime;
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("page", pageName);
        params.put("duration", String.valueOf(usageTime));
        onEvent("action_page_usage_time", params);
    }

    public static void onNormalBtnClick(String event) {
        // The caller supplies the event name directly, and the event is sent with no parameters.
        onEvent(event, null);
    }

    public static void onActionLongClickGear() {
        onEvent("action_long_click_gear", null);
    }

    /**
     * Wraps a single key and value into a one-entry map. It returns nothing, so callers cannot
     * tell whether the event was dropped.
     */
    private static void onEvent(String eventName, String key, String value) {
        if (sUsageStatsProxy == null) {
            return;
        }
        Log.d(TAG, "onEvent | eventName=" + eventName + ", eventKey=" + key + ", eventValue=" + value);
        Map<String, String> values = new HashMap<String, String>(1);
        values.put(key, value);
        sUsageStatsProxy.onEvent(eventName, null, values);
    }

    /**
     * Returns false only when the proxy is null. True means the event was handed to the proxy, not
     * that it was delivered. A null map is passed through as is, and the log shows 0 in its place.
     */
    private static boolean onEvent(String eventName, LinkedHashMap<String, String> values) {
        if (sUsageStatsProxy == null) {
            return false;
        }
        Log.d(TAG, "onEvent | eventName=" + eventName + ", " + (values == null ? 0 : values.toString()));
        sUsageStatsProxy.onEvent(eventName, null, values);
        return true;
    }
}
