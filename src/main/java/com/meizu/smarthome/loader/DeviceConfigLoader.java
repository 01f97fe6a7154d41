/*
 * Keeps an in-memory catalogue of device configurations and device models and matches devices to
 * their configuration. The catalogue is filled from a cached file or a bundled raw resource at
 * start, and refreshed from the network. fetchAll and loadAllFromCache publish results on the
 * single worker scheduler by swapping the static list references, and the getters hand out copies.
 * Network results are saved as JSON in the app files directory; loadAllFromCache reads those files
 * before falling back to the raw resources. Every match loop returns its first hit, so the order
 * set by sortBeans decides which configuration wins.
 */
package com.meizu.smarthome.loader;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceModelBean;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.iot.common.IotNameParser;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.FileUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action1;
import rx.functions.Action2;

@SuppressLint("LogNotTimber")
@UiThread
public class DeviceConfigLoader {

    public static final int LOCAL_CONFIG_SIZE = 2;
    private static final String TAG = "SM_DeviceConfigLoader";
    private static final Boolean TEST_DATA = true;
    /**
     * LAZILY_PARSED_NUMBER leaves numbers in untyped fields unparsed instead of forcing them to
     * Double. serializeNulls writes null fields, so the cache files record every field the network
     * supplied.
     */
    private static final Gson GSON;

    /**
     * Length a pid+sku string must have before getCurDeviceSkuId takes its last two characters.
     */
    public static final int DEFAULT_LENGTH_PID_SKU = 6;

    /**
     * Starts at zero, so the first netUpdate passes its 3-second check once the device has been up
     * longer than that.
     */
    private static long sFetchDoTime;//从网络获取配置的执行时间
    private static List<DeviceModelBean> sModelData;
    /**
     * Kept in sortBeans order because getByDeviceInfo and getByIotType return the first match they
     * find.
     */
    private static List<DeviceConfigBean> sData;
    /**
     * Same beans ordered only by type, served by getTypeSortedData.
     */
    private static List<DeviceConfigBean> sDataByType;

    static {
        GSON = new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") //日期格式
                .serializeNulls()   // Include @{code null} fields in JSON output
                .create();
        sData = new ArrayList<>(8);
        sModelData = new ArrayList<>();
        sDataByType = new ArrayList<>(8);
        // The parser's pid and sku are joined into one key, e.g. pid "1234" with sku "56" is
        // looked up as "123456".
        IotNameParser.init((pid, sku) -> findIotNameByPidSku(pid + sku));
    }

    /**
     * Starts two independent requests, one for configs and one for models. Only the config request
     * reports to the callback, on the main thread. sFetchDoTime is set before the request, so
     * netUpdate throttles calls even while one is still in flight.
     */
    public static void fetchAll(@Nullable Action2<Boolean, List<DeviceConfigBean>> callback) {
        final long cur = SystemClock.elapsedRealtime();
        Log.i(TAG, "start fetchAll");
        sFetchDoTime = cur;
        Observable<List<DeviceConfigBean>> listObservable = NetRequest.getDeviceConfigs().map(deviceConfigsResponse -> {
            // A null response is not written, so the cache file keeps the last good configs.
            List<DeviceConfigBean> beans = deviceConfigsResponse != null ? deviceConfigsResponse.typedValue : null;
            try {
                if (beans != null) {
                    // This map step runs before observeOn, so serialising and writing the file
                    // stay off the single scheduler. A write failure is only logged and the beans
                    // still reach the subscriber.
                    String json = GSON.toJson(beans);
                    FileUtil.writeFile(getCacheFile(), json);
                }
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
            }
            return beans;
        });
        Scheduler schedulerIo = WorkerScheduler.IO.GET;
        Scheduler schedulerSingle = WorkerScheduler.Single.GET;
        listObservable
                .subscribeOn(schedulerIo)
                .observeOn(schedulerSingle)
                .subscribe(beans -> {
                            // A null response falls back to the current sData, so the callback
                            // still gets true along with the existing list.
                            final List<DeviceConfigBean> resulted = beans != null ? new ArrayList<>(beans) : new ArrayList<>(sData);
                            final List<DeviceConfigBean> sorted = sortBeans(resulted);
                            sData = sorted;
                            // When the response was null, the by-type list is left as it is rather
                            // than rebuilt from the old data.
                            sDataByType = beans != null ? sortBeansByType(resulted) : sDataByType;
                            Log.i(TAG, "fetchAll done. time=" + (SystemClock.elapsedRealtime() - cur)
                                    + ", result=" + sorted.size());
                            runOnMain(i -> {
                                if (callback != null) {
                                    // A fresh copy is passed so the callback cannot change the
                                    // published list.
                                    callback.call(true, new ArrayList<>(sorted));
                                }
                            });

                        }, e -> {
                            Log.e(TAG, "fetchAll: " + e.getMessage());
                            runOnMain(i -> {
                                if (callback != null) {
                                    // On error sData and sDataByType keep their previous contents
                                    // and the caller gets false with a null list.
                                    callback.call(false, null);
                                }
                            });
                        }
                );

        Observable<List<DeviceModelBean>> modelsObservable = NetRequest.getDeviceModels().map(deviceModelsResponse -> {
            // Unlike configs, a null models response becomes an empty list that is still written
            // out. Its "[]" text is too short for loadAllFromCache, which then falls back to the
            // raw resource.
            List<DeviceModelBean> beans = deviceModelsResponse != null ? deviceModelsResponse.typedValue : Collections.emptyList();
            try {
                String json = GSON.toJson(beans);
                FileUtil.writeFile(getModelCacheFile(), json);
            } catch (Exception e) {
                LogUtil.e(TAG, "save device models to file error: " + e.getMessage());
            }
            return beans;
        });

        modelsObservable.subscribeOn(schedulerIo).observeOn(schedulerSingle)
                .subscribe(deviceModelBeans -> {
                            // An empty or null result keeps the models already loaded.
                            if (deviceModelBeans != null && !deviceModelBeans.isEmpty()) {
                                sModelData = new ArrayList<>(deviceModelBeans);
                            }
                        }
                        , e -> LogUtil.e(TAG, "getDeviceModels error: " + e.getMessage()));

    }

