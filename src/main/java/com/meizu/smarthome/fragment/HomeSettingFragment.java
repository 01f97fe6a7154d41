/*
 * Builds the app's settings screen from a preference XML and keeps its entries in step with login
 * state, cached device count, cloud availability and debug flags. onCreate looks up each
 * preference by key, fills the user row, decides whether the usage, controller OTA and cloud
 * entries are shown, registers the receivers, and starts an update check and a cloud query. Login,
 * token, logout and device-list broadcasts re-run the same refresh methods, and onStart, onResume
 * and onSelected repeat the throttled ones. Async results come back through one-shot actions from
 * mLivedRef, which onDestroy clears before it unregisters the receivers and stops the login timer.
 * onPreferenceTreeClick maps each tapped entry to an activity, and login first passes through the
 * policy dialog when consent is missing.
 */
package com.meizu.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.ActivityListener;
import com.meizu.smarthome.AllUserHelpActivity;
import com.meizu.smarthome.DebugActivity;
import com.meizu.smarthome.MainActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.UserCloudActivity;
import com.meizu.smarthome.activity.AboutActivity;
import com.meizu.smarthome.activity.ShareUsageActivity;
import com.meizu.smarthome.activity.UserPolicyActivity;
import com.meizu.smarthome.bean.UserInfoBean;
import com.meizu.smarthome.biz.controller.activity.ControllerOtaActivity;
import com.meizu.smarthome.compose.ComposeActivity;
import com.meizu.smarthome.compose.ComposePageType;
import com.meizu.smarthome.event.custom.PhoneUpdateEvent;
import com.meizu.smarthome.loader.UserCloudConfigLoader;
import com.meizu.smarthome.manager.AccountStore;
import com.meizu.smarthome.manager.CheckUpdateManager;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.policy.PolicyHelper;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.AppUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.PermissionUtil;
import com.meizu.smarthome.util.Reflect;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.SysAuthHelper;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.RedPointWithArrowPreference;
import com.meizu.smarthome.view.UserInfoPreference;
import com.meizu.smarthome.view.UserUsageInfoPreference;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

/**
 * A preference-based settings page. onSelected is its only public method that is not a lifecycle
 * or click override.
 */
@SuppressLint("LogNotTimber")
public class HomeSettingFragment extends PreferenceFragment {
    private static final String TAG = "SM_HomeSettingFragment";
    /**
     * Async callbacks are wrapped by this ref into one-shot actions that receive the fragment as
     * self. onDestroy clears it.
     */
    private final LivedRef<HomeSettingFragment> mLivedRef = new LivedRef<HomeSettingFragment>(this);

    /**
     * The groups below are found by key in onCreate. findPreference returns null if the XML lacks
     * a key.
     */
    private PreferenceGroup mPrivacyPreference;
    private PreferenceGroup mHelpPreference;
    private PreferenceGroup mUserCloud;
    private PreferenceScreen mRootScreen;
    private UserInfoPreference mUserInfoPreference;
    private PreferenceGroup mControllerOtaPreference;
    private PreferenceGroup mDebugPreference;
    private RedPointWithArrowPreference mAboutPreference;

    /**
     * This entry is not in the XML. setUsageVisible creates it lazily under the key
     * "user_usage_info".
     */
    private UserUsageInfoPreference mUserUsageInfoPreference;
    /**
     * The three receivers are registered in registerLocalBroadCast and unregistered in onDestroy.
     */
    private BroadcastReceiver mDeviceListReceiver;
    private BroadcastReceiver mLoginReceiver;
    private BroadcastReceiver mUpdateDebugEntryReceiver;
    /**
     * Kept so an open policy dialog can be dismissed before a new one is shown and when the
     * fragment is destroyed.
     */
    private Dialog mPolicyDialog;

    /**
     * elapsedRealtime of the last cloud query started by refreshUserCloud, used for its 3000 ms
     * throttle.
     */
    private long mRefreshUserCloudTime;
    /**
     * Starts true because the XML includes the cloud group. onCreate then calls
     * showUserCloud(false), which really removes it.
     */
    private boolean mUserCloudAdded = true;
    /**
     * The one-second fallback timer started in loginOrJump. It is unsubscribed in onDestroy.
     */
    private Subscription mLoginTimerSub;
    /**
     * Blocks a second login request while one is pending. The login callback or the timer resets
     * it.
     */
    private boolean mIsLoggingIn;
    /**
     * Set when the timer falls back to the account center. The next onResume consumes it and calls
     * autoLoginOrLogout.
     */
    private boolean mIsNeedRetryLogin;
    /**
     * Starts true so the usage entry stays hidden until updateUsageUiByDevice reads the device
     * cache.
     */
    private boolean mIsEmptyDevices = true;
    /**
     * Lets the first onResume skip refreshUserInfo, since onCreate has already run it.
     */
    private boolean mFirstEnter = true;

