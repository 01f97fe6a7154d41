/*
 * Shows a door sensor's history records on two swipeable pages that stay in step with a tab strip.
 * onCreate reads the device id from the launch intent, wires the tab and pager listeners, then
 * calls loadDataAsync, which asks DoorSensorManager for the records and hands them to
 * onDataLoaded. A null or empty list shows the empty view and hides the pager; otherwise
 * updateViewPager installs an adapter that gives both pages the same list. Both listeners share
 * mSelectPos, so a tab tap moves the pager and a swipe selects the tab.
 */
package com.meizu.smarthome.activity.sensor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meizu.common.widget.EmptyView;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.SensorHistoryBean;
import com.meizu.smarthome.fragment.SensorRecordFragment;
import com.meizu.smarthome.manager.DoorSensorManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class DoorSensorHistoryActivity extends BaseActivity {

    private static final String TAG = "SM_" + DoorSensorHistoryActivity.class.getSimpleName();
    /**
     * Index of the first page, shown at start; getItem passes true only for this position.
     */
    private final static int TAB_OPEN = 0;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    /**
     * Last selected page index, written by both listeners. Each listener compares against it
     * before writing, so a change made by one listener is not sent back again.
     */
    private int mSelectPos = TAB_OPEN;
    private FragmentStatePagerAdapter mAdapter;

    private EmptyView mEmptyView;

    /**
     * Read by the adapter's getCount: false gives zero pages.
     */
    private boolean mHasData;

    private String mDeviceId;

    /**
     * Set only once a non-empty list has installed an adapter. Until then a tab tap only records
     * its index, which updateViewPager applies.
     */
    private boolean mLoaded;

    private final LivedRef<DoorSensorHistoryActivity> mLivedRef = new LivedRef<>(this);

    /**
     * The "device_id" extra key must match the one read in onCreate.
     */
    public static void jumpToPage(Context context, String deviceid) {
        Intent intent = new Intent(context, DoorSensorHistoryActivity.class);
        intent.putExtra("device_id", deviceid);
        context.startActivity(intent);
    }

    private void loadDataAsync() {
        Observable.just(0)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(adoIntTransit -> {
                            DoorSensorManager.iotFetchDoorSensorHistoryRecord(getApplicationContext(),
                                    mDeviceId,
                                    mLivedRef.createOneshotAction2((activity, success, bean) -> {
                                        // Only the record list is passed on; onDataLoaded handles
                                        // a null list.
                                        onDataLoaded(bean);
                                    }));
                        },
                        throwable -> {
                            throwable.printStackTrace();
                        });
    }

    private void onDataLoaded(List<SensorHistoryBean> list) {
        mHasData = true;
        if (list == null || list.size() == 0) {
            mHasData = false;
            // The empty view is looked up only on this path, so mEmptyView stays null when records
            // exist.
            mEmptyView = findViewById(R.id.empty_view);
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setTitle(getString(R.string.sensor_no_history));
            mViewPager.setVisibility(View.GONE);
        } else {
            mLoaded = true;
            updateViewPager(list);
        }
    }

    private void updateViewPager(final List<SensorHistoryBean> list) {
        // With this behavior only the visible page reaches the resumed state.
        mAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                // Without records no pages are shown
                return mHasData ? 2 : 0;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                LogUtil.d(TAG, "getItem:" + position);
                // Position 0 gets true and position 1 gets false, and both share the same list.
                // The cast needs the list to be an ArrayList at runtime, or it throws
                // ClassCastException.
                return SensorRecordFragment.createInstance(position == 0, (ArrayList<SensorHistoryBean>) list);
            }
        };
        mViewPager.setAdapter(mAdapter);
        // Jumps without animation to a tab picked while loading, or to the first page.
        mViewPager.setCurrentItem(mSelectPos, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_history);
        setActionBar(getString(R.string.sensor_history));
        mDeviceId = getIntent().getStringExtra("device_id");

        mTabLayout = findViewById(R.id.tab_layout);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Ignores reselection of the current index, including the one made from
                // onPageSelected.
                if (mSelectPos != tab.getPosition()) {
                    mSelectPos = tab.getPosition();
                    if (mLoaded) {
                        mViewPager.setCurrentItem(mSelectPos,true);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogUtil.d(TAG, "onPageSelected:"+position);
                if (mSelectPos!=position) {
                    mSelectPos = position;
                    // select() fires onTabSelected, which finds mSelectPos already equal and does
                    // not move the pager again.
                    mTabLayout.getTabAt(position).select();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        loadDataAsync();
    }//onCreate
}
