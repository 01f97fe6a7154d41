/*
 * Lets a factory user pick a Wi-Fi network and keeps its name and password in SharedUtil under
 * factory_wifi and factory_wifi_pwd. On creation it shows the stored pair, or, when either value
 * is empty, hides the views and opens NetPickerActivity at once. The picker's result is written
 * back to the same keys, then either shown or, when the caller passed exitOnFinish through
 * makeIntent, the activity closes.
 */
package com.meizu.smarthome.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.R;
import com.meizu.smarthome.iot.wifi.pick.NetPickerActivity;
import com.meizu.smarthome.util.SharedUtil;

import flyme.support.v7.app.ActionBar;

public class FactoryWifiActivity extends BaseActivity {

    private TextView mWifiInfo;
    private View mBtn;
    /**
     * Read once from the launch intent in onCreate; true makes a successful pick close the
     * activity instead of showing the result.
     */
    private boolean mExitOnFinish;
    private static final int REQ_WIFI = 1;

    private void selectWifi(){
        startActivityForResult(new Intent(this, NetPickerActivity.class), REQ_WIFI);
    }

    @SuppressLint("SetTextI18n")
    private void showWifi(){
        // Reads the pair back from SharedUtil rather than taking arguments, so it shows whatever
        // is stored under the two keys; a null value prints as the text null.
        String wifi = SharedUtil.getString("factory_wifi",null);
        String pwd = SharedUtil.getString("factory_wifi_pwd",null);
        mWifiInfo.setVisibility(View.VISIBLE);
        mBtn.setVisibility(View.VISIBLE);
        mWifiInfo.setText("所选Wifi\n名称:" + wifi+"\n密码:"+pwd);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQ_WIFI == requestCode){
            // A cancelled pick or missing data stores nothing, so earlier values stay and the
            // views keep their current visibility.
            if (resultCode == Activity.RESULT_OK && data!=null){
                String wifi = data.getStringExtra("name");
                String pwd = data.getStringExtra("key");
                SharedUtil.setString("factory_wifi", wifi);
                SharedUtil.setString("factory_wifi_pwd",pwd);
                if (mExitOnFinish){
                    finish();
                }else{
                    showWifi();
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mExitOnFinish = getIntent().getBooleanExtra("exitOnFinish",false);
        setContentView(R.layout.activity_factory_wifi);
        View root = findViewById(R.id.root);
        mWifiInfo = root.findViewById(R.id.wifi_info);
        mBtn = root.findViewById(R.id.pick_wifi_btn);
        mBtn.setOnClickListener(v -> selectWifi());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("选择 Wifi");
        }
        String wifi = SharedUtil.getString("factory_wifi",null);
        String pwd = SharedUtil.getString("factory_wifi_pwd",null);
        // Both values must be non-empty; an empty password alone also sends the user straight to
        // the picker with the views hidden.
        if (TextUtils.isEmpty(wifi) || TextUtils.isEmpty(pwd)){
            mWifiInfo.setVisibility(View.GONE);
            mBtn.setVisibility(View.GONE);
            selectWifi();
        }else{
            showWifi();
        }
    }

    public static Intent makeIntent(Context context,boolean exitOnFinish){
        return new Intent(context,FactoryWifiActivity.class).putExtra("exitOnFinish",exitOnFinish);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        // Other menu items return false without passing through super.
        return false;
    }
}
