/*
 * Reacts to the system account-removed broadcast by reading the removed account's type and name
 * from the intent extras, logging them, and passing them with the context to
 * FlymeAccountManager.onFlymeSystemAccountRemoved.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.util.LogUtil;

@SuppressLint("LogNotTimber")
public class FlymeAccountReceiver extends BroadcastReceiver {

    private static final String TAG = "SM_FlymeAccountReceiver";

    @Override public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which fails the equals check below, so nothing is
        // done.
        String action = intent != null?intent.getAction(): null;
        if ("android.accounts.action.ACCOUNT_REMOVED".equals(action)) {
            String accountType = intent.getStringExtra("accountType");
            String accountName = intent.getStringExtra("authAccount");
            LogUtil.i(TAG, "onReceive: ACTION_ACCOUNT_REMOVED. accountType=" + accountType + ", accountName=" + accountName);
            FlymeAccountManager.onFlymeSystemAccountRemoved(context, accountType, accountName);
        }
    }
}
