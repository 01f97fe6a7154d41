/*
 * Tracks visible activities through application lifecycle callbacks and uses the newest one to
 * decide when to trigger the account auto login or logout. Lifecycle events push and remove
 * "class@hash" keys in an ordered list whose last element counts as the top activity. Nothing runs
 * until init registers the callbacks and onCta sets the CTA flag. After that, MainActivity on top
 * always triggers the account call, while other activities trigger it only an hour after the
 * previous call.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.manager.FlymeAccountManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用以确定当前Activity是否在栈顶.
 */
@SuppressLint("LogNotTimber")
public final class ActivityListener {

    private static final String TAG = "SM_ActivityListener";
    /**
     * One hour in milliseconds (1000 * 60 * 60 = 3,600,000), compared against elapsedRealtime
     * differences.
     */
    private static final int REFRESH_TIMEOUT = 1000 * 60 * 60;     //1小时
    private static ActivityListener sInstance = new ActivityListener();


    private Application mApp;
    private boolean mCta;
    private long mLastDoTime; //执行doAutoLoginOrLogout()操作的时间,用以防抖
    //类名@hashcode; 用以确定栈顶Activity
    private final ArrayList<String> mResumedActivities = new ArrayList<>();
    ///当 needActivityRecord为true时, 缓存Activity的弱引用;
    private final LinkedHashMap<String, WeakReference<Activity>> mResumedActivitiesRef = new LinkedHashMap<>(6, 0.75F, true);
    /**
     * Turned off for good by the first null-activity run of autoLoginOrLogout; after that the
     * reference map is no longer updated.
     */
    private final AtomicBoolean needActivityRecord = new AtomicBoolean(true);

    private ActivityListener() {}

    /*
     * 自动登录或注销.
     * @param activity, 为null时取最后记录的Activity; 栈顶为MainActivity或距上次执行超过REFRESH_TIMEOUT时执行
     */
    private void autoLoginOrLogout(Activity activity) {
        // Skips all work until onCta has set the flag, so resumes before that point never reach
        // the account manager.
        if(!mCta) {
            Log.i(TAG, "Cta is NOT finished.");
            return ;
        }

        String topActivity = getTopActivityName();
        if(TextUtils.isEmpty(topActivity)) return;

        // The map is built in access order, and only put and remove touch it here, so the last
        // entry is the most recently added activity.
        if (activity == null && mResumedActivitiesRef.size() != 0) {
            Map.Entry<String, WeakReference<Activity>> item = null;
            //取最后一个条目
            Iterator<Map.Entry<String, WeakReference<Activity>>> it = mResumedActivitiesRef.entrySet().iterator();
            while (it.hasNext()) {
                item = it.next();
            }
            if (item != null && item.getValue() != null) {
                activity = item.getValue().get();
            }
            //之后不再记录Activity引用
            needActivityRecord.set(false);
            mResumedActivitiesRef.clear();
        }

        // mLastDoTime starts at 0, so before the first call sinceLast equals the time since boot.
        long now = SystemClock.elapsedRealtime();
        long sinceLast = now - mLastDoTime;
        // For another top activity, a resume 30 minutes after the last call is skipped, while one
        // at 61 minutes goes through.
        if(MainActivity.class.getName().equals(topActivity)) {
            Log.i(TAG, "doAutoLoginOrLogout on MainActivity: " + topActivity + ", sinceLast=" + sinceLast);
            doAutoLoginOrLogout(activity);
        } else if(sinceLast >= REFRESH_TIMEOUT) {
            Log.i(TAG, "doAutoLoginOrLogout on Other Activity: " + topActivity + ", sinceLast=" + sinceLast);
            doAutoLoginOrLogout(activity);
        }
    }


    private void doAutoLoginOrLogout(Activity activity) {
        // Stamped before the call, so a MainActivity-triggered run also restarts the hour for
        // other activities.
        mLastDoTime = SystemClock.elapsedRealtime();
        FlymeAccountManager.autoLoginOrLogout(activity);
    }

    public static ActivityListener getInstance() {
        return sInstance;
    }

    private static String strOfActivity(Activity act) {
        return act.getClass().getName() + "@" + act.hashCode();
    }

    /** Gets class name of the top tracked Activity */
    public @Nullable String getTopActivityName() {
        //如果有Activity显示了, 则显示最后一个.
        ArrayList<String> activities = mResumedActivities;
        if(activities.size() <= 0) {
            Log.i(TAG, "autoLoginOrLogout no activity!");
            return null;
        }

        String activity = activities.get(activities.size() - 1);
        // For "com.a.MainActivity@12345" the last '@' gives "com.a.MainActivity"; a key with no
        // '@', or one starting with it, returns null.
        int at = activity!= null ? activity.lastIndexOf("@") : -1;
        if(at <= 0) {
            Log.w(TAG, "lastActivity has no @ char");
            return null;
        }
        return activity.substring(0, at);
    }

    public void init(Application app) {
        if(mApp != null) throw  new IllegalStateException("The activity listener has already been initialized");
        mApp = app;
        sInstance.init();
    }

    public void onCta() {
        sInstance.mCta = true;
        // Passes null so the newest recorded activity reference is used for the first run.
        sInstance.autoLoginOrLogout(null);
    }

    private void init() {
        mApp.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private void removeResumedActivity(@NonNull Activity act) {
                String str = strOfActivity(act);
                mResumedActivities.remove(str);
                if(needActivityRecord.get()) {
                    mResumedActivitiesRef.remove(str);
                }
            }

            private void addResumedActivity(@NonNull Activity act) {
                String str = strOfActivity(act);
                if (needActivityRecord.get()) {
                    mResumedActivitiesRef.put(str, new WeakReference<>(act));
                }
                ArrayList<String> list = mResumedActivities;
                int index = list.indexOf(str);
                // Moves the key to the end unless it is already last: with [A, B], adding A gives
                // [B, A], and adding A again leaves it unchanged.
                if(index < 0 || index < list.size() - 1) {
                    list.remove(str);
                    list.add(str);
                }
            }

            @Override public void onActivityCreated(@NonNull Activity act, @Nullable Bundle savedInstanceState) {
                //MainActivity在创建时即记录
                if(act instanceof MainActivity) {
                    addResumedActivity(act);
                }
            }

            @Override public void onActivityDestroyed(@NonNull Activity act) {
            }

            @Override public void onActivityPaused(@NonNull Activity act) {
                // Pausing removes the key, so the list holds started or resumed activities, plus
                // MainActivity from its creation.
                removeResumedActivity(act);
            }

            @Override public void onActivityResumed(@NonNull Activity act) {
                addResumedActivity(act);
                // Recorded first so the resumed activity is already the top entry when
                // autoLoginOrLogout reads it.
                autoLoginOrLogout(act);
            }

            @Override public void onActivitySaveInstanceState(@NonNull Activity act, @NonNull Bundle out) {
            }

            @Override public void onActivityStarted(@NonNull Activity act) {
                addResumedActivity(act);
            }

            @Override public void onActivityStopped(@NonNull Activity act) {
            }
        });
    }
}
