/*
 * Shows the nodes of one mesh group found by a scan and starts pairing them together. The intent
 * carries the node list, the device config, the room id and the source. Whether the config
 * supports batch pairing decides the title, whether the summary is shown, and the batch flag
 * passed to DevicePairActivity. The pair button hands the adapter's node list to the pair screen
 * and closes this one, while back and up both return to the auto scan screen.
 */
package com.meizu.smarthome.biz.scan.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.pair.activity.DevicePairActivity;
import com.meizu.smarthome.biz.scan.adapter.MeshNodeListAdapter;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

public class MeshNodeListActivity extends BaseActivity {
    private static final String TAG = "SM_MeshConfig";

    private Button mPairButton;
    private MeshNodeListAdapter mAdapter;
    private AppRecyclerView mPairGroupRecyclerView;
    private TextView mCountTextView;
    private TextView mPairTitle;
    private TextView mPairSummary;

    private String mFromTag;  // 触发配对的当事类名称
    private long mToRoomId;
    private String mFromSource;
    private DeviceConfigBean mConfig;
    /**
     * Copied once from the config in initData, then reused by initView and startMeshPair.
     */
    private boolean mIsBatch;

    private static final String KEY_MESH_GROUP = "mesh_group";
    private static final String KEY_FROM_TAG = "from_tag";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_CONFIG = "config";

    /**
     * A missing or empty node list finishes the screen and leaves every other field unset. Once
     * nodes are present, the config extra is required, because its batch flag is read right away.
     */
    private void initData() {
        final Intent intent = getIntent() == null ? (new Intent()) : getIntent();
        ArrayList<MzBleDevice> foundDevices = intent.getParcelableArrayListExtra(KEY_MESH_GROUP);
        if (foundDevices == null || foundDevices.isEmpty()) {
            Log.i(TAG, "pair devices group is empty");
            finish();
            return;
        }
        mFromTag = intent.getStringExtra(KEY_FROM_TAG);
        mToRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        mConfig = intent.getParcelableExtra(KEY_CONFIG);
        mAdapter = new MeshNodeListAdapter(this, foundDevices);
        mIsBatch = mConfig.isSupportBatchPair();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void initView() {
        // Covers the case where initData finished without creating the adapter, so no field set
        // there is touched.
        if (isFinishing()) return;

        mPairTitle = findViewById(R.id.tv_pair_title);
        mPairSummary = findViewById(R.id.tv_pair_summary);
        mCountTextView = findViewById(R.id.tv_pair_count);
        mPairGroupRecyclerView = findViewById(R.id.rv_devices_detail);
        mPairButton = findViewById(R.id.btn_start_pair);

        mPairButton.setOnClickListener(view -> {
            startMeshPair();
        });

        // Fills the found-count string with the adapter's item count; for example, 4 nodes formats
        // the string with 4.
        mCountTextView.setText(String.format(getString(R.string.txt_mesh_device_found), mAdapter.getItemCount()));
        mPairTitle.setText(mIsBatch ? R.string.txt_pair_mesh_batch : R.string.txt_pair_group);
        // The summary is shown only for non-batch group pairing.
        mPairSummary.setVisibility(mIsBatch ? View.GONE : View.VISIBLE);

        mPairGroupRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mPairGroupRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    public static Intent makeIntent(Context context, String fromTag,
            long roomId, String fromSource, DeviceConfigBean bean, List<MzBleDevice> foundDevices) {
        return new Intent(context, MeshNodeListActivity.class)
                .putExtra(KEY_FROM_TAG, fromTag)
                .putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_FROM_SOURCE, fromSource)
                .putExtra(KEY_CONFIG, bean)
                .putParcelableArrayListExtra(KEY_MESH_GROUP, new ArrayList<>(foundDevices));
    }

    /**
     * Starts auto scan with the same room and source and sets the slide transition, then closes
     * this screen.
     */
    private void reScan() {
        startActivity(AutoScanActivity.makeIntent(this, mToRoomId, mFromSource));
        overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
        finish();
    }

    /**
     * Passes the adapter's data list as the devices to pair, along with the batch flag from the
     * config. This screen then closes, so back from pairing does not return here.
     */
    private void startMeshPair() {
        startActivity(DevicePairActivity.makeIntent(this, mToRoomId, mFromSource,
                false, false, false, mIsBatch, mConfig, mAdapter.getData()));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesh_group_pair);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }
        initData();
        initView();
    }

    @Override
    public void onBackPressed() {
        // Back never goes to the previous screen; it always restarts the scan.
        reScan();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            reScan();
            return true;
        }
        // Any other menu item goes to the base class handling.
        return super.onOptionsItemSelected(item);
    }    
}
