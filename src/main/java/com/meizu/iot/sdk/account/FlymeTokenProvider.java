/*
 * ITokenProvider backed by a new MzAuthenticator per instance. Both methods call
 * ThreadUtils.forceOnSubThread and then block on the account service for up to 100 seconds.
 */
package com.meizu.iot.sdk.account;

import android.content.Context;

import com.meizu.iot.sdk.ThreadUtils;

public class FlymeTokenProvider implements ITokenProvider {

    private Context mContext;
    private MzAuthenticator mzAuthenticator;


    /**
     * The Context form also keeps the application context, and it needs a non-null context.
     */
    public FlymeTokenProvider(Context context) {
        this();
        mContext = context.getApplicationContext();
    }

    public FlymeTokenProvider() {
        mzAuthenticator = new MzAuthenticator();
    }

    @Override
    public String getToken(boolean force) throws AuthTokenException {
        ThreadUtils.forceOnSubThread();
        return mzAuthenticator.blockingGetAuthToken(force);
    }

    /**
     * Returns null instead of throwing. The flag is passed through as the invalidate request.
     */
    @Override
    public String getTokenWithoutException(boolean invalid) {
        ThreadUtils.forceOnSubThread();
        try {
            return mzAuthenticator.blockingGetAuthToken(invalid);
        } catch (AuthTokenException e) {
            e.printStackTrace();
        }

        return null;
    }
}