    /**
     * Without CTA consent no update request is made. Otherwise the result only toggles the About
     * red point: a null result or hasNewVersion false clears it.
     */
    private void checkNewVersion() {
        if (!PolicyHelper.isCtaAllowed()) {
            LogUtil.i(TAG, "ignore check.");
            return;
        }

        LogUtil.i(TAG, "Start check");
        CheckUpdateManager.checkAppUpdate(mLivedRef.createOneshotAction1((self, updateInfo) -> {
            LogUtil.i(TAG, "checkUpdate result mExistsUpdate = " + (updateInfo != null && updateInfo.hasNewVersion));

            boolean mExistsUpdate = updateInfo != null && updateInfo.hasNewVersion;
            if (mAboutPreference != null) {
                mAboutPreference.setRedPoint(mExistsUpdate);
            }
        }));
    }

    private void dismissPolicyDialog() {
        if (mPolicyDialog != null) {
            mPolicyDialog.dismiss();
            mPolicyDialog = null;
        }
    }

    /**
     * There are three cases. If logged out and the entry is on screen, it is removed. If logged in
     * with at least one device, it is shown and its day count filled. Any other case calls
     * setUsageVisible(false), which also creates the entry lazily. For example, isLogin true with
     * mIsEmptyDevices true hides it.
     */
    private void handleUsageInfoUI(boolean isLogin) {
        if (mRootScreen == null) {
            return;
        }
        if (!isLogin && mRootScreen.findPreference("user_usage_info") != null) {
            mRootScreen.removePreference(mUserUsageInfoPreference);
        } else if (isLogin && !mIsEmptyDevices) {
            setUsageVisible(true);
            updateUserUseWelnonexDayUi();
        } else {
            setUsageVisible(false);
        }
    }

    /**
     * With a saved token this opens the account page. Without one it opens Wi-Fi settings when
     * offline. It starts the platform login when auto-login is supported, or the compose login
     * page otherwise or when the test account is in use.
     */
    private void loginOrJump() {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null) {
            if (!NetWorkUtil.isNetworkAvailable(getContext())) {
                LogUtil.w(TAG, "OnClick UserInfoPreference no network and not login");
                NetWorkUtil.startWifiSettingsActivity(getContext());
                return;
            }

            LogUtil.i(TAG, "OnClick UserInfoPreference but hasn't login. Login firstly!");

            if (SysAuthHelper.supportAutoLogin(getContext())) {
                if (DebugActivity.useTestAccount()) {
                    ComposeActivity.Companion.start(getContext(), ComposePageType.LOGIN, null);
                } else {
                    // Repeated taps while a login is pending return here, so logins do not stack.
                    if (mIsLoggingIn) {
                        return;
                    }
                    mIsLoggingIn = true;
                    FlymeAccountManager.login(getActivity(), result -> {
                        LogUtil.i(TAG, "login result: " + (result != null));
                        mIsLoggingIn = false;
                    });
                    // If no token shortly after starting login, open the account center instead
                    mLoginTimerSub = Observable.timer(1000L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                            .subscribe(l -> {
                                // The timer clears the flag whether or not the login callback has
                                // fired. The account center opens only when there is still no
                                // token and MainActivity is the top activity.
                                mIsLoggingIn = false;
                                String topActivityName = ActivityListener.getInstance().getTopActivityName();
                                if (FlymeAccountManager.getSavedToken() == null && MainActivity.class.getName().equals(topActivityName)) {
                                    // Makes the next onResume retry through autoLoginOrLogout.
                                    mIsNeedRetryLogin = true;
                                    FlymeAccountManager.jumpAccountCenterActivity(getActivity(), false);
                                }
                            });
                }
            } else {
                ComposeActivity.Companion.start(getContext(), ComposePageType.LOGIN, null);
            }
        } else {
            ComposeActivity.Companion.start(getContext(), ComposePageType.ACCOUNT, null);
        }
    }

