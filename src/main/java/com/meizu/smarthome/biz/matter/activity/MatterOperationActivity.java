/*
 * Shows a Matter device operation screen. It reads a device id and a fabric flag from the
 * launching intent, then uses the flag to choose the module logic: unbind when the device already
 * has a fabric, bind otherwise. makeIntent writes the same two extras that initData reads back.
 */
package com.meizu.smarthome.biz.matter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseModuleActivity;
import com.meizu.smarthome.biz.matter.bind.logic.MatterBindLogic;
import com.meizu.smarthome.biz.matter.unbind.logic.MatterUnbindLogic;
import com.meizu.smarthome.logic.base.BaseModuleLogic;

public class MatterOperationActivity extends BaseModuleActivity {
    private static final String KEY_DEVICE_ID = "key_device_id";
    private static final String KEY_HAS_FABRIC = "key_has_fabric";

    private String mDeviceId = "";
    private boolean mHasFabric = false;

    private void initData() {
        // Falls back to an empty Intent so the reads below cannot dereference null. With no extra
        // present, mDeviceId becomes null rather than keeping its "" default.
        Intent intent = getIntent() == null ? new Intent() : getIntent();
        mDeviceId = intent.getStringExtra(KEY_DEVICE_ID);
        mHasFabric = intent.getBooleanExtra(KEY_HAS_FABRIC, false);
    }

    public static Intent makeIntent(Context context, boolean hasFabric, String deviceId) {
        return new Intent(context, MatterOperationActivity.class)
                .putExtra(KEY_HAS_FABRIC, hasFabric)
                .putExtra(KEY_DEVICE_ID, deviceId);
    }

    @Override
    public BaseModuleLogic createModuleLogic() {
        // Depends on the fields set by initData, so it only picks the intended logic when called
        // after initData has run.
        return mHasFabric ? new MatterUnbindLogic(mDeviceId) : new MatterBindLogic(mDeviceId);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs ahead of super.onCreate so mDeviceId and mHasFabric hold the intent values before
        // base-class setup begins.
        initData();
        super.onCreate(savedInstanceState);
        setActionBar(getString(R.string.txt_matter_bind));
    }
}
