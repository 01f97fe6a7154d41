/*
 * Shows the control screen for one device. The intent's data URI gives a device id and a model
 * name. The model picks a BaseControlContainer, which is bound to the device, inflated into the
 * layout and added as a lifecycle observer. Local broadcasts about device info or status, and
 * network changes, are filtered by sender and device id. The device record is then reloaded
 * through DeviceManager and passed to that container. A subclass that calls injectNewModule before
 * onCreate reaches its check skips both the built-in container and every listener.
 */
package com.meizu.smarthome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.smarthome.DeviceSettingActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.RepairDeviceActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.component.base.BaseControlContainer;
import com.meizu.smarthome.component.control.CeilLightContainer;
import com.meizu.smarthome.component.control.CurtainControlContainer;
import com.meizu.smarthome.component.control.FanLightContainer;
import com.meizu.smarthome.component.control.HeaterControlContainer;
import com.meizu.smarthome.component.control.SmartOutletContainer;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.DisplayUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;

import flyme.support.v7.app.ActionBar;

import java.util.Arrays;

public class BaseControlActivity extends BaseActivity {
    public static final String TAG = "SM_BaseControlActivity";
    public static final String PARAMETER_DEVICE_ID = "deviceId";
    public static final String PARAMETER_DEVICE_MODEL = "deviceModel";
    /**
     * Matches the settings screen's result in onActivityResult.
     */
    private static final int REQUEST_CODE_DEVICE_SETTINGS = 0X01;
    protected String mDeviceId;
    protected DeviceModel mModel;
    private LinearLayout mContainer;
    private NetWorkUtil.OnNetworkChangedListener mOnNetworkChangedListener;
    private BroadcastReceiver mDeviceInfoReceiver;
    private BroadcastReceiver mDeviceStatusReceiver;

    /**
     * The one-shot actions it creates hand this activity to their callbacks as `self`; onDestroy
     * clears it.
     */
    private final LivedRef<BaseControlActivity> mLivedRef = new LivedRef<>(this);
    /**
     * Stays empty unless a subclass calls setIotName. The model name read in initData is kept only
     * in a local variable, not here.
     */
    private String mIotName = "";
    /**
     * True while a repair lookup started from startActivity is pending. Further repair requests
     * are dropped until the callback resets it.
     */
    private boolean sJumpingRepairActivity;
    /**
     * When set, onCreate skips both setContainerContent and initListener.
     */
    private boolean mInjectNewModule = false;

