package com.meizu.smarthome.activity;

import android.app.Activity;
import android.os.Bundle;

import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.util.LogUtil;

/**
 * Window-less page that starts the sign-in with the system account and closes when it is over.
 * On success AccountStore broadcasts ON_LOGIN, which the login page waits for.
 */
public class FlymeLoginActivity extends Activity {
    private static final String TAG = "SM_FlymeLoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            finish();
            return;
        }
        FlymeAccountManager.login(this, token -> {
            LogUtil.i(TAG, "login result: " + (token != null));
            finish();
        });
    }
}
