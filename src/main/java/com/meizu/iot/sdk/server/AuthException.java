/*
 * Checked exception for an HTTP 401 reply, which performAuthRequest catches to refresh the token
 * and retry once.
 */
package com.meizu.iot.sdk.server;

import androidx.annotation.Keep;

@Keep
public class AuthException extends Exception {
    public static final int RESPONSE_CODE = 401;

    public AuthException() {}

    public AuthException(String msg) {
        super(msg);
    }
}
