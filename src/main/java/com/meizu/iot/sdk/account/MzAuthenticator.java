/*
 * Wraps AccountManager.getAuthToken for the first device account with the basic scope, in two
 * forms. The blocking form waits on the future for a set number of seconds and turns each outcome
 * into a token or an AuthTokenException. The async form returns a cached token at once when it
 * can; otherwise it posts MSG_TIME_OUT and starts the request. TokenResultCallback turns the
 * result into a handler message, and handleMessage on the main thread updates FlymeTokenCache and
 * calls IAuthListener. If the timeout fires first, a new thread retries with a blocking,
 * invalidating fetch and reports through the same messages.
 */
package com.meizu.iot.sdk.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.meizu.iot.sdk.MLog;
import com.meizu.iot.sdk.SDKContext;
import com.meizu.iot.sdk.ThreadUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 獲取 Authentication Token 的流程:
 * 1,开始获取之前，会对超时时间进行设定，当超出这个时间都没有获取到Token时，以阻塞方式重新获取
 * 2, 当获取到Token时 可以根据invalid标志位判断,是否是重新获取.
 */
public class MzAuthenticator implements Handler.Callback {

    private static final String TAG = "MzAuthenticator";


    /*授权失败error code*/
    public static final int ERROR_CODE_OTHER = 500;
    public static final String ERROR_MSG_OTHER = "other error";


    /*Handler 消息*/
    private static final int MSG_GET_TOKEN_SUCCESS = 1;
    private static final int MSG_GET_TOKEN_FAIL = 2;
    private static final int MSG_LOGIN_REQUEST = 3;
    private static final int MSG_LOGIN_CANCEL = 4;
    private static final int MSG_TIME_OUT = 9;

    /**
     * The request code that handleActivityResult answers to.
     */
    public static final int REQUEST_CODE_GET_AUTH = 12345;

    /**
     * In seconds. getAuthToken(boolean) waits this long before the timeout retry starts.
     */
    public static final int TIME_OUT_LONG_GET_TOKEN = 15;
    public static final int TIME_OUT_GET_TOKEN = 5;/*5S*/
    private static final String KEY_INVALIDATE_TOKEN = "invalidateToken";
    private static final String BASIC_SCOPE = "basic";

    private static Account sUnknownAccount = new Account("unknown", AccountUtils.ACCOUNT_TYPE);

    private Account mAccount;
    private Handler mHandler;
    private AccountManager mAccountManager;
    /**
     * When null, handleMessage drops every message.
     */
    IAuthListener mAuthListener;
    /**
     * Set by release. Once true, handleMessage, handleActivityResult and TokenResultCallback stop
     * delivering results.
     */
    private boolean mDestroyed = false;


    private static String getTokenScope() {
        return BASIC_SCOPE;
    }



    public MzAuthenticator() {
        init();
    }

    /**
     * Keeps the real account after the first successful lookup. For example, with no account at
     * first this returns sUnknownAccount, and a call after sign-in picks up the real account.
     */
    private Account getAccount() {
        if (mAccount == null || (mAccount == sUnknownAccount)) {
            mAccount = AccountUtils.getMzAccount(SDKContext.getContext());
            if (mAccount == null) {
                mAccount = sUnknownAccount;
            }
        }
        return mAccount;
    }


    /**
     * The handler uses the main looper, so listener calls happen there whichever thread posts.
     */
    private void init() {
        mHandler = new Handler(Looper.getMainLooper(), this);
        mAccountManager = AccountManager.get(SDKContext.getContext());

    }


    /**
     * 获取token(阻塞方式)
     *
     * @throws AuthTokenException 当返回值为ERROR_CODE_CANCEL 时 表示用户拒绝授权，不需要在提示用户登录
     */
    public String blockingGetAuthToken() throws AuthTokenException {
        return blockingGetAuthToken(false);
    }

    public void getAuthToken() {
        getAuthToken(false);
    }

