/*
 * Holds the screen for setting an outlet's timed on/off rules. It closes at once when no device id
 * is passed, and otherwise sets up the action bar. `makeIntent` builds the launch intent with the
 * same extra key that `onCreate` reads.
 */
package com.meizu.smarthome.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.smarthome.R;

import flyme.support.v7.app.ActionBar;

@SuppressLint("LogNotTimber")
public class OutletTimeSettingActivity extends BaseActivity {

    private final static String TAG = "SM_OutletTimeSettingActivity";

    private String mDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_time_setting);
        // Assigns `mDeviceId` inside the check. A missing intent or an empty id finishes the
        // activity, and the return skips the action bar setup.
        if(getIntent() == null || TextUtils.isEmpty(mDeviceId = getIntent().getStringExtra("device_id"))){
            Log.d(TAG,"intent or deviceId is null!");
            finish();
            return;
        }
        initActionBar();
    }

    private void initActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        // The action bar can be absent, so it is only set up when it exists.
        if(supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.txt_timing_open_or_close);
        }
    }

    /**
     * Callers start this screen with the returned intent; the `device_id` key must match the one
     * `onCreate` reads.
     */
    public static Intent makeIntent(Context context, String deviceId) {
        return new Intent(context, OutletTimeSettingActivity.class)
                .putExtra("device_id", deviceId);
    }
}
