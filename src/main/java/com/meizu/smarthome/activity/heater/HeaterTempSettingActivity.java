/*
 * Lets the user set a heater's target temperature between 30 and 45 °C with a seek bar and save
 * it. The starting value comes from the intent, clamped to that range, and mCurHotTemp then holds
 * the latest choice. tempToProgress and progressToTemp keep the bar position and the label in
 * step. Save sends mCurHotTemp through HeaterDeviceManager.setHeaterHotTemp behind a spinner,
 * finishing on success and showing an error tip otherwise.
 */
package com.meizu.smarthome.activity.heater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.manager.HeaterDeviceManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.ToastUtils;

@SuppressLint("SetTextI18n")
public class HeaterTempSettingActivity extends BaseActivity {

    private static final String TAG = "SM_HeaterTempSettingActivity";

    private final static String KEY_DEVICE_ID = "device_id";
    private final static String KEY_DEFAULT_HOT_TEMP = "default_temp";//默认制热温度
    /**
     * The bar runs 0..16, but 0 is not allowed, so only progress 1..16 is used, mapping one step
     * per degree onto 30..45 °C.
     */
    private final static int PROGRESS_MAX = 16;
    private final static int PROGRESS_MIN = 1;
    private final static int TEMP_MIN = 30;
    private final static int TEMP_MAX = 45;
    private final static int TEMP_DEFAULT = 37;
    private final LivedRef<HeaterTempSettingActivity> mLivedRef = new LivedRef<>(this);
    private KProgressHUD mLoadingDialog;
    private TextView mTvTemp;
    private SeekBar mSeekBar;
    private String mDeviceId;
    private int mCurHotTemp;

    public static Intent makeIntent(Context context, String deviceId, int defaultTemp) {
        return new Intent(context, HeaterTempSettingActivity.class)
                .putExtra(KEY_DEVICE_ID, deviceId)
                .putExtra(KEY_DEFAULT_HOT_TEMP, defaultTemp);
    }

    /**
     * For example 37 °C gives 37 - 30 + 1 = 8.
     */
    private int tempToProgress(int temp) {
        return temp - TEMP_MIN + PROGRESS_MIN;
    }

    /**
     * Inverse of tempToProgress, for example progress 16 gives 45 °C.
     */
    private int progressToTemp(int progress) {
        return progress + TEMP_MIN - PROGRESS_MIN;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceId = getIntent() != null ? getIntent().getStringExtra(KEY_DEVICE_ID) : null;
        // Clamps the extra into range, for example 50 becomes 45, 20 becomes 30, and a missing
        // extra or intent gives 37.
        mCurHotTemp = Math.max(TEMP_MIN, Math.min(TEMP_MAX, getIntent() != null ? getIntent().getIntExtra(KEY_DEFAULT_HOT_TEMP, TEMP_DEFAULT) : TEMP_DEFAULT));
        setActionBar(getString(R.string.txt_temperature_setting));
        setContentView(R.layout.activity_heater_temp_setting);

        mTvTemp = (TextView) findViewById(R.id.tv_temp_value);
        mSeekBar = findViewById(R.id.seekbar);

        mTvTemp.setText(mCurHotTemp + "°C");

        mSeekBar.setMax(PROGRESS_MAX);
        mSeekBar.setProgress(tempToProgress(mCurHotTemp));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Dragging to 0 snaps back to 1, so the temperature never drops below 30 °C.
                    if (progress < PROGRESS_MIN) {
                        progress = PROGRESS_MIN;
                        seekBar.setProgress(PROGRESS_MIN);
                    }
                    int temp_value = progressToTemp(progress);
                    mTvTemp.setText(temp_value + "°C");
                    // Only user drags change the saved value; programmatic setProgress calls
                    // report fromUser false and are skipped.
                    mCurHotTemp = temp_value;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Sends whatever mCurHotTemp holds at tap time, so an untouched bar saves the clamped
        // intent value.
        findViewById(R.id.btn_save).setOnClickListener(v -> saveHotTemp(mCurHotTemp));

    }

    private void saveHotTemp(int newHotTemp) {
        // Start time is captured so the callback can log how long the device took to answer.
        long start = SystemClock.elapsedRealtime();
        showLoadingDialog();
        HeaterDeviceManager.setHeaterHotTemp(TAG, mDeviceId, newHotTemp,
                mLivedRef.createOneshotAction1((activity, retCode) -> {
                    dismissLoadingDialog();
                    LogUtil.i("RepeatTaskQueue", "task cost: " + (SystemClock.elapsedRealtime() - start) + " ms");
                    if (retCode != 0) {
                        ToastUtils.showErrorTip(this, retCode);
                    } else {
                        finish();
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        super.onDestroy();
    }

    private void showLoadingDialog() {
        dismissLoadingDialog();
        mLoadingDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

}
