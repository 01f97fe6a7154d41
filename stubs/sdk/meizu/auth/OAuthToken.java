// Stand-in for the Flyme OAuth SDK (sdk.meizu.auth), a vendor library that no registry serves: an access
// token handed to an implicit-auth callback.
package sdk.meizu.auth;

public class OAuthToken {

    private final String mAccessToken;

    public OAuthToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
