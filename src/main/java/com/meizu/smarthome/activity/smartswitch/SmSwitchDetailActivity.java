/*
 * Shows the settings page for each key of a smart switch, one pager page per key. The launching
 * intent, built by makeIntent, carries the selected key index, the list of panels and a device id.
 * initData checks these values, then fills fragmentList and titleList in matching order. initView
 * then builds the pager adapter from those two lists, links the TabLayout, and opens the requested
 * key. initView runs only when initData succeeds, because after a failed check finish() has
 * already been called and the lists are empty.
 */
package com.meizu.smarthome.activity.smartswitch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.SwitchPanelInfo;
import com.meizu.smarthome.fragment.SmSwitchDetailFragment;
import com.meizu.smarthome.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("LogNotTimber")
public class SmSwitchDetailActivity extends BaseActivity {
    private static final String TAG = "SM_SmartSwitchSettingActivity";
    private static final String KEY_PANEL_POSITION = "panel_position";
    private static final String KEY_PANEL_LIST = "panel_list";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Zero-based index of the page to open first; it is -1 when the extra is missing, and initData
     * rejects that value.
     */
    private int mKeyIndex;
    private String mDeviceId;
    /**
     * Cleared for a single-panel switch so the tab strip is hidden.
     */
    private boolean mShowTab = true;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Kept in step with titleList: entry i of each list belongs to pager page i.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = LayoutInflater.from(DisplayUtil.BuildContext(this, true, true)).inflate(R.layout.activity_smart_switch_setting, null, false);
        setContentView(contentView);
        setActionBar(getString(R.string.txt_switch_setting));
        if (initData()) {
            initView();
        }
    }

    private boolean initData() {
        final Intent intent = getIntent() == null ? new Intent() : getIntent();
        mKeyIndex = intent.getIntExtra(KEY_PANEL_POSITION, -1);
        final ArrayList<SwitchPanelInfo> panelInfos = intent.getParcelableArrayListExtra(KEY_PANEL_LIST);
        final int panelCount = panelInfos.size();
        mDeviceId = intent.getStringExtra(KEY_DEVICE_ID);
        // Accepted input is 0 <= index < count <= 3 with a non-empty device id. An empty list
        // always fails, because no index can be both >= 0 and < 0. For example, count 2 with index
        // 2 is rejected.
        if (mKeyIndex >= panelCount || mKeyIndex < 0 || panelCount > 3 || TextUtils.isEmpty(mDeviceId)) {
            Log.w(TAG, "smart switch params error");
            finish();
            return false;
        }
        switch (panelCount) {
            case 3:
                titleList.add(getString(R.string.txt_left_key));
                titleList.add(getString(R.string.txt_middle_key));
                titleList.add(getString(R.string.txt_right_key));
                break;
            case 2:
                titleList.add(getString(R.string.txt_left_key));
                titleList.add(getString(R.string.txt_right_key));
                break;
            // Covers a single panel: one empty title keeps titleList the same length as
            // fragmentList for getPageTitle.
            default:
                titleList.add("");
                mShowTab = false;
                break;
        }
        for (int i = 0; i < panelCount; i++) {
            final SwitchPanelInfo panelInfo = panelInfos.get(i);
            // Each fragment receives its own key position and the total key count.
            fragmentList.add(SmSwitchDetailFragment.createInstance(mDeviceId, panelInfo, i, panelCount));
        }
        return true;
    }

    private void initView() {
        mViewPager = findViewById(R.id.viewpager);
        // A limit of 2 keeps every page of a three-key switch alive, since any page has at most
        // two neighbours.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragmentList.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return titleList.get(position);
            }
        });
        mTabLayout = findViewById(R.id.tab_switch);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setVisibility(mShowTab ? View.VISIBLE : View.GONE);
        // Called after setupWithViewPager so the selected tab follows the chosen page.
        mViewPager.setCurrentItem(mKeyIndex);
    }

    /**
     * A null list becomes an empty one, which initData will then reject as having zero panels.
     */
    public static Intent makeIntent(Context context, int keyIndex, ArrayList<SwitchPanelInfo> panelInfos, String did) {
        if (panelInfos == null) {
            panelInfos = new ArrayList<>();
        }
        return new Intent(context, SmSwitchDetailActivity.class).putExtra(KEY_PANEL_POSITION, keyIndex).putParcelableArrayListExtra(KEY_PANEL_LIST, panelInfos).putExtra(KEY_DEVICE_ID, did);
    }
}
