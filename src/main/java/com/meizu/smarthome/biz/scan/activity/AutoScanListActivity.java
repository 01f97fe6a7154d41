/*
 * Lists BLE devices from a scan, starting with items passed in the intent and adding each device
 * that MzIot's scan callback reports. Tapping a row opens either the mesh node list or the pair
 * screen, carries the room id and source along, and finishes this screen. The mGoingToPair flag
 * decides which exit animation finish uses. Back reopens AutoScanActivity with the same room and
 * source. The menu shows a scanning indicator while mScanning is true, and the scan is stopped
 * when the screen is destroyed.
 */
package com.meizu.smarthome.biz.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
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

public class AutoScanListActivity extends BaseActivity {
    private static final String TAG = "SM_AddDeviceList";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_DEVICES = "devices";

    private long mToRoomId;
    private String mFromSource;
    private ScanDeviceAdapter mScannedAdapter;
    private AppRecyclerView mRecyclerView;
    private boolean mScanning;
    private boolean mGoingToPair;

    /**
     * Uses mScannedAdapter, so it must run after initView has created the adapter, as onCreate
     * does.
     */
    private void initData() {
        Intent intent = getIntent();
        // A missing intent is replaced by an empty one, so the room id defaults to 0 and the
        // source to null.
        if (intent == null) {
            intent = new Intent();
        }
        mToRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        ArrayList<ScanDeviceItem> items = getIntent().getParcelableArrayListExtra(KEY_DEVICES);
        mScannedAdapter.addDataList(items);

        // The current scan state is read once here. After that, only onTimeout changes it, and
        // only to false.
        mScanning = MzIot.isScanning();
        MzIot.addScanCallback(this, new IMzScanCallback() {
            @Override
            public void onDeviceFound(MzBleDevice device) {
                mScannedAdapter.addData(device);
            }

            @Override
            public void onTimeout() {
                mScanning = false;
                // Rebuilds the menu through onCreateOptionsMenu, which now drops the scanning
                // action view.
                invalidateOptionsMenu();
            }
        });
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.scanned_device_list);
        mRecyclerView.setSelector(R.drawable.ripple_round_12dp);
        mRecyclerView.setOnItemClickListener((adapterView, view,
                                              i, l) -> onDeviceItemClick(i));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setHasFixedSize(true);
        mScannedAdapter = new ScanDeviceAdapter(this);
        mRecyclerView.setAdapter(mScannedAdapter);
    }

    /**
     * Items must really be an ArrayList, because of the cast. Any other List type throws
     * ClassCastException here.
     */
    public static Intent makeIntent(Context context, long toRoomId, String fromSource, List<ScanDeviceItem> items) {
        return new Intent(context, AutoScanListActivity.class)
                .putExtra(KEY_ROOM_ID, toRoomId)
                .putExtra(KEY_FROM_SOURCE, fromSource)
                .putParcelableArrayListExtra(KEY_DEVICES, (ArrayList<? extends Parcelable>) items);
    }

    private void onDeviceItemClick(int i) {
        // Set before anything else, so that finish below plays the forward animation.
        mGoingToPair = true;
        ScanDeviceItem deviceItem = mScannedAdapter.getItem(i);
        Intent intent;
        // More than one mesh node opens the node list first. For example, 3 nodes go to
        // MeshNodeListActivity, while a mesh-enabled item with 1 node goes straight to pairing
        // with that one-node list. A non-mesh item is paired as a single device.
        if (deviceItem.getMeshNodeCount() > 1) {
            intent = MeshNodeListActivity.makeIntent(this, TAG, mToRoomId, mFromSource, deviceItem.getConfig(), deviceItem.getMeshNodes());
        } else {
            List<MzBleDevice> deviceList = deviceItem.isMeshEnable() ? deviceItem.getMeshNodes() : Collections.singletonList(deviceItem.getDevice());
            intent = DevicePairActivity.makeIntent(this, mToRoomId, mFromSource, false, false, false, false, deviceItem.getConfig(), deviceList);
        }
        ActivityJumpUtils.startActivitySafely(this, intent);
        // This list is closed after the next screen starts, so returning from pairing does not
        // land here.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Forward animation after a tap, backward animation for back or any other close.
        if (mGoingToPair) {
            overridePendingTransition(R.anim.activity_push_right_in, R.anim.activity_pop_left_out);
        } else {
            overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
        }
    }

    @Override
    public void onBackPressed() {
        // super closes this screen with the backward animation, since mGoingToPair is still false.
        // The scan screen is then opened again with the same room and source.
        super.onBackPressed();
        startActivity(AutoScanActivity.makeIntent(getApplication(), mToRoomId, mFromSource));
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
        getMenuInflater().inflate(R.menu.more_device_menu, menu);
        // While scanning, the refresh item shows the scanning layout. Otherwise it shows its plain
        // form.
        if (mScanning) {
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.scanning_menu_layout);
        } else {
            menu.findItem(R.id.menu_refresh).setActionView(null);
        }
        return true;
    }

    @Override
    protected void onDestroy() {

        // Stops the scan on every destroy, including after a row tap has moved on to pairing.
        MzIot.stopScan();
        super.onDestroy();
    }
}
