/*
 * Opens the control screen for one device described by a mzsmarthome URI carrying deviceModel and
 * deviceId query parameters. Before super.onCreate it parses the URI, asks ControlLogicFactory for
 * a control logic for that model and id, and adds that logic as a lifecycle observer, so it is
 * registered before the base class's onCreate runs. onDestroy removes the observer. The iotName is
 * filled in later, when DeviceManager returns the device info.
 */
package com.meizu.smarthome.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.logic.base.ControlLogicFactory;
import com.meizu.smarthome.logic.control.abs.BaseControlLogic;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.LogUtil;

public class DeviceControlActivity extends BaseControlActivity {
    private static final String TAG = "SM_" + DeviceControlActivity.class.getSimpleName();
    private BaseControlLogic mControlLogic;

    public static Intent makeIntent(Context context, String deviceId, DeviceModel model) {
        // setComponent pins the intent to this activity while keeping the view action and the URI
        // that initData parses. model.getValue() is the string DeviceModel.parse reads back.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mzsmarthome://device_detail/controlDevice"
                + "?deviceModel=" + model.getValue() + "&deviceId=" + deviceId)).setComponent(new ComponentName(context, DeviceControlActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When initData fails the activity is already finishing, but super.onCreate still runs,
        // with no control logic attached.
        if (initData()) {
            BaseControlLogic controlLogic = ControlLogicFactory.get(mModel, mDeviceId);
            // A null from the factory leaves mControlLogic null, so no module is injected and
            // onDestroy has no observer to remove.
            if (controlLogic != null) {
                injectNewModule();
                mControlLogic = controlLogic;
                getLifecycle().addObserver(mControlLogic);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mControlLogic != null) {
            getLifecycle().removeObserver(mControlLogic);
        }
    }

    /**
     * Returns false and finishes when the URI or either parameter is missing or empty. Otherwise
     * it sets mDeviceId and mModel from the URI and returns true before the iotName arrives.
     */
    private boolean initData() {
        Intent intent = getIntent();
        Uri intentData = intent != null ? intent.getData() : null;
        if (intentData == null) {
            LogUtil.e(TAG, "onCreate intentData is null!");
            finish();
            return false;
        }
        mDeviceId = intentData.getQueryParameter("deviceId");
        String modelStr = intentData.getQueryParameter("deviceModel");
        if (TextUtils.isEmpty(mDeviceId) || TextUtils.isEmpty(modelStr)) {
            LogUtil.e(TAG, "onCreate deviceId or iotName is invalid!");
            finish();
            return false;
        }
        mModel = DeviceModel.parse(modelStr);
        DeviceManager.getDeviceInfo(mDeviceId, info -> {
            if (info != null) {
                setIotName(info.iotName);
            }
        });
        return true;
    }
}
