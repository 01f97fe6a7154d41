/*
 * Hosts the control screen for one registered IR remote. IrControlLogicFactory builds its logic
 * from the intent's register flag, type, remote id, gateway ids and device id. onCreate reads and
 * checks those extras and starts the IR SDK before calling the base onCreate, so the fields are
 * already set by then. Each onResume reloads the device name into the action bar. The settings
 * menu opens device settings for a result, and a delete result closes this screen.
 */
package com.meizu.smarthome.biz.ir.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.DeviceSettingActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseModuleActivity;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.biz.ir.base.IrControlLogicFactory;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.logic.base.BaseModuleLogic;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.report.Reporter;
import com.meizu.smarthome.service.IrRemoteTransferService;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;

public class IrRemoteControlActivity extends BaseModuleActivity {

    private static final String KEY_APPLIANCE_TYPE = "type";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_REMOTE_ID = "remoteId";
    private static final String KEY_GATEWAY_REMOTE_ID = "gatewayRemoteId";
    private static final String KEY_GATEWAY_DEVICE_ID = "gatewayDeviceId";

    private static final String KEY_FROM_REGISTER = "from_register";
    private static final String TAG = "SM_IrRemoteControlActivity";

    /**
     * Request code for device settings, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_DEVICE_SETTINGS = 1;

    private final LivedRef<IrRemoteControlActivity> mLivedRef = new LivedRef<>(this);
    private int mType;
    private String mDeviceId;
    private String mRemoteId;

    private String mGatewayRemoteId;
    private String mGatewayDeviceId;

    private boolean mFromRegister;


    private void initData() {

        Intent intent = getIntent() == null ? new Intent() : getIntent();
        mType = intent.getIntExtra(KEY_APPLIANCE_TYPE, -1);
        mDeviceId = intent.getStringExtra(KEY_DEVICE_ID);
        mRemoteId = intent.getStringExtra(KEY_REMOTE_ID);
        mGatewayRemoteId = intent.getStringExtra(KEY_GATEWAY_REMOTE_ID);
        mGatewayDeviceId = intent.getStringExtra(KEY_GATEWAY_DEVICE_ID);
        mFromRegister = intent.getBooleanExtra(KEY_FROM_REGISTER, false);
        // A type of 0 or below, or an empty remote or device id, logs an error and finishes.
        // finish does not return early, so initSdk and the base onCreate still run afterwards.
        if (mType <= 0 || TextUtils.isEmpty(mRemoteId) || TextUtils.isEmpty(mDeviceId)) {
            LogUtil.e(TAG, "onCreate params error.");
            finish();

        }
    }

    private void initSdk() {
        IrdnaManager.initSdk(this);
        IrRemoteTransferService.start(this);
        // Reports "device_drive" when the gateway id is null or empty, and "gateway" otherwise.
        Reporter.onActionInitIrSdk(TextUtils.isEmpty(mGatewayDeviceId) ? "device_drive" : "gateway");
    }


    private void loadRemoteName() {
        // Without a device id there is nothing to look up, so the title stays as set in onCreate.
        if (TextUtils.isEmpty(mDeviceId)) {
            return;
        }

        // A null result keeps the current title.
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((ac, deviceInfo) -> {
            if (deviceInfo == null) {
                return;
            }
            setActionBar(deviceInfo.deviceName);
        }));
    }

    public static Intent makeIntent(Context context, int type, String remoteId, String deviceId, @Nullable String gatewayRemoteId, @Nullable String gatewayDeviceId) {
        // Delegates with fromRegister false. The next overload instead passes null for both
        // gateway ids, and all forms end in the seven-argument version.
        return makeIntent(context, false, type, remoteId, deviceId, gatewayRemoteId, gatewayDeviceId);
    }

    public static Intent makeIntent(Context context, boolean fromRegister, int type, String remoteId, String deviceId) {
        return makeIntent(context, fromRegister, type, remoteId, deviceId, null, null);
    }

    public static Intent makeIntent(Context context, boolean fromRegister, int type, String remoteId, String deviceId, @Nullable String gatewayRemoteId, @Nullable String gatewayDeviceId) {
        // The target is set through setComponent rather than the Intent(Context, Class)
        // constructor. Null gateway values are stored as null extras.
        return new Intent().
                putExtra(KEY_FROM_REGISTER, fromRegister).
                putExtra(KEY_APPLIANCE_TYPE, type).
                putExtra(KEY_DEVICE_ID, deviceId).
                putExtra(KEY_REMOTE_ID, remoteId).
                putExtra(KEY_GATEWAY_REMOTE_ID, gatewayRemoteId).
                putExtra(KEY_GATEWAY_DEVICE_ID, gatewayDeviceId).
                setComponent(new ComponentName(context, IrRemoteControlActivity.class));
    }

    private void startDeviceSettingActivity() {
        // Passes the device id, the "M2W1_RM" literal and IR_REMOTE to settings. Any exception
        // from starting the activity is logged and swallowed.
        Intent intent = DeviceSettingActivity.makeIntent(this, mDeviceId, "M2W1_RM", DeviceModel.IR_REMOTE);
        try {
            startActivityForResult(intent, REQUEST_CODE_DEVICE_SETTINGS);
        } catch (Exception throwable) {
            LogUtil.e(TAG, "", throwable);
        }
    }

    @Override
    public BaseModuleLogic createModuleLogic() {
        // Depends on initData having run, since it reads the fields filled from the intent.
        return IrControlLogicFactory.get(mFromRegister,mType, mRemoteId, mGatewayRemoteId, mGatewayDeviceId, mDeviceId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a delete result from the settings screen closes this one. Other request or result
        // codes are ignored.
        if (requestCode == REQUEST_CODE_DEVICE_SETTINGS && resultCode == DeviceSettingActivity.RESULT_CODE_DELETE) {
            LogUtil.i(TAG, "onActivityResult RESULT_CODE_DELETE");
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title and fields are set before super.onCreate, so the base setup already sees the
        // intent values.
        setActionBar("");
        initData();
        initSdk();
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device_detail, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        mLivedRef.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The home button behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_settings) {
            startDeviceSettingActivity();
        }
        // Returns true for every item, so unhandled items are consumed as well.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetched on every resume, so the title reflects the current device info after returning
        // from settings.
        loadRemoteName();
    }
}