    private void onUserInfoUpdated(UserInfoBean bean) {
        mUserInfoPreference.setUserInfo(bean);
    }

    /**
     * Uses isEmpty, so an empty token hides the OTA entry just as a null one does.
     */
    private void refreshControlOtaState() {
        if (mControllerOtaPreference == null || mRootScreen == null) {
            return;
        }
        if (TextUtils.isEmpty(FlymeAccountManager.getSavedToken())) {
            mRootScreen.removePreference(mControllerOtaPreference);
        } else {
            mRootScreen.addPreference(mControllerOtaPreference);
        }
    }

    /**
     * imm bypasses the throttle. Otherwise a query runs only after more than 3000 ms: last at
     * 10000, now 12500 skips (2500), now 13001 runs. The timestamp is stored before the query, so
     * a failed query still counts.
     */
    private void refreshUserCloud(boolean imm) {
        if (getActivity() == null) {
            return;
        }

        long nowTime = SystemClock.elapsedRealtime();
        if (imm || ((nowTime - mRefreshUserCloudTime) > 3000)) {
            mRefreshUserCloudTime = nowTime;
            DeviceManager.iotQueryUserCloud(mLivedRef.createOneshotAction2((self, retCode, list) -> {
                // A null or empty list hides the cloud entry, and any non-empty list shows it.
                self.showUserCloud(list != null && list.size() > 0);
            }));
        }
    }

    private void refreshUserInfo() {
        if (getActivity() == null) {
            return;
        }

        String token = FlymeAccountManager.getSavedToken();
        if (token != null) {
            // The loader result replaces the user row, then the usage days are re-read from
            // AccountStore, not from accountBean.
            UserCloudConfigLoader.getAccountInfo(mLivedRef.createOneshotAction1((self, accountBean) -> {
                if (accountBean != null) {
                    self.onUserInfoUpdated(accountBean);

                    updateUserUseWelnonexDayUi();
                }
            }));
            // Shows the stored info at once while the request above is pending.
            mUserInfoPreference.setUserInfo(AccountStore.INSTANCE.getUserInfo());
        } else {
            // A null token clears the user row.
            mUserInfoPreference.setUserInfo(null);
        }
    }

