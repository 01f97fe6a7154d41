/*
 * Drives the app's settings screen, a preference list whose entries show account details, a
 * usage-days card, a cloud entry, help, privacy, a debug entry and an app-update row. onCreate
 * loads the preferences from XML, fills them from cached account and device data, then registers
 * local broadcast receivers and an update-state listener, which onDestroy removes again. The
 * update row runs a small state machine: checkNewVersion and the listener set flags and
 * timestamps, whichUpdateState turns those flags into one STATE_ value, and showWhichState renders
 * that value as the row's summary and red point. Async results come back on the main scheduler
 * through mLivedRef one-shot actions, which receive the fragment as their first argument.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.smarthome.activity.ShareUsageActivity;
import com.meizu.smarthome.bean.UserInfoBean;
import com.meizu.smarthome.loader.UserCloudConfigLoader;
import com.meizu.smarthome.manager.CheckUpdateManager;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.util.AppUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.Reflect;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.RedPointPreference;
import com.meizu.smarthome.view.UserInfoPreference;
import com.meizu.smarthome.view.UserUsageInfoPreference;
import com.meizu.update.UpdateInfo;
import com.meizu.update.component.StateListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import sdk.meizu.auth.system.SysAuthHelper;

@SuppressLint("LogNotTimber")
public class HomeSettingFragment extends PreferenceFragment {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "SM_HomeSettingFragment";

    /**
     * Root screen that the usage-info preference is added to and removed from at runtime.
     */
    private PreferenceScreen mRootScreen;
    private UserInfoPreference mUserInfoPreference;
    /**
     * Held as the help entry only so that onPreferenceTreeClick can match clicks against it by
     * reference.
     */
    private PreferenceGroup mHelpPreference;
    private RedPointPreference mCheckUpdatePreference;
    /**
     * Cloud entry; it is shown or hidden according to the cloud query result in refreshUserCloud.
     */
    private PreferenceGroup mUserCloud;
    private PreferenceGroup mPrivacyPreference;
    /**
     * Debug entry; it is removed in onCreate unless allowed, and it can be re-added later by
     * mUpdateDebugEntryReceiver.
     */
    private PreferenceGroup mDebugPreference;

    private BroadcastReceiver mLoginReceiver;
    private BroadcastReceiver mDeviceListReceiver;
    private BroadcastReceiver mUpdateDebugEntryReceiver;
    /**
     * Every async callback in this class is routed through this holder, and onDestroy clears it.
     */
    private final LivedRef<HomeSettingFragment> mLivedRef = new LivedRef<>(this);

    /**
     * Set when the user is sent to the account center, so that onResume retries the login once the
     * user comes back.
     */
    private boolean mIsNeedRetryLogin;

    /**
     * Update-row states, produced by whichUpdateState and printed by strOfState.
     */
    private static final int STATE_CURRENT = 0;
    private static final int STATE_CHECKING = 1;
    private static final int STATE_CHECK_FAILED = 2;
    private static final int STATE_CHECK_HAS_NEW = 3;
    private static final int STATE_CHECK_NO_NEW = 4;
    private static final int STATE_DOWNLOADING = 5;
    private static final int STATE_DOWNLOADED = 6;
    /**
     * Set from the update listener: mDownloading for listener state 4, mDownloaded for listener
     * states 10, 5 or 8.
     */
    private boolean mDownloading;
    private boolean mDownloaded;
    /**
     * elapsedRealtime when the last check started; onStart uses it to skip a new check if one
     * began within 5000 ms.
     */
    private long mStartCheckTime;
    private boolean mCheckingUpdate;
    /**
     * Whether the current or last check came from a user click; only a manual check shows the
     * failed or no-new messages and the update dialog.
     */
    private boolean mCheckingByManual;
    /**
     * elapsedRealtime when the last result arrived, or 0 while a check is running; it opens the
     * 2800 ms window for the failed and no-new states.
     */
    private long mCheckResultTime;
    private UpdateInfo mUpdateInfo;
    private int mUpdateState = STATE_CURRENT;
    /**
     * Pending timer that moves the row back out of a failed or no-new state; it is cancelled when
     * a new check starts and in onDestroy.
     */
    private Subscription mShowCurrentSub;
    private UserUsageInfoPreference mUserUsageInfoPreference;

    /**
     * elapsedRealtime of the last cloud query, used to limit unforced queries to one per 3000 ms.
     */
    private long mRefreshUserCloudTime;
    /**
     * Starts true because the cloud entry is part of the XML; showUserCloud keeps this flag in
     * step with the screen so that adds and removes are not repeated.
     */
    private boolean mUserCloudAdded = true;
    /**
     * Refreshed from the device cache count in updateUsageUiByDevice; the usage card is only shown
     * when this is false.
     */
    private boolean mIsEmptyDevices = true;
    /**
     * Receives download-state changes from CheckUpdateManager, possibly off the main thread, and
     * hops to the main thread before touching the flags and the preference.
     */
    private final StateListener mUpdateStateListener = new StateListener() {
        @Override
        public void onStateChanged(int state, boolean execByDisplay) {
            Log.i(TAG, "onStateChanged: state=" + state + ", b=" + execByDisplay);
            runOnMain(created -> {
                mDownloading = state == 4;
                mDownloaded = state == 10 || state == 5 || state == 8;
                showWhichState();
            });
        }

        @Override
        public void onPorgressChanged(int progress) {

        }
    };

    /**
     * Preferences must be loaded before any findPreference call below. Afterwards this order is
     * followed: show the saved user, then fetch fresh info, then register the receivers, then
     * start a silent check, then hide the cloud entry until a forced query shows it again.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_preferences);
        Activity activity = getActivity();
        mRootScreen = (PreferenceScreen) findPreference("key_root");
        mUserInfoPreference = (UserInfoPreference) findPreference("user_info");
        mHelpPreference = (PreferenceGroup) findPreference("help_and_feedback");
        mUserCloud = (PreferenceGroup) findPreference("user_cloud");
        mPrivacyPreference = (PreferenceGroup) findPreference("user_privacy_rule");
        mDebugPreference = (PreferenceGroup) findPreference("debug_option");
        mCheckUpdatePreference = (RedPointPreference) findPreference("check_update");

        // keep debug option only for debug apk or when the debug entry is enabled
        if (!AppUtil.isApkInDebug(getContext()) && !DebugActivity.showDebugEntry()) {
            // The group is only taken off the screen; the field still holds it, so
            // mUpdateDebugEntryReceiver can add it back.
            getPreferenceScreen().removePreference(mDebugPreference);
        }

        // User info
        UserInfoBean savedUser = FlymeAccountManager.getSavedUserInfo();
        // Cached user info is shown at once so the row is filled while refreshUserInfo fetches a
        // newer copy.
        mUserInfoPreference.setUserInfo(savedUser);
        refreshUserInfo();

        updateUsageUiByDevice();

        //login state listener
        registerLocalBroadCast(activity);

        // check update and listen for update state
        checkNewVersion(false);

        // Registered after the first check has started, so later download-state changes update the
        // same row.
        CheckUpdateManager.registerStateListener(activity, mUpdateStateListener);

        // Hidden until refreshUserCloud reports at least one card; forcing the query skips the
        // 3000 ms limit on first load.
        showUserCloud(false);
        refreshUserCloud(true);
        Log.i(TAG, "onCreate end. hash=" + this.hashCode());
    }

    /**
     * Registers three local receivers: the device-list change, login events and the debug-entry
     * toggle. The field references are kept so onDestroy can unregister the same objects.
     */
    private void registerLocalBroadCast(Context context) {
        mDeviceListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUsageUiByDevice();
            }
        };
        // LocalBroadcastManager hands back one process-wide instance, so registering here with the
        // application context and in onDestroy with the Application reach the same manager.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(mDeviceListReceiver,
                new IntentFilter("com.meizu.smarthome.action.DEVICE_LIST_CHANGED"));

        mLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without an action are ignored; every other broadcast refreshes the
                // user row and forces a cloud query whatever the action.
                if (intent == null || intent.getAction() == null) {
                    return;
                }

                refreshUserInfo();
                refreshUserCloud(true);

                String action = intent.getAction();
                // ON_LOGIN and ON_TOKEN_REFRESH count as logged in; ON_LOGOUT and ON_LOGIN_FAILED
                // count as logged out, so the usage card is hidden.
                boolean login = "com.meizu.smarthome.action.ON_LOGIN".equals(action)
                        || "com.meizu.smarthome.action.ON_TOKEN_REFRESH".equals(action);
                handleUsageInfoUI(login);
                if ("com.meizu.smarthome.action.ON_LOGIN_FAILED".equals(action)) {
                    // A failed login only sends the user to the account center when this fragment
                    // is visible and the system supports auto login; the retry flag makes onResume
                    // try again after the user returns.
                    if (getUserVisibleHint()
                            && SysAuthHelper.supportAutoLogin(HomeSettingFragment.this.getActivity())) {

                        Activity activity = HomeSettingFragment.this.getActivity();
                        FlymeAccountManager.jumpAccountCenterActivity(activity);
                        mIsNeedRetryLogin = true;
                    }
                } else {
                    // Any action other than a failed login clears a pending retry.
                    mIsNeedRetryLogin = false;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.meizu.smarthome.action.ON_LOGIN");
        intentFilter.addAction("com.meizu.smarthome.action.ON_TOKEN_REFRESH");
        intentFilter.addAction("com.meizu.smarthome.action.ON_LOGOUT");
        intentFilter.addAction("com.meizu.smarthome.action.ON_LOGIN_FAILED");
        LocalBroadcastManager.getInstance(context).registerReceiver(mLoginReceiver, intentFilter);

        mUpdateDebugEntryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The debug entry is only re-added while the fragment is visible and the entry is
                // enabled; a disable broadcast does not remove it.
                if (DebugActivity.showDebugEntry() && getUserVisibleHint()) {
                    getPreferenceScreen().addPreference(mDebugPreference);
                }
            }
        };
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(mUpdateDebugEntryReceiver,
                new IntentFilter("update_debug_entry"));
    }

    /**
     * Shows the usage card only when logged in and at least one device is cached. When logged out
     * and the card is on screen it is removed at once; every other case goes through
     * setUsageVisible, which also creates the card on first use.
     */
    private void handleUsageInfoUI(boolean loginIn) {
        if (mRootScreen == null) {
            return;
        }
        if (!loginIn && mRootScreen.findPreference("user_usage_info") != null) {
            //login out
            mRootScreen.removePreference(mUserUsageInfoPreference);
        } else {
            //login in
            if (loginIn && !mIsEmptyDevices) {
                // After the card is shown, the day count is loaded asynchronously and filled in
                // when the callback arrives.
                setUsageVisible(true);
                updateUserUseWelnonexDayUi();
            } else {
                setUsageVisible(false);
            }
        }
    }

    /**
     * Creates the usage preference on first call, even when hiding, so later clicks and
     * startUsageShareActivity always find an object. The key "user_usage_info" is the one
     * handleUsageInfoUI looks up to test whether the card is on the screen.
     */
    private void setUsageVisible(final boolean visible) {
        if (mUserUsageInfoPreference == null) {
            mUserUsageInfoPreference = new UserUsageInfoPreference(getContext());
            mUserUsageInfoPreference.setKey("user_usage_info");
            mUserUsageInfoPreference.setTitle("1");
            mUserUsageInfoPreference.setOrder(1);
        }
        if (mRootScreen != null) {
            if (visible) {
                mRootScreen.addPreference(mUserUsageInfoPreference);
            } else {
                mRootScreen.removePreference(mUserUsageInfoPreference);
            }
        }
    }

    private void updateUsageUiByDevice() {
        // A count of zero or less from the device cache counts as no devices; a missing or empty
        // saved token counts as logged out.
        mIsEmptyDevices = DeviceManager.getCountFromCache() <= 0;
        String token = FlymeAccountManager.getSavedToken();
        handleUsageInfoUI(!TextUtils.isEmpty(token));
    }

    /**
     * Does nothing until setUsageVisible has created the preference; otherwise it asks the loader
     * for the stored day value and writes the converted count into the card.
     */
    private void updateUserUseWelnonexDayUi() {
        if (mUserUsageInfoPreference == null) {
            return;
        }
        UserCloudConfigLoader.getUserUseWelnonexTimeInDay(used_light_days -> {
            int usedLightDayAfterTransform = calUsageDay(used_light_days);
            mUserUsageInfoPreference.setUsageTimeInfo(usedLightDayAfterTransform);
        });
    }

    /**
     * Turns the loaded value into an inclusive day count by comparing it with today's day index
     * since the epoch in UTC, worked out from currentTimeMillis / 86,400,000. For example, today
     * index 20000 and a value of 19990 give 20000 - 19990 + 1 = 11. A value of zero or less gives
     * 1.
     */
    private int calUsageDay(int signInUsageDay) {
        if (signInUsageDay <= 0) {
            return 1;
        }
        final long oneDay = 24 * 60 * 60 * 1000;
        int todayUsageDay = (int) (System.currentTimeMillis() / oneDay);
        return todayUsageDay - signInUsageDay + 1;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // mLivedRef is cleared first, so callbacks that finish after destruction are routed
        // through a holder that has already been cleared.
        mLivedRef.clear();
        Activity activity = getActivity();
        // Without an activity, neither the receivers nor the update listener are unregistered
        // here.
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity.getApplication()).unregisterReceiver(mLoginReceiver);
            LocalBroadcastManager.getInstance(activity.getApplication()).unregisterReceiver(mDeviceListReceiver);
            LocalBroadcastManager.getInstance(activity.getApplication()).unregisterReceiver(mUpdateDebugEntryReceiver);
            CheckUpdateManager.unRegisterStateListener(activity, mUpdateStateListener);
        }
        // Cancels the pending exit-from-temporary-state timer so it cannot fire after destruction.
        if (mShowCurrentSub != null) {
            mShowCurrentSub.unsubscribe();
            mShowCurrentSub = null;
        }
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        try {
            // getListView is called through the Reflect helper; any failure in the lookup or the
            // cast is only logged, and the list keeps its default overscroll mode.
            ListView listView = Reflect.on(this).call("getListView").get();
            // The overscroll effect only shows when the list is long enough to scroll.
            listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // The flag is cleared before the call, so each account-center visit triggers at most one
        // auto-login attempt.
        if (mIsNeedRetryLogin) {
            mIsNeedRetryLogin = false;
            FlymeAccountManager.autoLoginOrLogout(getActivity().getApplication());
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        // Unforced refresh; it is skipped if a cloud query ran less than 3000 ms ago.
        refreshUserCloud(false);
        CheckUpdateManager.onStart(getActivity());
        // The row is redrawn on start because download-state changes or an expired result window
        // may have passed while the screen was stopped.
        showWhichState();
        long now = SystemClock.elapsedRealtime();
        // A silent check runs only if the last one started more than 5000 ms ago; for example,
        // stopping and starting again 2 s after onCreate reuses the first check.
        if (now - mStartCheckTime > 5000) {
            checkNewVersion(false);
        }
    }

    /**
     * Called from outside when this page becomes the selected one; it refreshes the cloud entry
     * and posts a forced redraw of the update row to the main scheduler.
     */
    public void onSelected() {
        Log.i(TAG, "onSelected");
        refreshUserCloud(false);
        //delay Main run onSelected ui refresh
        Observable.just(0)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((s, obj) -> s.updateUIForce()));
    }

    /**
     * manual refresh PreferenceScreen item UI
     */
    private void updateUIForce() {
        // The redraw is skipped once the fragment has no activity.
        if (getActivity() == null) {
            return;
        }
        if (mCheckUpdatePreference != null) {
            Log.i(TAG, "updateUIForce");
            // Clearing the summary and then setting it back makes both calls differ from the
            // current value, so the preference is redrawn even though the text ends up unchanged.
            CharSequence summary = mCheckUpdatePreference.getSummary();
            mCheckUpdatePreference.setSummary("");
            mCheckUpdatePreference.setSummary(summary);
        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        CheckUpdateManager.onStart(getActivity());
    }

    ///////////////////////////////////////////////////////////////////////
    ////////////////////// Util ///////////////////////
    //////////////////////////////////////////////////////////

    private void refreshUserInfo() {
        // Without an activity nothing changes. With a token, fresh info is fetched and applied
        // through onUserInfoUpdated; with no token, the row is cleared to its logged-out look.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String token = FlymeAccountManager.getSavedToken();
        if (token != null) {
            FlymeAccountManager.fetchUserInfo(activity.getApplication(), token,
                    mLivedRef.createOneshotAction1(HomeSettingFragment::onUserInfoUpdated));
        } else {
            mUserInfoPreference.setUserInfo(null);
        }
    }

    /**
     * One-shot target for the user-info fetch started in refreshUserInfo.
     */
    private void onUserInfoUpdated(UserInfoBean userInfo) {
        mUserInfoPreference.setUserInfo(userInfo);
    }

    ///////////////////////////////////////////////////////////////////////
    ////////////////////// Preference Click ///////////////////////
    //////////////////////////////////////////////////////////

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Clicks are matched by object identity against the held preferences; each match returns
        // true to mark it handled, and any other preference returns false.
        Log.i(TAG, "onPreferenceTreeClick: " + (preference == null ? null : preference.getKey()));

        if (mUserUsageInfoPreference == preference) {
            startUsageShareActivity();
            return true;
        } else if (preference == mUserInfoPreference) {
            // With no saved token and no network, the user is sent to Wi-Fi settings instead of a
            // login that would fail.
            if (FlymeAccountManager.getSavedToken() == null) {
                // Not login
                if (!NetWorkUtil.isNetworkAvailable(getContext())) {
                    Log.w(TAG, "OnClick UserInfoPreference no network and not login");
                    NetWorkUtil.startWifiSettingsActivity(getContext());
                    return true;
                }

                Log.i(TAG, "OnClick UserInfoPreference but hasn't login. Login firstly!");
                // With system auto login, the account center is opened and onResume retries the
                // login; otherwise the in-app login flow runs and its result is only logged.
                if (SysAuthHelper.supportAutoLogin(getActivity())) {
                    mIsNeedRetryLogin = true;
                    FlymeAccountManager.jumpAccountCenterActivity(getActivity());
                } else {
                    FlymeAccountManager.login(getActivity(), s -> Log.i(TAG, "login result: " + (s != null)));
                }
            } else {
                // Has login
                if (SysAuthHelper.supportAutoLogin(getActivity().getApplicationContext())) {
                    FlymeAccountManager.jumpAccountCenterActivity(getActivity());
                } else {
                    try {
                        startActivity(UserInfoActivity.makeIntent(getContext()));
                    } catch (Exception e) {
                        Log.e(TAG, "Start UserInfoActivity error: " + e.getMessage());
                    }
                }
            }
            return true;
        } else if (preference == mHelpPreference) {
            // Each screen launch below catches and logs exceptions, so a screen that fails to
            // start leaves the settings screen as it is.
            Intent intent = AllUserHelpActivity.makeIntent(getContext());
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            return true;
        } else if (preference == mUserCloud) {
            Intent intent = UserCloudActivity.makeIntent(getContext());
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            return true;
        } else if (preference == mPrivacyPreference) {
            Intent intent = UserPrivacyActivity.makeIntent(getContext());
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            return true;
        } else if (preference == mDebugPreference) {
            Intent intent = DebugActivity.makeIntent(getContext());
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            return true;
        } else if (preference == mCheckUpdatePreference) {
            onClickCheckUpdate();
            return true;
        }
        return false;
    }

    /**
     * Passes the usage card's day count and the user row's current info to the share screen as
     * intent extras.
     */
    private void startUsageShareActivity() {
        Intent intent = new Intent(getContext(), ShareUsageActivity.class);
        intent.putExtra("used_light_days", mUserUsageInfoPreference.getUseLightDays());
        intent.putExtra("user_info_bean", mUserInfoPreference.getUserInfo());
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    ////////////////////// Check Update ///////////////////////
    //////////////////////////////////////////////////////////

    private void refreshUserCloud(boolean force) {
        // Nothing is done without an activity. A forced call always queries; an unforced one only
        // queries if 3000 ms have passed since the last query, for example one at t=1000 blocks
        // unforced calls until after t=4000.
        if (getActivity() == null) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (force || now - mRefreshUserCloudTime > 3000) {
            mRefreshUserCloudTime = now;

            // The timestamp is set before the async query, so quick repeat calls are held back
            // even while a query is still running.
            DeviceManager.iotQueryUserCloud(mLivedRef.createOneshotAction2((s, cloudId, cards) -> {
                // The cloud entry shows only if the query returns a non-null, non-empty card list.
                s.showUserCloud(cards != null && cards.size() > 0);
            }));
        }
    }

    /**
     * Adds or removes the cloud group only when its on-screen flag changes, so repeated calls with
     * the same value do nothing.
     */
    private void showUserCloud(boolean show) {
        if (show) {
            if (!mUserCloudAdded) {
                getPreferenceScreen().addPreference(mUserCloud);
                mUserCloudAdded = true;
            }
        } else {
            if (mUserCloudAdded) {
                getPreferenceScreen().removePreference(mUserCloud);
                mUserCloudAdded = false;
            }
        }
    }

    /**
     * Recomputes the state before acting. Checking and downloading ignore the click, has-new and
     * downloaded reopen the update dialog with the last result, and every other state starts a
     * manual check.
     */
    private void onClickCheckUpdate() {
        int state = mUpdateState = whichUpdateState();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (state) {
            case STATE_CHECKING:
            case STATE_DOWNLOADING: {
                // DO nothing
                Log.i(TAG, "onClickCheckUpdate on state " + strOfState(state) + ", Do nothing!");
                break;
            }
            // Java matches case labels wherever they appear, so default only runs for states with
            // no case of their own; its break keeps it from falling into the dialog cases below
            // it.
            default: {
                Log.i(TAG, "onClickCheckUpdate on state " + strOfState(state) + ", Start check!");
                checkNewVersion(true);
                break;
            }

            case STATE_DOWNLOADED:
            case STATE_CHECK_HAS_NEW: {
                boolean ok = CheckUpdateManager.displayUpdateInfoManual(activity, mUpdateInfo);
                Log.i(TAG, "onClickCheckUpdate on state " + strOfState(state) + ", Display Update dialog result=" + ok);
            }
        }
    }

    /**
     * Marks a check as running and redraws the row before the async call, so "checking" shows at
     * once. Resetting mCheckResultTime to 0 closes any open result window, and a pending exit
     * timer is cancelled so it cannot reset the row in the middle of a check.
     */
    private void checkNewVersion(boolean byManual) {
        mCheckingUpdate = true;
        mCheckingByManual = byManual;
        mCheckResultTime = 0;
        mStartCheckTime = SystemClock.elapsedRealtime();
        showWhichState();

        if (mShowCurrentSub != null) {
            mShowCurrentSub.unsubscribe();
            mShowCurrentSub = null;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Log.i(TAG, "Start check");

        // Start check latest version
        long now = SystemClock.elapsedRealtime();
        WeakReference<HomeSettingFragment> fragmentRef = new WeakReference<>(this);
        CheckUpdateManager.checkUpdateManual(activity.getApplication(), event -> {
            // 接口调用时长小于500毫秒的话，则至少展示500毫秒，避免界面闪烁
            long delta = SystemClock.elapsedRealtime() - now;
            // A manual check keeps "checking" on screen for at least 500 ms. For example, a reply
            // after 120 ms waits 380 ms more, while one after 700 ms waits 0. A silent check never
            // waits.
            long wait = !byManual ? 0 : Math.max(0, 500 - delta);

            // The result is handed back on the main scheduler through a one-shot action on
            // mLivedRef.
            Observable.timer(wait, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(mLivedRef.createOneshotAction1(
                            (s, obj) -> s.onCheckUpdateResult(event)
                    ));
        });
    }

    /**
     * Stores the result and the time it arrived, then redraws the row. For a manual check that
     * found an update, the update dialog is shown as well.
     */
    private void onCheckUpdateResult(UpdateInfo updateInfo) {
        // The manual flag is read into a local before any other step, and the value read here is
        // the one that decides whether the dialog is shown.
        boolean byManual = mCheckingByManual;
        mCheckingUpdate = false;
        mCheckResultTime = SystemClock.elapsedRealtime();
        mUpdateInfo = updateInfo;

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        int state = showWhichState();
        Log.i(TAG, "onCheckUpdateResult."
                + " state=" + strOfState(state)
                + ", current=" + AppUtil.getMyVersionName(activity.getApplication())
                + ", result=" + (mUpdateInfo == null ? null : mUpdateInfo.mVersionName)
                + ", updateInfo=" + mUpdateInfo);

        if (byManual && state == STATE_CHECK_HAS_NEW) {
            // Show update dialog
            boolean ok = CheckUpdateManager.displayUpdateInfoManual(activity, mUpdateInfo);
            Log.i(TAG, "Munual CheckUpdateResult Find New, Display Update dialog result=" + ok);
        }

        // Wait for a while
        if (state == STATE_CHECK_FAILED
                || state == STATE_CHECK_NO_NEW) {
            if (mShowCurrentSub != null) {
                mShowCurrentSub.unsubscribe();
                mShowCurrentSub = null;
            }

            Log.i(TAG, "Exit temporary state in 3s");
            mShowCurrentSub = Observable.timer(3000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(mLivedRef.createOneshotAction1((s, obj) -> {
                        Log.i(TAG, "Exit temporary state time reached. showWhichState");
                        s.showWhichState();
                    }));
        }
    }

    /**
     * Picks one state in priority order: a known update that is downloading or downloaded comes
     * first, then a running check, then a found update. For a manual check, a result less than
     * 2800 ms old gives failed when mUpdateInfo is null and no-new otherwise; everything else is
     * the current state.
     */
    private int whichUpdateState() {
        boolean checking = mCheckingUpdate;
        boolean byManual = mCheckingByManual;
        long checkResultTime = mCheckResultTime;
        long now = SystemClock.elapsedRealtime();
        // An update only counts when a result exists and reports one; the download flags are
        // ignored without it.
        boolean hasUpdate = mUpdateInfo != null && mUpdateInfo.mExistsUpdate;
        boolean downloading = mDownloading;
        boolean downloaded = mDownloaded;

        if (hasUpdate && downloading) {
            return STATE_DOWNLOADING;
        } else if (hasUpdate && downloaded) {
            return STATE_DOWNLOADED;
        } else if (checking) {
            return STATE_CHECKING;
        } else if (hasUpdate) {
            return STATE_CHECK_HAS_NEW;
        } else if (byManual
                && checkResultTime != 0 && now - checkResultTime < 2800) {
            return mUpdateInfo == null
                    ? STATE_CHECK_FAILED
                    : STATE_CHECK_NO_NEW;
        } else {
            return STATE_CURRENT;
        }
    }

    /**
     * Computes the state, stores it in mUpdateState and writes the matching summary and red point
     * to the update row. It returns the state it rendered, or STATE_CURRENT without touching the
     * row when there is no activity.
     */
    private int showWhichState() {
        int state = whichUpdateState();
        mUpdateState = state;

        RedPointPreference p = mCheckUpdatePreference;
        UpdateInfo updateInfo = mUpdateInfo;
        boolean showRedPoint = false;

        Activity activity = getActivity();
        if (activity == null) {
            return STATE_CURRENT;
        }
        Application context = activity.getApplication();
        switch (state) {
            case STATE_DOWNLOADING: {
                p.setSummary(R.string.updating);
                showRedPoint = true;
                break;
            }
            case STATE_DOWNLOADED: {
                p.setSummary(R.string.tab_to_install);
                showRedPoint = true;
                break;
            }
            case STATE_CHECKING: {
                p.setSummary(R.string.checking_update);
                showRedPoint = false;
                break;
            }
            case STATE_CHECK_FAILED: {
                p.setSummary(R.string.failed_to_get_version_info);
                showRedPoint = false;
                break;
            }
            case STATE_CHECK_HAS_NEW: {
                // Reaching this case requires mUpdateInfo to be non-null, because whichUpdateState
                // only returns it when hasUpdate is true.
                p.setSummary(getString(R.string.find_new_version_is, updateInfo.mVersionName));
                showRedPoint = true;
                break;
            }
            case STATE_CHECK_NO_NEW: {
                p.setSummary(R.string.version_is_newest);
                showRedPoint = false;
                break;
            }
            default: {
                // Default covers STATE_CURRENT and shows the installed version name.
                p.setSummary(getString(R.string.current_version_is, AppUtil.getMyVersionName(context)));
                showRedPoint = false;
            }
        }

        // The red point is on only for downloading, downloaded and has-new, the states where an
        // update is waiting.
        p.setRedPoint(showRedPoint);
        Log.i(TAG, "Show which state " + strOfState(state)
                + ", redPoint=" + showRedPoint
                + ", summary=" + p.getSummary());
        return state;
    }

    /**
     * Posts the callback to the main scheduler through a one-shot action on mLivedRef; errors in
     * the chain are logged instead of thrown.
     */
    private void runOnMain(Action1<Integer> callback) {
        // delay to main
        Observable.just(0)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((s, i) -> callback.call(i)),
                        e -> Log.e(TAG, "runOnMain: " + e.getMessage()));
    }

    /**
     * Maps a state value to its constant name for the logs; values outside the seven constants
     * give STATE_UNKNOWN.
     */
    private static String strOfState(int state) {
        switch (state) {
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
            case STATE_DOWNLOADING:
                return "STATE_DOWNLOADING";
            case STATE_DOWNLOADED:
                return "STATE_DOWNLOADED";
            default:
                return "STATE_UNKNOWN";
        }
    }
}
