/*
 * Shows a single light's control page. It reads a device id from the launch URI, loads the device
 * info and a fresh status, and passes them through showWhichState, which either enables the
 * controls or shows a disabled layout with a status message. User changes to brightness, on/off
 * and colour-temperature gear update the views at once and go through three lazily built
 * CommandQueue instances. Each queue's result callback either confirms the new state or restores
 * the views and shows an error tip. Local broadcasts and network changes re-run the same load and
 * state path, and asynchronous results arrive through mLivedRef wrappers, which onDestroy clears
 * with the receivers, listeners and dialogs.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.common.widget.VerticalSeekBar;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.DeviceControlActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.DeviceColorTemperatureDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.UsageStats;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.CommandQueue;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.SimpleOnVerSeekBarChangeListener;
import com.meizu.smarthome.util.WorkerScheduler;

import flyme.support.v7.app.ActionBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;

/**
 * 设备控制页（可调色调灯）设备详情页
 */
@SuppressLint("LogNotTimber")
public class DeviceDetailActivity extends BaseActivity {

    /**
     * TAG is also passed as the origin argument to DeviceManager and LightDeviceManager calls, and
     * broadcasts whose opt_from equals it are skipped as this page's own changes.
     */
    private static final String TAG = "SM_DeviceDetailActivity";

    /**
     * Number of path segments onNewIntent requires; that single segment becomes the new device id.
     */
    private static final int EXTRA_COUNT = 1;

    /**
     * Static, so it is shared by every instance. It is set while a device-info lookup for the
     * repair redirect is pending, so repeated pair-device links start only one lookup, and it is
     * cleared in that lookup's callback.
     */
    private static boolean sJumpingRepairActivity;

    /**
     * When true, onSetDeviceStatusEnable picks the gear closest to the reported temperature; when
     * false, only an exact match counts.
     */
    private static final Boolean NEAREST_TEMPERATURE_AS_INDEX = true;

    /**
     * Outcomes of showWhichState. Only STATE_OK enables the controls; the others pick the message
     * shown by onSetDeviceStatusDisable.
     */
    private static final int STATE_OK = 0;
    private static final int STATE_NO_NETWORK = 1;
    private static final int STATE_DEVICE_DISCONNECTED = 2;
    private static final int STATE_DEVICE_SWITCH_OFF = 3;
    private static final int STATE_DEVICE_UNKNOWN = 4;
    private static final int STATE_DEVICE_RESET = 5;
    /**
     * Request code matched in onActivityResult for the settings page.
     */
    private static final int REQUEST_CODE_DEVICE_SETTINGS = 1;

    /**
     * Wraps asynchronous callbacks so they receive this activity as their first argument;
     * onDestroy clears it.
     */
    private final LivedRef<DeviceDetailActivity> mLivedRef = new LivedRef<>(this);

    private String mDeviceId;
    private String mIotName;
    private ImageView mDeviceSwitch;
    private TextView mStateView;
    private TextView mDeviceNameView;
    private ImageView mSeeKBarBrightView;
    private View mLayoutTemperatureView;
    /**
     * The three gear buttons; position i maps to temperatureGears[i] of the device status.
     */
    private final View[] mTemperatureViews = new View[3];
    /**
     * Gear index last confirmed by the device or by the edit dialog; showCurrentTemperatureIndex
     * restores the selection to it after a failed change.
     */
    private int mTemperatureIndex;
    private VerticalSeekBar mSeekBar;
    private DeviceConfigBean mConfig;
    private NetWorkUtil.OnNetworkChangedListener mOnNetworkChangedListener;
    private BroadcastReceiver mDeviceInfoReceiver;
    private BroadcastReceiver mDeviceStatusReceiver;
    /**
     * Limits the offline or reset dialog to once per shown device; onNewIntent resets it.
     */
    private boolean mHasPromptOffline;
    private Dialog mDeviceOfflineDialog;

    /**
     * Each queue is created on first use and kept for the activity's life. The Integer payloads
     * are the brightness value, 1 or 0 for on/off, and the gear index.
     */
    private CommandQueue<Integer> mBrightnessCmdQueue;
    private CommandQueue<Integer> mTemperatureCmdQueue;
    private CommandQueue<Integer> mSwitchCmdQueue;
    /**
     * Result code of the latest brightness command, or null while a newer value is queued; it is
     * read when the user lifts a finger from the bar.
     */
    private Integer mLastSetBrightnessResult;

    /**
     * True between touch start and touch stop on the brightness bar; while it is set, brightness
     * results do not schedule an error tip.
     */
    private boolean mTouchingBrightnessBar;

    private DeviceInfo mDeviceInfo;
    private DeviceStatus mDeviceStatus;
    private Dialog mColorTemperatureDialog;
    /**
     * Pending delayed error tip, cancelled by removeToastBrightnessError.
     */
    private Subscription mToastBrightnessErrorRun;
    /**
     * Set when the repair page is launched, so onStart reloads the device once the user returns.
     */
    private boolean mGotoRepair;
    /**
     * 是否是快捷进入的设备详情页。如果是，则不上报页面启动和结束事件
     */
    protected boolean mIsQuickDetail;

