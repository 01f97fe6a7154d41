/*
 * Lists the nearby mesh nodes passed in the launch intent and lets the user start pairing them as
 * a group. onCreate sets up the layout and action bar, then calls initData and initView in that
 * order. initData reads the extras and may finish the activity early, and initView then builds the
 * list only if the activity is still alive. The start button hands the adapter's nodes to
 * MeshPairStatusActivity. Back and the Up arrow both return to AddDeviceActivity through reScan. A
 * repair launch reuses the same screen with failure text and a retry button instead of the
 * found-device count.
 */
package com.meizu.smarthome.activity.mesh;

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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.meizu.smarthome.AddDeviceActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.pair.MeshPairStatusActivity;
import com.meizu.smarthome.adapter.PairGroupAdapter;
import com.meizu.smarthome.bean.MeshNode;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.app.ActionBar;

import java.util.ArrayList;

@SuppressLint("LogNotTimber")
public class MeshGroupPairActivity extends BaseActivity {
    private static final String TAG = "SM_MeshConfig";
    
    /**
     * Extra keys written by makeIntent and read back in initData; both sides must use the same
     * strings or the extras come back as defaults.
     */
    private static final String KEY_MESH_GROUP = "mesh_group";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_REPAIR = "is_repair";
    private static final String KEY_FROM_SOURCE = "from_source";
    private AppRecyclerView mPairGroupRecyclerView;
    private PairGroupAdapter mAdapter;
    /**
     * Room the nodes will be added to; it is 0 when the launch intent carries no room extra, and
     * it is passed on unchanged to the next screen.
     */
    private long mRoomId;
    private boolean mRepair;
    private Button mPairButton;
    private TextView mCountTextView;
    private String mFromSource;
    private TextView mPairTitle;
    private TextView mPairSummary;


    /**
     * Reads the launch extras and builds the adapter, or finishes the activity before any adapter
     * exists. A caller that runs initView afterwards must therefore allow for mAdapter being null.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        ArrayList<MeshNode> nearByMeshNodes = intent.getParcelableArrayListExtra(KEY_MESH_GROUP);
        // A missing or empty node list gives nothing to pair, so the screen closes immediately and
        // mAdapter stays null.
        if (nearByMeshNodes == null || nearByMeshNodes.isEmpty()) {
            Log.i(TAG, "pair devices group is empty");
            finish();
            return;
        }
    
        mRepair = intent.getBooleanExtra(KEY_REPAIR, false);
        mRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
    
        // 如果只扫到一个设备且不是重新配网，直接进入mesh pair status 页面，不展示pair group组了
        if (nearByMeshNodes.size() == 1 && !mRepair) {
            startActivity(MeshPairStatusActivity.makeIntent(this, mRoomId, nearByMeshNodes));
            finish();
            return;
        }
    
        // The source extra is read only after both early exits, because it is needed only when the
        // list is actually shown.
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        mAdapter = new PairGroupAdapter(this, nearByMeshNodes);
    }
    
    private void initView() {
        // initData may already have called finish, and then mAdapter is null; returning here
        // avoids dereferencing it in getItemCount and setAdapter below.
        if (isFinishing()) {
            return;
        }
        mPairTitle = findViewById(R.id.tv_pair_title);
        mPairSummary = findViewById(R.id.tv_pair_summary);
        mCountTextView = findViewById(R.id.tv_pair_count);
        mPairButton = findViewById(R.id.btn_start_pair);
        mPairGroupRecyclerView = findViewById(R.id.rv_devices_detail);
        // Repair mode swaps in failure wording, hides the count and the guide line, and relabels
        // the button, but the button still starts pairing on the same node list.
        if (mRepair) {
            mPairTitle.setText(getString(R.string.txt_mesh_device_pair_failed));
            mPairSummary.setText(getString(R.string.txt_mesh_device_pair_tip));
            mPairSummary.setTextColor(getColor(R.color.gray_10));
            mCountTextView.setVisibility(View.INVISIBLE);
            mPairButton.setText(getString(R.string.txt_repair));
            mPairButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    startMeshPair();
                }
            });
            findViewById(R.id.v_guide_line).setVisibility(View.INVISIBLE);
        } else {
            mPairButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    startMeshPair();
                }
            });
            // The header count comes from the adapter, so a list of 3 nodes is formatted into the
            // found-device string with 3.
            mCountTextView.setText(String.format(getString(R.string.txt_mesh_device_found), mAdapter.getItemCount()));
        }
        mPairGroupRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mPairGroupRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Builds the launch intent for this screen; the node list travels as a parcelable array under
     * KEY_MESH_GROUP. Passing one node with repair set to false makes initData skip this screen
     * entirely.
     */
    public static Intent makeIntent(Context context, long roomId, String fromSource, boolean repair, ArrayList<MeshNode> realDeviceBeans) {
        return new Intent(context, MeshGroupPairActivity.class)
                .putExtra(KEY_REPAIR, repair)
                .putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_FROM_SOURCE, fromSource)
                .putParcelableArrayListExtra(KEY_MESH_GROUP, realDeviceBeans);
    }
    
    private void reScan() {
        // In repair mode a local broadcast tells listeners to cancel the mesh pairing before the
        // user is sent back to scanning.
        if (mRepair) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cancel_mesh_pair"));
        }
        startActivity(AddDeviceActivity.makeIntent(this, mRoomId, mFromSource));
        overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
        finish();
    }
    
    private void startMeshPair() {
        // Passes the adapter's current node list to the status screen, then finishes so that Back
        // from the status screen does not return here.
        startActivity(MeshPairStatusActivity.makeIntent(this, mRoomId, mAdapter.getData()));
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // System Back behaves like the Up arrow and returns to the add-device scan rather than to
        // the previous screen.
        reScan();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesh_group_pair);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }
        initData();
        initView();
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            reScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
}
