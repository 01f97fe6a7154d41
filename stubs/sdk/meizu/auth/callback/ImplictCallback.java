// Stand-in for the Flyme OAuth SDK (sdk.meizu.auth), a vendor library that no registry serves: the
// callback of an implicit (token) auth request.
package sdk.meizu.auth.callback;

import sdk.meizu.auth.OAuthError;
import sdk.meizu.auth.OAuthToken;

public abstract class ImplictCallback {

    public abstract void onGetCode(String code);

    public abstract void onGetToken(OAuthToken token);

    public abstract void onError(OAuthError error);
}
