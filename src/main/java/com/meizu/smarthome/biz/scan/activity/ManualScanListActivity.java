/*
 * List of devices found by a scan for one device config, from which the user picks one to pair.
 * Each scanned device is added to a ScanDeviceAdapter together with the shared config. Tapping an
 * item opens the mesh node list when the item groups several mesh nodes, and the pair screen
 * otherwise; this screen then finishes. The re-scan button, back and up all lead to the auto scan
 * screen with the same room and source. mGoingToPair decides which exit transition finish plays.
 */
package com.meizu.smarthome.biz.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.pair.activity.DevicePairActivity;
import com.meizu.smarthome.biz.scan.adapter.ScanDeviceAdapter;
import com.meizu.smarthome.biz.scan.model.ScanDeviceItem;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.view.AppRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManualScanListActivity extends BaseActivity {
    private static final String TAG = "SM_SelectScanDeviceActivity";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_SCANNED_DEVICE_LIST = "scan_device_list";

    public final static int RESULT_RETRY = 1;

    private ScanDeviceAdapter mScanDevicesAdapter;

    private long mToRoomId;
    private String mFromSource;
    private DeviceConfigBean mConfig;
    /**
     * Set just before leaving for a pair or node list screen, so the finish override picks the
     * spring transition instead of the slide-back one.
     */
    private boolean mGoingToPair;

    /**
     * Returns false when the intent has no scanned device list or an empty one. In that case the
     * adapter is never built, and onCreate skips initView, so no list or click handlers are set
     * up.
     */
    private boolean initData() {
        final Intent intent = getIntent() == null ? (new Intent()) : getIntent();
        mToRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        mConfig = intent.getParcelableExtra(KEY_CONFIG);
        ArrayList<MzBleDevice> foundDevices = intent.getParcelableArrayListExtra(KEY_SCANNED_DEVICE_LIST);
        if (foundDevices == null || foundDevices.isEmpty()) {
            LogUtil.w(TAG, "scannedDevices size invalid.");
            return false;
        }
        mScanDevicesAdapter = new ScanDeviceAdapter(this);
        // Every device is added with the one config from the intent, and adapter positions then
        // back the item click handler.
        foundDevices.forEach((bleDevice) -> {
            mScanDevicesAdapter.addData(bleDevice, mConfig);
        });
        return true;
    }

    private void initView() {
        AppRecyclerView appRecyclerView = findViewById(R.id.recycleView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        appRecyclerView.setLayoutManager(layoutManager);
        appRecyclerView.setItemAnimator(new DefaultItemAnimator());
        appRecyclerView.setHasFixedSize(true);
        appRecyclerView.setAdapter(mScanDevicesAdapter);

        appRecyclerView.setOnItemClickListener((parent, view, position, id) -> {
            onDeviceItemClick(position);
        });

        View btn = findViewById(R.id.re_scan_btn);
        btn.setOnClickListener(v -> {
            jumpToAutoScan();
        });
    }

    private void jumpToAutoScan() {
        // Also closes this screen, so the list does not stay beneath the new scan.
        startActivity(AutoScanActivity.makeIntent(getApplication(), mToRoomId, mFromSource));   
        finish();
    }

    public static Intent makeIntent(Context context, long toRoomId, String fromSource, DeviceConfigBean bean,
                                    List<MzBleDevice> devices) {
        // Copies devices into a new ArrayList so callers can pass any List; devices must not be
        // null.
        return new Intent(context, ManualScanListActivity.class)
                .putExtra(KEY_ROOM_ID, toRoomId)
                .putExtra(KEY_FROM_SOURCE, fromSource)
                .putExtra(KEY_CONFIG, bean)
                .putExtra(KEY_SCANNED_DEVICE_LIST, new ArrayList<>(devices));
    }

    private void onDeviceItemClick(int pos) {
        mGoingToPair = true;
        Intent intent;
        ScanDeviceItem deviceItem = mScanDevicesAdapter.getItem(pos);
        // The item's mesh node count picks the next screen. For example, an item with 3 nodes
        // opens the node list with all 3, while an item with 1 node, or a device with no mesh,
        // goes straight to pairing.
        if (deviceItem.getMeshNodeCount() > 1) {
            intent = MeshNodeListActivity.makeIntent(
                    this,
                    "SM_ManualScanLogic",
                    mToRoomId,
                    mFromSource,
                    deviceItem.getConfig(),
                    deviceItem.getMeshNodes());
        } else {
            // A mesh item with one node passes its node list; a non-mesh item passes its single
            // device wrapped in an immutable singleton list.
            final List<MzBleDevice> foundDevices = deviceItem.isMeshEnable() ?
                    deviceItem.getMeshNodes() :
                    Collections.singletonList(deviceItem.getDevice());
            intent = DevicePairActivity.makeIntent(this, mToRoomId, mFromSource,
                    false, true, false, false, deviceItem.getConfig(), foundDevices);
        }
        // This screen finishes right after starting the next one, with mGoingToPair already set
        // for the transition.
        ActivityJumpUtils.startActivitySafely(this, intent);
        finish();
    }

    @Override
    public void finish() {
        // The transition is overridden after super.finish, so it applies to this closing screen.
        super.finish();
        if (mGoingToPair) {
            overridePendingTransition(R.anim.activity_spring_in, R.anim.activity_spring_out);
        } else {
            overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling closes this screen, the auto scan screen is opened with
        // the same room and source.
        jumpToAutoScan();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_scan_device);
        setActionBar("");
        // With no devices, the layout and action bar are set up but initView is skipped.
        if (!initData()) {
            return;
        }
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
