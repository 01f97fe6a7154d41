/*
 * Process-wide singleton that tracks the signed-in device account and its profile fields. onCreate
 * binds the AccountManager once, reads the uid (the first account name of the type), creates the
 * OAuth authenticator and registers an accounts-updated listener. After that, a known uid leads
 * straight to requestUserInfo, while syncAccountInfo first fetches a token off the main thread and
 * requests user info only if a token comes back. notifyUserInfoChange passes RequestedUserInfo to
 * every listener registered through addListener. When the account disappears, the cached profile
 * and the shared token are cleared.
 */
package com.meizu.iot.sdk.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.meizu.iot.sdk.MLog;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;

public class FlymeEnviroment implements Handler.Callback {


    public static final int ACTIVITY_REQUEST_CODE_AUTH = 1;
    private static final String TAG = "FlymeEnviroment";
    private static final FlymeEnviroment INSTANCE = new FlymeEnviroment();
    private static final int MSG_INPUT_PWD = 1;
    static final String FLYME_ACCOUNT_TYPE = "com.meizu.account";
    private Handler mHandler;
    private AccountManager mAccountManager;
    /**
     * Limits getFlymeUidFromAccountManager to one log line until the next accounts update resets
     * it.
     */
    private boolean mAccountLogged;
    /**
     * Cached uid. getFlymeUid refills it lazily while it is empty.
     */
    private String mFlymeUid = null;
    String mFlymeNickName = null;
    String mFlymePhoneNumber = null;
    String mFlymeAccount = null;
    String mFlymeUserIcon = null;
    private com.meizu.account.oauth.MzAuthenticator mAuthenticator = null;

    private FlymeEnviroment() {

    }


