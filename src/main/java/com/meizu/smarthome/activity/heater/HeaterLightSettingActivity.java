/*
 * Shows and changes a heater's built-in light: brightness on a vertical seek bar and a text label,
 * and one of three colour-temperature gears whose values can be edited in a dialog. onCreate reads
 * the device id, builds the views, then loads device info to fill the user-data fields. Each user
 * change updates the fields and UI at once, then queues a device command. A failed command
 * restores the last confirmed value (mAppliedBrightness or mAppliedTemperatureIndex) and shows an
 * error toast. Device callbacks are wrapped through mLivedRef, which onDestroy clears.
 */
package com.meizu.smarthome.activity.heater;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.dialog.DeviceColorTemperatureDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.HeaterDeviceManager;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.report.DeviceControlAction;
import com.meizu.smarthome.report.Reporter;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.RepeatTaskQueue;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.view.seekbar.AppVerticalSeekBar;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 取暖器一体机灯光设置页面
 */
public class HeaterLightSettingActivity extends BaseActivity {
    private static final String TAG = "SM_HeaterLightSettingActivity";

    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Picks the gear whose temperature is nearest the device temperature and uses lastGearIndex on
     * a tie. For gears {3000, 4000, 5000} and temperature 4500, the diffs are 1500, 500 and 500,
     * so the tie [1, 2] falls back to lastGearIndex clamped to 0..2. For 3100 the result is 0. An
     * empty gear array gives min(0, -1) = -1.
     */
    private int calculateTemperatureIndex(DeviceStatus deviceStatus) {
        if (deviceStatus == null) {
            LogUtil.w(TAG, "can not calculate temperature when device status is null.");
            return -1;
        }
        final int temperature = deviceStatus.temperature;
        final int[] gears = deviceStatus.temperatureGears;
        ArrayList<Integer> indexes = new ArrayList<>();
        // Starting at Integer.MAX_VALUE makes the first gear always become a candidate.
        int diff = Integer.MAX_VALUE;
        for (int i = 0; i < gears.length; i++) {
            int gear = gears[i];
            int tDiff = Math.abs(gear - temperature);
            if (tDiff < diff) {
                indexes.clear();
                indexes.add(i);
                diff = tDiff;
            } else if (tDiff == diff) {
                indexes.add(i);
            }
        }
        int index;
        // 当前档位，不唯一，取缓存值
        if (indexes.size() == 1) {
            // 唯一
            index = indexes.get(0);
        } else if (indexes.size() > 1) {
            // 不唯一
            index = deviceStatus.lastGearIndex;
        } else {
            // 迷之输入
            index = 0;
        }
        // Clamps because lastGearIndex is not checked against the gear array length.
        index = Math.max(index, 0);
        return Math.min(index, gears.length - 1);
    }

    private TextView mTvState;
    private ViewGroup mTempLayout;
    /**
     * Indexes 0..2 match views d1..d3, the onTempClick indexes and the three progress drawables
     * chosen in showCurrentTemperatureIndex.
     */
    private View mTemperatureViews[] = new View[3];
    private AppVerticalSeekBar mSeekBar;

    private LivedRef<HeaterLightSettingActivity> mLivedRef = new LivedRef<>(this);

    // userData
    private String mDeviceId;
    /**
     * Stays null until a HeaterDeviceStatus loads. While it is null, sendDeviceTemperature and
     * showEditTemperatureGearDialog return without doing anything.
     */
    private DeviceStatus mDeviceStatus;
    /**
     * The gear shown as selected, which can be ahead of the device. The mApplied fields below hold
     * the last loaded or device-confirmed values and serve as rollback targets on failure.
     */
    private int mTemperatureIndex;
    private int mBrightness;
    private int mCurTemperature;
    private int mAppliedBrightness;
    private int mAppliedTemperatureIndex;
    /**
     * Sent with every control report and replaced by the device's iotName once info loads.
     */
    private String mIotName = "E3U1";

    private Dialog mColorTemperatureDialog;
    /**
     * Set and cleared by the ring animation listener so a new pop animation is not started over a
     * running one.
     */
    private boolean mRingViewAnimationRunning = false;

