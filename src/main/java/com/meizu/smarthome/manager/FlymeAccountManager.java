package com.meizu.smarthome.manager;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.meizu.oauth.sdk.MzTokenEx;
import com.meizu.smarthome.bean.AccountInfo;
import com.meizu.smarthome.bean.GetTokenBean;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.bean.UserInfoBean;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.SysAuthHelper;
import com.meizu.smarthome.util.WorkerScheduler;

import rx.functions.Action1;
import rx.functions.Action2;

/**
 * Sign-in with the system (Flyme) account: asks the system account for an authorization code,
 * trades it at the app server for the app's tokens and keeps them through {@link AccountStore}.
 * Without a signed-in system account nothing is granted, so the app stays logged out.
 */
@SuppressLint("LogNotTimber")
public class FlymeAccountManager {
    private static final String TAG = "SM_FlymeAccountManager";

    public static final Gson GSON = new Gson();

    static final String SYSTEM_ACCOUNT_TYPE = "com.meizu.account";
    private static final String CLIENT_ID = "smarthome";
    private static final String REDIRECT_URL = "https://api-home.example/oauth/callback";
    private static final String SCOPE = "uc_basic_info";
    private static final String KEY_FLYME_UID = "flyme_uid";

    /** The app's access token, or null when logged out. */
    public static String getSavedToken() {
        String token = AccountStore.INSTANCE.getAccessToken();
        return TextUtils.isEmpty(token) ? null : token;
    }

    public static String getRefreshToken() {
        return AccountStore.INSTANCE.getRefreshToken();
    }

    /** The app server's id of the user; "" when logged out. */
    public static String getBizId() {
        return AccountStore.INSTANCE.getBizId();
    }

    /** The system account's open id of the user, or null when it is not known. */
    public static String getUid() {
        return KvUtil.decodeString(KEY_FLYME_UID);
    }

    public static UserInfoBean getSavedUserInfo() {
        return AccountStore.INSTANCE.getUserInfo();
    }

    /**
     * Signs in through the system account. callback gets the new access token, or null when the
     * sign-in did not happen (no system account, refused, network or server error).
     */
    public static void login(Activity activity, Action1<String> callback) {
        if (activity == null) {
            deliver(callback, null);
            return;
        }
        if (!SysAuthHelper.supportAutoLogin(activity)) {
            LogUtil.w(TAG, "login: system account sign-in not available");
            deliver(callback, null);
            return;
        }
        try {
            MzTokenEx.INSTANCE.requestCodeAuth(activity, CLIENT_ID, REDIRECT_URL, SCOPE, false,
                    (success, code, msg) -> {
                        if (!success || TextUtils.isEmpty(code)) {
                            LogUtil.w(TAG, "login: no auth code, " + msg);
                            broadcast(activity, "com.meizu.smarthome.action.ON_LOGIN_CANCEL");
                            deliver(callback, null);
                        } else {
                            loginByCode(activity.getApplicationContext(), code, callback);
                        }
                        return kotlin.Unit.INSTANCE;
                    });
        } catch (Exception e) {
            LogUtil.e(TAG, "login error", e);
            deliver(callback, null);
        }
    }

    private static void loginByCode(Context context, String code, Action1<String> callback) {
        NetRequest.getTokenByCode(code)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(response -> {
                            GetTokenBean bean = response == null ? null : response.typedValue;
                    if (bean == null || TextUtils.isEmpty(bean.accessToken)) {
                        LogUtil.w(TAG, "loginByCode failed: " + response);
                        broadcast(context, "com.meizu.smarthome.action.ON_LOGIN_FAILED");
                        deliver(callback, null);
                        return;
                    }
                    KvUtil.encode(KEY_FLYME_UID, bean.open_id);
                    AccountStore.INSTANCE.doLogin(context, nonNull(bean.refreshToken), bean.accessToken,
                            bean.bizId == null ? "" : bean.bizId, true);
                    deliver(callback, bean.accessToken);
                    fetchUserInfo(context, bean.accessToken, null);
                }, throwable -> {
                            LogUtil.e(TAG, "loginByCode error", throwable);
                    broadcast(context, "com.meizu.smarthome.action.ON_LOGIN_FAILED");
                    deliver(callback, null);
                });
    }

    /**
     * Keeps the session fresh on app start and page returns: a logged-in session gets new tokens
     * (and is logged out when the server rejects them, or when the system account it came from is
     * gone); a logged-out one signs in silently when a system account is present.
     */
    public static void autoLoginOrLogout(Context context) {
        if (context == null) {
            return;
        }
        String refreshToken = getRefreshToken();
        if (getSavedToken() != null && !TextUtils.isEmpty(refreshToken)) {
            if (AccountStore.INSTANCE.isFlymeLogin() && !hasSystemAccount(context)) {
                LogUtil.i(TAG, "autoLoginOrLogout: system account gone, logout");
                doLogout(context, false);
                return;
            }
            final Context appContext = context.getApplicationContext();
            NetRequest.getTokenByRefreshToken(refreshToken)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(response -> onRefreshResult(appContext, response),
                            throwable -> LogUtil.w(TAG, "refresh token error: " + throwable));
        } else if (context instanceof Activity && hasSystemAccount(context)) {
            login((Activity) context, token -> LogUtil.i(TAG, "auto login result: " + (token != null)));
        }
    }

