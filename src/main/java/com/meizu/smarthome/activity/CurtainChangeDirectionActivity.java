/*
 * Switches a curtain motor's direction between the values 1 and 2. The device id and current
 * direction come from the intent built by makeIntent. The OK button sends the opposite value
 * through CurtainDeviceManager; on result 0 a dialog offers the trip-setting screen, and the
 * activity finishes after either choice. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, reloads the direction from DeviceManager when the trip-setting screen
 * reports a change for this device.
 */
package com.meizu.smarthome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.manager.CurtainDeviceManager;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.ToastUtils;

import flyme.support.v7.app.ActionBar;

public class CurtainChangeDirectionActivity extends BaseActivity {
    private static final String TAG = "SM_CurtainChangeDirectionActivity";

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DIRECTION = "direction";

    /**
     * Asynchronous results below are delivered through one-shot actions created from this ref, not
     * through lambdas that hold the activity directly.
     */
    private final LivedRef<CurtainChangeDirectionActivity> mLivedRef= new LivedRef<>(this);

    private String mDeviceId;

    /**
     * Read from the intent with a default of 1, and later replaced by the device's reported
     * direction.
     */
    private int mDirection;

    private BroadcastReceiver mDeviceStatusReceiver;

    public static Intent makeIntent(Context context, String deviceId, int direction) {
        return new Intent(context, CurtainChangeDirectionActivity.class)
                .putExtra(KEY_DEVICE_ID, deviceId).putExtra(KEY_DIRECTION, direction);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout. activity_curtain_change_direction);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.txt_curtain_change_direction));
        }

        // A missing intent or an empty device id finishes the activity before the button and
        // receiver are set up, which is why onDestroy checks the receiver for null.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        mDeviceId = getIntent().getStringExtra(KEY_DEVICE_ID);
        mDirection = getIntent().getIntExtra(KEY_DIRECTION, 1);
        if (TextUtils.isEmpty(mDeviceId)) {
            finish();
            return;
        }

        findViewById(R.id.btn_ok).setOnClickListener(this::onClick);

        initDeviceStatusChangeListener();
    }

    private void initDeviceStatusChangeListener() {
        // Expects the extras "opt_from" (a sender tag) and "device_id_array"; either can be null.
        mDeviceStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String optFrom = intent.getStringExtra("opt_from");
                String[] deviceIds = intent.getStringArrayExtra("device_id_array");
                onDeviceStatusChanged(optFrom, deviceIds);
            }
        };
        LocalBroadcastManager.getInstance(SmartHomeApp.getApp()).registerReceiver(mDeviceStatusReceiver,
                new IntentFilter("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED"));
    }

    private void loadAndShow() {
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((unused, deviceInfo) -> onDeviceInfoLoaded(deviceInfo)));
    }

    /**
     * Only mDirection changes; nothing on screen is redrawn. It returns quietly when the info is
     * missing or its status is not a CurtainDeviceStatus.
     */
    private void onDeviceInfoLoaded(@Nullable DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        DeviceStatus status = deviceInfo.status;
        if (status == null || !(status instanceof CurtainDeviceStatus)) {
            return;
        }
        CurtainDeviceStatus deviceStatus = (CurtainDeviceStatus) deviceInfo.status;
        mDirection = deviceStatus.direction;
    }

    /**
     * Reacts only to broadcasts tagged by the trip-setting screen, and only to the first id in the
     * array. For example ["a","b"] with mDeviceId "b" is ignored, and an empty array does nothing.
     */
    private void onDeviceStatusChanged(String optFrom, String[] deviceIds) {
        if (!TextUtils.equals(optFrom, "SM_CurtainTripSettingActivity")) {
            return;
        }
        if (deviceIds == null) {
            return;
        }
        if (deviceIds.length > 0 && TextUtils.equals(deviceIds[0], mDeviceId)) {
            loadAndShow();
        }
    }

    private void onClick(View v) {
        // Any value other than 1 maps to 1: 1 gives 2, while 2 or 0 give 1.
        int optDirection = mDirection == 1 ? 2 : 1;
        CurtainDeviceManager.setDeviceDirection(TAG, mDeviceId, optDirection,
                mLivedRef.createOneshotAction1((unused, code) -> onSampleResult(code)));
    }

    /**
     * 0 means success; any other code is shown as an error tip.
     */
    private void onSampleResult(Integer code) {
        if (code == 0) {
            showTripSettingDialog();
        } else {
            ToastUtils.showErrorTip(this, code);
        }
    }

    /**
     * The positive choice starts the trip-setting screen for the same device before finishing; the
     * negative choice only finishes.
     */
    private void showTripSettingDialog() {
        ConfirmDialog.show(this,
                getString(R.string.txt_change_direction_success),
                getString(R.string.txt_direction_success_tips),
                getString(R.string.txt_setting),
                getString(R.string.txt_ignore), b -> {
                    if (b) {
                        Intent intent = CurtainTripSettingActivity.makeIntent(CurtainChangeDirectionActivity.this, mDeviceId);
                        ActivityJumpUtils.startActivitySafely(mLivedRef.get(), intent);
                        finish();
                    } else {
                        finish();
                    }
                });
    }
    /**
     * The up arrow behaves like Back; other items return false.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * The receiver exists only if onCreate got past its early exits.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mDeviceStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeviceStatusReceiver);
        }
    }
}
