// Stand-in for the Flyme OAuth SDK (sdk.meizu.auth), a vendor library that no registry serves: an error
// reported to an auth callback.
package sdk.meizu.auth;

public class OAuthError {

    private final String mError;
    private final String mDescription;

    public OAuthError(String error, String description) {
        mError = error;
        mDescription = description;
    }

    @Override
    public String toString() {
        return "OAuthError{error=" + mError + ", description=" + mDescription + "}";
    }
}
