/*
 * Hosts the IR remote pairing screen. IrPairLogicFactory builds its logic from the appliance type,
 * brand id, match-power flag and gateway id carried in the intent. onCreate fills those fields
 * before calling the base onCreate.
 */
package com.meizu.smarthome.biz.ir.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meizu.smarthome.activity.BaseModuleActivity;
import com.meizu.smarthome.biz.ir.base.IrPairLogicFactory;
import com.meizu.smarthome.logic.base.BaseModuleLogic;

/**
 * 红外遥控器配置页面
 */
public class IrRemotePairActivity extends BaseModuleActivity {

    private static final String KEY_APPLIANCE_TYPE = "key_appliance_type";

    private static final String KEY_BRAND_ID = "key_brand_id";

    private static final String KEY_MATCH_POWER = "key_match_power";

    private static final String KEY_GATEWAY_DEVICE_ID = "key_gateway_device_id";

    public static final int RESULT_CODE_PAIR_SUCCESS = 1000;

    private int mType;
    /**
     * initData overwrites the initial empty string. The new value is null when the extra is
     * absent, which is the case for the three-argument makeIntent.
     */
    private String mGatewayDeviceId = "";

    private long mBrandId;

    private boolean mMatchPower;

    private void initData() {
        Intent intent = getIntent() == null ? new Intent() : getIntent();

        // Missing extras default to -1 for type and brand id and to false for matchPower.
        mType = intent.getIntExtra(KEY_APPLIANCE_TYPE, -1);
        mBrandId = intent.getLongExtra(KEY_BRAND_ID, -1);
        mMatchPower = intent.getBooleanExtra(KEY_MATCH_POWER, false);
        mGatewayDeviceId = intent.getStringExtra(KEY_GATEWAY_DEVICE_ID);

    }

    public static Intent makeIntent(Context packageContext, int type, long brandId) {
        // Short form that sets matchPower true and passes no gateway id.
        return makeIntent(packageContext, type, brandId, true,null);
    }

    public static Intent makeIntent(Context packageContext, int type, long brandId, boolean matchPower,String gatewayDeviceId) {
        return new Intent(packageContext, IrRemotePairActivity.class).
                putExtra(KEY_APPLIANCE_TYPE, type).
                putExtra(KEY_BRAND_ID, brandId).
                putExtra(KEY_MATCH_POWER, matchPower).
                putExtra(KEY_GATEWAY_DEVICE_ID,gatewayDeviceId);

    }

    @Override
    public BaseModuleLogic createModuleLogic() {
        // Passes the fields exactly as initData left them, including any -1 or null defaults.
        return IrPairLogicFactory.get(mType, mBrandId, mMatchPower,mGatewayDeviceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before super.onCreate, so the fields hold the intent values rather
        // than defaults during base setup.
        initData();
        super.onCreate(savedInstanceState);
    }
}
