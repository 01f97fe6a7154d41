/*
 * Shows the full list of devices found by a BLE scan. The list starts with the items passed in
 * through the launching intent and grows as the shared scan reports more devices. onCreate builds
 * the list view before reading the intent, because initData fills the adapter that initView
 * creates. Tapping a row opens either the mesh node list or pairing and then finishes with a
 * forward transition, while back reopens the auto or manual scan screen it came from. The scan is
 * stopped when the activity is destroyed.
 */
package com.meizu.smarthome.biz.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.pair.activity.DevicePairActivity;
import com.meizu.smarthome.biz.scan.adapter.ScanDeviceAdapter;
import com.meizu.smarthome.biz.scan.model.ScanDeviceItem;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.common.IMzScanCallback;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.view.AppRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanMoreDevicesActivity extends BaseActivity {
    private static final String TAG = "SM_AddDeviceList";
    /**
     * Extra keys are written by makeIntent and read back in initData, so both sides must use these
     * same constants.
     */
    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_FORM_TAG = "from_tag";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FOUND_DEVICES = "found_devices";
    private DeviceConfigBean mConfig;
    /**
     * Tracks whether the shared scan is running. onCreateOptionsMenu reads it to decide on the
     * spinner action view, and onTimeout clears it.
     */
    private boolean mScanning;
    private ScanDeviceAdapter mScannedAdapter;
    private AppRecyclerView mRecyclerView;
    private String mFromTag;
    private long mToRoomId;
    private String mFromSource;
    /**
     * Set just before leaving for the node list or pairing, so that finish picks the forward
     * transition instead of the back one.
     */
    private boolean mGoingToPair;

    /**
     * Reads the launch extras, seeds the adapter with the devices already found, and subscribes to
     * further results. A missing intent is replaced with an empty one, so the extras read from it
     * fall back to null and the room id to 0.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        mFromTag = intent.getStringExtra(KEY_FORM_TAG);
        mConfig = intent.getParcelableExtra(KEY_CONFIG);
        mToRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        final ArrayList<ScanDeviceItem> scannedDevices = getIntent().getParcelableArrayListExtra(KEY_FOUND_DEVICES);
        mScannedAdapter.addDataList(scannedDevices);
        // Taken once here; afterwards only onTimeout changes it.
        mScanning = MzIot.isScanning();
        MzIot.addScanCallback(this, new IMzScanCallback() {
            @Override
            public void onDeviceFound(MzBleDevice device) {
                // Each reported device still passes the adapter's config lookup, mesh merge and
                // duplicate checks before it can appear as a row.
                mScannedAdapter.addData(device);
            }

            @Override
            public void onTimeout() {
                // Clearing the flag and invalidating the menu rebuilds the menu without the
                // scanning action view.
                mScanning = false;
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Must run before initData, which adds data to the adapter created here. With the item
     * animator removed, the full refreshes from addData redraw without animation.
     */
    private void initView() {
        mRecyclerView = findViewById(R.id.scanned_device_list);
        mRecyclerView.setSelector(R.drawable.ripple_round_12dp);
        mRecyclerView.setOnItemClickListener((adapterView, view, position, id) -> {
            onDeviceItemClick(position);
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setHasFixedSize(true);
        mScannedAdapter = new ScanDeviceAdapter(this);
        mRecyclerView.setAdapter(mScannedAdapter);
    }

    /**
     * Builds the intent that initData reads. The scanned list is cast to ArrayList, so callers
     * must pass an ArrayList or the cast throws ClassCastException.
     */
    public static Intent makeIntent(Context context, String fromTag, @Nullable DeviceConfigBean config, long roomId, String fromSource, List<ScanDeviceItem> scannedItems) {
        return new Intent(context, ScanMoreDevicesActivity.class)
                .putExtra(KEY_FORM_TAG, fromTag)
                .putExtra(KEY_CONFIG, config)
                .putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_FROM_SOURCE, fromSource)
                .putParcelableArrayListExtra(KEY_FOUND_DEVICES, (ArrayList<? extends Parcelable>) scannedItems);
    }

    /**
     * An item with more than one mesh node opens the node list. Otherwise pairing starts directly,
     * with the item's mesh nodes when mesh is on or its single device wrapped in a one-element
     * list. Example: a node count of 3 goes to MeshNodeListActivity, and a count of 1 goes to
     * DevicePairActivity.
     */
    private void onDeviceItemClick(int position) {
        // Set before the finish call below so that its transition goes forward.
        mGoingToPair = true;
        final ScanDeviceItem item = mScannedAdapter.getItem(position);
        Intent intent;
        if (item.getMeshNodeCount() > 1) {
            intent = MeshNodeListActivity.makeIntent(this, mFromTag, mToRoomId, mFromSource, item.getConfig(), item.getMeshNodes());
        } else {
            final List<MzBleDevice> meshNodes = item.isMeshEnable() ? item.getMeshNodes() : Collections.singletonList(item.getDevice());
            intent = DevicePairActivity.makeIntent(this, mToRoomId, mFromSource, false, false, false, false, item.getConfig(), meshNodes);
        }
        ActivityJumpUtils.startActivitySafely(this, intent);
        finish();
    }

    /**
     * The transition is set right after super.finish so it applies to this exit: push-right-in
     * when heading to pairing, push-left-in for a back exit.
     */
    @Override
    public void finish() {
        super.finish();
        if (mGoingToPair) {
            overridePendingTransition(R.anim.activity_push_right_in, R.anim.activity_pop_left_out);
        } else {
            overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
        }
    }

    /**
     * super closes this screen first, then the previous screen is reopened. The tag for the auto
     * scan logic leads to the auto scan screen; otherwise a passed config leads to the manual scan
     * screen. With neither, nothing is started.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = null;
        if ("SM_AutoScanLogic".equals(mFromTag)) {
            intent = AutoScanActivity.makeIntent(this, mToRoomId, mFromSource);
        } else if (mConfig != null) {
            intent = ManualScanActivity.makeIntent(this, mToRoomId, mFromSource, mConfig, null, null);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_list);
        setActionBar(getResources().getString(R.string.title_more_device));
        initView();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.more_device_menu, menu);
        // Called again after invalidateOptionsMenu in onTimeout, which swaps the refresh item back
        // to no action view.
        if (mScanning) {
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.scanning_menu_layout);
        } else {
            menu.findItem(R.id.menu_refresh).setActionView(null);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the shared scan on every destroy, including after finishing toward the node list
        // or pairing.
        MzIot.stopScan();
        super.onDestroy();
    }
}
