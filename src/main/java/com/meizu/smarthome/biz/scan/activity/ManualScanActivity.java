/*
 * Manual pairing scan for one chosen device config, driven by ManualScanLogic, which can also take
 * an earlier list of found devices and the id of a device to pair with. The intent must carry the
 * config: without it no logic is built and the screen closes. Back leads to the auto scan screen
 * unless the screen was opened from device repair, and window focus changes are forwarded to the
 * scan logic.
 */
package com.meizu.smarthome.biz.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseModuleActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.scan.logic.BaseScanLogic;
import com.meizu.smarthome.biz.scan.logic.ManualScanLogic;
import com.meizu.smarthome.biz.scan.model.ScanDeviceItem;
import com.meizu.smarthome.logic.base.BaseModuleLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * 传入{@param roomId}用以加入到指定Home的指定room
 * <p>
 * 允许指定一个已有的查询结果列表，以及要配对的目标设备 id
 */
public class ManualScanActivity extends BaseModuleActivity {

    private static final String KEY_ROOM_ID = "key_room_id";
    private static final String KEY_FROM_SOURCE = "key_source";
    private static final String KEY_CONFIG = "key_config";
    private static final String KEY_TO_IOT_DEVICE_ID = "key_toIotDeviceId";
    private static final String KEY_FOUND_DEVICES = "found_devices";
    private long mToRoomId;
    private String mFromSource;
    private DeviceConfigBean mConfig;
    private String mToIotDeviceId;
    private List<ScanDeviceItem> mFoundDevices;

    /**
     * Reads every extra into a field, and only the config is required; the returned flag says
     * whether it was present. Room id defaults to 0, and the other values stay null when absent.
     */
    private boolean initData() {
        final Intent intent = getIntent() == null ? (new Intent()) : getIntent();
        mToRoomId = intent.getLongExtra(KEY_ROOM_ID, 0L);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        mConfig = intent.getParcelableExtra(KEY_CONFIG);
        mToIotDeviceId = intent.getStringExtra(KEY_TO_IOT_DEVICE_ID);
        mFoundDevices = intent.getParcelableArrayListExtra(KEY_FOUND_DEVICES);
        return mConfig != null;
    }

    /**
     * @param foundDevices 已扫描到的设备列表
     * @param toIotDeviceId 要配对的device Id
     */
    public static Intent makeIntent(Context context, long roomId, String from, DeviceConfigBean bean,
                                    @Nullable List<ScanDeviceItem> foundDevices,
                                    @Nullable String toIotDeviceId) {
        // foundDevices is cast to ArrayList, so callers must pass an ArrayList or null; any other
        // List type makes the cast throw.
        return new Intent(context, ManualScanActivity.class)
                .putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_FROM_SOURCE, from)
                .putExtra(KEY_CONFIG, bean)
                .putParcelableArrayListExtra(KEY_FOUND_DEVICES, (ArrayList<ScanDeviceItem>)foundDevices)
                .putExtra(KEY_TO_IOT_DEVICE_ID, toIotDeviceId);
    }    

    @Override
    public BaseModuleLogic createModuleLogic() {
        // Without a config no logic is built; onCreate closes the screen.
        return mConfig == null ? null : new ManualScanLogic(mToRoomId, mFromSource, mConfig, mFoundDevices, mToIotDeviceId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back from a device repair flow just closes this screen; every other source is sent to
        // the auto scan screen with a slide transition.
        if ("device_repair".equals(mFromSource)) {
            return;
        }
        overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
        // The auto scan screen gets the same room and source, so new devices still go to the same
        // target.
        startActivity(AutoScanActivity.makeIntent(getApplication(), mToRoomId, mFromSource));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // the module logic is created in super.onCreate and needs the intent data
        if (!initData()) {
            // Without a config the screen closes right after super.onCreate.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setActionBar("");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // As on the auto scan screen: a check result that came before the window had focus is
        // parked in the scan logic until now.
        final BaseModuleLogic logic = getModuleLogic();
        if (logic instanceof BaseScanLogic) {
            ((BaseScanLogic) logic).onWindowFocusChanged(hasFocus);
        }
    }
}
