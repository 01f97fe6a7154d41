/*
 * Keeps the last cloud config list and a per-account day count in static fields, and fetches both
 * from the network. fetchAll requests the list on an IO thread, writes it as JSON to a file in the
 * app's files directory, keeps a copy in sData and reports to the caller on the main thread.
 * netUpdate reruns fetchAll unless a fetch started less than three seconds ago. The day count
 * lives in sUseWelnonexDays, which getUseWelnonexDaysFromCache zeroes whenever the saved account
 * token differs from mLastToken, so one account's count is dropped when the token changes.
 * getAccountInfo fetches account details and saves them in AccountStore.
 */
package com.meizu.smarthome.loader;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.AccountInfo;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.bean.UserCloudConfigBean;
import com.meizu.smarthome.bean.UserInfoBean;
import com.meizu.smarthome.bean.UserUsageInfoBean;
import com.meizu.smarthome.manager.AccountStore;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.FileUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;

/**
 * Static holder for the cloud config list and the Welnonex-day count. Every callback passed in is
 * delivered on the main thread.
 */
@SuppressLint("LogNotTimber")
@UiThread
public class UserCloudConfigLoader {
    private static final String TAG = "SM_UserCloudConfigLoader";
    private static final Boolean TEST_DATA = true;
    /**
     * Used in this class only to serialize the fetched list for the cache file; serializeNulls
     * keeps null fields in that JSON.
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .serializeNulls()
            .create();
    /**
     * Replaced as a whole and never changed in place: fetchAll assigns a new list and getAll hands
     * out copies, so a reader holding an older copy is unaffected.
     */
    private static List<UserCloudConfigBean> sData = new ArrayList<>(8);
    /**
     * Start time of the latest fetchAll on the elapsedRealtime clock, which keeps counting through
     * sleep and ignores wall-clock changes; netUpdate measures from it.
     */
    private static long sFetchDoTime;
    /**
     * Last day count known for the account in mLastToken; 0 means none is known, and
     * getUseWelnonexDays asks the cloud only while it is not above 0.
     */
    public static int sUseWelnonexDays = 0;
    /**
     * Token that the current day count belongs to; each cache read compares it with the saved
     * token.
     */
    public static String mLastToken;

    public static void fetchAll(@Nullable Action2<Boolean, List<UserCloudConfigBean>> action) {
        final long start = SystemClock.elapsedRealtime();
        Log.i(TAG, "start fetchAll");
        // Stamped at the start, not on completion, so netUpdate also skips a rerun while this
        // request is still in its first three seconds.
        sFetchDoTime = start;
        NetRequest.getUserCloudConfig()
                .map(response -> {
                    List<UserCloudConfigBean> data = null;
                    if (response != null) {
                        data = response.typedValue;
                    }

                    // The cache write comes before delivery and a failure here is only logged, so
                    // the fetched list still reaches sData and the caller. A null list is written
                    // as the JSON text null.
                    try {
                        final String json = GSON.toJson(data);
                        FileUtil.writeFile(getCacheFile(), json);
                    } catch (Exception e) {
                        Log.e(TAG, "" + e.getMessage());
                    }

                    return data;
                })
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(list -> {
                    // A null list becomes an empty one and still counts as success; the copy keeps
                    // sData from sharing the response's list.
                    List<UserCloudConfigBean> result = list != null ? new ArrayList<>(list) : new ArrayList<>();
                    sData = result;
                    Log.i(TAG, "fetchAll done. time=" + (SystemClock.elapsedRealtime() - start) + ", result=" + result.size());
                    runOnMain(o -> {
                        if (action != null) {
                            // The caller gets its own copy, so changing it does not touch sData.
                            action.call(true, new ArrayList<>(result));
                        }
                    });
                }, e -> {
                    // On failure sData keeps its previous content, and the caller gets false with
                    // a null list.
                    Log.e(TAG, "fetchAll: " + e.getMessage());
                    runOnMain(o -> {
                        if (action != null) {
                            action.call(false, null);
                        }
                    });
                });
    }

    /**
     * Copy of the list from the last successful fetchAll; empty until one has finished.
     */
    public static List<UserCloudConfigBean> getAll() {
        return new ArrayList<>(sData);
    }

    /**
     * Moves to the main thread by emitting a dummy 0 on the main scheduler; every caller here
     * ignores the value.
     */
    private static void runOnMain(Action1<Integer> action) {
        Observable.just(0)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(action, e -> Log.e(TAG, "runOnMain: " + e.getMessage()));
    }

    private static String getCacheFile() {
        return SmartHomeApp.getApp()
                .getFilesDir() + "/user_cloud_configs.cfg";
    }

