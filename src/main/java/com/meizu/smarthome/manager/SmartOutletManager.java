/*
 * Fetches a smart outlet's power information from the server, stores each fetched result as JSON
 * in a file under the app's files directory, and reads that file back as a cache. A fetch first
 * resolves the device, then checks the saved account token and looks up the device's iot type. It
 * then maps the response to an OutletPowerInfoBean, persists it on an IO worker, and hands a code
 * and the bean back through runOnMain. The cache reader blocks, so runSingleThreaded runs it on
 * the Single worker and delivers the result on the AndroidMain scheduler.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.OutletPowerInfoBean;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.FileUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.io.File;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;

@SuppressLint("LogNotTimber")
public class SmartOutletManager extends DeviceManager {

    private static final String TAG = "SM_SmartOutletManager";


    /**
     * The path is one fixed file, so all outlets share it and each fetch overwrites what an
     * earlier fetch of any device wrote.
     */
    private static String getCacheFile() {
        return SmartHomeApp.getApp().getFilesDir() + "/outlet_power";
    }

    public static boolean isSmartOutlet(String iotName) {
        // Passes false as the second argument of parseByIotName and compares the parsed model by
        // identity against the OUTLET constant.
        return DeviceModel.OUTLET == DeviceModel.parseByIotName(iotName, false);
    }

    /**
     * 从缓存中加载电能信息（在工作线程中执行）
     */
    @WorkerThread
    public static OutletPowerInfoBean getCachePowerInfo() {
        // The start time only feeds the elapsed time written to the log line.
        long timeStart = SystemClock.elapsedRealtime();
        OutletPowerInfoBean outletPowerInfoBean = null;
        // A missing, empty or unparseable file yields null rather than an exception, because both
        // the empty check and the catch fall through to the null initial value.
        try {
            String content = FileUtil.read(new File(getCacheFile()));
            if (!TextUtils.isEmpty(content)) {
                outletPowerInfoBean = GSON.fromJson(content, OutletPowerInfoBean.class);
                Log.i(TAG, "loadAllFromCache size=" + outletPowerInfoBean + ", time=" + (SystemClock.elapsedRealtime() - timeStart));
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return outletPowerInfoBean;
    }


    /**
     * 获取设备电能信息
     */
    public static void iotFetchOutletPowerInfo(String devId, Action2<Integer, OutletPowerInfoBean> callback) {
        long timeStart = SystemClock.elapsedRealtime();
        // Callback codes are 21 for an unknown device, 2 for no saved token, 25 for a request
        // error or a response without power info, and 0 for success with the power info.
        DeviceManager.getDeviceInfo(devId, info -> {
            if (info == null) {
                Log.w(TAG, "iotFetchOutletPowerInfo error. Device not found for: " + devId);
                callback.call(21, null);
                return;
            }
            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "fetchDownloadProgress token is null");
                callback.call(2, null);
                return;
            }
            DeviceConfigBean cfg = DeviceConfigLoader.getByDeviceInfo(info);
            String iotType = cfg != null ? cfg.iotType : null;
            // With no status on the device info an empty device id is sent instead of null, and
            // the iot type is null when no config matches the device.
            NetRequest.iotFetchOutletPowerInfo(token, info.status != null ? info.status.deviceId : "", iotType)
                    .map(it -> {
                        // A null response or a null typedValue gives a null result here, which the
                        // subscriber turns into code 25.
                        OutletPowerInfoBean outletPowerInfo = it != null ? (OutletPowerInfoBean) it.typedValue : null;
                        if (outletPowerInfo != null) {
                            // A failed cache write is only logged; the fetched bean is still
                            // returned and reported with code 0.
                            try {
                                String content = GSON.toJson(outletPowerInfo);
                                FileUtil.writeFile(getCacheFile(), content);
                                Log.i(TAG, "iotFetchOutletPowerInfo result: " + it + ", cost=" + (SystemClock.elapsedRealtime() - timeStart));
                            } catch (Exception e) {
                                Log.e(TAG, "" + e.getMessage());
                            }
                        }
                        return outletPowerInfo;
                    })
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(result -> {
                        // If the response carries no power info, the callback gets code 25.
                        if (result != null) {
                            runOnMain(it -> {
                                callback.call(0, result);
                            });
                        } else {
                            runOnMain(it -> {
                                callback.call(25, null);
                            });
                        }
                    }, throwable -> {
                        Log.e(TAG, "iotFetchOutletPowerInfo error :", throwable);
                        runOnMain(it -> {
                            callback.call(25, null);
                        });
                    });//耗时操作放在后台
        });
    }

    /**
     * 异步执行。从缓存中加载电能信息（串行线程中执行，不返回异常）
     */
    public static void runSingleThreaded(Action1<OutletPowerInfoBean> callback) {
        // The constant 0 only seeds the chain so that map can call getCachePowerInfo on the Single
        // scheduler; the callback receives null when no usable cache exists.
        Observable.just(0)
                .map(param -> getCachePowerInfo())
                .subscribeOn(WorkerScheduler.Single.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(callback,
                        throwable -> {//正常情况不会有异常
                            Log.e(TAG, "runSingleThreaded: " + throwable.getMessage());
                        }
                );
    }
}
