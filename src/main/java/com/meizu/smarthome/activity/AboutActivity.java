/*
 * Shows the about screen: an AboutFragment placed in the container, the app's version name, and a
 * clickable ICP line. Tapping that line calls jumpToIcpWeb, which opens PolicyContainerActivity
 * with the fixed ICP_TITLE and ICP_URL.
 */
package com.meizu.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.meizu.smarthome.R;
import com.meizu.smarthome.fragment.AboutFragment;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.AppUtil;

public class AboutActivity extends BaseActivity {

    private static final String TAG = "SM_AboutActivity";
    private static final String ICP_URL = "https://beian.miit.gov.cn/";
    private static final String ICP_TITLE = "ICP/IP地址/域名信息备案管理系统";

    private void jumpToIcpWeb() {
        ActivityJumpUtils.startActivitySafely(this, PolicyContainerActivity.makeIntent(this, ICP_TITLE, ICP_URL));
    }

    public static Intent makeIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setActionBar(getString(R.string.txt_about));
        AboutFragment aboutFragment = new AboutFragment();
        // replace removes any fragment already in fl_container, so after each onCreate the
        // container holds a single AboutFragment.
        getFragmentManager().beginTransaction().replace(R.id.fl_container, aboutFragment).commit();
        ((TextView) findViewById(R.id.tv_app_version)).setText(AppUtil.getMyVersionName(this));
        findViewById(R.id.tv_icp).setOnClickListener(v -> jumpToIcpWeb());
    }

}
