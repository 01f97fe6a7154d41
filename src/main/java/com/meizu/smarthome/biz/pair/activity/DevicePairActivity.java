/*
 * Hosts device pairing for a list of scanned BLE devices. Callers build the launch Intent with
 * makeIntent. onCreate reads the Intent's extras into fields before calling super.onCreate.
 * createModuleLogic then passes those fields to a new DevicePairLogic.
 */
package com.meizu.smarthome.biz.pair.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.meizu.smarthome.activity.BaseModuleActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.pair.logic.DevicePairLogic;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.logic.base.BaseModuleLogic;
import com.meizu.smarthome.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DevicePairActivity extends BaseModuleActivity {

    private static final String TAG = "SM_DevicePairActivity";

    private static final String KEY_FROM_REPAIR = "from_repair";
    private static final String KEY_MANUAL_SCAN = "manual_scan";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_DEVICE_CONFIG = "device_config";
    private static final String KEY_IS_BATCH = "is_batch";
    private static final String KEY_QUICK_LINK_WIFI = "quick_link_wifi";
    private static final String KEY_SCANNED_DEVICE = "scanned_device";

    private boolean mManualScan;
    private long mToRoomId;
    private String mFromSource;
    private String mFromTag;
    private boolean mIsBatch;
    private DeviceConfigBean mConfig;
    private List<MzBleDevice> mDevices;

    private void initData() {
        // A missing Intent is replaced by an empty one, so each field takes its default: room id
        // 0, both flags false, and a null source, config and device list.
        Intent intent = getIntent() == null ? new Intent() : getIntent();
        mToRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        mManualScan = intent.getBooleanExtra(KEY_MANUAL_SCAN, false);
        mIsBatch = intent.getBooleanExtra(KEY_IS_BATCH, false);
        mConfig = intent.getParcelableExtra(KEY_DEVICE_CONFIG);
        mDevices = intent.getParcelableArrayListExtra(KEY_SCANNED_DEVICE);
    }

    public static Intent makeIntent(Context context, long toRoomId, String fromSource,
                                    boolean fromRepair, boolean manualScan,
                                    boolean quickLinkWifi, boolean isBatch,
                                    DeviceConfigBean deviceConfigBean,
                                    List<MzBleDevice> devices) {
        // devices must be non-null. An empty list returns null instead of an Intent, so callers
        // must check the result before starting the activity.
        if (devices.isEmpty()) {
            LogUtil.w(TAG, "invalid deviceList");
            return null;
        }
        // The device list is wrapped in a new ArrayList because putParcelableArrayListExtra
        // requires an ArrayList, whatever List type the caller passed.
        return new Intent(context, DevicePairActivity.class)
                .putExtra(KEY_ROOM_ID, toRoomId)
                .putExtra(KEY_FROM_SOURCE, fromSource)
                .putExtra(KEY_FROM_REPAIR, fromRepair)
                .putExtra(KEY_MANUAL_SCAN, manualScan)
                .putExtra(KEY_QUICK_LINK_WIFI, quickLinkWifi)
                .putExtra(KEY_IS_BATCH, isBatch)
                .putExtra(KEY_DEVICE_CONFIG, deviceConfigBean)
                .putParcelableArrayListExtra(KEY_SCANNED_DEVICE, new ArrayList<>(devices));
    }

    @Override
    public BaseModuleLogic createModuleLogic() {
        // Reads the fields filled by initData, so it passes default values if called before the
        // Intent has been read.
        return new DevicePairLogic(mToRoomId, mFromSource, mManualScan, mIsBatch, mConfig, mDevices);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate so the fields are already filled when the base class starts,
        // including for any createModuleLogic call it makes.
        initData();
        super.onCreate(savedInstanceState);
        setActionBar("");
    }
}