    /**
     * Selects the view at mTemperatureIndex and deselects the rest; with an index outside 0..2,
     * none is selected.
     */
    private void showCurrentTemperatureIndex() {
        for (int i = 0; i < mTemperatureViews.length; i++) {
            mTemperatureViews[i].setSelected(i == mTemperatureIndex);
        }
    }

    /**
     * Used only to label the log line in onSetDeviceStatusDisable.
     */
    private static String stateToString(int state) {
        switch (state) {
            case STATE_OK:
                return "STATE_OK";
            case STATE_NO_NETWORK:
                return "STATE_NO_NETWORK";
            case STATE_DEVICE_DISCONNECTED:
                return "STATE_DEVICE_DISCONNECTED";
            case STATE_DEVICE_SWITCH_OFF:
                return "STATE_DEVICE_SWITCH_OFF";
            default:
                return "default";
        }
    }

    /**
     * Result of the gear edit dialog. Results -1 and 0 only log; only 1 moves the selection to the
     * edited gear. The dialog reference is dropped in every case.
     */
    private void onColorTemperatureAdjustDone(int originGearTemperature, int editTempIndex, int result, int newValue) {
        mColorTemperatureDialog = null;
        if (result == -1) {
            Log.w(TAG, "Result=RESULT_UNKNOWN. Adjust temperature failed. editTempIndex=" + editTempIndex);
        } else if (result == 0) {
            Log.i(TAG, "Result=RESULT_UNCHANGED. editTempIndex=" + editTempIndex);
        } else if (result == 1) {
            Log.i(TAG, "Result=RESULT_NEW. Change editTempIndex to " + editTempIndex
                    + ", newValue=" + newValue + ", originGearTemperature=" + originGearTemperature);
            mTemperatureIndex = editTempIndex;
            showCurrentTemperatureIndex();
        }
    }

