/*
 * Lists devices found by scanning so the user can pick one to pair, then hands off to a pairing
 * screen. onCreate builds the list and its adapter, then seeds the adapter from the lists passed
 * through makeIntent. The scan callbacks inherited from ScanBaseActivity keep adding BLE and mesh
 * entries as they arrive. A tap stops scanning and opens either mesh group pairing or single
 * device pairing, passing along the target room and source. The shared mGoingToPair flag picks the
 * slide animation in finish, and a scan timeout swaps the toolbar spinner for a static refresh
 * item.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.espressif.blemesh.bean.MeshScanResult;
import com.meizu.smarthome.activity.mesh.MeshGroupPairActivity;
import com.meizu.smarthome.activity.pair.PairDeviceStatusActivity;
import com.meizu.smarthome.adapter.ScannedDevicesAdapter;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.manager.NativeDeviceSdk;
import com.meizu.smarthome.view.AppRecyclerView;

import java.util.ArrayList;
import java.util.List;

/*  Add more device activity
 */
@SuppressLint("LogNotTimber")
public class AddDeviceListActivity extends ScanBaseActivity {
    private static final String TAG = "SM_AddDeviceList";

    private static final String KEY_DEVICES = "devices";
    private static final String KEY_MESH_DEVICES = "mesh_device";
    private static final String KEY_MESH_REMOVE_NODES = "mesh_remove_nodes";
    private static final String KEY_MESH_MESH_ADV_DATA = "mesh_adv_data";

    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_ROOM_ID = "room_id";

    private MenuItem mMenu;
    private AppRecyclerView mRecyclerView;
    private ScannedDevicesAdapter mScannedAdapter;

    /**
     * Room the paired device goes to; 0 when the launching intent carries no room id.
     */
    private long mToRoomId = 0;
    private String mFromSource; //来源
    