    /**
     * Linear search that returns the iotName of the first model whose pidSkuList contains the key.
     * Returns an empty string when no models are loaded or none match.
     */
    public static String findIotNameByPidSku(String pidSku) {
        if (sModelData.isEmpty()) {
            LogUtil.w(TAG, "device models is empty!");
            return "";
        }
        for (DeviceModelBean deviceModelBean : sModelData) {
            List<String> list = deviceModelBean.pidSkuList;
            if (list != null && list.contains(pidSku)) {
                return deviceModelBean.iotName;
            }
        }
        LogUtil.w(TAG, "can not found expect iotName when pidSku is: " + pidSku);
        return "";
    }

    public static List<DeviceConfigBean> getAll() {
        return new ArrayList<>(sData);
    }

    /**
     * Looks up by productId first, then falls back to the first config with the same deviceType.
     * Returns null for a null argument or an empty catalogue.
     */
    public static DeviceConfigBean getByDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return null;
        }
        List<DeviceConfigBean> datas = sData;
        if (datas != null && datas.size() > 0) {
            /*
             * 先通过 productId 查询，如果查询到返回
             * 如果查询不到，再用 deviceType 查询，按照 list 顺序命中第一个返回
             */
            boolean hasProductId = false;
            try {
                // A productId that is null, non-numeric or not positive (e.g. "abc" or "0") skips
                // the id pass and goes straight to the type match.
                hasProductId = Integer.parseInt(deviceInfo.productId) > 0;
            } catch (Exception ignored) {
            }
            if (hasProductId) {
                for (DeviceConfigBean bean : datas) {
                    if (Objects.equals(bean.id, deviceInfo.productId)) {
                        return bean;
                    }
                }
            }
            for (DeviceConfigBean bean : datas) {
                if (Objects.equals(bean.type, deviceInfo.deviceType)) {
                    return bean;
                }
            }
        }
        Log.e(TAG, "getByDeviceInfo is Null!!! info=" + deviceInfo.toString());
        return null;
    }

    /**
     * Makes up to three passes over sData in sort order. The first pass needs a config-specific
     * fwIotName and a sku match. The second matches by MAC rule, with fwIotName and fwSkuid as
     * optional filters. The last is a hard-coded fallback.
     */
    public static DeviceConfigBean getByIotType(String iotType, String iotName, String mac, int subType, String pidSku) {
        List<DeviceConfigBean> datas = sData;
        if (datas == null || datas.isEmpty()) {
            Log.e(TAG, "getByIotType is Null!!! iotType=" + iotType + ", mac=" + mac);
            return null;
        }
        for (DeviceConfigBean bean : datas) {
            // Both of the first two passes also require the same iotType and an accepted subType.
            if (Objects.equals(bean.iotType, iotType) && isEligibleSubType(subType, bean) && isEligibleNameAndSku(bean, iotName, pidSku)) {
                return bean;
            }
        }
        for (DeviceConfigBean bean : datas) {
            if (Objects.equals(bean.iotType, iotType) && isEligibleSubType(subType, bean) && isEligibleDevice(bean, mac, iotName, pidSku)) {
                return bean;
            }
        }
        //兜底：按 iotName 与配置名称匹配
        for (DeviceConfigBean bean : datas) {
            // This fallback ignores iotType, subType, mac and pidSku, and returns the first config
            // whose name is this exact string whenever iotName is this exact value.
            if ("21F1".equals(iotName) && "风扇灯".equals(bean.name)) {
                return bean;
            }
        }
        Log.e(TAG, "getByIotType is Null!!! iotType=" + iotType + ", mac=" + mac);
        return null;
    }

    private static String getCacheFile() {
        // Written by fetchAll and read by loadAllFromCache.
        return SmartHomeApp.getApp().getFilesDir() + "/device_configs.cfg";
    }

    /**
     * 如果获取到的pid+sku字符串可用，则获取skuId（后两位）
     */
    public static String getCurDeviceSkuId(String pidSku) {
        // Any other length, or a null or empty value, gives an empty string.
        if (!TextUtils.isEmpty(pidSku) && DEFAULT_LENGTH_PID_SKU == pidSku.length()) {
            // Characters 4 and 5 are prefixed with "00", e.g. "123456" becomes "0056".
            return "00" + pidSku.substring(4, 6);
        }
        return "";
    }

    private static String getModelCacheFile() {
        return SmartHomeApp.getApp().getFilesDir() + "/device_models.cfg";
    }

    public static List<DeviceConfigBean> getTypeSortedData() {
        return new ArrayList<>(sDataByType);
    }

    private static boolean isEligibleDevice(DeviceConfigBean bean, String mac, String iotName, String pidSku) {
        // The MAC rule must always match. An empty fwIotName or fwSkuid acts as a wildcard for
        // that check.
        return bean.macMatched(mac) &&
                (TextUtils.isEmpty(bean.fwIotName) || bean.fwIotName.equals(iotName))
                && (TextUtils.isEmpty(bean.fwSkuid) || bean.matchSkuId(getCurDeviceSkuId(pidSku)));
    }

    /**
     * 根据iotName和sku判断是否符合特殊配置设备的条件
     *
     * @return true：特殊设备，false：非特殊设备
     */
    private static boolean isEligibleNameAndSku(DeviceConfigBean bean, String iotName, String pidSku) {
        // Configs without fwIotName can never match here, which leaves them to the MAC-based pass.
        if (TextUtils.isEmpty(bean.fwIotName)) {
            return false;
        }
        return (bean.fwIotName.equals(iotName) && bean.matchSkuId(getCurDeviceSkuId(pidSku)));
    }

    public static boolean isEligibleSubType(int subType, DeviceConfigBean deviceConfigBean) {
        // An empty skuId accepts any subType. "2" accepts only subType 2. A non-numeric skuId
        // rejects every subType.
        if (!TextUtils.isEmpty(deviceConfigBean.skuId)) {
            try {
                if (Integer.parseInt(deviceConfigBean.skuId) != subType) {
                    return false;
                }
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Queues two tasks on the single scheduler, one for configs and one for models, and returns at
     * once without a callback. Each task reads its cache file, falls back to the raw resource, and
     * leaves the current data in place if both fail.
     */
    public static void loadAllFromCache() {
        Scheduler single = WorkerScheduler.Single.GET;
        Observable.just(0)
                .observeOn(single)
                .subscribe(i -> {
                    long timeStart = SystemClock.elapsedRealtime();
                    List<DeviceConfigBean> beans = null;
                    try {
                        String s = FileUtil.read(new File(getCacheFile()));
                        // Text of 10 characters or fewer counts as no cache, so nearly empty files
                        // fall through to the resource.
                        if (s != null && s.length() > 10) {
                            beans = GSON.fromJson(s, new TypeToken<List<DeviceConfigBean>>() {
                            }.getType());
                            Log.i(TAG, "loadAllFromCache size=" + (beans != null ? beans.size() : 0)
                                    + ", time=" + (SystemClock.elapsedRealtime() - timeStart));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                    }
                    // This is also reached when the cache text parsed to null or threw, not only
                    // when the file is absent.
                    if (beans == null) {
                        try {
                            timeStart = SystemClock.elapsedRealtime();
                            String s = FileUtil.readRawTxtFile(SmartHomeApp.getApp(), R.raw.device_configs);
                            if (s != null && s.length() > 10) {
                                beans = GSON.fromJson(s, new TypeToken<List<DeviceConfigBean>>() {
                                }.getType());
                                Log.i(TAG, "loadAllFromRes size=" + (beans != null ? beans.size() : 0)
                                        + ", time=" + (SystemClock.elapsedRealtime() - timeStart));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "" + e);
                        }
                    }
                    if (beans != null) {
                        // Both lists are built from the same parsed beans, so they stay consistent
                        // with each other.
                        sData = sortBeans(beans);
                        sDataByType = sortBeansByType(beans);
                    } else {
                        Log.i(TAG, "loadAllFromCache and Res failed. time=" + (SystemClock.elapsedRealtime() - timeStart));
                    }
                });

        Observable.just(0).observeOn(single).subscribe(i -> {
            List<DeviceModelBean> beans = null;
            long timeStart = SystemClock.elapsedRealtime();
            try {
                String s = FileUtil.read(new File(getModelCacheFile()));
                if (!TextUtils.isEmpty(s) && s.length() > 10) {
                    beans = GSON.fromJson(s, new TypeToken<List<DeviceModelBean>>() {
                    }.getType());
                    LogUtil.i(TAG, "loadAllModelsFromCache size=" + (beans != null ? beans.size() : 0)
                            + ", time=" + (SystemClock.elapsedRealtime() - timeStart));
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "loadAllModelsFromCache" + e.getMessage());
            }
            if (beans == null) {
                try {
                    timeStart = SystemClock.elapsedRealtime();
                    String s = FileUtil.readRawTxtFile(SmartHomeApp.getApp(), R.raw.device_models);
                    if (!TextUtils.isEmpty(s) && s.length() > 10) {
                        beans = GSON.fromJson(s, new TypeToken<List<DeviceModelBean>>() {
                        }.getType());
                        LogUtil.i(TAG, "loadAllModelsFromCache size=" + (beans != null ? beans.size() : 0)
                                + ", time=" + (SystemClock.elapsedRealtime() - timeStart));
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "loadAllModelsFromCache" + e.getMessage());
                }
            }
            if (beans != null) {
                // Like fetchAll, this swaps the list reference instead of clearing and refilling
                // it.
                sModelData = beans;
            } else {
                LogUtil.w(TAG, "loadAllModelsFromCache failed. time=" + (SystemClock.elapsedRealtime() - timeStart));
            }
        });

    }

    /**
     * 从网络更新配置
     * 避免短时间对服务器的重复访问，距上次获取大于3秒才会更新
     */
    public static void netUpdate() {
        // Measured on the elapsedRealtime clock, which keeps counting across sleep and cannot be
        // changed by the user.
        final long since = SystemClock.elapsedRealtime() - sFetchDoTime;
        // For example, a call 2500 ms after the last fetch does nothing, while one at 3001 ms
        // fetches again without a callback.
        final boolean update = since > 3000;//update when last update > 3 seconds
        Log.i(TAG, "netUpdate=" + update + ", since last=" + since);
        if (update) {
            fetchAll(null);
        }
    }

    private static void runOnMain(Action1<Integer> action1) {
        // Hops to the main scheduler. An exception thrown by the action is logged instead of
        // crashing the stream.
        Observable.just(0).observeOn(WorkerScheduler.AndroidMain.GET).subscribe(action1,
                e -> Log.e(TAG, "runOnMain: " + e.getMessage()));
    }

    @NonNull
    private static ArrayList<DeviceConfigBean> sortBeans(@NonNull List<DeviceConfigBean> resulted) {
        final ArrayList<DeviceConfigBean> sortMe = new ArrayList<>(resulted);
        //sort by iotName length, then by mac rule variable count, then by type descending
        sortMe.sort((o1, o2) -> {
            final int len1 = o1.iotName != null ? o1.iotName.length() : 0;
            final int len2 = o2.iotName != null ? o2.iotName.length() : 0;
            final int vc1 = variableCount(o1.macRule);
            final int vc2 = variableCount(o2.macRule);
            if (len1 != len2) {
                return len1 - len2;
            } else if (vc1 != vc2) {
                return vc1 - vc2;
            } else if (o1.type != null && o2.type != null) {
                return o2.type.compareTo(o1.type);
            } else {
                // If either type is null, the two are treated as equal, and the stable List.sort
                // keeps their input order.
                return 0;
            }
        });
        return sortMe;
    }

    private static ArrayList<DeviceConfigBean> sortBeansByType(@NonNull List<DeviceConfigBean> resulted) {
        final ArrayList<DeviceConfigBean> sortMe = new ArrayList<>(resulted);
        // Ascending by type; the result is a new list.
        sortMe.sort((o1, o2) -> o1.type.compareTo(o2.type));
        return sortMe;
    }

    /**
     * Splits the rule into alternatives at each literal ")|(" and returns the largest count of '['
     * in any one alternative. For example, "(AA[0-9])|(B[0-9][a-f])" splits into two parts with
     * counts 1 and 2, giving 2.
     */
    private static int variableCount(String rule) {
        if (rule != null && rule.length() > 0) {
            int count = 0;
            final String[] split = rule.split("\\)\\|\\(");
            for (String s : split) {
                final char[] chars = s.toCharArray();
                int bracketCount = 0;
                for (char c : chars) {
                    if (c == '[') {
                        bracketCount++;
                    }
                }
                if (bracketCount > count) {
                    count = bracketCount;
                }
            }
            return count;
        }
        // A null or empty rule scores 12. Among configs with the same iotName length, it therefore
        // sorts after any rule whose busiest alternative has fewer than 12 brackets.
        return 12;
    }
}