    /**
     * Returns true when the request code is REQUEST_CODE_GET_AUTH and the object is not released.
     * RESULT_OK restarts the async fetch without invalidating, which may answer from the cache,
     * and any other result code reports cancellation.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_GET_AUTH) {
            if (mDestroyed) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK) {
                getAuthToken();
            } else {
                mHandler.sendEmptyMessage(MSG_LOGIN_CANCEL);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false here also skips the timeout retry and leaves the cache untouched.
        if (mDestroyed || mAuthListener == null) {
            return false;
        }
        // Every delivered message first clears the current token, so only a success message leaves
        // one cached. Failure, login, cancel and timeout messages end with no current token, while
        // the persisted old token remains.
        FlymeTokenCache.getInstance().setToken(null);
        switch (msg.what) {
            case MSG_GET_TOKEN_SUCCESS:
                FlymeTokenCache.getInstance().setToken((String) msg.obj);
                mAuthListener.onGetTokenSuccess((String) msg.obj);
                break;
            case MSG_GET_TOKEN_FAIL:
                mAuthListener.onGetTokenFail((Integer) msg.obj);
                break;
            case MSG_LOGIN_REQUEST:
                mAuthListener.onLoginRequest((Intent) msg.obj);
                break;
            case MSG_LOGIN_CANCEL:
                mAuthListener.onLoginCancel();
                break;
            // Reached only when no callback result removed this message in time. The retry
            // invalidates the token and waits TIME_OUT_GET_TOKEN (5) seconds.
            case MSG_TIME_OUT:
                MLog.d(TAG, new String[]{"GET_TOKEN_TIME_OUT"});
                /*超时后进行阻塞重试.*/
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Message msg;
                        try {
                            msg = mHandler.obtainMessage(MSG_GET_TOKEN_SUCCESS, blockingGetAuthToken(true, TIME_OUT_GET_TOKEN));
                        } catch (AuthTokenException e) {
                            e.printStackTrace();
                            // Any AuthTokenException, including cancellation, is reported as
                            // ERROR_CODE_LOGIN_REQUEST.
                            msg = mHandler.obtainMessage(MSG_GET_TOKEN_FAIL, AuthTokenException.ERROR_CODE_LOGIN_REQUEST);
                        }

