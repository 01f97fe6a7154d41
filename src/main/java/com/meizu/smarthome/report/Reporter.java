/*
 * Reports usage events through static state. Event methods build an ordered map of string
 * parameters, and onEvent sends it only after init has run and while reporting is enabled; the
 * signed-in user id is added when one is set. The expected order is preInit at start, init once
 * consent is given, then events. setEnable and setUserId can be called at any time and take effect
 * on the next event.
 */
package com.meizu.smarthome.report;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.smarthome.manager.UsageStats;
import com.meizu.statsapp.v3.UsageStatsProxy3;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business event reporting (pairing, device control, IR SDK start). Events go to the app's usage
 * statistics (UsageStats and its UsageStatsProxy3); nothing is sent before {@link #init}, which
 * runs only after the user has accepted the policy, or while reporting is disabled.
 */
@SuppressLint("LogNotTimber")
public class Reporter {
    private static final String TAG = "SM_Reporter";

    /**
     * Set by both preInit and init.
     */
    private static Context sContext;
    private static volatile boolean sInited;
    /**
     * True by default, so events flow as soon as init runs unless setEnable(false) was called.
     */
    private static volatile boolean sEnable = true;
    private static volatile String sUserId;

    /** Early in app start, before consent: only remembers the context, reports nothing. */
    public static void preInit(Context context) {
        sContext = context.getApplicationContext();
    }

    /** After consent: starts usage statistics and sets the signed-in user (may be null). */
    public static void init(Context context, String userId) {
        sContext = context.getApplicationContext();
        // sInited is set even when the context is not an Application and UsageStats was not
        // initialised here.
        if (sContext instanceof Application) {
            UsageStats.init((Application) sContext);
        }
        sInited = true;
        // A null userId leaves events without a user_id parameter.
        setUserId(userId);
        Log.i(TAG, "init, enable=" + sEnable);
    }

    public static void setEnable(boolean enable) {
        sEnable = enable;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void clearUserId() {
        sUserId = null;
    }

    /**
     * Uses the same gate as onEvent but reports through UsageStats instead of the proxy, and adds
     * no user id.
     */
    public static void onActionInitIrSdk(String source) {
        if (!canReport()) {
            return;
        }
        UsageStats.onActionInitIrSdk(source);
    }

    public static void onActionDeviceControl(String iotName, DeviceControlAction action) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("iot_name", iotName);
        // A null action stores a null value under "action".
        params.put("action", action == null ? null : action.getType());
        onEvent("action_device_control", params);
    }

    public static void onActionPairStart(String bizId, int deviceNum, String iotName, List<String> deviceIds,
            List<String> skuIds, List<String> fwVersions, String pairMode) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("biz_id", bizId);
        // Numbers and booleans are sent as text: deviceNum 3 gives "3", and pairResult true gives
        // "true".
        params.put("device_num", String.valueOf(deviceNum));
        params.put("iot_name", iotName);
        // join turns a null list into "" and the list [a, b] into "a,b".
        params.put("device_ids", join(deviceIds));
        params.put("sku_ids", join(skuIds));
        params.put("fw_versions", join(fwVersions));
        params.put("pair_mode", pairMode);
        onEvent("action_pair_start", params);
    }

    public static void onActionPairEnd(String bizId, int deviceNum, String iotName, List<String> deviceIds,
            List<String> skuIds, List<String> fwVersions, String gatewayIotName, String gatewayMac,
            String gatewayFwVersion, boolean pairResult, long timeSpent, int pairFailReason) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("biz_id", bizId);
        params.put("device_num", String.valueOf(deviceNum));
        params.put("iot_name", iotName);
        params.put("device_ids", join(deviceIds));
        params.put("sku_ids", join(skuIds));
        params.put("fw_versions", join(fwVersions));
        params.put("gateway_iot_name", gatewayIotName);
        params.put("gateway_mac", gatewayMac);
        params.put("gateway_fw_version", gatewayFwVersion);
        params.put("pair_result", String.valueOf(pairResult));
        params.put("time_spent", String.valueOf(timeSpent));
        params.put("pair_fail_reason", String.valueOf(pairFailReason));
        onEvent("action_pair_end", params);
    }

    private static boolean canReport() {
        // Both conditions are required: before init, or while disabled, every event is dropped.
        return sInited && sEnable;
    }

    private static void onEvent(String eventName, Map<String, String> params) {
        if (!canReport()) {
            return;
        }
        UsageStatsProxy3 proxy = UsageStatsProxy3.getInstance();
        // Without a proxy instance the event is dropped silently.
        if (proxy == null) {
            return;
        }
        // An empty id is skipped like null. user_id is added last, so in the LinkedHashMap it
        // follows the caller's keys.
        if (!TextUtils.isEmpty(sUserId)) {
            params.put("user_id", sUserId);
        }
        Log.d(TAG, "onEvent " + eventName + " " + params);
        proxy.onEvent(eventName, null, params);
    }

    private static String join(List<String> list) {
        return list == null ? "" : TextUtils.join(",", list);
    }
}
