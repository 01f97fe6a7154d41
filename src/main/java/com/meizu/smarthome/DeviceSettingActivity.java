/*
 * Hosts the settings page for a single device. onCreate reads the device id, IoT name and
 * DeviceModel from the intent that makeIntent builds. getFragment then picks a setting component
 * for that model, and onCreate passes it the id and model as arguments and adds it to R.id.root.
 * The SAVE_STATE constant gates a save-and-restore path for that component. While it is false,
 * onSaveInstanceState stores nothing and every onCreate builds a fresh component.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.component.base.BaseDeviceSettingComponent;
import com.meizu.smarthome.component.setting.BodySensorSettingComponent;
import com.meizu.smarthome.component.setting.CurtainSettingComponent;
import com.meizu.smarthome.component.setting.DoorSensorSettingComponent;
import com.meizu.smarthome.component.setting.FanLightSettingComponent;
import com.meizu.smarthome.component.setting.FloorTaskLampSettingComponent;
import com.meizu.smarthome.component.setting.GatewaySettingComponent;
import com.meizu.smarthome.component.setting.HeaterSettingComponent;
import com.meizu.smarthome.component.setting.IrRemoteSettingComponent;
import com.meizu.smarthome.component.setting.LightSettingComponent;
import com.meizu.smarthome.component.setting.OutletSettingComponent;
import com.meizu.smarthome.component.setting.SwitchSettingComponent;
import com.meizu.smarthome.device.DeviceModel;

@SuppressLint("LogNotTimber")
public class DeviceSettingActivity extends BaseActivity {

    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KET_IOT_NAME = "iot_name";
    public static final String KEY_DEVICE_CATEGORY = "category";

    private static final String TAG = "SM_DeviceSettingActivity";

    private static final String KEY_FRAGMENT = "device_setting_fragment";
    private static final Boolean SAVE_STATE = false;

    public static final int RESULT_CODE_DELETE = 10;

    private String mDeviceId;
    private String mIotName;
    private DeviceModel mDeviceModel;

    private BaseDeviceSettingComponent mFragment;

    private BaseDeviceSettingComponent getFragment() {
        // mDeviceModel must be set before this runs, because a switch on a null enum throws
        // NullPointerException; models without a case fall back to LightSettingComponent.
        switch (mDeviceModel) {
            case CURTAIN:
                return new CurtainSettingComponent();
            case DOOR_SENSOR:
                return new DoorSensorSettingComponent();
            case BODY_SENSOR:
                return new BodySensorSettingComponent();
            case HEATER:
                return new HeaterSettingComponent();
            case GATEWAY:
                return new GatewaySettingComponent();
            case SWITCH:
                return new SwitchSettingComponent();
            case OUTLET:
                return new OutletSettingComponent();
            case IR_REMOTE:
                return new IrRemoteSettingComponent();
            case UP_DOWN_LIGHT:{
                // UP_DOWN_LIGHT splits on the IoT name: only "e4z3" gets
                // FloorTaskLampSettingComponent, and any other name gets the light page. Calling
                // equals on the literal keeps a null mIotName from throwing.
                if ("e4z3".equals(mIotName)) {
                    return new FloorTaskLampSettingComponent();
                }else {
                    return new LightSettingComponent();
                }
            }
            case FAN_LIGHT:
                return new FanLightSettingComponent();
            default:
                return new LightSettingComponent();
        }
    }

    public static Intent makeIntent(Context context, String deviceId, String iotName, DeviceModel category) {
        // category travels as a Serializable extra, so onCreate reads it back with
        // getSerializableExtra and a cast.
        return new Intent(context, DeviceSettingActivity.class)
                .putExtra(KEY_DEVICE_ID, deviceId)
                .putExtra(KET_IOT_NAME, iotName)
                .putExtra(KEY_DEVICE_CATEGORY, category);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Start time for the cost logged at the end of onCreate; uptimeMillis is unaffected by
        // wall-clock changes.
        long time = SystemClock.uptimeMillis();
        Log.i(TAG, "onCreate start. fragment=" + mFragment);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug_setting);
        setActionBar(getString(R.string.device_setting));

        // Falls back to an empty Intent so the reads below yield null instead of failing.
        Intent intent = getIntent() != null ? getIntent() : new Intent();
        mDeviceId = intent.getStringExtra(KEY_DEVICE_ID);
        mIotName = intent.getStringExtra(KET_IOT_NAME);
        mDeviceModel = (DeviceModel) intent.getSerializableExtra(KEY_DEVICE_CATEGORY);

        // Entered only when SAVE_STATE is true; it looks up the component saved under KEY_FRAGMENT
        // in savedInstanceState.
        if (SAVE_STATE) {
            // 删除旧的fragment，防止重复添加
            FragmentManager fm = getFragmentManager();
            if (savedInstanceState != null) {
                Fragment fragment = fm.getFragment(savedInstanceState, KEY_FRAGMENT);
                if (fragment != null) {
                    Log.w(TAG, "Remove SB old fragment first!!");
                    fm.beginTransaction().remove(fragment).commit();
                }
            }
        }

        mFragment = getFragment();
        Bundle args = new Bundle();
        args.putString(KEY_DEVICE_ID, mDeviceId);
        // The component receives the id under KEY_DEVICE_ID but the model under "device_model",
        // not under the KEY_DEVICE_CATEGORY key used by the intent.
        args.putSerializable("device_model", mDeviceModel);
        // Arguments are attached before the add is committed, so the component has them from the
        // start of its own lifecycle.
        mFragment.setArguments(args);
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().add(R.id.root, mFragment, TAG).commit();
        Log.i(TAG, "OnCreate end. cost=" + (SystemClock.uptimeMillis() - time)
                + ", deviceId=" + mDeviceId);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // With SAVE_STATE false this returns before super, so the framework keeps neither view nor
        // fragment state and a re-created activity rebuilds from the intent alone.
        if (!SAVE_STATE) {
            return;
        }
        super.onSaveInstanceState(outState);
        if (mFragment != null && outState != null) {
            getFragmentManager().putFragment(outState, KEY_FRAGMENT, mFragment);
        }
    }
}
