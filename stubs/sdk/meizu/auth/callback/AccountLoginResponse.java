// Stand-in for the Flyme OAuth SDK (sdk.meizu.auth.callback.AccountLoginResponse), a vendor library that
// no registry serves: carries the login-result binder to the account app inside the login intent.
package sdk.meizu.auth.callback;

import android.content.Intent;
import android.os.Bundle;

import sdk.meizu.auth.IAccountLoginCallback;

public class AccountLoginResponse {

    static final String EXTRA_RESPONSE = "sdk.meizu.auth.extra.LOGIN_RESPONSE";
    private static final String KEY_BINDER = "binder";

    private final IAccountLoginCallback.Stub mCallback;

    public AccountLoginResponse(IAccountLoginCallback.Stub callback) {
        mCallback = callback;
    }

    public void fillIntent(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putBinder(KEY_BINDER, mCallback);
        intent.putExtra(EXTRA_RESPONSE, bundle);
    }
}
