package com.meizu.smarthome.util;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;

/**
 * Whether the system offers its account sign-in (an authenticator for the system account type),
 * so the app can sign in through it instead of a web login.
 */
public class SysAuthHelper {
    private static final String SYSTEM_ACCOUNT_TYPE = "com.meizu.account";

    public static boolean supportAutoLogin(Context context) {
        if (context == null) {
            return false;
        }
        try {
            for (AuthenticatorDescription desc : AccountManager.get(context).getAuthenticatorTypes()) {
                if (SYSTEM_ACCOUNT_TYPE.equals(desc.type)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
