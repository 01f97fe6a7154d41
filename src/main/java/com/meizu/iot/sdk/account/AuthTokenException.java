/*
 * Checked exception that carries one of the ERROR_CODE_* values and, in the login case, the Intent
 * the caller must start before a token can be issued.
 */
package com.meizu.iot.sdk.account;

import android.content.Intent;

public class AuthTokenException extends Exception {
    public static final int ERROR_CODE_UNKNOWN = 0;
    public static final int ERROR_CODE_FAIL = 1;
    public static final int ERROR_CODE_CANCEL = 2;
    public static final int ERROR_CODE_LOGIN_REQUEST = 3;
    public static final int ERROR_CODE_INVALID_TOKEN = 4;


    /**
     * Stays ERROR_CODE_UNKNOWN (0) when the no-argument constructor is used.
     */
    private int mErrorCode;
    private Intent mLoginIntent;

    public AuthTokenException() {
    }

    public AuthTokenException(int errorCode, String errorMsg) {
        super(errorMsg);
        mErrorCode = errorCode;
    }


    /**
     * Sets ERROR_CODE_LOGIN_REQUEST, so callers can check the code first and then take the Intent
     * from getLoginIntent.
     */
    public AuthTokenException(Intent loginIntent) {
        super("Intent need to be handled.");
        mErrorCode = ERROR_CODE_LOGIN_REQUEST;
        mLoginIntent = loginIntent;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public Intent getLoginIntent() {
        return mLoginIntent;
    }

    @Override
    public String toString() {
        return "AuthException{" +
                "mErrorCode=" + mErrorCode +
                ", mErrorMsg=" + getMessage() +
                '}';
    }
}
