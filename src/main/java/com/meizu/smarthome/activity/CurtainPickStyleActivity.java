/*
 * Lets the user pick one of three curtain opening styles, stored as the labels "双开", "右开" and "左开"
 * (double, right and left opening). The current style is read from CurtainDeviceManager in
 * onCreate. Tapping a row sets mOpenStyle and redraws the selection. OK saves the style, returns
 * it to the caller and broadcasts a local change notice before finishing.
 */
package com.meizu.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.manager.CurtainDeviceManager;

import flyme.support.v7.app.ActionBar;

public class CurtainPickStyleActivity extends BaseActivity {
    private static final String TAG = "SM_CurtainPickStyleActivity";
    private static final String DEVICE_ID = "deviceId";
    /**
     * Used as the result code in place of RESULT_OK, so the caller must compare against this
     * value.
     */
    public static final int RE_CODE = 1000;
    /**
     * Sent with no extras, so receivers must read the style again from CurtainDeviceManager.
     */
    public static final String ACTION_CURTAIN_STYLE_CHANGED = "com.meizu.smarthome.action.CURTAIN_STYLE_CHANGED";
    private View mLayoutShuangKai;
    private View mLayoutYouKai;
    private View mLayoutZuoKai;

    private String mDeviceId;

    /**
     * One of the three labels once a row is tapped. Until then it holds whatever getCurtainStyle
     * returned, which may match no row.
     */
    private String mOpenStyle;

    public static Intent makeIntent(Context context, String deviceId){
        return new Intent(context, CurtainPickStyleActivity.class)
                .putExtra(DEVICE_ID, deviceId);
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curtain_pick_style);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("选择你的窗帘样式");
        }
        if (getIntent() == null) {
            finish();
            return;
        }
        mDeviceId = getIntent().getStringExtra(DEVICE_ID);
        if (TextUtils.isEmpty(mDeviceId)) {
            finish();
            return;
        }
        mOpenStyle = CurtainDeviceManager.getCurtainStyle(mDeviceId);
        initView();
    }

    /**
     * setCheckedView runs before any listener is attached so the stored style is highlighted right
     * away.
     */
    private void initView() {
        mLayoutShuangKai = findViewById(R.id.layout_shuang_kai);
        mLayoutYouKai = findViewById(R.id.layout_you_kai);
        mLayoutZuoKai = findViewById(R.id.layout_zuo_kai);
        setCheckedView();
        mLayoutShuangKai.setOnClickListener((v) -> {
            mOpenStyle = "双开";
            setCheckedView();
        });
        mLayoutYouKai.setOnClickListener((v) -> {
            mOpenStyle = "右开";
            setCheckedView();
        });
        mLayoutZuoKai.setOnClickListener((v) -> {
            mOpenStyle = "左开";
            setCheckedView();
        });
        // Order: persist the style, set the result with the "curtain_open_style" extra, broadcast,
        // then finish. If no row was ever tapped, the value read in onCreate is saved unchanged.
        findViewById(R.id.btn_ok).setOnClickListener((v) -> {
            CurtainDeviceManager.setCurtainStyle(mDeviceId, mOpenStyle);
            Intent intent = new Intent();
            intent.putExtra("curtain_open_style", mOpenStyle);
            setResult(RE_CODE, intent);
            LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(new Intent(ACTION_CURTAIN_STYLE_CHANGED));
            finish();
        });
    }

    /**
     * A row is selected only when its label equals mOpenStyle exactly, so a null or unknown style
     * leaves all three unselected.
     */
    private void setCheckedView() {
        mLayoutShuangKai.setSelected(TextUtils.equals(mOpenStyle, "双开"));
        mLayoutYouKai.setSelected(TextUtils.equals(mOpenStyle, "右开"));
        mLayoutZuoKai.setSelected(TextUtils.equals(mOpenStyle, "左开"));
    }

    /**
     * Returns true for every item, but only home triggers Back.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