    /**
     * Returns "" before onCreate has set the manager, and null when no account of the type exists
     * or the reflective lookup fails. Otherwise it returns the first account's name, which serves
     * as the uid.
     */
    private String getFlymeUidFromAccountManager() {
        if (mAccountManager == null) {
            return "";
        }
        Account[] accounts = null;
        try {
            Method method = mAccountManager.getClass().getMethod("getAccountsByType", String.class);
            accounts = (Account[]) method.invoke(mAccountManager, FLYME_ACCOUNT_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (accounts == null || accounts.length == 0) {
            if (!mAccountLogged) {
                logv("getFlymeUidFromAccountManager() don't fould account with type:" + FLYME_ACCOUNT_TYPE);
                mAccountLogged = true;
            }
            return null;
        }
        // Logs only when the name differs from the cached uid and nothing has been logged since
        // the last reset.
        if (!TextUtils.equals(mFlymeUid, accounts[0].name) && !mAccountLogged) {
            log("getFlymeUidFromAccountManager() " + accounts[0].name);
            mAccountLogged = true;
        }
        return accounts[0].name;
    }

    private Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper(), this);
        }
        return mHandler;
    }

    public static FlymeEnviroment getInstance() {
        return INSTANCE;
    }

    /**
     * Logged in means an account name or phone number is known. A uid alone does not count.
     */
    public static boolean isLogined() {
        return !TextUtils.isEmpty(getInstance().getFlymeAccountName());
    }

    final void log(String msg) {
        MLog.d(TAG, new String[]{msg});
    }

    final void logv(String msg) {
        if (MLog.DEV) {
            MLog.d(TAG, new String[]{msg});
        }

    }

    /**
     * The token fetch is handed to CompletableFuture's default pool because the token provider
     * blocks. It needs mAuthenticator from onCreate. The result goes to UserInfoCallback rather
     * than the future, so the future only carries errors, which are printed. A failed fetch passes
     * a null token on.
     */
    private void requestUserInfo() {
        logv("requestUserInfo()...");
        CompletableFuture.supplyAsync(() -> {
                    logv("getUserInfo()...");
                    mAuthenticator.getUserInfo(
                            new FlymeTokenProvider().getTokenWithoutException(false), new UserInfoCallback(FlymeEnviroment.this));
                    return null;
                }
        ).exceptionally(
                e -> {
                    e.printStackTrace();
                    return null;
                }
        ).whenComplete(
                (res, ex) -> {
                    if (ex != null) {
                        ex.printStackTrace();
                    }
                }
        );

    }

    public interface OnUserInfoChangeListener {
        void onUserInfoChange(RequestedUserInfo requestedUserInfo);
    }

    public static class RequestedUserInfo {
        @Keep
        public String nickname;
        @Keep
        public String phone;
        @Keep
        public String flyme;
        @Keep
        public String icon;

        @Override
        public String toString() {
            return "RequestedUserInfo{" +
                    "nickname='" + nickname + '\'' +
                    ", phone='" + phone + '\'' +
                    ", flyme='" + flyme + '\'' +
                    ", icon='" + icon + '\'' +
                    '}';
        }
    }

    private HashSet<OnUserInfoChangeListener> mUserInfoChangeListeners = new HashSet<>();

    RequestedUserInfo mUserInfo;

    /**
     * A listener added after user info has arrived is called at once with the last mUserInfo. The
     * set ignores a listener that is added twice.
     */
    public void addListener(OnUserInfoChangeListener listener) {
        if (listener != null) {
            mUserInfoChangeListeners.add(listener);
            if (mUserInfo != null) {
                listener.onUserInfoChange(mUserInfo);
            }
        }
    }

    /**
     * Prefers the account name, then the phone number, else "". For example, a null account with a
     * phone set returns the phone.
     */
    public String getFlymeAccountName() {
        if (!TextUtils.isEmpty(mFlymeAccount)) {
            return mFlymeAccount;
        } else if (!TextUtils.isEmpty(mFlymePhoneNumber)) {
            return mFlymePhoneNumber;
        } else {
            return "";
        }
    }

    /**
     * Falls back to the uid and stores it, so the stored value stays until setFlymeUName is called
     * or an account removal clears it.
     */
    public String getFlymeNickName() {
        if (TextUtils.isEmpty(mFlymeNickName)) {
            mFlymeNickName = mFlymeUid;
        }
        return mFlymeNickName;
    }

    public String getFlymePhoneNumber() {
        return mFlymePhoneNumber;
    }

    public String getFlymeUIcon() {
        return mFlymeUserIcon;
    }

    /**
     * Repeats the AccountManager lookup on each call while the cached uid is null or empty.
     */
    public String getFlymeUid() {
        if (TextUtils.isEmpty(mFlymeUid)) {
            mFlymeUid = getFlymeUidFromAccountManager();
        }
        return mFlymeUid;
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case MSG_INPUT_PWD:
                break;
        }
        return true;
    }

    public void notifyUserInfoChange(RequestedUserInfo requestedUserInfo) {
        // Iterates the live HashSet, so a listener must not add or remove listeners from inside
        // its callback.
        for (OnUserInfoChangeListener listener : mUserInfoChangeListeners) {
            listener.onUserInfoChange(requestedUserInfo);
        }
    }


    /**
     * Only the first call with a non-null context sets up the manager, authenticator and listener.
     * Later calls go straight to refreshing user info or the token.
     */
    public void onCreate(Context context) {
        if (context != null && mAccountManager == null) {
            mAccountManager = AccountManager.get(context.getApplicationContext());
            // Must follow the assignment above, because the lookup returns "" while
            // mAccountManager is null.
            mFlymeUid = getFlymeUidFromAccountManager();
            mAuthenticator = new com.meizu.account.oauth.MzAuthenticator(context.getApplicationContext(), "basic");
            // new Handler() binds to the calling thread's looper, so onCreate must run on a thread
            // that has one. Passing true delivers the current accounts to the listener
            // immediately.
            mAccountManager.addOnAccountsUpdatedListener(mAccountsUpdateListener, new android.os.Handler(), true);
        }
        MLog.d(TAG, new String[]{"onCreate() " + mFlymeUid});
        if (!TextUtils.isEmpty(mFlymeUid)) {
            requestUserInfo();
        } else {
            syncAccountInfo();
        }
    }

    private OnAccountsUpdateListener mAccountsUpdateListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            // Resetting the flag lets the lookup log the new state once.
            mAccountLogged = false;
            String uid = getFlymeUidFromAccountManager();
            log("onAccountsUpdated, newUid: " + uid);
            if (!TextUtils.equals(mFlymeUid, uid)) {
                log("onAccountsUpdated, uid is not same.");
                if (TextUtils.isEmpty(uid)) {
                }
                mFlymeUid = uid;
            }

            // With no account, every cached profile field and the shared current token are
            // cleared, then a token fetch is tried. Otherwise user info is requested for the
            // current account.
            if (TextUtils.isEmpty(uid)) {
                mFlymeAccount = null;
                mFlymePhoneNumber = null;
                mFlymeNickName = null;
                mFlymeUserIcon = null;
                FlymeTokenCache.getInstance().setToken(null);
                syncAccountInfo();
            } else {
                requestUserInfo();
            }
        }
    };

    public void removeListener(OnUserInfoChangeListener listener) {
        if (listener != null) {
            mUserInfoChangeListeners.remove(listener);
        }

    }

    public void setFlymeUName(String name) {
        // A null name falls back to the current uid.
        mFlymeNickName = name == null ? mFlymeUid : name;
    }

    public void setFlymeUid(String uid) {
        mFlymeUid = uid;
    }

    /**
     * Both stages run off the calling thread. User info is requested only for a non-empty token,
     * and a null token from a failed fetch just logs false.
     */
    public void syncAccountInfo() {
        CompletableFuture.supplyAsync(
                () -> new FlymeTokenProvider().getTokenWithoutException(false)
        ).whenCompleteAsync((s, throwable) -> {
            MLog.d(TAG, new String[]{"getToken: " + !TextUtils.isEmpty(s)});
            if (!TextUtils.isEmpty(s)) {
                requestUserInfo();
            }
        });
    }
}
