// Stand-in for the Flyme OAuth SDK (sdk.meizu.auth.MzAuthenticator), a vendor library that no registry
// serves. Sign-in is not rebuilt: a code request is granted, on the main thread, with the code that the
// phone's Flyme account (an account of type com.meizu.account, which the host adds) holds as its auth
// token of type "code", and ends with a "cancel" error when the phone holds no such account or code.
// No token is granted directly.
package sdk.meizu.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import sdk.meizu.auth.callback.CodeCallback;
import sdk.meizu.auth.callback.ImplictCallback;

public class MzAuthenticator {

    private static final String CANCEL = "cancel";
    private static final String ACCOUNT_TYPE = "com.meizu.account";
    private static final String CODE = "code";

    private final String mClientId;
    private final String mRedirectUrl;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MzAuthenticator(String clientId, String redirectUrl) {
        mClientId = clientId;
        mRedirectUrl = redirectUrl;
    }

    public void requestCodeAuth(Activity activity, String scope, CodeCallback callback) {
        AccountManager manager = AccountManager.get(activity);
        Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
        String code = accounts.length == 0 ? null : manager.peekAuthToken(accounts[0], CODE);
        mHandler.post(() -> {
            if (code != null) {
                callback.onGetCode(code);
            } else {
                callback.onError(new OAuthError(CANCEL, "no Flyme account for " + mClientId));
            }
        });
    }

    public void requestImplictAuth(Activity activity, String scope, ImplictCallback callback) {
        mHandler.post(() -> callback.onError(new OAuthError(CANCEL, "no account service for " + mClientId)));
    }

    /** Drops the answers not yet delivered. */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
