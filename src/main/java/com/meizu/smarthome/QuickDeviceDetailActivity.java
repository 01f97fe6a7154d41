/*
 * Opens the device control screen for one device through an ACTION_VIEW deep link aimed at this
 * class. After the parent's onCreate, it fetches the device info by mDeviceId. If the info is
 * found, it sets the IoT name and sets the recents task label to the device name.
 */
package com.meizu.smarthome;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.meizu.smarthome.activity.DeviceControlActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.LivedRef;

public class QuickDeviceDetailActivity extends DeviceControlActivity {

    private final LivedRef<QuickDeviceDetailActivity> mLiveRef = new LivedRef<>(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mDeviceId is inherited from DeviceControlActivity and read after super.onCreate returns.
        DeviceManager.getDeviceInfo(mDeviceId, mLiveRef.createOneshotAction1((activity, deviceInfo) -> {
            if (deviceInfo != null) {
                setIotName(deviceInfo.iotName);
                setTaskDescription(new ActivityManager.TaskDescription(deviceInfo.deviceName));
            }
        }));
    }

    @Override
    protected void onDestroy() {
        mLiveRef.clear();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    public static Intent makeIntent(Context context, String deviceId, DeviceModel deviceModel) {
        // The query carries the model value and the device id. setComponent sends the intent only
        // to this activity even though it uses ACTION_VIEW.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(
                "mzsmarthome://quick_device_detail/controlDevice"
                        + "?deviceModel=" + deviceModel.getValue()
                        + "&deviceId=" + deviceId))
                .setComponent(new ComponentName(context, QuickDeviceDetailActivity.class));
    }
}
