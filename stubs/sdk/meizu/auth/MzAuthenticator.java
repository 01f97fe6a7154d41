// Stand-in for the Flyme OAuth SDK (sdk.meizu.auth.MzAuthenticator), a vendor library that no registry
// serves. Sign-in is not rebuilt: there is no account service on this host, so every request ends, on
// the main thread, with a "cancel" error; no code or token is ever granted.
package sdk.meizu.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import sdk.meizu.auth.callback.CodeCallback;
import sdk.meizu.auth.callback.ImplictCallback;

public class MzAuthenticator {

    private static final String CANCEL = "cancel";

    private final String mClientId;
    private final String mRedirectUrl;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MzAuthenticator(String clientId, String redirectUrl) {
        mClientId = clientId;
        mRedirectUrl = redirectUrl;
    }

    public void requestCodeAuth(Activity activity, String scope, CodeCallback callback) {
        mHandler.post(() -> callback.onError(new OAuthError(CANCEL, "no account service for " + mClientId)));
    }

    public void requestImplictAuth(Activity activity, String scope, ImplictCallback callback) {
        mHandler.post(() -> callback.onError(new OAuthError(CANCEL, "no account service for " + mClientId)));
    }

    /** Drops the answers not yet delivered. */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