    public static void netUpdate() {
        // Example: a fetch that started 2500 ms ago gives an interval of 2500, which is not above
        // 3000, so nothing runs; at 3001 ms a new fetch starts. Before any fetch sFetchDoTime is
        // 0, so the interval is the whole time since boot.
        long interval = SystemClock.elapsedRealtime() - sFetchDoTime;
        boolean needUpdate = interval > 3 * 1000;
        Log.i(TAG, "netUpdate=" + needUpdate + ", since last=" + interval);

        if (needUpdate) {
            // With no callback, the result only lands in sData and the cache file.
            fetchAll(null);
        }
    }

    /**
     * 使用离谱天数
     * 获取到大于0时，一直缓存
     * 主账号切换需要刷新
     */
    public static void getUseWelnonexDays(Action1<? super Integer> action) {
        // A positive cached count is handed back at once on the calling thread, with no request; a
        // token change since the last call has already reset it to 0 here.
        int useWelnonexDays = getUseWelnonexDaysFromCache();
        if (useWelnonexDays > 0) {
            action.call(useWelnonexDays);
            return;
        }

        final String token = FlymeAccountManager.getSavedToken();
        // With a null token the action is never called.
        if (token != null) {
            NetRequest.queryUseWelnonexDays(token)
                    .map(response -> {
                        // A reply for an account that is no longer the saved one leaves the count
                        // and the stored user info alone.
                        if (!TextUtils.equals(token, FlymeAccountManager.getSavedToken())) {
                            // The action still receives 0 in this case.
                            return 0;
                        }
                        if ((response != null) && (response.code == 200) && (response.typedValue != null) && response.typedValue.useWelnonexDays > 0) {
                            sUseWelnonexDays = response.typedValue.useWelnonexDays;
                            AccountStore accountStore = AccountStore.INSTANCE;
                            UserInfoBean userInfo = accountStore.getUserInfo();
                            if (userInfo != null) {
                                userInfo.setUseWelnonexDays(sUseWelnonexDays);
                                accountStore.saveUserInfo(userInfo);
                            }
                        } else {
                            // A failed reply or a count of 0 or less clears the cached value, so
                            // the next call asks the cloud again.
                            sUseWelnonexDays = 0;
                        }
                        return sUseWelnonexDays;
                    })
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(action, e -> Log.e(TAG, "getUserUseWelnonexTimeMills", e));
        }
    }

    /**
     * A device was added, so the user now uses the devices: while no day count is known yet, it is
     * asked from the cloud again, which keeps it in the account's info.
     */
    public static void setUserUseWelnonexTime() {
        // Does nothing beyond logging when a positive count is already cached.
        getUseWelnonexDays(days -> Log.i(TAG, "setUserUseWelnonexTime days=" + days));
    }

    public static int getUseWelnonexDaysFromCache() {
        String token = FlymeAccountManager.getSavedToken();
        // With no saved token the cached count and mLastToken are left as they are.
        if (TextUtils.isEmpty(token)) {
            return 0;
        }

        // Example: with 5 cached for token A, the saved token becomes B; this returns 0 and
        // records B, so the next getUseWelnonexDays fetches B's count.
        if (!TextUtils.equals(token, mLastToken)) {
            sUseWelnonexDays = 0;
            mLastToken = token;
        }

        return sUseWelnonexDays;
    }

    public static void getAccountInfo(Action1<UserInfoBean> action) {
        String token = FlymeAccountManager.getSavedToken();
        // With a null token the action is never called. Any other failure, or a reply for an
        // account that is no longer the saved one, calls it with null and stores nothing.
        if (token != null) {
            LogUtil.d(TAG, "call getAccountInfo");
            NetRequest.getAccountInfo(token)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(response -> {
                        if (response != null && response.typedValue != null
                                && TextUtils.equals(token, FlymeAccountManager.getSavedToken())) {
                            // The reply's typed value is cast here, so it must be an AccountInfo.
                            AccountInfo accountInfo = (AccountInfo) response.typedValue;
                            UserInfoBean userInfoBean = new UserInfoBean(accountInfo.getPhone(),
                                    accountInfo.getFlymeUserName(), accountInfo.getBizId(),
                                    accountInfo.getUseWelnonexDays());
                            AccountStore accountStore = AccountStore.INSTANCE;
                            accountStore.saveUserInfo(userInfoBean);
                            // An empty bizId leaves the previously stored one in place, even
                            // though the user info saved above carries the empty value.
                            String bizId = accountInfo.getBizId();
                            if (!TextUtils.isEmpty(bizId)) {
                                accountStore.saveBizId(bizId);
                            }
                            if (action != null) {
                                action.call(userInfoBean);
                            }
                        } else {
                            if (action != null) {
                                action.call(null);
                            }
                        }
                    }, e -> {
                        if (action != null) {
                            action.call(null);
                        }
                    });
        }
    }
}
