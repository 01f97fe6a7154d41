/*
 * Looks up which controllers can be updated and gets firmware files for them, returning results
 * through Action1 callbacks. Firmware is stored in a controller_ota folder under the app's files
 * dir as model_version.bin, and downloadOtaFile searches that folder on an IO thread and downloads
 * only when no copy is found. queryOtaInfo needs a saved account token and delivers null when
 * there is none, on a network error or on an unsuccessful response.
 */
package com.meizu.smarthome.biz.controller.logic;

import android.text.TextUtils;
import android.util.Log;

import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.ControllerOtaBean;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.net.download.DownloadListener;
import com.meizu.smarthome.net.download.DownloadUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;

public class TeLinkOtaHelper {
    private static final String TAG = "SM_TeLinkOtaHelper";
    private static final String TEST_URL = "https://firmware-test.example/8258_T21JC_S2_V2.2.43.bin";
    /**
     * Built once when the class loads, so SmartHomeApp must already be set up before first use.
     */
    private static final String FIRMWARE_DIR = SmartHomeApp.getApp().getFilesDir().getPath() + "/controller_ota";

    public static void downloadOtaFile(final String model, final String version, final String url, final Action1<String> action) {
        // The name ties a file to both model and version, e.g. model T21 with version 2.2.43 gives
        // T21_2.2.43.bin, so a new version never matches an older cached file.
        final String fileName = model + "_" + version + ".bin";
        // Kept as a Runnable so the download only starts after the cache lookup misses.
        final Runnable download = () -> {
            LogUtil.i(TAG, "start download ota file: " + url);
            DownloadUtil.download(url, FIRMWARE_DIR, fileName, new DownloadListener() {
                @Override
                public void onFail(String message) {
                    LogUtil.i(TAG, "download ota file fail");
                    if (action != null) {
                        // Failure is reported as null, which callers treat the same as an empty
                        // path.
                        action.call(null);
                    }
                }

                @Override
                public void onFinish(String filePath) {
                    LogUtil.i(TAG, "download ota file success");
                    if (action != null) {
                        action.call(filePath);
                    }
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onStart() {
                }
            });
        };
        // 首先检查本地有没有缓存，如果有直接返回
        Observable.just(0).map((some) -> {
            String path = findOtaFileCache(fileName);
            LogUtil.i(TAG, "local ota file path: " + path);
            return path;
        }).subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(filePath -> {
                    // An empty path from findOtaFileCache means no cached copy, so the download
                    // runs from this main-thread observer.
                    if (!TextUtils.isEmpty(filePath)) {
                        if (action != null) {
                            action.call(filePath);
                        }
                    } else {
                        download.run();
                    }
                });
    }

    /**
     * Returns the path only when exactly one file in the folder has this name; a missing folder, a
     * null listing or any exception gives an empty string.
     */
    private static String findOtaFileCache(String fileName) {
        try {
            File dir = new File(FIRMWARE_DIR);
            if (dir.exists() && dir.isDirectory()) {
                File[] matches = dir.listFiles(pathname -> pathname.getName().equals(fileName));
                if (matches != null && matches.length == 1) {
                    return matches[0].getPath();
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "findOtaFileCache error", e);
        }
        return "";
    }

    public static void queryOtaInfo(final Action1<List<ControllerOtaBean>> action) {
        LogUtil.i(TAG, "queryOtaInfo");
        final String token = FlymeAccountManager.getSavedToken();
        // Without a saved token no request is made.
        if (token != null && !token.isEmpty()) {
            NetRequest.iotQueryControllerOtaInfo(token)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(response -> {
                        LogUtil.i(TAG, "queryControllerOtaInfo result is null ?" + (response.typedValue == null));
                        // Data is kept only when the response is marked successful and has a
                        // value; anything else becomes null.
                        List<ControllerOtaBean> data = response.success && response.typedValue != null ? response.typedValue : null;
                        DeviceManager.runOnMain(some -> {
                            if (action != null) {
                                action.call(data);
                            }
                        });
                    }, error -> {
                        LogUtil.e(TAG, "queryControllerOtaInfo error: ", error);
                        DeviceManager.runOnMain(some -> {
                            if (action != null) {
                                action.call(null);
                            }
                        });
                    });
        } else {
            Log.w(TAG, "queryControllerOtaInfo not login");
            // Called at once on the caller's thread, unlike the network path, which posts to the
            // main thread.
            action.call(null);
        }
    }
}
