/*
 * Runs the update-check row of this preference screen as a small state machine. checkNewVersion
 * starts a request through CheckUpdateManager, and the result comes back through a timer into
 * onCheckUpdateResult. showWhichState then turns the shared fields (checking flag, manual flag,
 * result time, version info) into one of five states via whichUpdateState and writes the row
 * summary and red point. Checks start automatically when PolicyHelper.isCtaAllowed() is true, or
 * when the row is tapped; a tap while a newer version is known opens the update dialog instead.
 * Failed or no-new results from a manual check show briefly, then fall back to the current-version
 * summary.
 */
package com.meizu.smarthome.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.meizu.smarthome.MainActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.UpdateBean;
import com.meizu.smarthome.dialog.UpdateDialog;
import com.meizu.smarthome.manager.CheckUpdateManager;
import com.meizu.smarthome.policy.PolicyHelper;
import com.meizu.smarthome.util.AppUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.MarketUtils;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.RedPointPreference;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

/**
 *
 * 关于
 */
public class AboutFragment extends PreferenceFragment {

    private static final String TAG = "SM_AboutFragment";
    /**
     * No transition table exists; whichUpdateState derives the current state from the fields below
     * each time it is needed.
     */
    private static final int STATE_CURRENT = 0;
    private static final int STATE_CHECKING = 1;
    private static final int STATE_CHECK_FAILED = 2;
    private static final int STATE_CHECK_HAS_NEW = 3;
    private static final int STATE_CHECK_NO_NEW = 4;

    /**
     * Callbacks built with createOneshotAction1 on this wrapper receive the fragment as their
     * first argument.
     */
    private final LivedRef<AboutFragment> mLivedRef = new LivedRef<>(this);
    /** 版本更新信息 */
    private UpdateBean.VersionInfo mUpdateInfo;
    /** 是否正在检查更新 */
    private boolean mCheckingUpdate;
    /** 是否为手动检查 */
    private boolean mCheckingByManual;
    /** 开始检查更新的时间 */
    private long mStartCheckTime;
    /** 检查结果产生的时间 */
    private long mCheckResultTime;
    /** 版本更新状态 */
    private int mUpdateState = STATE_CURRENT;
    /** 检查更新 */
    private RedPointPreference mCheckUpdatePreference;