    private void initData() {
        Intent srcIntent = getIntent();
        if (srcIntent == null) {
            srcIntent = new Intent();
        }

        mToRoomId = srcIntent.getLongExtra(KEY_ROOM_ID, 0L);
        mFromSource = srcIntent.getStringExtra(KEY_FROM_SOURCE);

        // Reset here so that leaving without a successful pairing launch plays the exit animation
        // in finish.
        mGoingToPair = false;

        ArrayList<ScannedDeviceBean> devices = getIntent().getParcelableArrayListExtra(KEY_DEVICES);
        ArrayList<ScannedDeviceBean> meshDevices = getIntent().getParcelableArrayListExtra(KEY_MESH_DEVICES);
        ArrayList<ScannedDeviceBean> meshNodes = getIntent().getParcelableArrayListExtra(KEY_MESH_REMOVE_NODES);
        ArrayList<MeshScanResult> meshAdvDataList = getIntent().getParcelableArrayListExtra(KEY_MESH_MESH_ADV_DATA);
        // Needs mScannedAdapter, which initView creates, so initView must run before this method.
        mScannedAdapter.addInitScannedDeviceList(devices, meshDevices, meshNodes, meshAdvDataList);
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.scanned_device_list);
        mRecyclerView.setSelector(R.drawable.ripple_round_12dp);
        mRecyclerView.setOnItemClickListener((parent, view, position, id) -> onScannedDeviceItemClick(view, position));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        mScannedAdapter = new ScannedDevicesAdapter(this, false);
        mRecyclerView.setAdapter(mScannedAdapter);
    }

    /**
     * Each list is cast to ArrayList, so callers must pass an ArrayList or null; any other List
     * type throws ClassCastException here.
     */
    public static Intent makeIntent(Context context, List<ScannedDeviceBean> devices,
                                    List<ScannedDeviceBean> meshDevices, List<ScannedDeviceBean> meshNodes, List<MeshScanResult> meshAdvDataList, long toRoomId, String fromSource){
        return new Intent(context, AddDeviceListActivity.class)
                .putParcelableArrayListExtra(KEY_DEVICES, (ArrayList<? extends Parcelable>) devices)
                .putParcelableArrayListExtra(KEY_MESH_DEVICES, (ArrayList<? extends Parcelable>) meshDevices)
                .putParcelableArrayListExtra(KEY_MESH_REMOVE_NODES, (ArrayList<? extends Parcelable>) meshNodes)
                .putParcelableArrayListExtra(KEY_MESH_MESH_ADV_DATA, (ArrayList<? extends Parcelable>) meshAdvDataList)

                .putExtra(KEY_ROOM_ID, toRoomId)
                .putExtra(KEY_FROM_SOURCE, fromSource);
    }

    private void onScannedDeviceItemClick(View view, int position) {
        Pair<ScannedDeviceBean, DeviceConfigBean> pair = mScannedAdapter.getItem(position);
        Log.i(TAG, "onScannedDeviceItemClick: " + position + ", bean=" + pair.second);

        Intent intent;
        int viewType = mScannedAdapter.getItemViewType(position);
        // view type 1: mesh group pairing
        if (viewType == 1) {
            intent = MeshGroupPairActivity.makeIntent(this, mToRoomId, mFromSource, false, pair.first.meshNodeList);
        } else {
            intent = PairDeviceStatusActivity.makeIntent(this, mToRoomId, pair.first, false, mFromSource, false, null);
        }

        try {
            NativeDeviceSdk.stopAll();
            startActivity(intent);
            // Set only after startActivity returns, so finish picks the slide-to-left animation;
            // if launching throws, the exception is logged and this screen stays open.
            mGoingToPair = true;
            finish();
        } catch (Exception e) {
            Log.w(TAG, "" + e.getMessage());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so the chosen transition replaces the default one.
        if (mGoingToPair) {
            // go to pair, slide out to left
            overridePendingTransition(R.anim.activity_push_right_in, R.anim.activity_pop_left_out);
        } else {
            // exit, slide out to right
            overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
        }
    }

    @Override
    protected void addScanDevice(ScannedDeviceBean bean) {
        // Called by onScanDeviceFound for each scan result; the adapter adds the bean to its BLE
        // entries.
        mScannedAdapter.addBleAdvData(bean);
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen with mGoingToPair still false, so the exit animation plays,
        // and then the add-device screen is reopened with the same room and source.
        super.onBackPressed();
        startActivity(AddDeviceActivity.makeIntent(getApplication(), mToRoomId, mFromSource));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_list);
        setActionBar(getResources().getString(R.string.title_more_device));
        initView();
        initData();

        requestPermissions();

        registerEventReceiver();

        //查询未配网的已绑定设备
        fetchBoundNotAddDevices();
    }

    //创建菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt whenever invalidateOptionsMenu runs, as onScanError does on a timeout, so the
        // refresh item follows mScanTimeOut: no action view once timed out, the scanning layout
        // otherwise.
        getMenuInflater().inflate(R.menu.more_device_menu, menu);

        //判断扫描是否超时
        if (mScanTimeOut) {
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.scanning_menu_layout);
        }
        return true;
    }

    // 网状配网设备上报
    @Override
    protected void onMeshDeviceFound(MeshScanResult advData) {
        // The adapter is null until initView runs, so a mesh result that arrives earlier is only
        // logged.
        if (mScannedAdapter != null) {
            mScannedAdapter.addMeshAdvData(advData);
        }
        Log.i("SM_MeshConfig", "found mesh adv : " + advData.getAddress() + " rssi : " + advData.getRssi());
    }

    @Override
    protected void onScanDeviceFound(ScannedDeviceBean bean) {
        // Bonded devices are also recorded in the inherited mBoundDevices, while every result,
        // bonded or not, is added to the list.
        if (bean.realDevice != null && bean.realDevice.isBonded()) {
            mBoundDevices.add(bean);
        }
        addScanDevice(bean);
        Log.i(TAG, "onScanDeviceFound current count = " + mScannedAdapter.getItemCount());
    }

    @Override
    protected void onScanError(int errorCode) {
        // Any error clears mDoScanTime; only code 1 marks a timeout and refreshes the menu, and
        // other codes are just logged.
        mDoScanTime = 0L;
        // error code 1: scan timeout
        if (errorCode == 1) {
            Log.i(TAG, "onScanTimeout");
            mScanTimeOut = true;
            invalidateOptionsMenu();
        } else {
            Log.e(TAG, "onScanError: " + errorCode);
        }
    }

}
