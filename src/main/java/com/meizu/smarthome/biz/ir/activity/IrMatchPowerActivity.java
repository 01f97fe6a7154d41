/*
 * Asks the user to confirm a power-state choice for an appliance before pairing starts. The intent
 * carries the appliance type, brand id and gateway id. The type picks both the illustration and
 * the category name shown in the tip. Either button starts IrRemotePairActivity with the same
 * values, plus a boolean set by which view was tapped. It then finishes this screen and forwards
 * any result.
 */
package com.meizu.smarthome.biz.ir.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.biz.ir.IrResourceManager;
import com.meizu.smarthome.util.ActivityJumpUtils;

public class IrMatchPowerActivity extends BaseActivity {


    private static final String KEY_APPLIANCE_TYPE = "key_type";
    private static final String KEY_BRAND_ID = "key_brand_id";
    private static final String KEY_GATEWAY_DEVICE_ID = "key_gateway_device_id";

    private ImageView mIvPairBg;

    private TextView mTvMatchPowerTip;
    private int mType;
    private String mGatewayDeviceId;
    private long mBrandId;


    private Drawable getMatchPowerBg() {
        // Type 1 gets the TV illustration. Every other type, including the missing-extra default
        // of -1, gets the DVD one.
        return mType != 1 ? AppCompatResources.getDrawable(this, com.meizu.smarthome.ir.R.drawable.ic_pair_match_power_dvd) : AppCompatResources.getDrawable(this, com.meizu.smarthome.ir.R.drawable.ic_pair_match_power_tv);
    }

    private String getMatchPowerTip() {
        return getString(com.meizu.smarthome.ir.R.string.ir_pair_match_power_tip, IrResourceManager.getCategoryName(mType));
    }

    private void initData() {
        Intent intent = getIntent() == null ? new Intent() : getIntent();
        // A missing extra becomes -1 for type and brand id. Nothing here rejects those values, so
        // they pass to pairing unchanged.
        mType = intent.getIntExtra(KEY_APPLIANCE_TYPE, -1);
        mBrandId = intent.getLongExtra(KEY_BRAND_ID, -1);
        mGatewayDeviceId = intent.getStringExtra(KEY_GATEWAY_DEVICE_ID);
    }

    private void initView() {
        mIvPairBg = findViewById(R.id.iv_pair_bg);
        mTvMatchPowerTip = findViewById(R.id.tv_match_power_tip);
        // The v_power_on view passes false and the v_power_off view passes true.
        findViewById(R.id.v_power_on).setOnClickListener(v -> onConfirmMatchPower(false));
        findViewById(R.id.v_power_off).setOnClickListener(v -> onConfirmMatchPower(true));

        String tip = getMatchPowerTip();
        mTvMatchPowerTip.setText(tip);

        Drawable bg = getMatchPowerBg();
        mIvPairBg.setImageDrawable(bg);
    }

    private void onConfirmMatchPower(boolean matchPower) {
        Intent intent = IrRemotePairActivity.makeIntent(this, mType, mBrandId, matchPower, mGatewayDeviceId);
        // FLAG_ACTIVITY_FORWARD_RESULT hands this screen's result target to the pairing screen,
        // which is needed because this screen finishes right away. setFlags replaces any flags
        // makeIntent might have set.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        ActivityJumpUtils.startActivitySafely(this, intent);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_power);
        setActionBar("");
        initData();
        initView();
    }

    public static Intent makeIntent(Context packageContext, int type, long brandId, String gatewayDeviceId) {
        return new Intent(packageContext, IrMatchPowerActivity.class).
                putExtra(KEY_APPLIANCE_TYPE, type).
                putExtra(KEY_BRAND_ID, brandId).
                putExtra(KEY_GATEWAY_DEVICE_ID, gatewayDeviceId);
    }
}
