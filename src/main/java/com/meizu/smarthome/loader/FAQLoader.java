/*
 * Keeps an in-memory list of FAQ entries and fills it from a network fetch or, lazily, from a JSON
 * cache file in app storage, with a bundled raw resource as the fallback. fetchAll requests the
 * list, replaces the memory cache, rewrites the cache file and reports success or failure through
 * a callback on the Android main scheduler. getAll, getById and getByProdType run on the IOSingle
 * scheduler. They read from file only while no fetch has succeeded and memory is empty, and each
 * hands its callback a fresh list on the main scheduler. sData and sHasReadData are static state
 * shared by the fetch handler and these readers.
 */
package com.meizu.smarthome.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.FAQBean;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.FileUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;

/**
 * FAQ 加载
 */
@SuppressLint("LogNotTimber")
public class FAQLoader {
    private static final String TAG = "SM_FAQLoader";
    /**
     * Set only by a successful fetchAll; readDataFromFile leaves it false, so a cache read that
     * yields an empty list is repeated on the next query.
     */
    private static boolean sHasReadData=false;

    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            // 不过滤空值属性
            .serializeNulls()
            .create();

    /**
     * Replaced by reference, never mutated here, so a reader that already took the old list keeps
     * a consistent snapshot.
     */
    private static List<FAQBean> sData = new ArrayList<>();

    public static void fetchAll(Action2<Boolean, List<FAQBean>> action) {
        Log.i(TAG, "start fetchAll");
        final long startTime = SystemClock.elapsedRealtime();
        final Observable<SmartHomeResponse<List<FAQBean>>> respObservable = NetRequest.getFAQ()
                .map(s -> s);
        respObservable
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(response -> {
                    // A null or non-200 response reports failure and leaves the memory and file
                    // caches as they were.
                    if (response == null || response.code != 200) {
                        final int code = response != null ? response.code : -1;
                        Log.w(TAG, "fetchAll done. response code=" + code
                                + ", time=" + (SystemClock.elapsedRealtime() - startTime));
                        // main
                        runOnMain(v -> action.call(Boolean.FALSE, null));
                        return;
                    }
                    // save
                    final List<FAQBean> data = response.typedValue;
                    // A null payload is cached as an empty list, so sData stays non-null; the
                    // callback below still receives the raw payload, which may be null on success.
                    FAQLoader.sData = data != null ? data : new ArrayList<>();
                    sHasReadData = true;
                    Log.i(TAG, "fetchAll done. response code=" + response.code
                            + ", data.size=" + sData.size()
                            + ", time=" + (SystemClock.elapsedRealtime() - startTime));
                    // Runs after sData is replaced, so the file always receives the list just
                    // fetched.
                    saveDataToFile();
                    // main
                    runOnMain(v -> action.call(Boolean.TRUE, data));
                }, ex -> {
                    // Any error from the request also reports failure without touching either
                    // cache.
                    Log.e(TAG, "fetchAll: " + ex.getMessage());
                    // main
                    runOnMain(v -> action.call(Boolean.FALSE, null));
                });
    }

    /**
     * The copy lets the caller modify the list without altering the shared cache.
     */
    public static void getAll(Action1<List<FAQBean>> action) {
        runAllThreaded(data -> {
            Log.i(TAG, "getAll size=" + data.size());
            // main
            action.call(new ArrayList<>(data));
        });
    }
    /**
     * Passing -1 as prodType disables type matching, so only entries whose id equals a positive id
     * are returned.
     */
    public static void getById(int id, Action1<List<FAQBean>> action) {
        runTypedOrIdThreaded(-1, id, data -> {
            Log.i(TAG, "getById id=" + id + ", size=" + data.size());
            // main
            action.call(new ArrayList<>(data));
        });
    }
    /**
     * A type of zero or below matches nothing and yields an empty list.
     */
    public static void getByProdType(long type, Action1<List<FAQBean>> action) {
        runTypedOrIdThreaded(type, -1, data -> {
            Log.i(TAG, "getByProdType prodType=" + type + ", size=" + data.size());
            // main
            action.call(new ArrayList<>(data));
        });
    }
    private static Context getContext() {
        return SmartHomeApp.getApp();
    }

    private static String getStorageFile() {
        return getContext().getFilesDir() + "/faq.txt";
    }

