/*
 * Downloads named raw configuration entries, decodes the one named "base_config" into a
 * BaseConfigBean and writes its values into SharedPreferences. fetchAll runs network, then
 * parseConfig into sData, then saves the raw list to a file, then applies the base config.
 * loadAllFromCache only rebuilds sData from that file on the IOSingle scheduler and does not write
 * preferences. sData and sHasReadData are static state shared by both paths.
 */
package com.meizu.smarthome.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.ArraySet;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.BaseConfigBean;
import com.meizu.smarthome.bean.RawConfigBean;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.FileUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;

/**
 * 原始配置加载
 */
@SuppressLint("LogNotTimber")
public class RawConfigLoader {
    private static final String TAG = "SM_RawConfigLoader";

    /**
     * Set only after a file read that parses without throwing; fetchAll leaves it unchanged.
     */
    private static boolean sHasReadData = false;

    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            // 不过滤空值属性
            .serializeNulls()
            .create();

    /** 解析出的数据 */
    private static ParsedConfig sData = null;

    /**
     * Holds the decoded result; baseConfig stays null when no "base_config" entry was present.
     */
    private static class ParsedConfig {
        BaseConfigBean baseConfig;
    }

    /**
     * Writes every entry through one editor and one apply. raw_values are typed by content: "TRUE"
     * or "false" in any case become booleans, "42" or "-7" become longs, and "3.5" or a number
     * overflowing long stay strings. string_sets are written afterwards as comma-joined strings,
     * so a key present in both maps ends up as the string.
     */
    private static void applyBaseConfig(final BaseConfigBean baseConfig) {
        final long startTime = SystemClock.elapsedRealtime();
        final Context ctx = getContext();
        final Set<String> changeKeys = new ArraySet<>(1);
        // 更新配置
        final SharedPreferences.Editor editor = SharedUtil.editor();
        // 先更新value
        if (baseConfig.raw_values != null && baseConfig.raw_values.size() > 0) {
            for (Map.Entry<String, String> entry : baseConfig.raw_values.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                String key = entry.getKey();
                String value = entry.getValue();
                // Lowercasing is used only for the boolean test; the long and string branches use
                // the original text.
                value = value.toLowerCase();
                if ("true".equals(value) || "false".equals(value)) {
                    editor.putBoolean(key, "true".equals(value));
                } else if (isLong(entry.getValue())) {
                    // isLong already parsed this same text, so this parse cannot throw.
                    editor.putLong(key, Long.parseLong(entry.getValue()));
                } else {
                    editor.putString(key, entry.getValue());
                }
            }
        }
        // 再更新string set
        if (baseConfig.string_sets != null && baseConfig.string_sets.size() > 0) {
            for (Map.Entry<String, List<String>> entry : baseConfig.string_sets.entrySet()) {
                if (entry == null || entry.getKey() == null) {
                    continue;
                }
                String value = com.meizu.smarthome.util.ArrayUtil.toString(entry.getValue(), ",");
                editor.putString(entry.getKey(), value);
            }
        }
        editor.apply();
        Log.i(TAG, "applyBaseConfig time=" + (SystemClock.elapsedRealtime() - startTime));
    }
    /**
     * Has no callback; a non-200 response or an error leaves sData, the file and preferences
     * unchanged.
     */
    public static void fetchAll() {
        Log.i(TAG, "start fetchAll");
        final long startTime = SystemClock.elapsedRealtime();
        final Observable<SmartHomeResponse<List<RawConfigBean>>> respObservable = NetRequest.getRawConfigs()
                .map(s -> s);
        respObservable
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> {
                    final int code = response != null ? response.code : -1;
                    Log.i(TAG, "fetchAll done. response code=" + code
                            + ", time=" + (SystemClock.elapsedRealtime() - startTime));
                    if(response != null && response.code == 200) {
                        // parse to memory cache
                        RawConfigLoader.sData = parseConfig(response.typedValue);
                        // save to file cache
                        saveDataToFile(response.typedValue);
                        // apply here
                        if (sData.baseConfig != null) {
                            // Preferences are written only here, after a successful fetch, never
                            // from the file cache.
                            applyBaseConfig(sData.baseConfig);
                        }
                    }
                }, ex -> {
                    Log.e(TAG, "fetchAll: " + ex.getMessage());
                });
    }

    private static Context getContext() {
        return SmartHomeApp.getApp();
    }

    private static String getStorageFile() {
        return getContext().getFilesDir() + "/raw_config.txt";
    }

    /**
     * Any parse failure, including null, non-digits or overflow, returns false.
     */
    private static boolean isLong(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the file only once per process state, when no read has succeeded and no fetch has
     * filled sData.
     */
    public static void loadAllFromCache() {
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(v -> {
            // load from file cache to memory cache
            if (!sHasReadData && RawConfigLoader.sData == null) {
                readDataFromFile();
            }
        }, ex -> Log.e(TAG, "loadAllFromCache: " + ex.getMessage()));
    }
    /**
     * Never returns null; a null or empty list gives an empty ParsedConfig. Entries with a null
     * name or config are skipped and unknown names ignored. If "base_config" appears twice, the
     * last one wins.
     */
    private static ParsedConfig parseConfig(List<RawConfigBean> configs) {
        final ParsedConfig config = new ParsedConfig();
        final long startTime = SystemClock.elapsedRealtime();
        if (configs != null && configs.size() > 0) {
            for (RawConfigBean raw : configs) {
                if (raw == null || raw.config == null || raw.name == null) {
                    continue;
                }
                switch (raw.name) {
                    case "base_config":
                        config.baseConfig = GSON.fromJson(raw.config, BaseConfigBean.class);
                        break;
                    default:
                        break;
                }
            }
        }
        Log.i(TAG, "parseConfig time=" + (SystemClock.elapsedRealtime() - startTime) + ", config.size=" + (configs != null ? configs.size() : 0));
        return config;
    }
    private static void readDataFromFile() {
        try {
            final long startTime = SystemClock.elapsedRealtime();
            String jsonStr = FileUtil.read(new File(getStorageFile()));
            // Gson returns null for a null string, so sData then becomes an empty ParsedConfig and
            // the read still counts as done; a parse exception skips both assignments.
            List<RawConfigBean> rawData = GSON.fromJson(jsonStr, new TypeToken<List<RawConfigBean>>() {}.getType());
            Log.i(TAG, "readDataFromFile load time=" + (SystemClock.elapsedRealtime() - startTime) + ", data.size=" + (jsonStr != null ? jsonStr.length() : 0));
            // parse to memory cache
            RawConfigLoader.sData = parseConfig(rawData);
            sHasReadData = true;
        } catch (Exception e) {
            Log.i(TAG, e.getMessage() + "");
        }
    }

    /**
     * Stores the raw list rather than the parsed result, so a later file read goes through
     * parseConfig again.
     */
    private static void saveDataToFile(List<RawConfigBean> data) {
        try {
            final long startTime = SystemClock.elapsedRealtime();
            String jsonStr = GSON.toJson(data);
            FileUtil.writeFile(getStorageFile(), jsonStr);
            Log.i(TAG, "saveDataToFile time=" + (SystemClock.elapsedRealtime() - startTime) + ", data.size=" + jsonStr.length());
        } catch (Exception e) {
            Log.i(TAG, e.getMessage() + "");
        }
    }

}
