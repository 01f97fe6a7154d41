/*
 * Lets the user pick devices from the default room to move into a target room named in the launch
 * intent. onCreate reads the target room, builds a list that is already in multi-selection mode,
 * and loads the devices asynchronously. Every change to a checked state re-evaluates whether the
 * Done menu item is enabled. Pressing Done returns the checked device ids, plus the target room id
 * and name, as an OK result and closes the screen. The load callback is created from mLivedRef,
 * which onDestroy clears.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.adapter.DevicesAdapter;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.widget.MzItemDecoration;

import java.util.List;

@SuppressLint("LogNotTimber")
public class PickDevicesActivity extends BaseActivity implements DevicesAdapter.OnItemListener {

    private static final String TAG = "SM_PickDevicesActivity";

    /**
     * Extra keys shared by makeIntent, onCreate and the result intent built in sendPickResult.
     */
    public static final String KEY_TO_ROOM_ID = "to_room_id";
    public static final String KEY_TO_ROOM_NAME = "to_room_name";
    public static final String KEY_SELECT_IDS = "selected_devices_ids";

    /**
     * Source of the one-shot callback used for the device load; it is cleared in onDestroy.
     */
    private final LivedRef<PickDevicesActivity> mLivedRef = new LivedRef<>(this);

    private AppRecyclerView mRecyclerView;
    private DevicesAdapter mAdapter;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateMenu checks it.
     */
    private Menu mMenu;

    private String mToRoomName;
    private long mToRoomId;

    public static Intent makeIntent(Context context, long toRoomId, String toRoomName) {
        return new Intent(context, PickDevicesActivity.class)
                .putExtra(KEY_TO_ROOM_ID, toRoomId)
                .putExtra(KEY_TO_ROOM_NAME, toRoomName);
    }

    private void loadAndShow(PickDevicesActivity activity) {
        // The callback is given the activity from mLivedRef and calls onDevicesLoaded on it. The
        // load reads the default room, not the target room.
        RoomManager.getDevicesInDefRoom(mLivedRef.createOneshotAction1(PickDevicesActivity::onDevicesLoaded));
    }

    private void onDevicesLoaded(@NonNull List<DeviceInfo> devices) {
        mAdapter.setData(devices);
    }

    private void sendPickResult() {
        List<DeviceInfo> result = mAdapter.getCheckedBeanList();
        // Builds a String array of the checked devices' ids in list order. With nothing checked
        // the array would be empty, but Done is disabled in that case.
        String[] ids = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            ids[i] = result.get(i).deviceId;
        }

        final Intent data = new Intent()
                .putExtra(KEY_SELECT_IDS, ids)
                .putExtra(KEY_TO_ROOM_ID, mToRoomId)
                .putExtra(KEY_TO_ROOM_NAME, mToRoomName);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override public void finish() {
        super.finish();
    }

    private void updateMenu() {
        int count = mAdapter.getCheckedCount();
        Log.i(TAG, "updateMenu, checked count=" + count);
        if (mMenu != null) {
            // Done is enabled only when at least one device is checked: a count of 0 disables it
            // and a count of 2 enables it.
            mMenu.findItem(R.id.menu_done).setEnabled(count > 0);
        }
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_devices);

        // A missing intent is replaced by an empty one, which gives room id 0 and a null room name
        // instead of a crash.
        final Intent intent = getIntent() != null?getIntent(): new Intent();
        mToRoomId = intent.getLongExtra(KEY_TO_ROOM_ID, 0);
        mToRoomName = intent.getStringExtra(KEY_TO_ROOM_NAME);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is formatted with the target room name, which is null if the extra was
            // missing.
            actionBar.setTitle(getString(R.string.move_devices_to_room, mToRoomName));
        }

        mRecyclerView = findViewById(R.id.root)
                .findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        MzItemDecoration decoration = new MzItemDecoration(this, new ColorDrawable(Color.TRANSPARENT));
        decoration.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.device_list_divider_height));
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setEnableDragSelection(true);
        // Passing this activity as the item listener routes onCheckedChanged to updateMenu.
        // Selection mode starts at once so items can be checked.
        mRecyclerView.setAdapter(mAdapter = new DevicesAdapter(this, false, false, false, this));
        mAdapter.startMultiSelectionMode();

        // Loading begins only after mAdapter exists, because onDevicesLoaded writes into it.
        loadAndShow(this);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pick_devices, menu);
        mMenu = menu;
        // Sets the initial enabled state, since checks made before the menu existed could not
        // update it.
        updateMenu();
        return true;
    }

    @Override protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        mLivedRef.clear();

        super.onDestroy();
    }

    @Override public void onItemClick(DeviceInfo bean) {
        Log.i(TAG, "onItemClick: " + bean);
    }

    @Override public void onOnlyOneItemLongClick(RecyclerView.ViewHolder holder) {
        Log.i(TAG, "onOnlyOneItemLongClick");
    }

    @Override public void onItemSwitchChanged(int pos_type, int position, DeviceInfo data, boolean isOn, long deviceInfo, int isTurnOver) {
        Log.i(TAG, "onItemSwitchChanged: " + position + " -> " + isOn);
    }

    @Override public void onCheckedChanged() {
        updateMenu();
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation behaves like Back, so no OK result is set for the caller.
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.menu_done) {
            sendPickResult();
            return true;
        }

        return false;
    }
}