    private static void onRefreshResult(Context context, SmartHomeResponse<GetTokenBean> response) {
        GetTokenBean bean = response == null ? null : response.typedValue;
        if (bean != null && !TextUtils.isEmpty(bean.accessToken)) {
            AccountStore.INSTANCE.doTokenRefresh(context, nonNull(bean.refreshToken), bean.accessToken);
            return;
        }
        int code = response == null ? -1 : response.code;
        LogUtil.w(TAG, "refresh token failed, code=" + code);
        if (code == ServerErrorCode.ERR_REFRESH_TOKEN_INVALID
                || code == ServerErrorCode.ERR_REFRESH_TOKEN_INVALID_BY_FLYME) {
            doLogout(context, false);
        }
    }

    /**
     * Makes sure the smart-home service knows the user before a device is paired: reads the
     * account from the server and keeps its ids. callback gets (uid, null) or (null, error).
     */
    public static void authOnSmartHomeService(Context context, String token, Action2<String, Throwable> callback) {
        NetRequest.getAccountInfo(token)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(response -> {
                    AccountInfo info = response == null ? null : response.typedValue;
                    if (info == null || TextUtils.isEmpty(info.getBizId())) {
                        callback.call(null, new IllegalStateException("auth failed: " + response));
                        return;
                    }
                    AccountStore.INSTANCE.saveBizId(info.getBizId());
                    String uid = getUid();
                    if (TextUtils.isEmpty(uid)) {
                        uid = info.getBizId();
                        KvUtil.encode(KEY_FLYME_UID, uid);
                    }
                    callback.call(uid, null);
                }, throwable -> {
                    LogUtil.e(TAG, "authOnSmartHomeService error", throwable);
                    callback.call(null, throwable);
                });
    }

    /**
     * Reads the user's info from the server and stores it. callback (may be null) gets the new
     * info, or the stored one when the request fails.
     */
    public static void fetchUserInfo(Context context, String token, Action1<UserInfoBean> callback) {
        NetRequest.getAccountInfo(token)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(response -> {
                    AccountInfo info = response == null ? null : response.typedValue;
                    UserInfoBean userInfo = getSavedUserInfo();
                    if (info != null) {
                        userInfo = new UserInfoBean(info.getPhone(), info.getFlymeUserName(),
                                info.getBizId(), info.getUseWelnonexDays());
                        AccountStore.INSTANCE.saveUserInfo(userInfo);
                    }
                    deliver(callback, userInfo);
                }, throwable -> {
                    LogUtil.w(TAG, "fetchUserInfo error: " + throwable);
                    deliver(callback, getSavedUserInfo());
                });
    }

    /**
     * Logs out of the app (tokens and user data are cleared and ON_LOGOUT is broadcast).
     *
     * @param byUser true when the user asked for it, false when the session ended by itself
     */
    public static void doLogout(Context context, boolean byUser) {
        LogUtil.i(TAG, "doLogout, byUser=" + byUser);
        KvUtil.encode(KEY_FLYME_UID, (String) null);
        AccountStore.INSTANCE.doLogout(context.getApplicationContext());
    }

    /** The system account was removed from the phone: a session that came from it ends. */
    public static void onFlymeSystemAccountRemoved(Context context, String accountType, String accountName) {
        if (!SYSTEM_ACCOUNT_TYPE.equals(accountType)) {
            return;
        }
        if (getSavedToken() != null && AccountStore.INSTANCE.isFlymeLogin()) {
            LogUtil.i(TAG, "system account removed, logout");
            doLogout(context, false);
        }
    }

    public static void jumpAccountCenterActivity(Activity activity) {
        jumpAccountCenterActivity(activity, false);
    }

    /**
     * Opens the system's account page for the system account type, where the user signs in or
     * manages the account.
     *
     * @param newTask open it in its own task (e.g. from a link inside a policy text)
     */
    public static void jumpAccountCenterActivity(Activity activity, boolean newTask) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT)
                .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{SYSTEM_ACCOUNT_TYPE});
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ActivityJumpUtils.startActivitySafely(activity, intent);
    }

    private static boolean hasSystemAccount(Context context) {
        try {
            return AccountManager.get(context).getAccountsByType(SYSTEM_ACCOUNT_TYPE).length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    /** Tells the app's pages (LocalBroadcastManager) that a Flyme sign-in was cancelled or failed. */
    private static void broadcast(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    private static <T> void deliver(Action1<T> callback, T value) {
        if (callback != null) {
            callback.call(value);
        }
    }
}
