// Stand-in for com.meizu.oauth.sdk.IMzAuth of the account OAuth SDK (partly present in the tree): the
// authorisation entry that MzAuthImpl implements and MzTokenEx drives.
package com.meizu.oauth.sdk;

import android.app.Activity;

public interface IMzAuth {

    void requestAuthCode(Activity activity, String scope, IAuthCodeCallback callback);

    void requestAuthToken(Activity activity, String scope, IAuthTokenCallback callback);

    void setForceH5Auth(boolean forceH5);

    String getSDKVersion();

    void onDestroy();
}
