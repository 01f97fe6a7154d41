// Stand-in for the Flyme OAuth SDK (sdk.meizu.auth), a vendor library that no registry serves: the
// callback of an auth-code request.
package sdk.meizu.auth.callback;

import sdk.meizu.auth.OAuthError;

public abstract class CodeCallback {

    public abstract void onGetCode(String code);

    public abstract void onError(OAuthError error);
}
