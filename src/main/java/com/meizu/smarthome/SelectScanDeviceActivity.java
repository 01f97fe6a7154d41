/*
 * Shows scanned devices and mesh advertisements as a list and returns the user's pick to the
 * calling activity as a result. onCreate reads back the lists that makeIntent packed, shows the
 * mesh entries and the devices with a known configuration, and wires up taps and a rescan button.
 * A tap returns RESULT_OK with the chosen bean and the room id, rescan returns RESULT_RETRY, and
 * the home arrow leaves without setting a result.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.espressif.blemesh.bean.MeshScanResult;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.adapter.ScannedDevicesAdapter;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

/*  Lets the user select one of the scanned devices.
    If only one known device was scanned, it is returned directly.
 */
@SuppressLint("LogNotTimber")
public class SelectScanDeviceActivity extends BaseActivity {
    private static final String TAG = "SM_SelectScanDeviceActivity";

    private static final String KEY_SCANNED_DEVICE_LIST = "scan_device_list";
    private static final String KEY_SCANNED_MESH_DEVICES = "scan_mesh_devices";
    private static final String KEY_ROOM_ID = "room_id";
    public static final String KEY_SELECT_DEVICE = "select_device";

    /**
     * Its value 1 equals Activity.RESULT_FIRST_USER, so it never collides with RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_RETRY = 1;

    /**
     * Room id passed through into the result; 0 when the intent has none.
     */
    private long mRoomId;
    private ScannedDevicesAdapter mScanDevicesAdapter;

    /**
     * Both lists are copied into new ArrayLists, so any List type works, but neither may be null,
     * because the ArrayList copy constructor throws NullPointerException on null.
     */
    public static Intent makeIntent(Context context, List<ScannedDeviceBean> array, List<MeshScanResult> meshDevices, long roomId) {
        return new Intent(context, SelectScanDeviceActivity.class)
                .putExtra(KEY_SCANNED_DEVICE_LIST, new ArrayList<>(array))
                .putExtra(KEY_SCANNED_MESH_DEVICES, new ArrayList<>(meshDevices))
                .putExtra(KEY_ROOM_ID, roomId);
    }

    private void onDeviceItemClick(int position) {
        Pair<ScannedDeviceBean, DeviceConfigBean> item = mScanDevicesAdapter.getItem(position);
        Log.i(TAG, "onDeviceItemClick. position=" + position + "item: " + item);

        // A position without a bean is ignored, and the screen stays open.
        if (item == null || item.first == null) {
            return;
        }

        // The cast selects the Parcelable overload of putExtra; the result carries the bean under
        // KEY_SELECT_DEVICE and the room under KEY_ROOM_ID.
        Intent intent = new Intent()
                .putExtra(KEY_SELECT_DEVICE, (Parcelable) item.first)
                .putExtra(KEY_ROOM_ID, mRoomId);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_scan_device);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }

        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }

        ArrayList<ScannedDeviceBean> devices = intent.getParcelableArrayListExtra(KEY_SCANNED_DEVICE_LIST);
        ArrayList<MeshScanResult> meshAdv = intent.getParcelableArrayListExtra(KEY_SCANNED_MESH_DEVICES);
        mRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        View rootView = findViewById(R.id.root);

        View retry = rootView.findViewById(R.id.re_scan_btn);
        retry.setOnClickListener((v) -> {
            setResult(RESULT_RETRY, new Intent());
            finish();
        });
        AppRecyclerView recycleView = rootView.findViewById(R.id.recycleView);
        recycleView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recycleView.setItemAnimator(new DefaultItemAnimator());
        recycleView.setHasFixedSize(true);
        mScanDevicesAdapter = new ScannedDevicesAdapter(this, false);
        // Mesh advertisements are added as given, without the config lookup that devices go
        // through below.
        mScanDevicesAdapter.addMeshAdvList(meshAdv);
        recycleView.setAdapter(mScanDevicesAdapter);
        recycleView.setOnItemClickListener((parent, view, position, id) -> onDeviceItemClick(position));

        List<Pair<ScannedDeviceBean, DeviceConfigBean>> array = new ArrayList<>();
        if (devices != null && devices.size() > 0) {
            for (ScannedDeviceBean iotDevice : devices) {

                // Devices with no DeviceConfigBean are dropped, so they are never shown and do not
                // count toward the single-result shortcut.
                DeviceConfigBean configBean = DeviceConfigLoader.getByIotType(iotDevice.iotType, iotDevice.iotName, iotDevice.sn, iotDevice.subDeviceType, null);
                if (configBean == null) {
                    continue;
                }
                array.add(new Pair(iotDevice, configBean));
            }
        }
        mScanDevicesAdapter.addDataList(array);

        // Counts only configured devices: for example, three scanned devices of which two have no
        // config leave one entry, which is returned at once with RESULT_OK. Mesh entries do not
        // enter this count.
        if (array.size() == 1) {
            setResult(RESULT_OK, new Intent()
                    .putExtra(KEY_SELECT_DEVICE, (Parcelable) array.get(0).first)
                    .putExtra(KEY_ROOM_ID, mRoomId));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //点击标题栏item
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // No result has been set at this point, so the caller receives RESULT_CANCELED.
            onBackPressed();
            return true;
        }
        return false;
    }
}
