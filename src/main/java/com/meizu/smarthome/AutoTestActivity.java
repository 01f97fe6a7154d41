/*
 * Debug screen that repeatedly sends random commands to one device and shows the outcomes. After 1
 * second, and then every 10 seconds on the main scheduler, it runs the next of four tests in turn:
 * brightness, color temperature, gear with temperature, and switch. Each test logs success or
 * failure with the values sent into a rolling buffer, which is redrawn as the newest 20 lines. The
 * timer subscription is released in onDestroy.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.util.RemoveRangeArrayList;
import com.meizu.smarthome.util.WorkerScheduler;

import flyme.support.v7.app.ActionBar;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import rx.Observable;
import rx.Subscription;

@SuppressLint("SetTextI18n")
public class AutoTestActivity extends BaseActivity {
    private static final String TAG = "SM_AutoTestActivity";
    private static final String KEY_DEVICE_ID = "device_id";

    private TextView mTextView;
    private Subscription mAutoTestSub;
    private String mDeviceId;

    /**
     * Result lines in arrival order. showText trims it to the newest 20.
     */
    private RemoveRangeArrayList<String> mTexts = new RemoveRangeArrayList<>();

    public static Intent makeIntent(Context context, String deviceId) {
        Intent i = new Intent(context, AutoTestActivity.class);
        i.putExtra(KEY_DEVICE_ID, deviceId);
        return i;
    }

    private void showText() {
        // Drops the oldest entries; for example, 23 entries lead to removeRange(0, 3), leaving the
        // last 20.
        if (mTexts.size() > 20) {
            mTexts.removeRange(0, mTexts.size() - 20);
        }
        // The capacity is only an initial size hint for 20 lines of text.
        StringBuilder stringBuilder = new StringBuilder(1080);
        for (String str : mTexts) {
            stringBuilder.append(str);
            stringBuilder.append("\n");
        }
        mTextView.setText(stringBuilder.toString());
    }

    private void testBrightness() {
        Random random = new Random();
        // nextInt(101) yields 0 to 100 inclusive.
        int value = random.nextInt(101);
        // A result code of 0 counts as success. The callback appends a line and redraws the text.
        LightDeviceManager.setBrightness(TAG, mDeviceId, value, false, e -> {
            boolean succeeded = e == 0;
            mTexts.add("设置亮度: " + (succeeded ? "成功" : "失败") + ": " + value);
            showText();
        });
    }

    private void testSetGear() {
        Random random = new Random();
        // Gear is one of the light's GEAR_COUNT gears (0 to 2) and temperature is 0 to 100, both inclusive.
        int value = random.nextInt(DeviceStatus.GEAR_COUNT);
        // Also 0 to 100 inclusive.
        int temp = random.nextInt(101);
        DeviceManager.setDeviceGearAndTemperature(TAG, mDeviceId, value, temp,
                true, e -> {
                    boolean succeeded = e == 0;
                    mTexts.add("设置温档: " + (succeeded ? "成功" : "失败") + ": 档:" + value + ", 温:" + temp);
                    showText();
                });
    }

    private void testSwitch() {
        Random random = new Random();
        // Random on or off, so consecutive runs may send the same state.
        boolean on = random.nextBoolean();
        DeviceManager.setDeviceSwitchStatus(TAG, mDeviceId, on, e -> {
            boolean succeeded = e == 0;
            mTexts.add("设置开关: " + (succeeded ? "成功" : "失败") + ": " + on);
            showText();
        });
    }

    private void testTemperature() {
        Random random = new Random();
        int value = random.nextInt(101);
        DeviceManager.setDeviceTemperature(TAG, mDeviceId, value, 0, e -> {
            boolean succeeded = e == 0;
            mTexts.add("设置色温: " + (succeeded ? "成功" : "失败") + ": " + value);
            showText();
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_test);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.auto_test);
        }

        // Falls back to an empty Intent so the extra lookup cannot fail on a null intent;
        // mDeviceId is then null.
        Intent intent = getIntent() != null ? getIntent() : new Intent();
        mDeviceId = intent.getStringExtra(KEY_DEVICE_ID);

        View contentView = findViewById(R.id.root);
        mTextView = contentView.findViewById(R.id.text);
        mTextView.setText("开始测试...");

        AtomicLong number = new AtomicLong();
        // Order here sets the test rotation.
        Runnable[] runnables = new Runnable[] {
                this::testBrightness,
                this::testTemperature,
                this::testSetGear,
                this::testSwitch
        };
        // The first tick comes after 1000 ms, then one every 10000 ms, all delivered on
        // WorkerScheduler.AndroidMain.GET.
        mAutoTestSub = Observable.interval(1000, 10000, TimeUnit.MILLISECONDS,
                WorkerScheduler.AndroidMain.GET)
                .subscribe((l) -> {
                    // The tick counter modulo 4 picks the test: ticks 0, 1, 2 and 3 run
                    // brightness, temperature, gear and switch, and tick 4 starts again with
                    // brightness.
                    runnables[(int) (number.getAndIncrement() % runnables.length)].run();
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks once the screen is gone.
        if (mAutoTestSub != null) {
            mAutoTestSub.unsubscribe();
            mAutoTestSub = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up button behaves like back. Any other item is left unhandled.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
