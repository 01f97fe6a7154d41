/*
 * Hosts the app's main screen: a five-slot tab bar whose pages are TabViewContainer objects,
 * created on first selection, cached in mTabViewContainers and driven by this activity's start,
 * resume, pause, stop and destroy callbacks. On first run a HelloFragment covers the screen, and
 * the real layout is built only when onHelloResult calls doCreate; later runs call doCreate
 * straight from onCreate. Links with host "main" switch tabs, and links with host "remote_control"
 * open an IR remote after checking that the remote still belongs to the device. Policy consent,
 * login and an authorization dialog are chained through the policy dialog, local login broadcasts
 * and LiveEventBus events, while a background update check may show a new-app or update dialog.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.biz.ir.activity.IrRemoteControlActivity;
import com.meizu.smarthome.compose.dialog.NewAppDialog;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.UpdateDialog;
import com.meizu.smarthome.event.custom.OnAuthConfirmEvent;
import com.meizu.smarthome.event.custom.ShowAuthDialogEvent;
import com.meizu.smarthome.fragment.HelloFragment;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.loader.RawConfigLoader;
import com.meizu.smarthome.loader.UserCloudConfigLoader;
import com.meizu.smarthome.manager.CheckUpdateManager;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.policy.PolicyHelper;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.DateUtils;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.MarketUtils;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.RemoteUriImageView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import rx.Observable;

@SuppressLint("LogNotTimber")
public class MainActivity extends BaseActivity {

    private static final String TAG = "SM_MainActivity";
    /**
     * Constant switch for the fragment save and restore path; while false, onSaveInstanceState
     * writes nothing and onCreate skips removedOldSavedFragment.
     */
    private static final Boolean SAVE_STATE = false;
    /**
     * Broadcast locally on the tenth quick selection of the settings tab.
     */
    public static final String ACTION_UPDATE_DEBUG_ENTRY = "update_debug_entry";
    private static final String TAB_HOST = "main";
    private static final String PARAMETER_TAB_INDEX = "tabIndex";

    private static final String IR_HOST = "remote_control";
    private static final String PARAMETER_APPLIANCE_TYPE = "type";
    private static final String PARAMETER_REMOTE_ID = "remoteId";
    private static final String PARAMETER_DEVICE_ID = "deviceId";
    private static final String PARAMETER_GATEWAY_REMOTE_ID = "gatewayRemoteId";
    private static final String PARAMETER_GATEWAY_DEVICE_ID = "gatewayDeviceId";

    private static final int TAB_DEVICE = 0;
    private static final int TAB_ROOM = 1;
    private static final int TAB_SCENE = 2;
    private static final int TAB_IR = 3;
    public static final int TAB_SETTING = 4;

    /**
     * Boolean extra read by onNewIntent; when true the activity finishes instead of handling the
     * intent's data.
     */
    public static final String EXIT_FLAG = "exit_app";
    /**
     * Local broadcast action handled by doCreate's receiver, which switches to tab 0 through
     * onSwitchDeviceTabHost.
     */
    public static final String ACTION_SWITCH_DEVICE_TAB = "switch_device_tab";

    private static final int TAB_COUNT = 5;
    private static final int DEFAULT_TAB = TAB_DEVICE;

    /**
     * Static, so the last tab picked by the user or by a link outlives this instance and is the
     * tab doCreate opens in the next MainActivity created in the same process.
     */
    private static int sTabSavedIndex = DEFAULT_TAB;

    /**
     * Wraps async callbacks through createOneshotAction1, so dialog answers, timers and network
     * replies arrive with this activity as their first argument.
     */
    private final LivedRef<MainActivity> mLivedRef = new LivedRef<>(this);

    private HelloFragment mHelloFragment;
    private ViewGroup mMainRoot;
    private FrameLayout mTabContainerGroup;
    private FrameLayout mMenuContainer;
    /**
     * Indexed by the TAB_* constants; slot TAB_SCENE stays null because no button is built for it.
     */
    private final TabBtnHolder[] mTabBtnHolders = new TabBtnHolder[TAB_COUNT];
    /**
     * Holds each tab page once created; entries are only replaced, never cleared, and onDestroy
     * destroys every non-null one.
     */
    private final TabViewContainer[] mTabViewContainers = new TabViewContainer[TAB_COUNT];
    /**
     * Stays -1 until doCreate selects the first tab, which getCurrentTab and the lifecycle
     * forwards rely on.
     */
    private int mSelectedTabIndex = -1; // -1 for not init
    private Dialog mAuthDialog;
    private Dialog mPolicyDialog;
    /**
     * Set when an auth request arrives before login; the ON_LOGIN broadcast then shows the auth
     * dialog, while ON_LOGIN_CANCEL or a refused policy posts a refusal instead.
     */
    private boolean mRequestAuth;
    private BroadcastReceiver mLoginReceiver;
    /**
     * mIsStarted and mIsResumed mirror the activity state even before doCreate, so
     * setContentForTab can bring a newly shown tab up to the same state.
     */
    private boolean mIsStarted;
    private boolean mIsResumed;
    /**
     * Guards doCreate against running twice and keeps lifecycle and result callbacks away from tab
     * views that do not exist yet.
     */
    private boolean mCreated;
    private ImageView ivRedPoint;
    /**
     * Time of the last settings-tab selection, from elapsedRealtime, used with mQuickSelectCount
     * to spot rapid repeated selections.
     */
    private long mLastSelectedTime;
    private AtomicInteger mQuickSelectCount = new AtomicInteger();

    /**
     * 非任务根时，若由桌面图标再次启动则直接结束当前实例
     */
    private void avoidLauncherAgain() {
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    LogUtil.i(TAG, "avoidLauncherAgain done.");
                    finish();
                }
            }
        }
    }

    /**
     * Asks CheckUpdateManager for update info. The callback first shows or hides the red point,
     * then shows at most one dialog: a new-app dialog when newApp is 1 and the stored "new_app"
     * time is outside the 7-day window, otherwise an update dialog when a newer version exists and
     * no update prompt was recorded today. Both dialogs need a non-empty url.
     */
    private void checkVersionUpdate() {
        CheckUpdateManager.checkAppUpdate(info -> {
            LogUtil.i(TAG, "checkUpdate result mExistsUpdate = " + (info != null && info.hasNewVersion));
            // The red point is shown only while the activity is alive and a newer version is
            // reported; a null info hides it.
            boolean isShow = !isDestroyed() && !isFinishing() && info != null && info.hasNewVersion;
            onUpdateStRedPointView(isShow);
            if (info != null && !TextUtils.isEmpty(info.url)) { //有下载安装包的地址
                if (info.newApp == 1) {
                    //新的安装包，7天内只提示一次
                    long nextNewApp = KvUtil.decodeLong("new_app");
                    if (!DateUtils.isWithin7Days(nextNewApp, System.currentTimeMillis())) {
                        // The time is stored before the dialog is shown, so the 7-day window
                        // starts now even if the user ignores the dialog; the return skips the
                        // update prompt for this check.
                        KvUtil.encode("new_app", System.currentTimeMillis());
                        showNewAppDialog(info.url);
                        return;
                    }
                }
                if (!info.hasNewVersion) return;
                //更新提示-每天只弹出一次
                long savedTime = KvUtil.decodeLong("checkUpdateTime");
                if (!DateUtils.isSameDate(savedTime, System.currentTimeMillis())) {
                    // Same pattern per calendar day: a later check on the same date sees
                    // isSameDate true and shows nothing.
                    KvUtil.encode("checkUpdateTime", System.currentTimeMillis());
                    UpdateDialog.show(MainActivity.this, String.format(getString(R.string.find_new_version_is),
                            info.versionName), "", info.desc, isUpdateNow -> {
                        // Only the positive answer opens the market page at info.url; declining
                        // does nothing.
                        if (isUpdateNow) MarketUtils.getInstance().startMarket(this, info.url);
                    });
                }
            }
        });
    }

    /**
     * Set to null after dismissal so the next show call and onDestroy can tell that nothing is on
     * screen.
     */
    private void dismissAuthDialog() {
        if (mAuthDialog != null) {
            mAuthDialog.dismiss();
            mAuthDialog = null;
        }
    }

    private void dismissPolicyDialog() {
        if (mPolicyDialog != null) {
            mPolicyDialog.dismiss();
            mPolicyDialog = null;
        }
    }

    /**
     * Builds the real main UI once and wires its services in this order: inflate, tab buttons, IR
     * link from the launching intent, first tab, app init when consent exists, account events,
     * then the policy check or consent dialog, then the local login receiver.
     */
    private void doCreate() {
        if (mCreated) {
            Log.e(TAG, "Already doCreate!");
            return;
        }
        Log.i(TAG, "doCreate start");
        mCreated = true;
        // Clears whatever the root held before inflating the tab layout into it.
        mMainRoot.removeAllViews();
        getLayoutInflater().inflate(R.layout.activity_main_real, mMainRoot, true);
        mTabContainerGroup = findViewById(R.id.tab_view_container);
        mMenuContainer = findViewById(R.id.menu_container);
        ivRedPoint = findViewById(R.id.iv_red_point_view);

        // init tab view
        initTabBtnHolders();

        // select init tab
        Intent intent = getIntent() == null ? new Intent() : getIntent();

        // Only the IR host is acted on here; a launching "main" link does not choose the tab,
        // which comes from sTabSavedIndex instead.
        String host = (intent.getData() == null) ? "" : intent.getData().getHost();
        if (IR_HOST.equals(host)) onIrIntentParse(intent.getData());
        // Clamps the saved index into 0..TAB_COUNT-1, e.g. 7 becomes 4 and -1 becomes 0.
        int tabIndex = Math.min(Math.max(sTabSavedIndex, 0), TAB_COUNT - 1);
        selectTab(tabIndex);

        // init refreshes configs and checks for updates only with consent; otherwise onCtaResult
        // takes over once the user answers the policy dialog.
        if (PolicyHelper.isCtaAllowed()) {
            init();
        }

        AccountReceiver.registerAccountEvent(getApplication());

        // With consent already given only the newest policy is checked; in basic mode without
        // consent no dialog is shown here at all.
        if (PolicyHelper.isCtaAllowed()) {
            PolicyHelper.checkNewestPolicy(this);
        } else if (!PolicyHelper.isBasicMode()) {
            // cta
            dismissPolicyDialog();
            // Any earlier policy dialog is dismissed first, so mPolicyDialog always points at the
            // one on screen.
            mPolicyDialog = PolicyHelper.showPolicyDialog(this, mLivedRef.createOneshotAction1(
                    (activity, isAllow) -> onCtaResult(isAllow)));
        }

        // init receiver
        mLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = (intent != null) ? intent.getAction() : null;
                Log.i(TAG, "onLoginStateChanged. " + action);
                // After login, device configs are fetched, and if an auth request was waiting for
                // the login the dialog is shown once the biz id is non-empty; mRequestAuth is
                // cleared either way.
                if ("com.meizu.smarthome.action.ON_LOGIN".equals(action)) {
                    LogUtil.i(TAG, "receive ACTION_ON_LOGIN");
                    DeviceConfigLoader.fetchAll(null);
                    if (mRequestAuth) {
                        mRequestAuth = false;
                        boolean bizLogged = !TextUtils.isEmpty(FlymeAccountManager.getBizId());
                        if (bizLogged) {
                            showAuthDialog();
                        }
                    }
                } else if ("com.meizu.smarthome.action.ON_LOGIN_CANCEL".equals(action)) {
                    LogUtil.i(TAG, "receive ACTION_ON_LOGIN_CANCEL");
                    onAuthRefused();
                } else if (ACTION_SWITCH_DEVICE_TAB.equals(action)) {
                    // A null uri makes onSwitchDeviceTabHost target tab 0, the device tab.
                    onSwitchDeviceTabHost(null);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meizu.smarthome.action.ON_LOGIN");
        filter.addAction("com.meizu.smarthome.action.ON_LOGIN_CANCEL");
        filter.addAction(ACTION_SWITCH_DEVICE_TAB);
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // it; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginReceiver, filter);
    }

    @Nullable
    private TabViewContainer getCurrentTab() {
        // Null before doCreate or before any tab is selected, and also null when the selected slot
        // holds no container.
        if (mCreated && mSelectedTabIndex >= 0) {
            return mTabViewContainers[mSelectedTabIndex];
        }
        return null;
    }

    /**
     * Logs how long the two calls take on this thread, measured with uptimeMillis.
     */
    private void init() {
        long time = SystemClock.uptimeMillis();
        Log.i(TAG, "init start");
        refreshConfigs();
        checkVersionUpdate();
        Log.i(TAG, "init end. cost=" + (SystemClock.uptimeMillis() - time));
    }

    private void initEvent() {
        LogUtil.i(TAG, "initEvent");
        // observeSticky also delivers the last event posted before this observer registered, and
        // delivery is bound to this activity's lifecycle; without a login the request is parked in
        // mRequestAuth for the ON_LOGIN broadcast.
        LiveEventBus.get("show_auth_dialog", ShowAuthDialogEvent.class).observeSticky(this, event -> {
            LogUtil.i(TAG, "receive auth event.");
            boolean bizLogged = !TextUtils.isEmpty(FlymeAccountManager.getBizId());
            if (!bizLogged) {
                LogUtil.i(TAG, "login before auth.");
                mRequestAuth = true;
            } else {
                showAuthDialog();
            }
        });
    }

    private void initTabBtnHolders() {
        // Slots are filled in TAB_* order so each holder's index matches its tab constant; the
        // null entry keeps TAB_SCENE aligned.
        int i = 0;
        mTabBtnHolders[i++] = new TabBtnHolder(findViewById(R.id.tab_device), R.id.icon_device, R.id.text_device);
        mTabBtnHolders[i++] = new TabBtnHolder(findViewById(R.id.tab_room), R.id.icon_room, R.id.text_room);
        mTabBtnHolders[i++] = null;
        mTabBtnHolders[i++] = new TabBtnHolder(findViewById(R.id.tab_ir), R.id.icon_ir, R.id.text_ir);
        mTabBtnHolders[i++] = new TabBtnHolder(findViewById(R.id.tab_setting), R.id.icon_setting, R.id.text_setting);

        for (int tab = 0; tab < mTabBtnHolders.length; tab++) {
            TabBtnHolder tabBtnHolder = mTabBtnHolders[tab];
            if (tabBtnHolder == null || tabBtnHolder.view == null) {
                continue;
            }

            final int tabIndex = tab;
            tabBtnHolder.view.setOnClickListener(view -> {
                // Saving statically before selecting keeps the user's pick for the next activity
                // instance.
                sTabSavedIndex = tabIndex;
                selectTab(tabIndex);
            });
        }

        // Without IR support the button is hidden, so TAB_IR cannot be reached by tapping.
        if (!IrdnaManager.supportMzIr(this)) {
            findViewById(R.id.tab_ir).setVisibility(View.GONE);
        } else {
            // lazy init ir tab
            if (PolicyHelper.isCtaAllowed()) {
                // The idle handler runs once the main queue is idle, and returning false removes
                // it after one run, so the IR page is prepared after pending main-thread work
                // instead of inside doCreate; the container stored in TAB_IR is later reused by
                // setContentForTab.
                Looper.getMainLooper().getQueue().addIdleHandler(() -> {
                    IrTabContainer tabViewContainer = new IrTabContainer(this, mMenuContainer);
                    mTabViewContainers[TAB_IR] = tabViewContainer;
                    tabViewContainer.performCreate(MainActivity.this, mTabContainerGroup);
                    return false;
                });
            }
        }
    }

    /**
     * Launches IrRemoteControlActivity through ActivityJumpUtils with all five IR values.
     */
    private void jumpToIrControl(int applianceType, String remoteId, String deviceId, String gatewayRemoteId, String gatewayDeviceId) {
        ActivityJumpUtils.startActivitySafely(this, IrRemoteControlActivity.makeIntent(this, applianceType, remoteId,
                deviceId, gatewayRemoteId, gatewayDeviceId));
    }

    /**
     * Fallback for bad IR links: the IR tab when supported, else the device tab, saved statically
     * like a user tap.
     */
    private void jumpToIrTab() {
        boolean useIr = IrdnaManager.supportMzIr(this);
        int tabIndex = useIr ? TAB_IR : TAB_DEVICE;
        sTabSavedIndex = tabIndex;
        selectTab(tabIndex);
    }

    /**
     * Replaces any auth dialog on screen; the answer is uploaded at once and posted as
     * OnAuthConfirmEvent on "on_auth_confirm" 150 ms later on the main thread.
     */
    private void showAuthDialog() {
        dismissAuthDialog();
        LogUtil.i(TAG, "showAuthDialog, thread: " + Thread.currentThread().getName());

        mAuthDialog = ConfirmDialog.show(this, getString(R.string.txt_auth_title), getString(R.string.txt_auth_summary),
                getString(R.string.txt_allow), getString(R.string.txt_refuse), isConfirm -> {
                    // Cleared first so mAuthDialog no longer points at the answered dialog.
                    dismissAuthDialog();
                    uploadAuthResult(isConfirm);
                    // 延时后再通知授权结果
                    Observable.timer(150, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                            .subscribe(mLivedRef.createOneshotAction1((activity, aLong) -> {
                                LiveEventBus.get("on_auth_confirm")
                                        .post(new OnAuthConfirmEvent(isConfirm));
                            }));
                });
    }

    public static Intent makeIntent(Context context, int tabIndex) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mzsmarthome://main?" + PARAMETER_TAB_INDEX + '=' + tabIndex))
                .setComponent(new ComponentName(context, MainActivity.class));
    }

    /**
     * Desktop shortcut of the IR remotes (IrSettingActivity): the main screen on the IR tab.
     */
    public static Intent makeQuickIntent(Context context) {
        // NEW_TASK with CLEAR_TOP lets the shortcut start from outside an activity and clear
        // activities above an existing MainActivity.
        return makeIntent(context, TAB_IR).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Builds a remote_control link for onIrIntentParse; null gateway ids become empty parameters,
     * while remoteId and deviceId are concatenated as given, so a null one appears as the text
     * "null".
     */
    public static Intent makeIrQuickIntent(Context context, int applianceType, String remoteId, String deviceId,
                                           @Nullable String gatewayRemoteId, @Nullable String gatewayDeviceId) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("mzsmarthome://" + IR_HOST + "?" + PARAMETER_APPLIANCE_TYPE + '=' + applianceType + '&'
                        + PARAMETER_REMOTE_ID + '=' + remoteId + '&' + PARAMETER_DEVICE_ID + '=' + deviceId + '&'
                        + PARAMETER_GATEWAY_REMOTE_ID + '=' + (gatewayRemoteId == null ? "" : gatewayRemoteId) + '&'
                        + PARAMETER_GATEWAY_DEVICE_ID + '=' + (gatewayDeviceId == null ? "" : gatewayDeviceId)))
                .setComponent(new ComponentName(context, MainActivity.class))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Posts a refusal only when an auth request is pending, so a login cancel or refused consent
     * with no waiting request sends nothing.
     */
    private void onAuthRefused() {
        if (mRequestAuth) {
            mRequestAuth = false;
            // 延时后再通知授权被拒绝
            Observable.timer(150, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(mLivedRef.createOneshotAction1((activity, aLong) -> {
                        LiveEventBus.get("on_auth_confirm").post(new OnAuthConfirmEvent(false));
                    }));
        }
    }

    /**
     * Resolves an IR link either to the remote control screen or, when type, remoteId or deviceId
     * is missing or invalid, to the IR tab. A missing or non-numeric type makes parseInt throw
     * NumberFormatException, leaving 0, which fails the type check.
     */
    private void onIrIntentParse(Uri data) {
        int applianceType = 0;
        try {
            applianceType = Integer.parseInt(data.getQueryParameter(PARAMETER_APPLIANCE_TYPE));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String deviceId = data.getQueryParameter(PARAMETER_DEVICE_ID);
        String remoteId = data.getQueryParameter(PARAMETER_REMOTE_ID);
        String gatewayRemoteId = data.getQueryParameter(PARAMETER_GATEWAY_REMOTE_ID);
        String gatewayDeviceId = data.getQueryParameter(PARAMETER_GATEWAY_DEVICE_ID);

        // The link's remoteId must equal the app remote id derived from the device's iotDeviceId;
        // the cached device is tried first, and only on a mismatch or cache miss is the device
        // fetched.
        if (applianceType > 0 && !TextUtils.isEmpty(remoteId) && !TextUtils.isEmpty(deviceId)) {
            DeviceInfo deviceInfo = DeviceManager.getDeviceInfoFromCache(deviceId);
            String remote = (deviceInfo == null) ? "" : IrRemoteManager.parseAppRemoteId(deviceInfo.iotDeviceId);
            if (Objects.equals(remoteId, remote)) {
                jumpToIrControl(applianceType, remote, deviceId, gatewayRemoteId, gatewayDeviceId);
            } else {
                int finalApplianceType = applianceType;
                // On the fetched result a mismatch means the remote no longer matches that device,
                // so nothing opens and only a warning is logged.
                DeviceManager.getDeviceInfo(deviceId, mLivedRef.createOneshotAction1((activity, fetchedInfo) -> {
                    String fetchedRemote = (fetchedInfo == null) ? ""
                            : IrRemoteManager.parseAppRemoteId(fetchedInfo.iotDeviceId);
                    if (Objects.equals(remoteId, fetchedRemote)) {
                        jumpToIrControl(finalApplianceType, fetchedRemote, deviceId, gatewayRemoteId, gatewayDeviceId);
                    } else {
                        LogUtil.w(TAG, "remote has been removed: " + deviceId);
                    }
                }));
            }
            // Valid parameters never fall through to the IR tab, even when the async lookup later
            // finds no match.
            return;
        }

        LogUtil.e(TAG, "jump to IrRemoteControlActivity params error.");

        jumpToIrTab();
    }

    /**
     * Missing data or a non-numeric or out-of-range tabIndex selects tab 0. Asking for the tab already saved does
     * nothing.
     */
    private void onSwitchDeviceTabHost(@Nullable Uri data) {
        int tabIndex = 0;
        if (data != null) {
            try {
                tabIndex = Integer.parseInt(data.getQueryParameter(PARAMETER_TAB_INDEX));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (tabIndex < 0 || tabIndex >= TAB_COUNT) {
                tabIndex = 0;
            }
        }
        if (tabIndex == sTabSavedIndex) {
            return;
        }
        sTabSavedIndex = tabIndex;
        selectTab(tabIndex);
    }

    /**
     * Only logs whether a token came back.
     */
    private void realLogin(Activity activity) {
        FlymeAccountManager.login(activity, (token -> {
            LogUtil.i(TAG, "login result: " + (token != null));
        }));
    }

    /**
     * Counts quick selections of the settings tab: one more than 2000 ms after the previous
     * selection restarts the count at 1, a quicker one adds 1, and any other tab resets it to 0.
     * For example, ten taps each within 2 s of the last give counts 1 to 10 and unlock the debug
     * entry on the tenth.
     */
    private void recordQuickSelectSetting(int tabIndex) {
        if (tabIndex != TAB_SETTING) {
            mQuickSelectCount.set(0);
            return;
        }
        long current = SystemClock.elapsedRealtime();
        if (current - mLastSelectedTime > 2000) {
            mLastSelectedTime = current;
            mQuickSelectCount.set(1);
            return;
        }

        mLastSelectedTime = current;
        mQuickSelectCount.incrementAndGet();
        // Checked after the increment, so exactly the tenth quick selection triggers it, and the
        // count then starts over.
        if (mQuickSelectCount.get() == 10) {
            mQuickSelectCount.set(0);
            SharedUtil.setBoolean("show_debug_entry", true);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(new Intent(ACTION_UPDATE_DEBUG_ENTRY));
        }
    }

    private void refreshConfigs() {
        DeviceConfigLoader.netUpdate();
        RawConfigLoader.fetchAll();
        UserCloudConfigLoader.netUpdate();
    }

    /**
     * Undoes what onSaveInstanceState stored: each tag list is read, and every fragment it names
     * is restored from the bundle through the matching manager and removed in its own transaction.
     * Platform and androidx fragments use separate lists and managers.
     */
    private void removedOldSavedFragment(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        ArrayList<String> oldSavedFragmentTags = savedInstanceState.getStringArrayList("sm_saved_fragment_list");
        if (oldSavedFragmentTags != null && oldSavedFragmentTags.size() > 0) {
            FragmentManager fragmentManager = getFragmentManager();
            for (String tag : oldSavedFragmentTags) {
                Fragment fragment = fragmentManager.getFragment(savedInstanceState, tag);
                if (fragment != null) {
                    Log.w(TAG, "removedOldSavedFragment: " + fragment.getClass().getName());
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            }
        }

        ArrayList<String> oldSavedFragmentxTags = savedInstanceState.getStringArrayList("sm_saved_fragmentx_list");
        if (oldSavedFragmentxTags != null && oldSavedFragmentxTags.size() > 0) {
            androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
            for (String tag : oldSavedFragmentxTags) {
                androidx.fragment.app.Fragment fragment = fragmentManager.getFragment(savedInstanceState, tag);
                if (fragment != null) {
                    Log.w(TAG, "removedOldSavedFragment: " + fragment.getClass().getName());
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            }
        }
    }

    /**
     * Records the selection before the same-tab check, so taps on an already selected tab still
     * count toward the debug-entry sequence.
     */
    private void selectTab(int tabIndex) {
        recordQuickSelectSetting(tabIndex);
        int previousTabIndex = mSelectedTabIndex;
        // Re-selecting the shown tab changes nothing else, so its page is not torn down and
        // rebuilt.
        if (tabIndex == previousTabIndex) {
            Log.w(TAG, "setContentForTab is same. tab=" + tabIndex);
            return;
        }
        // Updated before the content switch, so getCurrentTab and the insets listener already see
        // the new tab while setContentForTab runs.
        mSelectedTabIndex = tabIndex;
        selectTabBtn(previousTabIndex, mSelectedTabIndex);
        setContentForTab(previousTabIndex, mSelectedTabIndex);
    }

    /**
     * Marks only the button at tabIndex as selected and clears the rest; the empty TAB_SCENE slot
     * is skipped.
     */
    private void selectTabBtn(int previousTabIndex, int tabIndex) {
        for (int i = 0; i < mTabBtnHolders.length; i++) {
            TabBtnHolder tabBtnHolder = mTabBtnHolders[i];
            if (tabBtnHolder != null) {
                tabBtnHolder.setSelected(tabIndex == i);
            }
        }

    }

    /**
     * setPackage limits delivery of this broadcast to one fixed receiving package.
     */
    private void sendStartBroadcast() {
        LogUtil.i(TAG, "sendStartBroadcast");
        Intent intent = new Intent("com.meizu.smarthome.ACTION_START_AUTH");
        intent.setPackage("com.alnovia.sceneengine");
        sendBroadcast(intent);
    }

    /**
     * Brings the old page down in reverse of its bring-up order (unselected, pause, stop) and
     * detaches its view, but keeps it cached. The new page is created on first use, attached,
     * started and resumed only as far as the activity itself is, and finally marked selected.
     */
    private void setContentForTab(int previousTabIndex, int tabIndex) {
        TabViewContainer oldContainer = (previousTabIndex >= 0) ? mTabViewContainers[previousTabIndex] : null;
        if (oldContainer != null) {
            oldContainer.performUnSelected();
            oldContainer.performPause();
            oldContainer.performStop();
            mTabContainerGroup.removeAllViews();
        }
        TabViewContainer tabViewContainer = mTabViewContainers[tabIndex];
        if (tabViewContainer == null) {
            // TAB_SCENE and any other index without its own case fall to the default branch and
            // get a SettingTabContainer.
            switch (tabIndex) {
                case TAB_DEVICE:
                    tabViewContainer = new DeviceTabContainer(this, mMenuContainer);
                    break;
                case TAB_ROOM:
                    tabViewContainer = new RoomTabContainer(this, mMenuContainer);
                    break;
                case TAB_IR:
                    if (!IrdnaManager.supportMzIr(this)) {
                        // Without IR support the method returns after the old page is detached,
                        // adding no content.
                        return;
                    }
                    tabViewContainer = new IrTabContainer(this, mMenuContainer);
                    break;
                case TAB_SETTING:
                default:
                    tabViewContainer = new SettingTabContainer(this, mMenuContainer);
                    break;
            }
            // Runs once per tab; later selections reuse the cached container without calling
            // performCreate again.
            tabViewContainer.performCreate(MainActivity.this, mTabContainerGroup);
        }
        // Settings and IR pages get a translucent status bar; the other tabs do not.
        setTranslucentStatusBar(mMainRoot, TAB_SETTING == tabIndex || TAB_IR == tabIndex);

        View content = tabViewContainer.getView();
        mTabContainerGroup.addView(content);
        mTabViewContainers[tabIndex] = tabViewContainer;
        // Replays the activity state: a page selected while the activity is stopped stays created,
        // and onStart later starts it through getCurrentTab.
        if (mIsStarted) tabViewContainer.performStart();
        if (mIsResumed) tabViewContainer.performResume();
        tabViewContainer.performSelected();
    }

    /**
     * The callback has Kotlin shape, so the lambda returns Unit.INSTANCE after opening url in a
     * browser.
     */
    private void showNewAppDialog(String url) {
        NewAppDialog.show(this,()-> {
            LogUtil.i(TAG, "下载体验新版APP..");
            MarketUtils.getInstance().jumpBrowser(this, url);
            return Unit.INSTANCE;
        });
    }

    /**
     * Sends the answer with the saved token on the IO scheduler and handles the reply on the main
     * thread; success and failure are only logged.
     */
    private void uploadAuthResult(boolean isAuth) {
        NetRequest.uploadAuthResult(FlymeAccountManager.getSavedToken(), isAuth)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((activity, result) -> {
                    LogUtil.i(TAG, "uploadAuthResult: " + (result != null && result.success));
                }), e -> LogUtil.e(TAG, "uploadAuthResult error", e));
    }

    /**
     * Logs in directly when consent exists and basic mode is off. Otherwise it first shows the
     * policy dialog, unless one is already showing, logs in only if the user allows, and treats a
     * refusal like a login cancel.
     */
    protected void login(Activity activity) {
        if (!PolicyHelper.isBasicMode() && PolicyHelper.isCtaAllowed()) {
            realLogin(activity);
            return;
        }

        // cta
        if (!(mPolicyDialog != null && mPolicyDialog.isShowing())) {
            dismissPolicyDialog();
            mPolicyDialog = PolicyHelper.showPolicyDialog(activity, mLivedRef.createOneshotAction1((activity1, isAllow) -> {
                if (isAllow) {
                    realLogin(activity);
                } else {
                    onAuthRefused();
                }
            }));
        }
    }

    /**
     * Forwarded only to the shown tab; cached pages that are not selected never receive results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!mCreated) {
            return;
        }

        TabViewContainer selectedTabContainer = getCurrentTab();
        if (selectedTabContainer != null) {
            selectedTabContainer.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back goes first to the hello page, then to the shown tab page, and the default behaviour
     * runs only if neither consumes it.
     */
    @Override
    public void onBackPressed() {
        if (mHelloFragment != null && mHelloFragment.onBackPressed()) {
            return;
        }
        if (!mCreated) {
            super.onBackPressed();
            return;
        }

        TabViewContainer selectedTabContainer = (mSelectedTabIndex >= 0)
                ? mTabViewContainers[mSelectedTabIndex] : null;
        if (selectedTabContainer != null) {
            boolean intercept = selectedTabContainer.onBackPressed();
            if (intercept) {
                Log.i(TAG, "onBackPressed handled by: " + selectedTabContainer);
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * First launch, as decided by the "has_started" flag, shows HelloFragment and defers doCreate
     * to onHelloResult; otherwise doCreate runs here and a window-insets listener is installed.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.i(TAG, "onCreate");
        LogUtil.i(TAG, "phone info: manufacturer= " + Build.MANUFACTURER + ", model= " + Build.MODEL);
        // finish only schedules closing, so the rest of onCreate still runs for a duplicate
        // launcher instance.
        avoidLauncherAgain();
        setContentView(R.layout.activity_main_wrap);

        mMainRoot = findViewById(R.id.main_root);
        setActionBarVisible(false);
        initEvent();
        // Sent on every creation, before the first-run check.
        sendStartBroadcast();

        if (SAVE_STATE) {
            removedOldSavedFragment(savedInstanceState);
        }
        boolean hasStarted = SharedUtil.getBoolean("has_started", false);
        if (!hasStarted) {
            Log.i(TAG, "Start HelloFragment for the first time");
            mHelloFragment = new HelloFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_root, mHelloFragment).commit();
        } else {
            doCreate();
            getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                // Padding is recomputed only when a different insets object arrives, and uses the
                // settings layout when TAB_SETTING is shown.
                if (insets != mWindowInsets) {
                    mWindowInsets = insets;
                    boolean tagSetting = mSelectedTabIndex == TAB_SETTING;
                    setMainContainerPadding(mMainRoot, insets, tagSetting);
                }
                return insets;
            });
        }
    }

    /**
     * Receives the policy dialog's answer from doCreate; a refusal also settles any pending auth
     * request as refused, while consent runs SmartHomeApp.initAfterCta and an update check.
     */
    public void onCtaResult(boolean permissionAllow) {
        Log.i(TAG, "onCtaResult: " + permissionAllow);
        if (!permissionAllow) {
            onAuthRefused();
            return;
        }
        SmartHomeApp.initAfterCta();
        checkVersionUpdate();
    }

    /**
     * Dialogs are dismissed before super so neither outlives the window; tab pages and the
     * receiver exist only after doCreate, hence the mCreated guard.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        dismissPolicyDialog();
        dismissAuthDialog();
        super.onDestroy();

        if (!mCreated) {
            return;
        }

        // Every cached page is destroyed, including ones not on screen, since unselected pages
        // were only stopped.
        for (TabViewContainer container : mTabViewContainers) {
            if (container != null) {
                container.performDestroy();
            }
        }

        RemoteUriImageView.clearBitmapCache();

        if (mLoginReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReceiver);
        }
    }

    /**
     * Called when the first-run page finishes; it removes that page and builds the real UI, and
     * commitAllowingStateLoss lets the removal go through even after state was saved.
     */
    public void onHelloResult() {
        Log.i(TAG, "onHelloResult");
        if (isDestroyed()) {
            Log.d(TAG, "activity destroy!");
            return;
        }

        HelloFragment helloFragment = mHelloFragment;
        mHelloFragment = null;
        if (helloFragment != null) {
            Log.i(TAG, "Remove HelloFragment");
            getSupportFragmentManager().beginTransaction().remove(helloFragment).commitAllowingStateLoss();
        }
        // Skips the build when doCreate already ran, which would otherwise only log an error.
        if (!mCreated) {
            doCreate();
        }
    }

    /**
     * An EXIT_FLAG extra closes the activity; otherwise the data uri's host picks the IR handler
     * or the tab switch, and other hosts are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LogUtil.i(TAG, "onNewIntent");
        if (intent == null) {
            return;
        }
        boolean isExitApp = intent.getBooleanExtra(EXIT_FLAG, false);
        if (isExitApp) {
            LogUtil.i(TAG, "exit app");
            finish();
            return;
        }

        if (intent.getData() == null) {
            return;
        }
        Uri data = intent.getData();
        if (data != null) {
            String host = data.getHost();
            if (IR_HOST.equals(host)) {
                onIrIntentParse(data);
            } else if (TAB_HOST.equals(host)) {
                onSwitchDeviceTabHost(data);
            }
        }
    }

    /**
     * The flag is updated before the mCreated guard, so a page created later starts in the right
     * state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
        if (!mCreated) {
            return;
        }
        TabViewContainer currentTab = getCurrentTab();
        if (currentTab != null) {
            currentTab.performPause();
        }
    }

    /**
     * Same ordering as onPause: the flag changes even before doCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        if (!mCreated) {
            return;
        }
        TabViewContainer currentTab = getCurrentTab();
        if (currentTab != null) {
            currentTab.performResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState");
        // With SAVE_STATE false the method returns before calling super, so nothing is written
        // into the bundle.
        if (!SAVE_STATE) {
            return;
        }

        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        // Fragments reported by each cached page are split by type because platform and androidx
        // fragments need different managers.
        ArrayList<Fragment> oldFragments = new ArrayList<>();
        ArrayList<androidx.fragment.app.Fragment> oldFragmentxs = new ArrayList<>();
        for (TabViewContainer container : mTabViewContainers) {
            if (container != null) {
                ArrayList<Object> fragments = container.onGetSavedFragments();
                if (fragments != null && fragments.size() > 0) {
                    for (Object fragment : fragments) {
                        if (fragment instanceof androidx.fragment.app.Fragment) {
                            oldFragmentxs.add((androidx.fragment.app.Fragment) fragment);
                        } else if (fragment instanceof Fragment) {
                            oldFragments.add((Fragment) fragment);
                        }
                    }
                }
            }
        }

        // HelloFragment goes into the androidx list so it can be removed after a restore.
        if (mHelloFragment != null) {
            oldFragmentxs.add(mHelloFragment);
        }

        if (oldFragments.size() > 0) {
            ArrayList<String> oldFragmentTags = new ArrayList<>();
            Fragment fragment;
            FragmentManager fragmentManager = getFragmentManager();
            for (Object o : oldFragments) {
                fragment = (Fragment) o;
                // Tag is the class name, '@' and hashCode, e.g. Foo@12345; removedOldSavedFragment
                // reads these tags back from the saved list.
                String tag = fragment.getClass().getName() + '@' + fragment.hashCode();
                fragmentManager.putFragment(savedInstanceState, tag, fragment);
                oldFragmentTags.add(tag);
            }
            savedInstanceState.putStringArrayList("sm_saved_fragment_list", oldFragmentTags);
        }

        if (oldFragmentxs.size() > 0) {
            ArrayList<String> oldFragmentxTags = new ArrayList<>();
            androidx.fragment.app.Fragment fragmentx;
            androidx.fragment.app.FragmentManager fragmentManagerx = getSupportFragmentManager();
            for (Object o : oldFragmentxs) {
                fragmentx = (androidx.fragment.app.Fragment) o;
                String tag = fragmentx.getClass().getName() + '@' + fragmentx.hashCode();
                fragmentManagerx.putFragment(savedInstanceState, tag, fragmentx);
                oldFragmentxTags.add(tag);
            }
            savedInstanceState.putStringArrayList("sm_saved_fragmentx_list", oldFragmentxTags);
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        // The flag is set before the mCreated guard, matching onStop, so tab pages created later
        // start correctly.
        mIsStarted = true;
        if (!mCreated) {
            return;
        }
        TabViewContainer currentTab = getCurrentTab();
        if (currentTab != null) {
            currentTab.performStart();
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        mIsStarted = false;
        if (!mCreated) {
            return;
        }
        TabViewContainer currentTab = getCurrentTab();
        if (currentTab != null) {
            currentTab.performStop();
        }
    }

    /**
     * Calls made before doCreate has found the red point view are ignored.
     */
    public void onUpdateStRedPointView(boolean isShow) {
        if (ivRedPoint == null) return;
        ivRedPoint.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
}
