// Stand-in for the Flyme account SDK (com.meizu.account.oauth.MzAuthenticator), a vendor library that
// no registry serves. Sign-in is not rebuilt: no account is signed in on this host, so a user-info
// request always ends in onError; no user info is ever made up.
package com.meizu.account.oauth;

import android.content.Context;

public class MzAuthenticator {

    /** Receives the user info (the server's JSON text) or the reason there is none. */
    public interface UserInfoListener {
        void onUserInfo(String userInfoJson);

        void onError(String error);
    }

    private final Context mContext;
    private final String mScope;

    public MzAuthenticator(Context context, String scope) {
        mContext = context;
        mScope = scope;
    }

    public void getUserInfo(String token, UserInfoListener listener) {
        if (listener != null) {
            listener.onError(token == null || token.isEmpty() ? "no account signed in" : "no account service");
        }
    }
}