    /**
     * Registers the device-list, login and debug-entry receivers, plus a LiveEventBus observer.
     * LocalBroadcastManager resolves every context to its application context, so onDestroy can
     * unregister through the Application.
     */
    private void registerLocalBroadCast(Context context) {
        mDeviceListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUsageUiByDevice();
            }
        };
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .registerReceiver(mDeviceListReceiver, new IntentFilter("com.meizu.smarthome.action.DEVICE_LIST_CHANGED"));

        mLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Intents without an action are ignored before any refresh runs.
                if (intent == null || intent.getAction() == null) {
                    return;
                }

                // Refreshes the user row, forces a cloud query, then updates the OTA entry before
                // the usage entry is decided below.
                refreshUserInfo();
                refreshUserCloud(true);
                refreshControlOtaState();

                final String action = intent.getAction();
                // Only login and token refresh count as logged in. ON_LOGOUT and ON_LOGIN_FAILED
                // both pass false, so the usage entry is removed.
                final boolean isLogin = "com.meizu.smarthome.action.ON_LOGIN".equals(action)
                        || "com.meizu.smarthome.action.ON_TOKEN_REFRESH".equals(action);
                handleUsageInfoUI(isLogin);
            }
        };

        final IntentFilter filter = new IntentFilter("com.meizu.smarthome.action.ON_LOGIN");
        filter.addAction("com.meizu.smarthome.action.ON_TOKEN_REFRESH");
        filter.addAction("com.meizu.smarthome.action.ON_LOGOUT");
        filter.addAction("com.meizu.smarthome.action.ON_LOGIN_FAILED");
        LocalBroadcastManager.getInstance(context).registerReceiver(mLoginReceiver, filter);

        mUpdateDebugEntryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The debug entry is re-added only when the debug flag is set and the fragment's
                // user-visible hint is true.
                if (DebugActivity.showDebugEntry() && getUserVisibleHint() == true) {
                    getPreferenceScreen().addPreference(mDebugPreference);
                }
            }
        };
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .registerReceiver(mUpdateDebugEntryReceiver, new IntentFilter("update_debug_entry"));

        if (context instanceof FragmentActivity) {
            // The observer uses the activity as lifecycle owner, so it follows the activity rather
            // than this fragment. It is skipped when the context is not a FragmentActivity.
            LiveEventBus.get("phone_update", PhoneUpdateEvent.class).observe((FragmentActivity) context, startEvent -> {
                refreshUserInfo();
            });
        }
    }

    /**
     * The entry is created on first use with the same key that handleUsageInfoUI looks up, and
     * order 1. If mRootScreen is null it is created but not attached.
     */
    private void setUsageVisible(boolean isVisible) {
        if (mUserUsageInfoPreference == null) {
            mUserUsageInfoPreference = new UserUsageInfoPreference(getContext());
            mUserUsageInfoPreference.setKey("user_usage_info");
            mUserUsageInfoPreference.setTitle("1");
            mUserUsageInfoPreference.setOrder(1);
        }
        if (mRootScreen != null) {
            if (isVisible) {
                mRootScreen.addPreference(mUserUsageInfoPreference);
            } else {
                mRootScreen.removePreference(mUserUsageInfoPreference);
            }
        }
    }

    /**
     * mUserCloudAdded makes repeated calls with the same value do nothing, so the group is added
     * or removed at most once per change.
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

    private void startUsageShareActivity() {
        Intent intent = new Intent(getContext(), ShareUsageActivity.class);
        // Passes the light days held by the usage entry and the bean held by the user row. A
        // failed launch is only logged.
        intent.putExtra("used_light_days", mUserUsageInfoPreference.getUseLightDays());
        intent.putExtra("user_info_bean", mUserInfoPreference.getUserInfo());
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Setting the summary to "" and then back changes it twice, which makes the preference notify
     * and redraw. Without the empty step an equal summary would not trigger a change.
     */
    private void updateUIForce() {
        if (getActivity() == null) {
            return;
        }

        // 更新当前显示页选项
        if (mAboutPreference != null) {
            Log.i(TAG, "updateUIForce");
            CharSequence summary = mAboutPreference.getSummary();
            mAboutPreference.setSummary("");
            mAboutPreference.setSummary(summary);
        }
    }

    private void updateUsageUiByDevice() {
        // A cached count of zero or less counts as no devices. Login means a non-empty saved
        // token.
        mIsEmptyDevices = DeviceManager.getCountFromCache() <= 0;
        handleUsageInfoUI(!TextUtils.isEmpty(FlymeAccountManager.getSavedToken()));
    }

    private void updateUserUseWelnonexDayUi() {
        UserInfoBean userInfoBean = AccountStore.INSTANCE.getUserInfo();
        // Nothing changes until both the usage entry and stored user info exist.
        if (mUserUsageInfoPreference != null && userInfoBean != null) {
            mUserUsageInfoPreference.setUsageTimeInfo(userInfoBean.getUseWelnonexDays());
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be inflated before any findPreference call below.
        addPreferencesFromResource(R.xml.setting_preferences);

        Activity activity = getActivity();

        mRootScreen = (PreferenceScreen) findPreference("key_root");
        mUserInfoPreference = (UserInfoPreference) findPreference("user_info");
        mHelpPreference = (PreferenceGroup) findPreference("help_and_feedback");
        mUserCloud = (PreferenceGroup) findPreference("user_cloud");
        mPrivacyPreference = (PreferenceGroup) findPreference("user_privacy_rule");
        mControllerOtaPreference = (PreferenceGroup) findPreference("controller_ota");
        mDebugPreference = (PreferenceGroup) findPreference("debug_option");
        mAboutPreference = (RedPointWithArrowPreference) findPreference("about");

        // The debug entry stays only in a debug build or when the debug flag is on.
        if (!AppUtil.isApkInDebug(getContext()) && !DebugActivity.showDebugEntry()) {
            getPreferenceScreen().removePreference(mDebugPreference);
        }

        // 初始化个人信息
        UserInfoBean userInfoBean = AccountStore.INSTANCE.getUserInfo();
        // Cached info is shown first, then refreshUserInfo starts the network load.
        mUserInfoPreference.setUserInfo(userInfoBean);
        refreshUserInfo();

        updateUsageUiByDevice();

        registerLocalBroadCast(activity);

        checkNewVersion();

        // The cloud group is hidden until the forced query below returns a non-empty list.
        showUserCloud(false);
        refreshUserCloud(true);
        refreshControlOtaState();

        Log.i(TAG, "onCreate end. hash=" + this.hashCode());
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The ref is cleared before the receivers and timer are torn down. Receivers are
        // unregistered only while an activity is still attached.
        mLivedRef.clear();

        Activity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity.getApplication()).unregisterReceiver(mLoginReceiver);
            LocalBroadcastManager.getInstance(activity.getApplication()).unregisterReceiver(mDeviceListReceiver);
            LocalBroadcastManager.getInstance(activity.getApplication()).unregisterReceiver(mUpdateDebugEntryReceiver);
        }

        if (mLoginTimerSub != null) {
            mLoginTimerSub.unsubscribe();
            mLoginTimerSub = null;
        }

        dismissPolicyDialog();
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        // Entries are matched by identity. Each known entry returns true, and anything else
        // returns false.
        Log.i(TAG, "onPreferenceTreeClick: " + (preference != null ? preference.getKey() : null));

        // Checked first. mUserUsageInfoPreference is null until setUsageVisible has run.
        if (mUserUsageInfoPreference == preference) {
            startUsageShareActivity();
            return true;
        }

        if (preference == mUserInfoPreference) {
            // In basic mode or without CTA consent, the policy dialog comes first. Only a true
            // result goes on to login and the update check, which was skipped earlier for lack of
            // consent.
            if (PolicyHelper.isBasicMode() || !PolicyHelper.isCtaAllowed()) {
                // Closes any earlier dialog so that only one is ever tracked in mPolicyDialog.
                dismissPolicyDialog();
                mPolicyDialog = PolicyHelper.showPolicyDialog(getActivity(), mLivedRef.createOneshotAction1((self, result) -> {
                    if (result == true) {
                        self.loginOrJump();
                        self.checkNewVersion();
                    }
                }));
            } else {
                loginOrJump();
            }
            return true;
        } else if (preference == mHelpPreference) {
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
            Intent intent = UserPolicyActivity.makeIntent(getContext());
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            return true;
        } else if (preference == mControllerOtaPreference) {
            Intent intent = ControllerOtaActivity.makeIntent(getContext());
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            return true;
        } else if (preference == mDebugPreference) {
            Activity activity = getActivity();
            // The debug page opens only after Bluetooth permission is granted, and a refusal shows
            // a toast. With a non-FragmentActivity host the tap is still consumed with no action.
            if (activity instanceof FragmentActivity) {
                PermissionUtil.requestBluetoothPermission((FragmentActivity) activity, mLivedRef.createOneshotAction1((self, ret) -> {
                    if (ret == false) {
                        Toast.makeText(SmartHomeApp.getApp(), StringUtil.getString(R.string.please_open_blue_permission), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = DebugActivity.makeIntent(self.getContext());
                        try {
                            self.startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                        }
                    }
                }));
            }
            return true;
        } else if (preference == mAboutPreference) {
            Intent intent = AboutActivity.makeIntent(getContext());
            // The About entry uses startActivitySafely instead of the try/catch used for the other
            // entries.
            ActivityJumpUtils.startActivitySafely(getContext(), intent);
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // Retries login once after the timer fell back to the account center.
        if (mIsNeedRetryLogin == true) {
            mIsNeedRetryLogin = false;

            FlymeAccountManager.autoLoginOrLogout(getActivity());
        }

        // The first resume after creation is skipped because onCreate already refreshed the user
        // row.
        if (mFirstEnter == true) {
            mFirstEnter = false;
        } else {
            refreshUserInfo();
        }
    }

    public void onSelected() {
        Log.i(TAG, "onSelected");

        // This refresh is throttled, so selecting the page within 3000 ms of the last query does
        // not query again.
        refreshUserCloud(false);

        // just(0) with observeOn posts the UI refresh to the main thread as a later task. The
        // lived ref drops it if the fragment is destroyed first.
        Observable.just(0).observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((self, integer) -> {
                    self.updateUIForce();
                    self.refreshUserInfo();
                }));
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();

        // This call is not forced, so it is skipped within 3000 ms of onCreate's forced query, for
        // example when the page starts 800 ms after creation.
        refreshUserCloud(false);
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        try {
            // getListView is reached by reflection. Any failure is only logged and leaves the
            // default over-scroll mode.
            ListView listView = (ListView) Reflect.on(this).call("getListView").get();
            listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }
}
