/*
 * Lists help entries for one device type and opens a detail page for a tapped row. The type
 * arrives as a string extra, and loadAndShow parses it to a long. loadAndShow then asks
 * FAQLoader.getByProdType for the entries and passes them to onUserHelpDataLoaded, which fills the
 * adapter and retitles the action bar. onCreate calls loadAndShow once right away and again when
 * FAQLoader.fetchAll reports done. The loader callbacks are created through mLivedRef, which
 * onDestroy clears.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.FAQDetailActivity;
import com.meizu.smarthome.adapter.DeviceUserHelpAdapter;
import com.meizu.smarthome.bean.FAQBean;
import com.meizu.smarthome.loader.FAQLoader;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.widget.MzItemDecoration;

import java.util.List;

@SuppressLint("LogNotTimber")
public class DeviceUserHelpActivity extends BaseActivity {

    private static final String TAG = "SM_DeviceUserHelpActivity";
    private static final String KEY_DEVICE_TYPE = "device_type";

    private String mDeviceType;
    private String mDeviceTypeName;
    private DeviceUserHelpAdapter mAdapter;

    public static Intent makeIntent(Context context, String deviceType) {
        return new Intent(context, DeviceUserHelpActivity.class)
                .putExtra(KEY_DEVICE_TYPE, deviceType);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_user_help);

        Intent intent = getIntent() != null ? getIntent() : new Intent();
        mDeviceType = intent.getStringExtra(KEY_DEVICE_TYPE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.user_help);
        }
        // recyclerview
        View v = findViewById(R.id.root);
        AppRecyclerView mRecyclerView = v.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setOnItemClickListener((parent, view, position, id) ->
                onItemClick(position));
        mAdapter = new DeviceUserHelpAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        MzItemDecoration itemDecoration = new MzItemDecoration(this);
        // Rows where the adapter reports a divider get user_help_divider_margin on both sides;
        // other rows get the fixed pair {2000, 2000}.
        itemDecoration.setDividerPadding(position -> {
            if (mAdapter.hasDivider(position)) {
                int padding = getResources().getDimensionPixelSize(R.dimen.user_help_divider_margin);
                return new int[]{padding, padding};
            } else {
                return new int[]{2000, 2000};
            }
        });
        mRecyclerView.addItemDecoration(itemDecoration);

        loadAndShow(mDeviceType);

        // Only a callback with done set to true triggers the second load; otherwise it just logs
        // the size, which is 0 for null data.
        FAQLoader.fetchAll(
                mLivedRef.createOneshotAction2((activity, done, data) -> {
                    Log.i(TAG, "FAQLoader.fetchAll done. data.size=" + (data != null ? data.size() : 0));
                    if (done) {
                        activity.loadAndShow(mDeviceType);
                    }
                })
        );
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        mLivedRef.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    private void onItemClick(int position) {
        // getItem runs outside the try; only building and starting the detail intent are guarded,
        // and a failure there is logged instead of thrown.
        final FAQBean item = mAdapter.getItem(position);
        try {
            startActivity(FAQDetailActivity.makeIntent(getApplication(), item));
        } catch (Exception e) {
            Log.e(TAG, "onItemClick: " + e.getMessage());
        }
    }

    /**
     * Being a field initializer, it runs when the instance is constructed, so it already exists
     * when onCreate builds callbacks from it.
     */
    private final LivedRef<DeviceUserHelpActivity> mLivedRef = new LivedRef<>(this);

    private void loadAndShow(String deviceType) {
        long type;
        // For example, "12" loads type 12, while null or "abc" throws, is logged, and nothing is
        // loaded, so the list stays as it was.
        try {
            type = Long.parseLong(deviceType);
        } catch (Exception e) {
            Log.e(TAG, "loadAndShow. parse deviceType to long error: " + e.getMessage());
            return;
        }
        FAQLoader.getByProdType(type, mLivedRef.createOneshotAction1(
               DeviceUserHelpActivity::onUserHelpDataLoaded));
    }

    private void onUserHelpDataLoaded(List<FAQBean> data) {
        mAdapter.setData(data);
        // The title comes from the first entry's typeName; a null or empty list leaves the current
        // title unchanged.
        FAQBean item = data != null && data.size() > 0 ? data.get(0) : null;
        if (item != null) {
            String name = item.typeName;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(name);
            }
        }
    }

}