    @SuppressLint("NonConstantResourceId")
    private void initView() {
        mTvState = findViewById(R.id.tv_state);
        mTempLayout = findViewById(R.id.layout_color_temperature);
        mTemperatureViews[0] = findViewById(R.id.fl_temperature_d1);
        mTemperatureViews[1] = findViewById(R.id.fl_temperature_d2);
        mTemperatureViews[2] = findViewById(R.id.fl_temperature_d3);

        mSeekBar = findViewById(R.id.seekbar_bright);
        // mutate() gives this seek bar its own drawable state, so changing it does not alter other
        // users of the same resource.
        Drawable progressDrawableMutate = mSeekBar.getProgressDrawable().mutate();
        mSeekBar.setProgressDrawable(progressDrawableMutate);
        mSeekBar.setKeyProgressIncrement(0);
        mSeekBar.setOnSeekBarChangeListener(new AppVerticalSeekBar.OnVerSeekBarChangeListener() {
            @Override
            public void onProgressChanged(AppVerticalSeekBar verticalSeekBar, int progress, boolean fromUser) {
                // updateDeviceState calls setProgress too, so filtering on fromUser keeps
                // programmatic updates from sending commands back to the device.
                if (fromUser) {
                    // Brightness below 1 is never sent. A drag to 0 becomes 1.
                    final int safeProgress = Math.max(progress, 1);
                    onSeekBarProgressChange(safeProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(AppVerticalSeekBar verticalSeekBar) {
                // do nothing.
            }

            @Override
            public void onStopTrackingTouch(AppVerticalSeekBar verticalSeekBar) {
                // do nothing.
            }
        });

        // One shared listener maps each gear view id to its gear index.
        final View.OnClickListener onTempClickListener = v -> {
            switch (v.getId()) {
                case R.id.fl_temperature_d1:
                    onTempClick(0);
                    break;
                case R.id.fl_temperature_d2:
                    onTempClick(1);
                    break;
                case R.id.fl_temperature_d3:
                    onTempClick(2);
                    break;
                default:
                    break;
            }
        };
        mTemperatureViews[0].setOnClickListener(onTempClickListener);
        mTemperatureViews[1].setOnClickListener(onTempClickListener);
        mTemperatureViews[2].setOnClickListener(onTempClickListener);
    }

    /**
     * Tapping the gear already selected opens its edit dialog. Tapping another gear selects it in
     * the UI first and then queues the command, so the UI runs ahead of the device until the
     * result arrives.
     */
    private void onTempClick(int index) {
        LogUtil.i(TAG, "temp click index: " + index);
        if (mTemperatureIndex == index) {
            showEditTemperatureGearDialog(mTemperatureIndex);
        } else {
            mTemperatureIndex = index;
            showCurrentTemperatureIndex(mTemperatureIndex, true);
            sendDeviceTemperature(mTemperatureIndex);
        }
    }

    /**
     * 显示当前温度档位
     *
     * @param index             温度档位索引
     * @param runRingViewAction 是否执行 RingView 动画
     */
    private void showCurrentTemperatureIndex(int index, boolean runRingViewAction) {
        // The ring and edit icons are found by tag. A gear view missing either icon is skipped
        // entirely, including its selected state.
        for (int i = 0; i < mTemperatureViews.length; i++) {
            final View temperatureView = mTemperatureViews[i];
            final ImageView ringView = (ImageView) temperatureView.findViewWithTag("tag_ring_view");
            final ImageView editView = (ImageView) temperatureView.findViewWithTag("tag_temp_edit_view");
            if (ringView == null || editView == null) {
                continue;
            }

            temperatureView.setSelected(i == index);
            ringView.setSelected(i == index);
            // The edit icon is visible only on the selected gear, which hints that a second tap
            // will edit it.
            editView.setAlpha(i == index ? 1f : 0f);

            // Animates only the selected ring, only when the caller asks, and not while a previous
            // animation is still running.
            if (i == index && runRingViewAction && !mRingViewAnimationRunning) {
                // Grows from 0.1 to 1.02 of its size in 100 ms. Then minify, offset by 100 ms,
                // settles it back to 1, giving a 200 ms pop around the view centre.
                final ScaleAnimation enlarge = new ScaleAnimation(0.1f, 1.02f, 0.1f, 1.02f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                enlarge.setFillAfter(true);
                enlarge.setDuration(100);

                final ScaleAnimation minify = new ScaleAnimation(1.02f, 1f, 1.02f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                minify.setFillAfter(true);
                minify.setDuration(100);
                minify.setStartOffset(100);

                final AnimationSet set = new AnimationSet(true);
                set.addAnimation(enlarge);
                set.addAnimation(minify);
                set.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRingViewAnimationRunning = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRingViewAnimationRunning = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // do nothing.
                    }
                });
                ringView.startAnimation(set);

            }
        }
        // Any index other than 1 or 2, including the -1 from an empty gear list, uses the first
        // gear's drawable.
        final int resId;
        switch (index) {
            case 1:
                resId = R.drawable.device_brightness_seekbar_2;
                break;
            case 2:
                resId = R.drawable.device_brightness_seekbar_3;
                break;
            case 0:
                resId = R.drawable.device_brightness_seekbar;
                break;
            default:
                resId = R.drawable.device_brightness_seekbar;
                break;
        }
        mSeekBar.setProgressDrawableResource(resId);
    }


    /**
     * With a heater status, copies temperature, gear, brightness and iotName from it. Otherwise it
     * hides the temperature layout, defaults to gear 1 and brightness 1, and leaves mDeviceStatus
     * null. Both paths then set the applied values to what was loaded.
     */
    private void loadAndShow() {
        DeviceManager.getDeviceInfo(mDeviceId,
                mLivedRef.createOneshotAction1(((activity, deviceInfo) -> {
                    if (deviceInfo != null && deviceInfo.status instanceof HeaterDeviceStatus) {
                        HeaterDeviceStatus deviceStatus = (HeaterDeviceStatus) deviceInfo.status;

                        final boolean isSupportLightTemp = deviceStatus.isSupportLightTemp();
                        mTempLayout.setVisibility(isSupportLightTemp ? View.VISIBLE : View.INVISIBLE);

                        mCurTemperature = deviceStatus.temperature;
                        mTemperatureIndex = calculateTemperatureIndex(deviceStatus);
                        // userBrightness is truncated to int by the cast.
                        mBrightness = (int) deviceStatus.userBrightness;
                        mDeviceStatus = deviceStatus;
                        mIotName = deviceInfo.iotName;

                    } else {
                        mTempLayout.setVisibility(View.INVISIBLE);
                        mTemperatureIndex = 1;
                        mBrightness = 1;
                    }
                    mAppliedBrightness = mBrightness;
                    mAppliedTemperatureIndex = mTemperatureIndex;
                    updateDeviceState();
                })));
    }

    /**
     * The field and the display change before the command is sent. A failure later rolls them back
     * in onSendBrightnessResult.
     */
    private void onSeekBarProgressChange(int brightness) {
        mBrightness = brightness;

        updateDeviceState();

        sendDeviceBrightness(brightness);
    }

    private RepeatTaskQueue<Integer> mBrightnessCmdQueue;


    /**
     * The queue is created on the first call and reused after that. Each later call only adds its
     * value.
     */
    private void sendDeviceBrightness(int brightness) {
        AtomicLong lastTime = new AtomicLong();
        mBrightness = brightness;
        if (mBrightnessCmdQueue == null) {
            mBrightnessCmdQueue = new RepeatTaskQueue<Integer>() {
                @Override
                protected void onExecute(Integer value, Integer data) {
                    // Logs the time since the previous execution of this queue, using the
                    // AtomicLong captured when the queue was created.
                    final long oldTime = SystemClock.elapsedRealtime();
                    final long lastTimeNew = lastTime.getAndSet(oldTime);
                    final int intValue = value;
                    LogUtil.i(TAG, "start setDeviceBrightness to " + intValue + ", sinceLast=" + (oldTime - lastTimeNew));
                    Reporter.onActionDeviceControl(mIotName, DeviceControlAction.BRIGHTNESS);
                    HeaterDeviceManager.setLightBrightness(TAG, mDeviceId, intValue, mLivedRef.createOneshotAction1((activity, ret) -> {
                        // Reads mAppliedBrightness before the success branch updates it, so a
                        // failure rolls back to the last confirmed value. For example, with 40
                        // applied and a failed send of 60, the UI returns to 40.
                        onBrightnessSendResult(mAppliedBrightness, oldTime, activity, ret);
                        if (ret == 0) {
                            mAppliedBrightness = intValue;
                        }
                    }));
                }

                private void onBrightnessSendResult(int oldBrightness,
                                                    long oldTime,
                                                    HeaterLightSettingActivity activity,
                                                    Integer ret) {
                    HeaterLightSettingActivity.this.onSendBrightnessResult(oldBrightness, ret);
                    // The logged cost covers the time from the start of onExecute to the device
                    // callback.
                    LogUtil.i("RepeatTaskQueue", "task cost: " + (SystemClock.elapsedRealtime() - oldTime) + " ms");
                }
            };
        }
        LogUtil.i(TAG, "setDeviceBrightness addToCmdQueue value=" + brightness);
        mBrightnessCmdQueue.add(brightness);
    }


    /**
     * Success changes nothing because the UI already shows the value. The log prints mBrightness,
     * which may already be a newer drag than the one sent.
     */
    private void onSendBrightnessResult(int oldBrightness, int ret) {
        if (ret == 0) {
            LogUtil.i(TAG, String.format(Locale.ROOT, "setDeviceBrightness to %d succeed.", mBrightness));
            // do nothing
        } else {
            LogUtil.i(TAG, String.format(Locale.ROOT, "setDeviceBrightness to %d failed.", mBrightness));
            // Restores the last confirmed brightness and redraws the label and seek bar to match.
            this.mBrightness = oldBrightness;
            ToastUtils.showErrorTip(this, ret);
            updateDeviceState();
        }
    }


    private RepeatTaskQueue<Integer> mTemperatureCmdQueue;


    /**
     * Sets mCurTemperature to the chosen gear's temperature. The edit dialog later opens at that
     * value.
     */
    private void sendDeviceTemperature(int gearIndex) {
        final AtomicLong lastTime = new AtomicLong();
        final DeviceStatus status = mDeviceStatus;
        if (status == null) {
            return;
        }
        mCurTemperature = status.temperatureGears[gearIndex];
        if (mTemperatureCmdQueue == null) {
            // The anonymous queue captures the status seen on the first call and maps every later
            // gear index through that object's temperatureGears.
            mTemperatureCmdQueue = new RepeatTaskQueue<Integer>(false) {
                @Override
                protected void onExecute(Integer index, Integer data) {
                    long oldTime = SystemClock.elapsedRealtime();
                    final long oldTimeNew = lastTime.getAndSet(oldTime);
                    final int intValue = index;
                    final int temperature = status.temperatureGears[intValue];
                    LogUtil.i(TAG, "start setDeviceTemperature with gearIndex " + intValue + ", to temperature " + temperature + ", sinceLast=" + (oldTime - oldTimeNew));
                    Reporter.onActionDeviceControl(mIotName, DeviceControlAction.TEMPERATURE);

                    // Sends both the gear's temperature and its index to LightDeviceManager.
                    LightDeviceManager.setDeviceTemperature(
                            TAG,
                            mDeviceId,
                            temperature,
                            intValue,
                            false,
                            mLivedRef.createOneshotAction1((activity, ret) -> {
                                // Same rollback order as brightness: the result handler gets the
                                // previously applied gear before a success replaces it.
                                onTemperatureSendResult(mAppliedTemperatureIndex, activity, ret);
                                if (ret == 0) {
                                    mAppliedTemperatureIndex = intValue;
                                }
                            }));
                }

                private void onTemperatureSendResult(int gearIndex, HeaterLightSettingActivity activity, Integer ret) {
                    HeaterLightSettingActivity.this.onSendDeviceTemperatureResult(gearIndex, ret);
                }
            };
        }
        LogUtil.i(TAG, "setDeviceTemperature addToCmdQueue gearIndex=" + gearIndex);
        mTemperatureCmdQueue.add(gearIndex);
    }

    /**
     * On failure, reselects the old gear without animation. The seek bar drawable follows the
     * restored gear.
     */
    private void onSendDeviceTemperatureResult(int oldTemperatureIndex, Integer ret) {
        if (ret == 0) {
            LogUtil.i(TAG, "setDeviceTemperature succeed. gearIndex=" + mTemperatureIndex);
            // do nothing
        } else {
            LogUtil.e(TAG, "setDeviceTemperature failed. gearIndex=" + mTemperatureIndex);
            mTemperatureIndex = oldTemperatureIndex;
            showCurrentTemperatureIndex(mTemperatureIndex, false);
            ToastUtils.showErrorTip(this, ret);
        }
    }

    /**
     * mCurTemperature takes newValue for every result, including failure and unchanged. Results -1
     * and 0 only log.
     */
    private void onColorTemperatureAdjustDone(int oldTemperature, int editTempIndex, int result, int newValue) {
        this.mCurTemperature = newValue;
        mColorTemperatureDialog = null;
        if (result == -1) {
            //失败
            LogUtil.w(TAG, "Result=RESULT_UNKNOWN. Adjust temperature failed. editTempIndex=" + editTempIndex);
        } else if (result == 0) {
            //未改变
            LogUtil.i(TAG, "Result=RESULT_UNCHANGED. editTempIndex=" + editTempIndex);
        } else if (result == 2) {
            //重置默认
            LogUtil.i(TAG, "Result=RESULT_RESET_DEFAULT. Start resetDeviceTemperatureAndGear. editTempIndex=" + editTempIndex + ", newValue=" + newValue + ", isCurrentIndex=" + (editTempIndex == mTemperatureIndex));
            // A reset selects the edited gear and marks it applied immediately. The reset command
            // has a null callback, so a device failure here is never rolled back.
            mTemperatureIndex = editTempIndex;
            mAppliedTemperatureIndex = editTempIndex;
            showCurrentTemperatureIndex(mTemperatureIndex, true);
            Reporter.onActionDeviceControl(mIotName, DeviceControlAction.TEMPERATURE);
            LightDeviceManager.resetDeviceTemperatureGear(TAG, mDeviceId, editTempIndex, false, null);
        } else if (result == 1) {
            //改变
            LogUtil.i(TAG, "Result=RESULT_NEW. Change editTempIndex to " + editTempIndex + ", newValue=" + newValue + ", originGearTemperature=" + oldTemperature);
            // The dialog opens for the selected gear, so the edited gear differs only if the
            // selection changed meanwhile, such as by a rollback. The ring animates only in that
            // case.
            boolean hasSwitchedGear = mTemperatureIndex != editTempIndex;
            mTemperatureIndex = editTempIndex;
            mAppliedTemperatureIndex = editTempIndex;
            showCurrentTemperatureIndex(mTemperatureIndex, hasSwitchedGear);
        }
    }

    /**
     * Dismisses any open dialog first so mColorTemperatureDialog tracks at most one. The gear's
     * previous temperature is captured only for the result log.
     */
    private void showEditTemperatureGearDialog(int index) {
        final DeviceStatus status = this.mDeviceStatus;
        if (status == null) {
            return;
        }
        if (mColorTemperatureDialog != null) {
            mColorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }
        final int oldTemperature = status.temperatureGears[index];
        mColorTemperatureDialog = DeviceColorTemperatureDialog.show(this,
                mDeviceId,
                index,
                mCurTemperature,
                true,
                mLivedRef.createOneshotAction2((activity, result, newValue) -> {
                    onColorTemperatureAdjustDone(oldTemperature, index, result, newValue);
                }));
    }

    private void updateDeviceState() {
        //取暖器更新状态
        int showBrightness = Math.max(mBrightness, 1);
        String brightnessText = "";
        if (mBrightness >= 1) {
            brightnessText = String.valueOf(showBrightness);
        } else {
            brightnessText = String.valueOf(mBrightness);
        }
        LogUtil.d(TAG, "mTemperatureIndex= " + mTemperatureIndex + ", showBrightness= " + brightnessText);
        String stateText = getString(R.string.brightness_value, brightnessText);
        mTvState.setText(stateText);

        // Max is reset to 100 on every refresh, so progress maps directly to brightness percent.
        mSeekBar.setMax(100);
        mSeekBar.setProgress(showBrightness);

        // Redraws the gear without animation so a plain refresh does not replay the pop.
        showCurrentTemperatureIndex(mTemperatureIndex, false);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mDeviceId is null when there is no intent. Every later device call receives it
        // unchecked.
        this.mDeviceId = getIntent() != null ? getIntent().getStringExtra(KEY_DEVICE_ID) : null;
        setActionBar(getString(R.string.txt_light_setting));
        setContentView(R.layout.activity_heater_light_setting);
        // initView runs before loadAndShow because the load callback writes to the views it looks
        // up.
        initView();
        loadAndShow();
    }

    @Override
    protected void onDestroy() {
        // Clears the lived reference and dismisses any open dialog before the base class tears
        // down.
        mLivedRef.clear();
        if (mColorTemperatureDialog != null) {
            mColorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Carries the device id under KEY_DEVICE_ID, which onCreate reads back.
     */
    public static Intent makeIntent(Context context, String deviceId) {
        return new Intent(context, HeaterLightSettingActivity.class)
                .putExtra(KEY_DEVICE_ID, deviceId);
    }
}