    /**
     * Assigned in setContainerContent, which runs before initListener registers the receivers that
     * lead to onDeviceInfoLoaded and onDeviceStatusLoaded.
     */
    private BaseControlContainer mCurContentContainer;

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A null title leaves only the up arrow in the bar.
            actionBar.setTitle(null);
        }
    }

    /**
     * Expects a data URI with both query parameters, such as `?deviceId=abc&deviceModel=x`.
     * finish() only schedules the close, so onCreate still continues after an early return here.
     */
    private void initData() {
        Intent intent = getIntent();
        Uri intentData = intent != null ? intent.getData() : null;
        if (intentData == null) {
            Log.e(TAG, "onCreate intentData is null!");
            finish();
            return;
        }
        mDeviceId = intentData.getQueryParameter(PARAMETER_DEVICE_ID);
        String iotName = intentData.getQueryParameter(PARAMETER_DEVICE_MODEL);
        if (TextUtils.isEmpty(mDeviceId) || TextUtils.isEmpty(iotName)) {
            Log.e(TAG, "onCreate deviceId or iotName is invalid!");
            finish();
            return;
        }
        // A null model is handled later in setContainerContent by falling back to LIGHT.
        mModel = DeviceModel.parse(iotName);
    }

    private void initListener() {
        // Registered on the application context, so onDestroy must unregister it to drop the
        // reference to this activity.
        mOnNetworkChangedListener=()->onNetworkChanged();
        NetWorkUtil.registerNetworkChanges(getApplication(),mOnNetworkChangedListener);
        mDeviceInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both broadcasts carry an "opt_from" sender tag and a "device_id_array" of
                // affected device ids.
                BaseControlActivity.this
                        .onDeviceInfoChanged(
                                intent.getStringExtra("opt_from"),
                                intent.getStringArrayExtra("device_id_array")
                        );
            }
        };
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        localBroadcastManager.registerReceiver(mDeviceInfoReceiver,
                new IntentFilter("com.meizu.smarthome.action.DEVICE_INFO_CHANGED"));

        mDeviceStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BaseControlActivity.this
                        .onDeviceStatusChanged(
                                intent.getStringExtra("opt_from"),
                                intent.getStringArrayExtra("device_id_array")
                        );
            }
        };
        localBroadcastManager.registerReceiver(mDeviceStatusReceiver,
                new IntentFilter("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED"));
    }

    /**
     * Ignores broadcasts tagged with this class's TAG and any whose id array lacks mDeviceId. For
     * example, ["a","b"] with mDeviceId "b" triggers a reload of the full device info.
     */
    private void onDeviceInfoChanged(String from, String[] idArray) {
        if (BaseControlActivity.TAG.equals(from)) {
            Log.i(TAG, "onDeviceInfoChanged opt from me");
            return;
        }
        if (!ArrayUtil.contains(idArray, mDeviceId)) {
            return;
        }
        Log.i(TAG, "onDeviceInfoChanged for: " + Arrays.toString(idArray));
        // A null lookup result is dropped, so the container keeps its previous info.
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((self, deviceInfo) -> {
            if (deviceInfo != null) {
                self.onDeviceInfoLoaded(deviceInfo);
            }
        }));
    }

    private void onDeviceInfoLoaded(DeviceInfo device) {
        if (device == null) {
            return;
        }
        mCurContentContainer.performDeviceInfoLoaded(device);
    }

    /**
     * Ignores broadcasts from this activity and from the three other listed senders. Any other
     * sender that names mDeviceId triggers a reload, and only the reloaded status goes to the
     * container.
     */
    private void onDeviceStatusChanged(String from, String[] idArray) {
        if (BaseControlActivity.TAG.equals(from)||"SM_CeilLightContainer".equals(from)
                ||"SM_DeviceColorTemperatureDialog".equals(from)||"SM_CurtainTripSettingActivity".equals(from)) {
            Log.i(TAG, "onDeviceStatusChanged opt from me: "+from);
            return;
        }
        if (!ArrayUtil.contains(idArray, mDeviceId)) {
            return;
        }
        Log.i(TAG, "onDeviceStatusChanged. "+from+" for: " + Arrays.toString(idArray));
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((self, deviceInfo) -> {
            if (deviceInfo != null) {
                self.onDeviceStatusLoaded(deviceInfo.status);
            }
        }));
    }

    private void onDeviceStatusLoaded(DeviceStatus status) {
        Log.i(TAG, "onDeviceStatusLoaded: " + status);
        mCurContentContainer.performDeviceStatusLoaded(status);
    }

    /**
     * Guarded because the container is absent when injectNewModule skipped setContainerContent.
     */
    private void onNetworkChanged(){
        if(mCurContentContainer != null) {
            mCurContentContainer.performNetworkChanged();
        }
    }

    /**
     * Calls super.startActivity directly so the repair intent bypasses the interception in this
     * class's startActivity override.
     */
    private void onStartRepairActivity(DeviceInfo deviceInfo) {
        super.startActivity(RepairDeviceActivity.makeIntent(
                this.getApplication(),
                mDeviceId,
                deviceInfo.deviceType,
                deviceInfo.roomId,
                deviceInfo.iotDeviceId
        ));
    }

    /**
     * LIGHT and any model not listed get CeilLightContainer. The container becomes a lifecycle
     * observer, is bound to the device id, and only then inflates its views into mContainer.
     */
    private void setContainerContent() {
        if (mModel == null) {
            mModel = DeviceModel.LIGHT;
            LogUtil.w(TAG, "parse device model return null, setup default model!");
        }
        BaseControlContainer container;
        switch (mModel) {
            case FAN_LIGHT:
                container = new FanLightContainer();
                break;
            case CURTAIN:
                container = new CurtainControlContainer();
                break;
            case HEATER:
                container = new HeaterControlContainer();
                break;
            case OUTLET:
                container = new SmartOutletContainer();
                break;
            case LIGHT:
            default://默认吸顶灯
                container = new CeilLightContainer();
                break;
        }
        // Lets the container follow this activity's lifecycle; onDestroy removes it again.
        this.getLifecycle().addObserver(container);
        container.bind(this,mDeviceId);
        container.inflate(mContainer);
        mCurContentContainer = container;
    }

    private void startDeviceSettingActivity() {
        // The settings screen opens only if a fresh lookup returns a device with a non-null
        // status.
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((self, deviceInfo) -> {
            if (deviceInfo == null || deviceInfo.status == null) {
                LogUtil.w(TAG, "设备状态异常，禁止跳转设置页面...");
                return;
            }
            // Inside the lambda `this` is the enclosing activity, the same object passed as
            // `self`.
            Intent intent = DeviceSettingActivity.makeIntent(this,mDeviceId, mIotName, mModel);
            try {
                // A failed launch is only logged, so the menu tap does nothing visible.
                startActivityForResult(intent, REQUEST_CODE_DEVICE_SETTINGS);
            } catch (Exception ex) {
                Log.e(TAG, "", ex);
            }
        }));
    }

    /**
     * Only has an effect if called before onCreate checks mInjectNewModule.
     */
    protected void injectNewModule(){
        mInjectNewModule = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CODE_DELETE from settings means the device was deleted, so this control screen closes
        // as well.
        if (requestCode == REQUEST_CODE_DEVICE_SETTINGS && resultCode == DeviceSettingActivity.RESULT_CODE_DELETE) {
            Log.i(TAG, "onActivityResult RESULT_CODE_DELETE");
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = DisplayUtil.BuildContext(this, true, true);
        View rootView = LayoutInflater.from(context).inflate(R.layout.activity_device_control_container, null, false);
        setContentView(rootView);
        // The view group from the layout that the chosen control container inflates into.
        mContainer = findViewById(R.id.container);
        initActionBar();
        // initData must run before setContainerContent, which reads mDeviceId and mModel. The
        // container is created before initListener so broadcasts find it set.
        initData();
        if(!mInjectNewModule) {
            setContainerContent();
            initListener();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device_detail, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Null when injectNewModule skipped setContainerContent.
        if (mCurContentContainer != null) {
            this.getLifecycle().removeObserver(mCurContentContainer);
        }
        // Undoes every registration from initListener. The listener field is then nulled.
        mLivedRef.clear();
        NetWorkUtil.unRegisterNetworkChanges(getApplication(),mOnNetworkChangedListener);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        localBroadcastManager.unregisterReceiver(mDeviceInfoReceiver);
        localBroadcastManager.unregisterReceiver(mDeviceStatusReceiver);
        mOnNetworkChangedListener=null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }else if (id == R.id.menu_settings) {
            startDeviceSettingActivity();
        }
        // Returns true for every item, including ids it doesn't handle, so the superclass never
        // sees a menu selection.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();

    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    /**
     * Sets the name that startDeviceSettingActivity passes to DeviceSettingActivity.makeIntent.
     */
    protected void setIotName(String iotName){
        mIotName = iotName;
    }

    /**
     * Intercepts the "pair_device_by_type" URI and opens the repair screen with this device's
     * stored info instead. If the lookup returns null, nothing opens and the flag is still reset.
     * Every other intent, including a null one, goes straight to the superclass.
     */
    @Override
    public void startActivity(Intent intent) {
        final String dataString = intent != null ? intent.getDataString() : null;
        if ("mzsmarthome://activity/pair_device_by_type".equals(dataString)) {
            if (!sJumpingRepairActivity) {
                sJumpingRepairActivity = true;
                DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((self, deviceInfo) -> {
                    if (deviceInfo != null) {
                        self.onStartRepairActivity(deviceInfo);
                    }
                    sJumpingRepairActivity = false;
                }));
            }
        } else {
            super.startActivity(intent);
        }
    }
}