    /**
     * Pending 3 second refresh after a temporary failed or no-new state; unsubscribed before a new
     * one starts and when a check begins.
     */
    private Subscription mShowCurrentSub;
    private Dialog mPolicyDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.about_preferences);
        mCheckUpdatePreference = (RedPointPreference) findPreference("check_update");
        // This automatic check sets mStartCheckTime, so the onStart that follows stays within 5000
        // ms and does not start a second check.
        if (PolicyHelper.isCtaAllowed()) {
            checkNewVersion(false);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        LogUtil.i(TAG, "onPreferenceTreeClick: " + (preference != null ? preference.getKey() : null));
        // Only the update row is handled and reported as consumed; any other click returns false.
        if (preference == mCheckUpdatePreference) {
            if (PolicyHelper.isCtaAllowed()) {
                onClickCheckUpdate();
            } else {
                // Without policy consent the policy dialog comes first, and onClickCheckUpdate
                // runs only if the user agrees.
                showPolicyDialog();
            }

            return true;
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        showWhichState();
        // 距上次开始检查超过5秒则重新检查
        if (SystemClock.elapsedRealtime() - mStartCheckTime > 5000L) {
            // mStartCheckTime is 0 until a check starts, so e.g. elapsedRealtime 120000 minus 0
            // exceeds 5000 and the first onStart checks; checkNewVersion itself returns early
            // while the policy gate is closed.
            checkNewVersion(false);
        }
    }

    private void dismissPolicyDialog() {
        if (mPolicyDialog != null) {
            mPolicyDialog.dismiss();
            mPolicyDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        dismissPolicyDialog();
        super.onDestroy();
    }

    private void showPolicyDialog() {
        dismissPolicyDialog();
        mPolicyDialog = PolicyHelper.showPolicyDialog(getActivity(), mLivedRef.createOneshotAction1((fragment, agreed) -> {
            if (agreed) {
                onClickCheckUpdate();
            }
        }));
    }

    private void onClickCheckUpdate() {
        // State is read fresh at tap time, so a tap during a check is ignored and a tap while an
        // update is known skips the network.
        final int updateState = whichUpdateState();
        mUpdateState = updateState;

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch(updateState) {
            case STATE_CHECKING:
                LogUtil.i(TAG, "onClickCheckUpdate on state " + strOfState(updateState) + ", Do nothing!");
                break;
            // mUpdateInfo is non-null here because STATE_CHECK_HAS_NEW requires non-null info with
            // hasNewVersion set and a non-empty url.
            case STATE_CHECK_HAS_NEW:
                UpdateDialog.show(activity, String.format(getString(R.string.find_new_version_is),
                        mUpdateInfo.versionName), "", mUpdateInfo.desc, agreed -> {
                    if (agreed) {
                        //打开应用商店以更新版本
                        MarketUtils.getInstance().startMarket(activity, mUpdateInfo.url);
                    }
                });
                LogUtil.i(TAG, "onClickCheckUpdate on state " + strOfState(updateState) + ", Display Update dialog");
                break;
            // Current, failed, no-new and any unknown state start a manual check, which enables
            // the 500 ms minimum checking display and the result dialog.
            case STATE_CURRENT:
            case STATE_CHECK_NO_NEW:
            case STATE_CHECK_FAILED:
            default:
                LogUtil.i(TAG, "onClickCheckUpdate on state " + strOfState(updateState) + ", Start check!");
                //检查更新
                checkNewVersion(true);
        }
    }

    private void onCheckUpdateResult(UpdateBean.VersionInfo updateInfo) {
        final boolean checkingByManual = mCheckingByManual;

        // 检查流程结束，UI立即更新
        mCheckingUpdate = false;
        // The result time opens the 2800 ms window in which whichUpdateState shows a manual check
        // as failed or no-new.
        mCheckResultTime = SystemClock.elapsedRealtime();
        mUpdateInfo = updateInfo;

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final int state = showWhichState();

        Log.i(TAG, "onCheckUpdateResult. state=" + strOfState(state)
                + ", current=" + AppUtil.getMyVersionName(activity.getApplication())
                + ", result=" + (null != updateInfo ? updateInfo.versionName : null)
                + ", updateInfo=" + updateInfo);

        // Only a manual check opens the dialog; an automatic check that finds an update only sets
        // the summary and red point.
        if (checkingByManual && state == STATE_CHECK_HAS_NEW && updateInfo != null) {
            UpdateDialog.show(activity, String.format(getString(R.string.find_new_version_is),
                    updateInfo.versionName), "", updateInfo.desc, agreed -> {
                if (agreed) {
                    //打开应用商店以更新版本
                    MarketUtils.getInstance().startMarket(activity, updateInfo.url);
                }
            });
            Log.i(TAG, "Munual CheckUpdateResult Find New, Display Update dialog");
        }

        // These two states can come only from a manual check, since whichUpdateState requires the
        // manual flag for them.
        if (state == STATE_CHECK_FAILED || state == STATE_CHECK_NO_NEW) {
            // 临时状态，3秒后重新显示状态
            if (mShowCurrentSub != null) {
                mShowCurrentSub.unsubscribe();
                mShowCurrentSub = null;
            }
            Log.i(TAG, "Exit temporary state in 3s");
            // The 3000 ms delay outlasts the 2800 ms window: a result at 10000 ms is refreshed at
            // about 13000 ms, so whichUpdateState falls through to STATE_CURRENT unless an update
            // is known or another check is running.
            mShowCurrentSub = Observable.timer(3000L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(mLivedRef.createOneshotAction1((fragment, __) -> {
                        Log.i(TAG, "Exit temporary state time reached. showWhichState");
                        fragment.showWhichState();
                    }));
        }
    }

    private int whichUpdateState() {
        // 推算状态
        final boolean checkingUpdate = mCheckingUpdate;
        final boolean checkingByManual = mCheckingByManual;
        final long checkResultTime = mCheckResultTime;
        final long now = SystemClock.elapsedRealtime();
        final UpdateBean.VersionInfo updateInfo = mUpdateInfo;
        // An update counts only when info exists, hasNewVersion is set and the url is non-empty;
        // info with hasNewVersion but an empty url shows as no-new inside the manual window.
        final boolean existsUpdate = (updateInfo != null && updateInfo.hasNewVersion &&
                !TextUtils.isEmpty(updateInfo.url));

        // Order sets priority: a running check hides a known update, and a known update stays
        // shown however long ago it was found.
        if (checkingUpdate) {
            return STATE_CHECKING;
        } else if (existsUpdate) {
            return STATE_CHECK_HAS_NEW;
        } else if (checkingByManual && checkResultTime != 0 && now - checkResultTime < 2800L) {
            // 手动检查得到结果后的2.8秒内显示检查失败或已是最新版本
            return updateInfo == null ? STATE_CHECK_FAILED : STATE_CHECK_NO_NEW;
        } else {
            return STATE_CURRENT;
        }
    }
    /**
     * 展示版本更新进度
     */
    private int showWhichState() {
        // The derived state is stored before the activity check, so mUpdateState is set even when
        // the fragment is detached.
        int state = whichUpdateState();
        mUpdateState = state;
        RedPointPreference updatePreference = mCheckUpdatePreference;
        UpdateBean.VersionInfo updateInfo = mUpdateInfo;
        Activity activity = getActivity();
        if (activity == null) {
            // Returns 0, the STATE_CURRENT value, without touching the row whenever there is no
            // activity.
            return 0;
        }
        Application application = activity.getApplication();
        boolean useRedPoint = false;

        switch (state) {
            case STATE_CHECK_HAS_NEW:
                // updateInfo is non-null for the same reason as in onClickCheckUpdate; summary is
                // scoped to the whole switch block and reassigned in the default case.
                String summary = getString(R.string.find_new_version_is, updateInfo.versionName);
                updatePreference.setSummary(summary);
                useRedPoint = true;
                break;

            case STATE_CHECK_NO_NEW:
                updatePreference.setSummary(R.string.version_is_newest);
                break;

            case STATE_CHECKING:
                updatePreference.setSummary(R.string.checking_update);
                break;

            case STATE_CHECK_FAILED:
                updatePreference.setSummary(R.string.failed_to_get_version_info);
                break;

            case STATE_CURRENT:
            default:
                summary = getString(R.string.current_version_is, AppUtil.getMyVersionName(application));
                updatePreference.setSummary(summary);
                break;
        }

        // The red point is set only for STATE_CHECK_HAS_NEW and cleared in every other state.
        updatePreference.setRedPoint(useRedPoint);

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onUpdateStRedPointView(useRedPoint);
        }


        Log.i(TAG, "Show which state " + strOfState(state) + ", redPoint=" + useRedPoint
                + ", summary=" + updatePreference.getSummary());

        return state;
    }

    private static String strOfState(int state) {
        switch(state) {
            case STATE_CURRENT:
                return "STATE_CURRENT";
            case STATE_CHECKING:
                return "STATE_CHECKING";
            case STATE_CHECK_FAILED:
                return "STATE_CHECK_FAILED";
            case STATE_CHECK_HAS_NEW:
                return "STATE_CHECK_HAS_NEW";
            case STATE_CHECK_NO_NEW:
                return "STATE_CHECK_NO_NEW";
            default:
                return "STATE_UNKNOWN";
        }
    }

    private void checkNewVersion(boolean byManual) {
        // A closed policy gate returns before any field changes, leaving the checking flag and
        // mStartCheckTime untouched.
        if (!PolicyHelper.isCtaAllowed()) {
            LogUtil.i(TAG, "ignore check.");
            return;
        }

        mCheckingUpdate = true;
        mCheckingByManual = byManual;
        // Resetting the result time ends any earlier manual result window, and the showWhichState
        // call below displays STATE_CHECKING because the checking flag is set.
        mCheckResultTime = 0L;
        mStartCheckTime = SystemClock.elapsedRealtime();

        showWhichState();

        // 若有，取消延时处理（包括显示不能更新的状态等）
        if (mShowCurrentSub != null) {
            mShowCurrentSub.unsubscribe();
            mShowCurrentSub = null;
        }

        if (getActivity() == null) {
            return;
        }

        Log.i(TAG, "Start check");

        final long startTime = SystemClock.elapsedRealtime();
        CheckUpdateManager.checkAppUpdate(updateInfo -> {
            final boolean existsUpdate = updateInfo != null && updateInfo.hasNewVersion;
            LogUtil.i(TAG, "checkUpdate result mExistsUpdate = " + existsUpdate);

            final long duration = SystemClock.elapsedRealtime() - startTime;
            long delay = 0;
            // For example a manual check answered after 120 ms waits another 380 ms, one answered
            // after 800 ms gets max(0, -300) = 0; automatic checks are delivered with no delay.
            if (byManual) {
                // 手动检查时至少显示500毫秒的检查状态
                delay = Math.max(0L, 500L - duration);
            }

            // The result is delivered through a timer on WorkerScheduler.AndroidMain.GET and
            // mLivedRef, so onCheckUpdateResult runs on the fragment handed to the lambda rather
            // than a captured this.
            Observable.timer(delay, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(mLivedRef.createOneshotAction1((fragment, aLong) -> fragment.onCheckUpdateResult(updateInfo)));
        });
    }
}