                        // Sent directly, so this result does not go through TokenResultCallback's
                        // timeout check.
                        msg.sendToTarget();
                    }
                }).start();
                break;
        }

        return true;
    }


    /*销毁时应该调用此方法*/
    public void release() {
        mDestroyed = true;
        mAuthListener = null;
    }


    /**
     * 获取token (阻塞方式)
     *
     * @param forceInvalid 是否强制更新
     * @throws AuthTokenException 当返回值为ERROR_CODE_CANCEL 时 表示用户拒绝授权，不需要在提示用户登录
     */
    public String blockingGetAuthToken(boolean forceInvalid) throws AuthTokenException {
        // Waits up to 100 seconds for the account service.
        return blockingGetAuthToken(forceInvalid, 100);
    }

    /**
     * 获取令牌，并带有最大获取超时时间(秒) {@see TIME_OUT_LONG_GET_TOKEN}
     * 调用完成时会通过内部的接口进行回调.
     */
    public void getAuthToken(boolean invalidateToken) {
        // Uses TIME_OUT_LONG_GET_TOKEN (15 seconds) before the timeout retry starts.
        getAuthToken(invalidateToken, TIME_OUT_LONG_GET_TOKEN);
    }

    /**
     * Blocks the calling thread. Cancellation becomes ERROR_CODE_CANCEL and an I/O or
     * authenticator failure becomes ERROR_CODE_FAIL. A returned intent becomes a login-request
     * exception, and a missing or empty token becomes ERROR_CODE_INVALID_TOKEN.
     */
    private String blockingGetAuthToken(boolean invalidateToken, int timeOutTime) throws AuthTokenException {
        ThreadUtils.forceOnSubThread();
        Bundle options = new Bundle();
        // The invalidate flag is added only when true, so a plain fetch sends an empty options
        // bundle.
        if (invalidateToken) {
            options.putBoolean(KEY_INVALIDATE_TOKEN, invalidateToken);
        }

        // With a null activity, AccountManager returns any login intent in the bundle instead of
        // starting it.
        AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(getAccount(),
                getTokenScope(), options, null, null, null);
        String strToken = "";
        Bundle bundle = null;
        try {
            bundle = future.getResult(timeOutTime, TimeUnit.SECONDS);
        } catch (OperationCanceledException e) {
            throw new AuthTokenException(AuthTokenException.ERROR_CODE_CANCEL, "Authentication canceled.");
        } catch (IOException e) {
            throw new AuthTokenException(AuthTokenException.ERROR_CODE_FAIL, e.getMessage());
        } catch (AuthenticatorException e) {
            throw new AuthTokenException(AuthTokenException.ERROR_CODE_FAIL, e.getMessage());
        }

        // A null bundle, or a bundle with neither key, leaves strToken empty and falls through to
        // the invalid-token exception below.
        if (bundle != null) {
            if (bundle.containsKey("authtoken")) {
                strToken = bundle.getString("authtoken");
            } else if (bundle.containsKey("intent")) {
                Intent intent = (Intent) bundle.getParcelable("intent");
                if (intent != null) {
                    throw new AuthTokenException(intent);
                } else {
                    throw new AuthTokenException(AuthTokenException.ERROR_CODE_LOGIN_REQUEST,
                            "Need account login.");
                }
            }
        }

        if (TextUtils.isEmpty(strToken)) {
            throw new AuthTokenException(AuthTokenException.ERROR_CODE_INVALID_TOKEN, "Empty auth token.");
        }

        MLog.dev(TAG, new String[]{"blockingGetAuthToken(" + invalidateToken + ")"});
        return strToken;
    }


    /**
     * 请求授权,调用后直接返回，回调通过 IAuthListener {@link IAuthListener}方式返回.
     */
    public void getAuthToken(boolean invalidateToken, int timeOutSeconds) {

        MLog.d(TAG, new String[]{"getAuthToken(" + invalidateToken + ")"});
        Bundle options = new Bundle();
        if (invalidateToken) {
            options.putBoolean(KEY_INVALIDATE_TOKEN, invalidateToken);
        } else if (FlymeTokenCache.getInstance().hasToken()) {
            Message msg = mHandler.obtainMessage(MSG_GET_TOKEN_SUCCESS, FlymeTokenCache.getInstance().getToken());
            msg.sendToTarget();
            return;
        }

        // The callback is the timeout message's obj, which lets it find and remove its own
        // MSG_TIME_OUT later.
        TokenResultCallback callback = new TokenResultCallback();
        // Posted before the request starts, so a result always finds it pending unless the timeout
        // has fired. For example, 15 seconds becomes a 15000 ms delay.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIME_OUT, callback), timeOutSeconds * 1000);
        // new Handler(...) binds to the calling thread's looper, so this path must run on a thread
        // that has one.
        mAccountManager.getAuthToken(getAccount(), getTokenScope(), options, null,
                callback,
                new Handler(new MessageLogCallback()));
    }



    /**
     * With the no-argument constructor, mAuthListener stays null and handleMessage drops async
     * results.
     */
    public MzAuthenticator(@NonNull IAuthListener authenticatorListener) {
        init();
        mAuthListener = authenticatorListener;
    }

    /*account manager 回调*/
    private class TokenResultCallback implements AccountManagerCallback<Bundle> {

        /**
         * Maps the future's outcome to one message. Exceptions and a null result become
         * ERROR_CODE_INVALID_TOKEN and a token becomes success. An intent becomes a login request,
         * an errorCode entry passes that code through, and anything else becomes ERROR_CODE_FAIL.
         */
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // A released authenticator drops the result and leaves its timeout pending, which
            // handleMessage then ignores.
            if (mDestroyed) {
                return;
            }

            Bundle result = null;
            Message msg = null;
            try {
                result = future.getResult();
            } catch (OperationCanceledException e) {
                msg = mHandler.obtainMessage(MSG_GET_TOKEN_FAIL, AuthTokenException.ERROR_CODE_INVALID_TOKEN);
            } catch (IOException e) {
                msg = mHandler.obtainMessage(MSG_GET_TOKEN_FAIL, AuthTokenException.ERROR_CODE_INVALID_TOKEN);
            } catch (AuthenticatorException e) {
                msg = mHandler.obtainMessage(MSG_GET_TOKEN_FAIL, AuthTokenException.ERROR_CODE_INVALID_TOKEN);
            }

            if (result != null) {
                if (result.containsKey("authtoken")) {
                    String strToken = result.getString("authtoken");
                    msg = mHandler.obtainMessage(MSG_GET_TOKEN_SUCCESS, strToken);
                } else if (result.containsKey("intent")) {
                    Intent intent = (Intent) result.getParcelable("intent");
                    if (intent != null) {
                        msg = mHandler.obtainMessage(MSG_LOGIN_REQUEST, intent);
                    } else {
                        msg = mHandler.obtainMessage(MSG_GET_TOKEN_FAIL, AuthTokenException.ERROR_CODE_LOGIN_REQUEST);
                    }
                } else if (result.containsKey("errorCode")) {
                    int errorCode = result.getInt("errorCode");
                    msg = mHandler.obtainMessage(MSG_GET_TOKEN_FAIL, errorCode);
                } else {
                    msg = mHandler.obtainMessage(MSG_GET_TOKEN_FAIL, AuthTokenException.ERROR_CODE_FAIL);
                }
            } else if (result == null && msg == null) {
                msg = mHandler.obtainMessage(MSG_GET_TOKEN_FAIL, AuthTokenException.ERROR_CODE_INVALID_TOKEN);
            }

            // Any result cancels the pending timeout, so the blocking retry does not also start.
            // A result arriving after the timeout already fired is dropped.
            if (msg != null) {
                /*移除超时情况*/
                if (!mHandler.hasMessages(MSG_TIME_OUT, this)) {
                    return;
                }
                mHandler.removeMessages(MSG_TIME_OUT, this);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Logs each message that reaches its handler's handleMessage and returns false, so normal
     * handling continues.
     */
    private class MessageLogCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(android.os.Message msg) {
            MLog.i(TAG, "handleMessage() called with: msg = [" + msg + "]");
            return false;
        }
    }
}
