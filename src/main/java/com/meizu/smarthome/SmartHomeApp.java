/*
 * Application entry point that runs process-wide setup in a fixed order. attachBaseContext
 * publishes the instance and the key-value store first. onCreate then prepares context, logging,
 * IoT and cached configs. Crash reporting, the reporter and network config refresh wait until the
 * CTA policy is accepted, either at once in onCreate or later through initAfterCta. Both
 * registerReceiver overloads are overridden so receivers registered through this context are not
 * exported on Android 13 and later.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.loader.RawConfigLoader;
import com.meizu.smarthome.loader.UserCloudConfigLoader;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.policy.PolicyHelper;
import com.meizu.smarthome.report.Reporter;
import com.meizu.smarthome.repository.NoticeRepository;
import com.meizu.smarthome.util.DeviceUtil;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.UtilContext;
import com.meizu.smarthome.util.WorkerScheduler;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import rx.Observable;

public class SmartHomeApp extends Application {
    private static final String TAG = "SM_SmartHomeApp";
    /**
     * Set in attachBaseContext, so getApp returns null only before the base context is attached.
     */
    private static SmartHomeApp sApp;
    /**
     * Guards initAfterCtaInternal so the post-CTA setup runs at most once per process, whether
     * onCreate or initAfterCta triggers it.
     */
    private static boolean sInitAfterCta;

    public static SmartHomeApp getApp() {
        return sApp;
    }

    /**
     * Static entry for the moment the user accepts the policy; it dereferences sApp, so it must
     * not be called before attachBaseContext.
     */
    public static void initAfterCta() {
        sApp.initAfterCtaInternal();
    }

    private void initAfterCtaInternal() {
        if (!sInitAfterCta) {
            Log.i(TAG, "init things after CTA");
            initCrashReport(this);
            Reporter.init(this, FlymeAccountManager.getBizId());
            Reporter.setEnable(DebugActivity.reportEnable());

            ActivityListener.getInstance().onCta();

            DeviceConfigLoader.netUpdate();
            UserCloudConfigLoader.netUpdate();
        }
        // The flag is set after the body, so a second call, such as initAfterCta after onCreate
        // already ran the setup, does nothing.
        sInitAfterCta = true;
    }

    private static void initCrashReport(Context context) {
        String appId = "YOUR_BUGLY_APP_ID";
        CrashReport.initCrashReport(context, appId, false);
        CrashReport.setDeviceId(context, DeviceUtil.getPhoneId());
        CrashReport.setDeviceModel(context, Build.MANUFACTURER + "_" + Build.MODEL);
        final String bizId = FlymeAccountManager.getBizId();
        // Crash reports use the account business id as user id and fall back to "unknown" when it
        // is empty or null.
        CrashReport.setUserId(TextUtils.isEmpty(bizId) ? "unknown" : bizId);
    }

    /**
     * Uses reflection to replace the mInstrumentation field of the current ActivityThread with a
     * MyInstrumentation instance. Any reflection failure is only printed, so startup continues
     * with the existing instrumentation.
     */
    private void setMyInstrumentation(){
        try {
            Log.i(TAG, "setMyInstrumentation");
            MyInstrumentation myInstrumentation = new MyInstrumentation();
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method method = clazz.getDeclaredMethod("currentActivityThread");
            Object currentActivityThread = method.invoke(null);
            Field mInstrumentation = currentActivityThread.getClass()
                    .getDeclaredField("mInstrumentation");
            mInstrumentation.setAccessible(true);
            mInstrumentation.set(currentActivityThread, myInstrumentation);
            Log.i(TAG, "set Instrumentation succeed");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        Log.i(TAG, "attachBaseContext");
        super.attachBaseContext(base);
        // Assigned here rather than in onCreate so that code running earlier in startup, such as
        // content providers created before Application.onCreate, can already reach getApp and
        // KvUtil.
        sApp = this;
        KvUtil.init(this);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate begin");
        long t0 = SystemClock.elapsedRealtime();
        super.onCreate();
        setMyInstrumentation();
        Reporter.preInit(this);
        UtilContext.setContext(this);
        DeviceUtil.tryToGetOAID();
        LogUtil.init(this);
        SharedUtil.init();
        MzIot.init(this);
        // Configs are loaded from cache synchronously, so they are available before any network
        // refresh; the refresh only starts after CTA.
        RawConfigLoader.loadAllFromCache();
        DeviceConfigLoader.loadAllFromCache();
        NoticeRepository.load();
        ActivityListener.getInstance().init(this);
        // Without CTA consent the post-CTA setup is skipped here and waits for initAfterCta.
        if (PolicyHelper.isCtaAllowed()) {
            initAfterCtaInternal();
        }
        // Account event registration runs on the single IO worker instead of the main thread, so
        // its cost is not counted in the time logged below.
        Observable.just(0).observeOn(WorkerScheduler.IOSingle.GET).subscribe(integer -> {
            DeviceListReceiver.registerAccountEvent(SmartHomeApp.this);
        });
        Log.i(TAG, "onCreate end. cost=" + (SystemClock.elapsedRealtime() - t0));
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public Intent registerReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and above, every receiver registered through the application context gets
        // RECEIVER_NOT_EXPORTED, so other apps cannot send to it. Older versions lack the flag and
        // use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public Intent registerReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter, @Nullable String broadcastPermission, @Nullable Handler scheduler) {
        // Same rule for the overload that takes a permission and a handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, broadcastPermission, scheduler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
        }
    }
}
