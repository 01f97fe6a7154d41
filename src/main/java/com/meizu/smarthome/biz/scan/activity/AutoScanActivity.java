/*
 * Scan screen for adding devices. Its scanning work lives in AutoScanLogic, which is built from
 * the room id and source read off the intent. The activity keeps only the options menu in step
 * with that logic: the logic gets showMenuItem as a callback, and the activity forwards window
 * focus changes to it.
 */
package com.meizu.smarthome.biz.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.AllUserHelpActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseModuleActivity;
import com.meizu.smarthome.biz.scan.logic.AutoScanLogic;
import com.meizu.smarthome.biz.scan.logic.BaseScanLogic;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.logic.base.BaseModuleLogic;

/**
 * 传入{@param roomId}用以加入到指定Home的指定room
 */
public class AutoScanActivity extends BaseModuleActivity {
    private static final String TAG = "SM_AutoScanActivity";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_SOURCE = "from_source";
    public static final int REQUEST_CODE_PAIR_GUIDE = 1;
    private MenuItem mHelpItem;
    private MenuItem mRefreshItem;

    /**
     * Target room id; 0 when the intent carries no room id extra.
     */
    private long mToRoomId;
    private String mFromSource;

    private void initData() {
        final Intent intent = getIntent() == null ? (new Intent()) : getIntent();
        mToRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
    }

    /**
     * Builds the intent that initData reads back; both extras use the keys above, so the two
     * places must change together.
     */
    public static Intent makeIntent(Context context, long toRoomId, String fromSource) {
        return new Intent(context, AutoScanActivity.class)
                .putExtra(KEY_ROOM_ID, toRoomId)
                .putExtra(KEY_FROM_SOURCE, fromSource);
    }

    /**
     * Never shows both items: help follows helpVisible, and refresh shows only when help is hidden
     * and MzIot reports a running scan. For example, helpVisible false with no scan running hides
     * both items. The null checks cover calls made before the menu has been inflated.
     */
    private void showMenuItem(boolean helpVisible) {
        boolean isScanning = MzIot.isScanning();
        if (mHelpItem != null) {
            mHelpItem.setVisible(helpVisible);
        }
        if (mRefreshItem != null) {
            mRefreshItem.setVisible(!helpVisible && isScanning);
        }
    }

    @Override
    public BaseModuleLogic createModuleLogic() {
        return new AutoScanLogic(
                mToRoomId,
                mFromSource,
                this::showMenuItem);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // the module logic is created in super.onCreate and needs the intent data
        initData();
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_add_device, menu);
        mHelpItem = menu.findItem(R.id.menu_help);
        mRefreshItem = menu.findItem(R.id.menu_refresh);
        // The menu starts with help shown and refresh hidden, whatever the scan state; later
        // changes come from the logic through the callback.
        showMenuItem(true);

        // The menu is displayed only if at least one item ended up visible.
        return menu.hasVisibleItems();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_help) {
            startActivity(AllUserHelpActivity.makeIntent(this));
            return true;
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only logic deriving from BaseScanLogic is told about the focus change; any other logic
        // type is skipped.
        final BaseModuleLogic logic = getModuleLogic();
        if (logic instanceof BaseScanLogic) {
            ((BaseScanLogic) logic).onWindowFocusChanged(hasFocus);
        }
    }
}
