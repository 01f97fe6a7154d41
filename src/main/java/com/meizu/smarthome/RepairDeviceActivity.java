/*
 * Re-pairs an existing device by running its setup guide and then the manual scan flow. onCreate
 * checks the launch extras, loads the device info, resolves its DeviceConfigBean and starts
 * DeviceGuideActivity for a result. An OK result with a config opens ManualScanActivity with the
 * stored room, the target IoT device id and the "device_repair" source. Most failures finish the
 * activity, but a null config in the guide result only logs.
 */
package com.meizu.smarthome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.biz.scan.activity.DeviceGuideActivity;
import com.meizu.smarthome.biz.scan.activity.ManualScanActivity;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;

public class RepairDeviceActivity extends BaseActivity {

    private static final String TAG = "SM_RepairDeviceActivity";

    /**
     * Passed to ManualScanActivity as its source tag.
     */
    public static final String FROM_SOURCE = "device_repair";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_TYPE = "device_type";
    private static final String KEY_DEVICE_IOT_ID = "device_iot_id";
    private static final String KEY_DEVICE_ROOM_ID = "device_room_id";

    private final LivedRef<RepairDeviceActivity> mLiveRef = new LivedRef<>(this);

    /**
     * Kept from onCreate until the guide returns, because jumpToManualScan needs them after the
     * round trip.
     */
    private long mRoomId;
    private String mToIotDeviceId;

    public static Intent makeIntent(Context context, String deviceId, String deviceType, long roomId, String toDeviceId) {
        return new Intent(context, RepairDeviceActivity.class)
                .putExtra(KEY_DEVICE_ID, deviceId)
                .putExtra(KEY_DEVICE_TYPE, deviceType)
                .putExtra(KEY_DEVICE_ROOM_ID, roomId)
                .putExtra(KEY_DEVICE_IOT_ID, toDeviceId);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent() != null ? getIntent() : new Intent();
        String deviceId = intent.getStringExtra(KEY_DEVICE_ID);
        String deviceType = intent.getStringExtra(KEY_DEVICE_TYPE);
        long roomId = intent.getLongExtra(KEY_DEVICE_ROOM_ID, 0);
        String toDeviceId = intent.getStringExtra(KEY_DEVICE_IOT_ID);
        // All four extras are required, and a room id of 0, the default when the extra is absent,
        // also counts as missing.
        if (deviceId == null || deviceType == null || roomId <= 0 || toDeviceId == null) {
            finish();
            return;
        }
        mRoomId = roomId;
        mToIotDeviceId = toDeviceId;

        DeviceManager.getDeviceInfo(deviceId, mLiveRef.createOneshotAction1((activity, deviceInfo) -> {
            try {
                // Any exception thrown while resolving the config or starting the guide is logged
                // and ends the activity.
                DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                if (configBean == null) {
                    finish();
                    return;
                }
                startActivityForResult(DeviceGuideActivity.makeIntent(this, configBean), REQUEST_CODE_PAIR_GUIDE);
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
                finish();
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLiveRef.clear();
    }

    /**
     * Identifies the guide result in onActivityResult; other request codes go only to super.
     */
    private static final int REQUEST_CODE_PAIR_GUIDE = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        LogUtil.i(TAG, "onActivityResult. requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_CODE_PAIR_GUIDE == requestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The guide returns the config to scan with under this key.
                DeviceConfigBean config = data.getParcelableExtra("device_config_bean");
                jumpToManualScan(config);
            } else {
                finish();
            }
        }
    }

    private void jumpToManualScan(DeviceConfigBean config) {
        // Unlike the other failure paths, a null config only logs and leaves this activity open.
        if (config == null) {
            LogUtil.w(TAG, "jumpToManualScan config == null!");
            return;
        }
        LogUtil.i(TAG, "jumpToManualScan");
        ActivityJumpUtils.startActivitySafely(this,
                ManualScanActivity.makeIntent(this, mRoomId, FROM_SOURCE, config, null, mToIotDeviceId));
        // Finishing right after the launch keeps this activity out of the back stack, so Back from
        // the scan skips it.
        finish();
    }

}