    /**
     * Tries the cache file first, then the raw resource. Content of 10 characters or fewer counts
     * as absent; "[]" (2 chars) is skipped and falls through to the resource. If both sources
     * fail, sData keeps its previous value.
     */
    private static void readDataFromFile() {
        List<FAQBean> ret = null;
        long startTime = SystemClock.elapsedRealtime();
        try {
            // load from file cache
            String jsonStr = FileUtil.read(new File(getStorageFile()));
            if (jsonStr != null && jsonStr.length() > 10) {
                ret = GSON.fromJson(jsonStr, new TypeToken<List<FAQBean>>() {}.getType());
                Log.i(TAG, "readDataFromCache size=" + (ret != null ? ret.size() : 0) + ", time=" + (SystemClock.elapsedRealtime() - startTime));
            }
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        // The resource is consulted only when the file gave no list; a file that parses to an
        // empty list is kept.
        if ( ret == null) {
            // load from res
            startTime = SystemClock.elapsedRealtime();
            try {
                String resJsonStr = com.meizu.smarthome.util.FileUtil.readRawTxtFile(SmartHomeApp.getApp(), R.raw.faq);
                if (resJsonStr != null && resJsonStr.length() > 10) {
                    ret = GSON.fromJson(resJsonStr, new TypeToken<List<FAQBean>>() {}.getType());
                    Log.i(TAG, "readDataFromRes size=" + (ret != null ? ret.size() : 0) + ", time=" + (SystemClock.elapsedRealtime() - startTime));
                }
            } catch (Exception e) {
                Log.e(TAG, e + "");
            }
        }
        if (ret != null) {
            sData = ret;
        } else {
            Log.i(TAG, "readDataFromCache and Res failed. time=" + (SystemClock.elapsedRealtime() - startTime));
        }
    }

    /**
     * Emits sData itself, not a copy; getAll makes the copy once on the main scheduler.
     */
    private static void runAllThreaded(Action1<List<FAQBean>> action) {
        final Observable<List<FAQBean>> observable = Observable.just(0)
                .map(v -> {
                    // load from memory and file cache to memory cache
                    if (!sHasReadData && sData.size() <= 0) {
                        FAQLoader.readDataFromFile();
                    }
                    return sData;
                });
        observable
                // load & parse in io thread
                .subscribeOn(WorkerScheduler.IOSingle.GET)
                // main
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(action, ex -> Log.e(TAG, "loadAllFromCache: " + ex.getMessage()));
    }

    /**
     * Emits a dummy 0 only to hop onto the main scheduler; the action ignores the value.
     */
    private static void runOnMain(Action1<Integer> action) {
        Observable.just(0).observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(action, ex -> Log.e(TAG, "runOnMain: " + ex.getMessage()));
    }

    /**
     * Type matching takes precedence and id matching runs only in the else branch.
     * getByProdType(3) keeps entries whose prodType is 3. getById(5) fails the type test because
     * prodType is -1, so entries with id 5 are kept. Non-positive arguments never match.
     */
    private static void runTypedOrIdThreaded(long prodType, int id, Action1<List<FAQBean>> action) {
        Observable<List<FAQBean>> observable = Observable.just(0).map(v -> {
            // load from memory and file cache to memory cache
            if (!sHasReadData && sData.size() <= 0) {
                FAQLoader.readDataFromFile();
            }
            List<FAQBean> result = new ArrayList<FAQBean>();
            for(FAQBean faq : sData){
                if (faq.prodType == prodType && prodType > 0){
                    result.add(faq);
                }else if (faq.id == id && id > 0){
                    result.add(faq);
                }
            }
            return result;
        });
        observable
                // load & parse in io thread
                .subscribeOn(WorkerScheduler.IOSingle.GET)
                // main
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(action, ex -> Log.e(TAG, "loadAllFromCache: " + ex.getMessage()));
    }

    /**
     * Overwrites the file with the whole current cache; failures are only logged. The logged
     * "data.size" is the JSON string length, not the entry count.
     */
    private static void saveDataToFile() {
        try {
            final long startTime = SystemClock.elapsedRealtime();
            List<FAQBean> data = FAQLoader.sData;
            String jsonStr = GSON.toJson(data);
            FileUtil.writeFile(getStorageFile(), jsonStr);
            Log.i(TAG, "saveDataToFile time=" + (SystemClock.elapsedRealtime() - startTime) + ", data.size=" + jsonStr.length());
        } catch (Exception e) {
            Log.i(TAG, e.getMessage() + "");
        }
    }

}