    /**
     * Skips broadcasts this page caused and those that do not list mDeviceId, then reloads the
     * info. Only name, config and gear-row visibility are updated here; the status is not applied.
     */
    private void onDeviceInfoChanged(String optFrom, String[] deviceIds) {
        if (TAG.equals(optFrom)) {
            Log.i(TAG, "onDeviceInfoChanged opt from me");
            return;
        }
        if (!ArrayUtil.contains(deviceIds, mDeviceId)) {
            return;
        }
        Log.i(TAG, "onDeviceInfoChanged for: " + Arrays.toString(deviceIds));
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1(
                (activity, deviceInfo) -> activity.onDeviceInfoLoaded(deviceInfo)));
    }

    /**
     * Besides this page's TAG, changes tagged by the colour-temperature dialog are skipped too.
     * The status comes from a fresh getDeviceInfo result and is applied with needPrompt false, so
     * a broadcast never opens the offline dialog.
     */
    private void onDeviceStatusChanged(String optFrom, String[] deviceIds) {
        if (TAG.equals(optFrom) || "SM_DeviceColorTemperatureDialog".equals(optFrom)) {
            Log.i(TAG, "onDeviceStatusChanged opt from me: " + optFrom);
            return;
        }
        if (!ArrayUtil.contains(deviceIds, mDeviceId)) {
            return;
        }
        Log.i(TAG, "onDeviceStatusChanged. " + optFrom + " for: " + Arrays.toString(deviceIds));
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1(
                (activity, deviceInfo) -> {
                    if (deviceInfo != null) {
                        activity.onDeviceStatusLoaded(deviceInfo.status, false);
                    }
                }));
    }

    /**
     * Checks run in priority order: no network, then reset, then disconnected (info known but
     * status missing or not connected), then switch off, else OK. Missing info with a status that
     * is absent or not connected falls to UNKNOWN. Example: network up, connectState=true,
     * switchOn=false gives STATE_DEVICE_SWITCH_OFF. The chosen state is also applied to the views,
     * so each call refreshes the whole control area.
     */
    private int showWhichState() {
        DeviceStatus deviceStatus = mDeviceStatus;
        DeviceInfo deviceInfo = mDeviceInfo;
        int state;
        if (!NetWorkUtil.isNetworkAvailable(getApplication())) {
            state = STATE_NO_NETWORK;
        } else if (deviceStatus != null && deviceStatus.deviceReset) {
            state = STATE_DEVICE_RESET;
        } else if (deviceInfo != null && (deviceStatus == null || !deviceStatus.connectState)) {
            state = STATE_DEVICE_DISCONNECTED;
        } else if (deviceStatus != null && deviceStatus.connectState) {
            if (!deviceStatus.switchOn) {
                state = STATE_DEVICE_SWITCH_OFF;
            } else {
                state = STATE_OK;
            }
        } else {
            state = STATE_DEVICE_UNKNOWN;
        }
        // STATE_OK is only reached with a non-null connected status, so onSetDeviceStatusEnable
        // can dereference it.
        if (state == STATE_OK) {
            onSetDeviceStatusEnable(deviceStatus);
        } else {
            onSetDeviceStatusDisable(deviceStatus, state);
        }
        return state;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        final long t0 = SystemClock.elapsedRealtime();
        Log.i(TAG, "onCreate start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }
        final Intent intent = getIntent();
        final Uri intentData = intent != null ? intent.getData() : null;
        // The page needs a data URI. Without one, or without a deviceId query parameter, it
        // finishes at once.
        if (intentData == null) {
            Log.e(TAG, "onCreate intentData is null!");
            finish();
            return;
        }
        // These are the query parameters written by makeIntent.
        mDeviceId = intentData.getQueryParameter("deviceId");
        mIotName = intentData.getQueryParameter("iotName");
        if (TextUtils.isEmpty(mDeviceId)) {
            Log.e(TAG, "onCreate deviceId is null!");
            finish();
            return;
        }
        View root = findViewById(R.id.root);
        mDeviceNameView = (TextView) root.findViewById(R.id.device_name);
        mStateView = (TextView) root.findViewById(R.id.device_state);
        mSeekBar = (VerticalSeekBar) root.findViewById(R.id.seekbar_bright);
        mSeeKBarBrightView = (ImageView) root.findViewById(R.id.iv_seekbar_bright);
        mLayoutTemperatureView = root.findViewById(R.id.layout_color_temperature);
        mTemperatureViews[0] = root.findViewById(R.id.fl_temperature_d1);
        mTemperatureViews[1] = root.findViewById(R.id.fl_temperature_d2);
        mTemperatureViews[2] = root.findViewById(R.id.fl_temperature_d3);
        mDeviceSwitch = (ImageView) root.findViewById(R.id.device_switch);
        // Controls start disabled until the first load finishes. The views must be looked up
        // before loadAndShow, because its callbacks update them.
        onSetDeviceStatusDisable(null, STATE_DEVICE_UNKNOWN);

        // 数据加载
        loadAndShow(this, mDeviceId);

        // Network changes only re-evaluate the state from the data already held; nothing is
        // reloaded.
        mOnNetworkChangedListener = () -> showWhichState();
        NetWorkUtil.registerNetworkChanges(getApplication(), mOnNetworkChangedListener);

        // 设备信息变化
        mDeviceInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceInfoChanged(intent.getStringExtra("opt_from"),
                        intent.getStringArrayExtra("device_id_array"));
            }
        };
        // Both receivers use the app-wide LocalBroadcastManager and are unregistered in onDestroy.
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        localBroadcastManager.registerReceiver(mDeviceInfoReceiver, new IntentFilter("com.meizu.smarthome.action.DEVICE_INFO_CHANGED"));

        // 设备状态变化
        mDeviceStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceStatusChanged(intent.getStringExtra("opt_from"),
                        intent.getStringArrayExtra("device_id_array"));
            }
        };
        localBroadcastManager.registerReceiver(mDeviceStatusReceiver, new IntentFilter("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED"));
        final long t1 = SystemClock.elapsedRealtime();
        Log.i(TAG, "onCreate end. cost=" + (t1 - t0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device_detail, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // mLivedRef is cleared first, before the dialogs, listener and receivers are torn down.
        mLivedRef.clear();
        dismissColorTemperatureDialog();
        dismissOfflineDialog();
        NetWorkUtil.unRegisterNetworkChanges(getApplication(), mOnNetworkChangedListener);
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        localBroadcastManager.unregisterReceiver(mDeviceInfoReceiver);
        localBroadcastManager.unregisterReceiver(mDeviceStatusReceiver);
        mOnNetworkChangedListener = null;
        super.onDestroy();
    }

    /**
     * A null info is stored too, so showWhichState can no longer report DISCONNECTED, but the
     * earlier name, config and layout stay on screen.
     */
    protected void onDeviceInfoLoaded(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
        if (deviceInfo == null) {
            return;
        }
        // mConfig supplies the brightness range used by onSetDeviceStatusEnable and
        // onToastBrightnessError; a range of 1..100 applies while it is null.
        mConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        // INVISIBLE keeps the gear row's space in the layout.
        mLayoutTemperatureView.setVisibility(DeviceManager.supportTemperature(deviceInfo) ? View.VISIBLE : View.INVISIBLE);
        mDeviceNameView.setText(deviceInfo.deviceName);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: " + intent);
        final Uri data = intent != null ? intent.getData() : null;
        if (data == null) {
            return;
        }
        // Unlike onCreate, the device id comes from the single path segment rather than a query
        // parameter, and mIotName is kept.
        final List<String> pathSegments = data.getPathSegments();
        if (pathSegments == null || pathSegments.size() != EXTRA_COUNT) {
            return;
        }
        final String deviceId = pathSegments.get(0);
        if (deviceId == null || deviceId.length() <= 0) {
            return;
        }
        Log.i(TAG, "onNewIntent. Show new deviceId: " + deviceId);
        // Switching device re-arms the one-time offline prompt and drops any dialog shown for the
        // previous device.
        mDeviceId = deviceId;
        mHasPromptOffline = false;
        dismissOfflineDialog();
        loadAndShow(this, deviceId);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_settings:
                startDeviceSettingActivity();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Builds the deviceId and iotName query URI that onCreate parses, aimed explicitly at
     * DeviceControlActivity; both values are inserted as given.
     */
    public static Intent makeIntent(Context context, String deviceId, String iotName) {
        final String url = "mzsmarthome://device_detail/controlDevice?"
                + "iotName=" + iotName + "&deviceId=" + deviceId;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setComponent(new ComponentName(context, DeviceControlActivity.class));
    }

    private void onSetDeviceStatusEnable(final DeviceStatus deviceStatus) {
        Log.i(TAG, "onSetDeviceStatusEnable.");

        // Brightness range comes from the config, or 1..100 while no config is loaded.
        final DeviceConfigBean config = mConfig;
        final int maxProgress = config != null ? config.maxUserBrightness : 100;
        final int minProgress = config != null ? config.minUserBrightness : 1;

        // 色温档位
        final int temperature = deviceStatus.temperature;
        final int[] gears = deviceStatus.temperatureGears;
        int index;
        // Example: gears {2700, 4000, 6500} with temperature 3000 give distances 300, 1000 and
        // 3500, so index 0. With gears {3000, 5000} and temperature 4000, both are 1000 away, so
        // the device's lastGearIndex breaks the tie. Empty gears leave the list empty and give 0.
        if (NEAREST_TEMPERATURE_AS_INDEX) {
            ArrayList<Integer> indexList = new ArrayList<>();
            int minDist = Integer.MAX_VALUE;
            int i = 0;
            int len = gears.length;
            for (; i < len; i++) {
                int dist = Math.abs(gears[i] - temperature);
                if (dist < minDist) {
                    indexList.clear();
                    indexList.add(i);
                    minDist = dist;
                } else if (dist == minDist) {
                    indexList.add(i);
                }
            }
            if (indexList.size() == 1) {
                index = indexList.get(0);
            } else if (indexList.size() > 1) {
                index = deviceStatus.lastGearIndex;
            } else {
                index = 0;
            }
        } else {
            // Exact match only; a miss falls back to lastGearIndex.
            index = ArrayUtil.indexOf(gears, temperature);
            if (index < 0 || index >= gears.length) {
                index = deviceStatus.lastGearIndex;
            }
        }
        // Clamps into 0..length-1; for example, a lastGearIndex of 5 with three gears becomes 2.
        // With an empty array the result is -1, and no gear view is selected.
        index = Math.min(Math.max(index, 0), gears.length - 1);
        mTemperatureIndex = index;
        // 亮度大小
        final int brightness = (int) deviceStatus.userBrightness;
        mSeekBar.setEnabled(true);
        mSeeKBarBrightView.setImageResource(R.drawable.ic_seekbar_bright_enable);
        mStateView.setText(getString(R.string.brightness_value, String.valueOf(brightness)));
        // The bar runs from 0 to max-min, offset by minProgress. With a range of 1..100 the max is
        // 99, and brightness 50 is progress 49.
        mSeekBar.setMax(maxProgress - minProgress);
        mSeekBar.setKeyProgressIncrement(0);
        int curProgress = brightness - minProgress;
        // Setting a different value first makes the next setProgress a real change, even when the
        // bar already shows curProgress.
        mSeekBar.setProgress(curProgress != 0 ? 0 : 1);
        mSeekBar.setProgress(curProgress);
        // The listener is rebound on every enable and captures this call's minProgress.
        mSeekBar.setOnSeekBarChangeListener(new SimpleOnVerSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic updates are ignored, so only user drags send commands; every drag
                // step queues a value.
                if (!fromUser) {
                    return;
                }
                final int value = minProgress + progress;
                mStateView.setText(getString(R.string.brightness_value, String.valueOf(value)));
                setDeviceBrightness(value);
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                Log.i(TAG, "onStartTrackingTouch");
                mTouchingBrightnessBar = true;
                // A new drag cancels any pending error tip from an earlier result.
                removeToastBrightnessError();
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                Log.i(TAG, "onStopTrackingTouch");
                mTouchingBrightnessBar = false;
                // If a result arrived during the drag, its tip is scheduled now; null means the
                // latest value is still pending.
                final Integer lastResult = mLastSetBrightnessResult;
                if (lastResult != null) {
                    delayToastBrightnessError(lastResult);
                }
            }
        });

        final View[] temperatureViews = mTemperatureViews;
        final int len = temperatureViews.length;
        for (int i = 0; i < len; i++) {
            View v = temperatureViews[i];
            v.setEnabled(true);
            // The same index was stored in mTemperatureIndex above.
            v.setSelected(i == index);
        }
        for (final View v : temperatureViews) {
            // A tap on an unselected gear moves the selection at once and queues the command; if
            // the command fails, the views are restored from mTemperatureIndex. Tapping the
            // selected gear does nothing.
            v.setOnClickListener(view -> {
                int position = -1;
                for (int i = 0; i < temperatureViews.length; i++) {
                    if (temperatureViews[i] == view) {
                        position = i;
                        break;
                    }
                }
                if (!view.isSelected()) {
                    for (int i = 0; i < temperatureViews.length; i++) {
                        temperatureViews[i].setSelected(position == i);
                    }
                    setDeviceTemperature(deviceStatus, position);
                }
            });
            // A long press opens the edit dialog for that gear even if it is selected, and
            // consumes the event.
            v.setOnLongClickListener(view -> {
                int position = -1;
                for (int i = 0; i < temperatureViews.length; i++) {
                    if (temperatureViews[i] == view) {
                        position = i;
                        break;
                    }
                }
                UsageStats.onActionLongClickGear();
                showEditTemperatureGearDialog(deviceStatus, position);
                return true;
            });
        }

        mDeviceSwitch.setEnabled(true);
        mDeviceSwitch.setAlpha(1.f);
        mDeviceSwitch.setActivated(deviceStatus.switchOn);
        // The switch flips visually before the command is sent; onSetDeviceSwitchResult restores
        // it to deviceStatus.switchOn on failure.
        mDeviceSwitch.setOnClickListener(v -> {
            final boolean newActivated = !mDeviceSwitch.isActivated();
            mDeviceSwitch.setActivated(newActivated);
            setDeviceSwitchStatus(deviceStatus, newActivated);
        });
    }

    /**
     * Disables brightness and gears for every non-OK state. Only STATE_DEVICE_SWITCH_OFF keeps the
     * switch usable, and a tap there can only turn the device on. deviceStatus can be null, as in
     * onCreate, but SWITCH_OFF is only reached with a non-null status.
     */
    private void onSetDeviceStatusDisable(final DeviceStatus deviceStatus, final int state) {
        Log.i(TAG, "onSetDeviceStatusDisable: " + stateToString(state));

        // 亮度大小
        mSeekBar.setEnabled(false);
        mSeekBar.setProgress(0);
        mSeeKBarBrightView.setImageResource(R.drawable.ic_seekbar_bright_disable);
        if (state == STATE_DEVICE_SWITCH_OFF) {
            mDeviceSwitch.setEnabled(true);
            mDeviceSwitch.setAlpha(1.f);
            mDeviceSwitch.setActivated(false);
            mDeviceSwitch.setOnClickListener(v -> {
                mDeviceSwitch.setActivated(true);
                setDeviceSwitchStatus(deviceStatus, true);
            });
        } else {
            mDeviceSwitch.setEnabled(false);
            // The switch is dimmed to 30% opacity when it cannot be used.
            mDeviceSwitch.setAlpha(.3f);
            mDeviceSwitch.setActivated(false);
        }
        // 色温档位
        for (View view : mTemperatureViews) {
            view.setEnabled(false);
            view.setSelected(false);
        }

        // STATE_DEVICE_UNKNOWN, and any value not listed, show the generic device_disable text.
        if (state == STATE_DEVICE_SWITCH_OFF) {
            mStateView.setText(R.string.device_is_off);
        } else if (state == STATE_NO_NETWORK) {
            mStateView.setText(R.string.mobile_no_network);
        } else if (state == STATE_DEVICE_DISCONNECTED) {
            mStateView.setText(R.string.device_is_offline);
        } else if (state == STATE_DEVICE_RESET) {
            mStateView.setText(R.string.device_is_reset);
        } else {
            mStateView.setText(R.string.device_disable);
        }

    }

    /**
     * Uses super.startActivity to bypass this class's startActivity override, and sets mGotoRepair
     * so onStart reloads afterwards.
     */
    private void onStartRepairActivity(DeviceInfo info) {
        mGotoRepair = true;
        super.startActivity(RepairDeviceActivity.makeIntent(
                getApplication(), mDeviceId, info.deviceType, info.roomId, info.iotDeviceId));
    }

    /**
     * Runs after the delay for a failed brightness command. If the bar is still enabled and a
     * status is held, the bar and label snap back to userBrightness; for example, userBrightness
     * 40 with min 1 gives progress 39. The error tip is shown in either case.
     */
    private void onToastBrightnessError(int result) {
        final DeviceStatus deviceStatus = mDeviceStatus;
        if (!mSeekBar.isEnabled() || deviceStatus == null) {
            Log.w(TAG, "onToastBrightnessError. Reset brightness Failed: "
                            + ". SeekBar.enable=" + mSeekBar.isEnabled()
                            + ", deviceStatus=" + deviceStatus);
        } else {
            final int brightness = (int) deviceStatus.userBrightness;
            Log.w(TAG, "onToastBrightnessError. Reset brightness Succeed. To " + brightness);
            final DeviceConfigBean config = mConfig;
            final int minProgress = config != null ? config.minUserBrightness : 1;
            final int curProgress = brightness - minProgress;
            mSeekBar.setProgress(curProgress);
            mStateView.setText(getString(R.string.brightness_value, String.valueOf(brightness)));
        }
        showErrorTip(result);
    }

    private void onResetTemperatureResult(Integer result, int editTempIndex, int oldTempIndex) {
        if (result != 0) {
            Log.i(TAG, "resetDeviceTemperatureAndGear failed. RESET to oldIndex: " + oldTempIndex);
            showErrorTip(result);
            mTemperatureIndex = oldTempIndex;
            showCurrentTemperatureIndex();
        } else {
            Log.i(TAG, "resetDeviceTemperatureAndGear succeed.");
        }
    }

    /**
     * The previous timer is always cancelled first, so only the latest result can show a tip; a
     * success (0) just cancels. The 500 ms timer fires on the main-thread scheduler.
     */
    private void delayToastBrightnessError(final int result) {
        removeToastBrightnessError();
        if (result == 0) {
            return;
        }
        Log.i(TAG, "delayToastBrightnessError start");
        mToastBrightnessErrorRun = Observable.timer(500L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((activity, aLong) -> {
                    Log.i(TAG, "delayToastBrightnessError do");
                    activity.onToastBrightnessError(result);
                }));
    }

    /**
     * Only one edit dialog is open at a time; any open one is dismissed first. The original gear
     * temperature is read from the status bound when the listeners were set, and it is handed back
     * to the result callback.
     */
    private void showEditTemperatureGearDialog(final DeviceStatus deviceStatus, final int editIndex) {
        final Dialog colorTemperatureDialog = mColorTemperatureDialog;
        if (colorTemperatureDialog != null) {
            colorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }

        final int originGearTemperature = deviceStatus.temperatureGears[editIndex];
        mColorTemperatureDialog = DeviceColorTemperatureDialog.show(
                this, mDeviceId, editIndex, originGearTemperature, true,
                mLivedRef.createOneshotAction2(
                        (activity, result, newValue) -> activity.onColorTemperatureAdjustDone(
                                originGearTemperature, editIndex, result, newValue)
                ));
    }

    /**
     * The title reads offline for DISCONNECTED and reset otherwise; the callback drops the stored
     * reference when the dialog closes.
     */
    private void showOfflineDialog(int state) {
        Log.i(TAG, "showOfflineDialog");
        dismissOfflineDialog();
        mDeviceOfflineDialog = ConfirmDialog.show(this,
                getString(state == STATE_DEVICE_DISCONNECTED ? R.string.device_is_offline : R.string.device_is_reset),
                Html.fromHtml(getString(R.string.device_offline_summary), Html.FROM_HTML_MODE_LEGACY),
                getString(android.R.string.ok),
                null,
                confirmed -> {
                    mDeviceOfflineDialog = null;
                    Log.i(TAG, "OfflineDialog dismissed");
                }
        );
    }

    private void dismissOfflineDialog() {
        final Dialog dialog = mDeviceOfflineDialog;
        if (dialog != null) {
            dialog.dismiss();
            mDeviceOfflineDialog = null;
        }
    }

    private void dismissColorTemperatureDialog() {
        if (mColorTemperatureDialog != null) {
            mColorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }
    }

    /**
     * Issues two independent requests. getDeviceInfo applies the info and its embedded status
     * without a prompt, and fetchDeviceStatus applies a fresh status with needPrompt true. Either
     * may finish first, and whichever finishes last decides the shown state.
     */
    private void loadAndShow(DeviceDetailActivity activity, String deviceId) {
        DeviceManager.getDeviceInfo(deviceId, mLivedRef.createOneshotAction1(
                (activity1, deviceInfo) -> {
                    if (deviceInfo != null) {
                        activity1.onDeviceInfoLoaded(deviceInfo);
                        activity1.onDeviceStatusLoaded(deviceInfo.status, false);
                    }
                }));
        DeviceManager.fetchDeviceStatus(TAG, deviceId, mLivedRef.createOneshotAction2(
                (activity1, code, deviceStatus) -> {
                    if (deviceStatus != null) {
                        activity1.onDeviceStatusLoaded(deviceStatus, true);
                    }
                }));
    }

    /**
     * Stores the status and re-renders. The offline or reset dialog opens only for a fetched
     * status (needPrompt) and at most once per device.
     */
    private void onDeviceStatusLoaded(final DeviceStatus deviceStatus, boolean needPrompt) {
        Log.i(TAG, "onDeviceStatusLoaded: " + deviceStatus);
        mDeviceStatus = deviceStatus;
        final int state = showWhichState();
        boolean shouldPrompt = (state == STATE_DEVICE_DISCONNECTED || state == STATE_DEVICE_RESET) && needPrompt;
        if (shouldPrompt && !mHasPromptOffline) {
            mHasPromptOffline = true;
            showOfflineDialog(state);
        }
    }

    @Override
    public void finish() {
        dismissColorTemperatureDialog();
        dismissOfflineDialog();
        super.finish();
    }

    /**
     * The queue is built on the first call with a gap read from SharedUtil (default 500 ms) and
     * then reused; later calls only add to it. Each command sends the value via
     * LightDeviceManager, reports the result, then calls onExecuteDone on the queue reached
     * through queueRef. Because lastTime starts at 0, the first logged sinceLast is the full
     * elapsed time since boot.
     */
    private void setDeviceBrightness(int brightness) {
        final AtomicLong lastTime = new AtomicLong();
        if (mBrightnessCmdQueue == null) {
            final long timeGap = SharedUtil.getLong("cmd_brightness_time_gap", 500L);
            final AtomicReference<CommandQueue<Integer>> queueRef = new AtomicReference<>();
            final WeakReference<DeviceDetailActivity> actWeakRef = new WeakReference<>(this);
            mBrightnessCmdQueue = new CommandQueue<Integer>(timeGap) {
                @Override
                protected void onExecute(Integer value, Integer extraData) {
                    final long now = SystemClock.elapsedRealtime();
                    final long last = lastTime.getAndSet(now);
                    Log.i(TAG, "start setDeviceBrightness to " + value + ", sinceLast=" + (now - last));

                    final int brightness = value;
                    LightDeviceManager.setBrightness(TAG, mDeviceId, brightness,
                            false, mLivedRef.createOneshotAction1(
                                    (activity, result) -> {
                                        activity.onSetBrightnessResult(brightness, result);
                                        final CommandQueue<Integer> queue = queueRef.get();
                                        if (queue != null) {
                                            queue.onExecuteDone();
                                        }
                                    }));
                }
            };
            queueRef.set(mBrightnessCmdQueue);
        }
        Log.i(TAG, "setDeviceBrightness addToCmdQueue value=" + brightness);
        // Clearing the last result marks a newer value as pending, so lifting the finger will not
        // show a tip for an older result.
        mLastSetBrightnessResult = null;
        mBrightnessCmdQueue.add(brightness);
    }

    /**
     * Follows the same pattern as setDeviceBrightness with its own gap key; 1 means on and 0 means
     * off. The queue keeps the deviceStatus and queueRef of the call that created it.
     */
    private void setDeviceSwitchStatus(final DeviceStatus deviceStatus, final boolean switchOn) {
        final AtomicReference<CommandQueue<Integer>> queueRef = new AtomicReference<>();
        final WeakReference<DeviceDetailActivity> actWeakRef = new WeakReference<>(this);
        final AtomicLong lastTime = new AtomicLong();
        if (mSwitchCmdQueue == null) {
            final long timeGap = SharedUtil.getLong("cmd_switch_time_gap", 500L);
            mSwitchCmdQueue = new CommandQueue<Integer>(timeGap) {
                @Override
                protected void onExecute(Integer value, Integer extraData) {
                    final long now = SystemClock.elapsedRealtime();
                    final long last = lastTime.getAndSet(now);
                    final boolean on = value != 0;
                    Log.i(TAG, "start setDeviceSwitchStatus to " + on + ", sinceLast=" + (now - last));
                    DeviceManager.setDeviceSwitchStatus(TAG, mDeviceId, on,
                            mLivedRef.createOneshotAction1((activity, result) -> {
                                activity.onSetDeviceSwitchResult(deviceStatus, on, result);
                                final CommandQueue<Integer> queue = queueRef.get();
                                if (queue != null) {
                                    queue.onExecuteDone();
                                }
                            }));
                }
            };
        }
        Log.i(TAG, "setDeviceSwitchStatus addToCmdQueue on=" + switchOn);
        // Filling this call's queueRef matters only on the first call, whose reference the queue's
        // callback holds.
        queueRef.set(mSwitchCmdQueue);
        mSwitchCmdQueue.add(switchOn ? 1 : 0);
    }

    /**
     * Stores the result for onStopTrackingTouch. Outside a drag the tip is scheduled at once, and
     * a success cancels any pending tip.
     */
    private void onSetBrightnessResult(int value, int result) {
        mLastSetBrightnessResult = result;
        if (result == 0) {
            Log.i(TAG, "setDeviceBrightness succeed.");
        } else {
            Log.i(TAG, "setDeviceBrightness failed.");
        }
        if (!mTouchingBrightnessBar) {
            delayToastBrightnessError(result);
        }
    }

    /**
     * Cancels the pending tip timer, if any; with nothing pending it does nothing.
     */
    private void removeToastBrightnessError() {
        final Subscription run = mToastBrightnessErrorRun;
        mToastBrightnessErrorRun = null;
        if (run != null) {
            run.unsubscribe();
        }
    }

    /**
     * On success, a usage report is sent and the state is recomputed from mDeviceStatus. On
     * failure, the switch returns to deviceStatus.switchOn and an error tip appears. error is
     * unboxed here, so a null value would throw.
     */
    private void onSetDeviceSwitchResult(final DeviceStatus deviceStatus,
                                         boolean wantTurnOn, Integer error) {
        if (error == 0) {
            Log.i(TAG, "setDeviceSwitchStatus succeed. to " + wantTurnOn);
            UsageStats.onReportDeviceStatus(mDeviceId);
            // success
            showWhichState();
        } else {
            Log.e(TAG, "setDeviceSwitchStatus to " + wantTurnOn + " failed!");
            mDeviceSwitch.setActivated(deviceStatus.switchOn);
            showErrorTip(error);
        }
    }

    /**
     * The gear index is resolved to a temperature when the command runs, not when it is queued,
     * using the gears of the status captured by the queue's first call.
     */
    private void setDeviceTemperature(final DeviceStatus deviceStatus, final int gearIndex) {
        final AtomicReference<CommandQueue<Integer>> queueRef = new AtomicReference<>();
        final WeakReference<DeviceDetailActivity> actWeakRef = new WeakReference<>(this);
        final AtomicLong lastTime = new AtomicLong();
        if (mTemperatureCmdQueue == null) {
            final long timeGap = SharedUtil.getLong("cmd_select_temperature_time_gap", 500L);
            mTemperatureCmdQueue = new CommandQueue<Integer>(timeGap) {
                @Override
                protected void onExecute(Integer value, Integer extraData) {
                    final long now = SystemClock.elapsedRealtime();
                    final long last = lastTime.getAndSet(now);
                    final int gearIndex = value;

                    final int temperature = deviceStatus.temperatureGears[gearIndex];
                    Log.i(TAG, "start setDeviceTemperature with gearIndex " + gearIndex
                            + ", to temperature " + temperature + ", sinceLast=" + (now - last));

                    DeviceManager.setDeviceTemperature(TAG, mDeviceId,
                            temperature, gearIndex,
                            mLivedRef.createOneshotAction1(
                                    (activity, result) -> {
                                        activity.onSetDeviceTemperatureResult(gearIndex, result);
                                        final CommandQueue<Integer> queue = queueRef.get();
                                        if (queue != null) {
                                            queue.onExecuteDone();
                                        }
                                    }));
                }
            };
        }
        Log.i(TAG, "setDeviceTemperature addToCmdQueue gearIndex=" + gearIndex);
        queueRef.set(mTemperatureCmdQueue);
        mTemperatureCmdQueue.add(gearIndex);
    }

    /**
     * On success only mTemperatureIndex changes, because the tap already selected the view; on
     * failure the previously confirmed gear is reselected.
     */
    private void onSetDeviceTemperatureResult(int newTemperatureIndex, Integer result) {
        if (result == 0) {
            Log.i(TAG, "setDeviceTemperature succeed. gearIndex=" + newTemperatureIndex);
            mTemperatureIndex = newTemperatureIndex;
        } else {
            Log.e(TAG, "setDeviceTemperature failed. gearIndex=" + newTemperatureIndex);
            showCurrentTemperatureIndex();
            showErrorTip(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CODE_DELETE from the settings page is logged, and this page then closes.
        if (requestCode == REQUEST_CODE_DEVICE_SETTINGS && resultCode == DeviceSettingActivity.RESULT_CODE_DELETE) {
            Log.i(TAG, "onActivityResult RESULT_CODE_DELETE");
            finish();
        }
    }

    /**
     * Any exception from starting the settings page is logged and swallowed. The device model is
     * passed when info is loaded, otherwise null.
     */
    private void startDeviceSettingActivity() {
        final Intent intent = DeviceSettingActivity.makeIntent(this, mDeviceId, mIotName,
                mDeviceInfo != null ? mDeviceInfo.deviceModel : null);
        try {
            startActivityForResult(intent, REQUEST_CODE_DEVICE_SETTINGS);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        // Quick-detail pages skip the page start and stop reports.
        if (!mIsQuickDetail) {
            UsageStats.onActionPageStart("device_detail");
        }
        // Returning from the repair page triggers one reload of info and status.
        if (mGotoRepair) {
            mGotoRepair = false;
            loadAndShow(this, mDeviceId);
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        if (!mIsQuickDetail) {
            UsageStats.onActionPageStop("device_detail");
        }
    }

    @Override
    public void startActivity(Intent intent) {
        final String url = intent != null ? intent.getDataString() : null;
        if ("mzsmarthome://activity/pair_device_by_type".equals(url)) {
            // 配对链接改为打开修复页
            dismissOfflineDialog();
            // The repair page needs the device's type, room and IoT id, so the info is fetched
            // first. The static flag drops repeat requests until that result arrives, and a null
            // info only clears the flag.
            if (!sJumpingRepairActivity) {
                sJumpingRepairActivity = true;
                DeviceManager.getDeviceInfo(mDeviceId,
                        mLivedRef.createOneshotAction1(
                                (activity, deviceInfo) -> {
                                    if (deviceInfo != null) {
                                        activity.onStartRepairActivity(deviceInfo);
                                    }
                                    sJumpingRepairActivity = false;
                                }));
            }
        } else {
            super.startActivity(intent);
        }
    }
}
