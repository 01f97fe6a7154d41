/*
 * Shows a centered status text, waits 3000 ms on the WorkerScheduler.AndroidMain scheduler, then
 * returns RESULT_OK and finishes, with no setup work of its own. The result intent copies the
 * launching intent, so the scanned-device and config extras from makeIntent go back to the caller,
 * along with room_id. onDestroy cancels the timer, so leaving earlier returns the default
 * cancelled result and the callback never runs on a finished activity.
 */
package com.meizu.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.util.WorkerScheduler;

import flyme.support.v7.app.ActionBar;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

public class FakeSetupDeviceWifiActivity extends BaseActivity {

    private static final String TAG = "SM_FakeSetupDeviceWifiActivity";
    private static final String KEY_ROOM_ID = "room_id";

    public static final String KEY_CONFIG_BEAN = "device_config_bean";
    public static final String KEY_SCANNED_DEVICE = "scanned_device";

    private long mRoomId;
    private Subscription mTimerSubscription;
    private static final int REQUEST_CODE_PAIR_DEVICE = 1;

    public static Intent makeIntent(Context context, ScannedDeviceBean scannedDevice, DeviceConfigBean configBean) {
        return new Intent(context, FakeSetupDeviceWifiActivity.class)
                .putExtra(KEY_SCANNED_DEVICE, scannedDevice).putExtra(KEY_CONFIG_BEAN, configBean);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }
        Intent intent = getIntent() != null ? getIntent() : new Intent();
        // makeIntent adds no room_id, so a launch built by it reads the default 0 here and returns
        // 0.
        mRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);

        TextView textView = new TextView(this);
        textView.setText("为设备选择网络中...");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setGravity(Gravity.CENTER);
        setContentView(textView);
        // The timer emits once; its callback calls setResult before finish, so the result is in
        // place when the activity closes.
        mTimerSubscription = Observable.timer(3000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(aLong ->  {
                    setResult(RESULT_OK, new Intent(getIntent())
                            .putExtra(KEY_ROOM_ID, mRoomId));
                    finish();
                });
    }

    @Override
    protected void onDestroy() {
        if (mTimerSubscription != null) {
            // Unsubscribing stops a pending timer from calling setResult and finish after the user
            // has already left.
            mTimerSubscription.unsubscribe();
            mTimerSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

}
