/*
 * Shows the devices of one room as a single-column list and lets the user switch devices, open
 * them, drag them into a new order, rename, move and delete them, and rename or delete the room
 * itself. onCreate reads the room id, name and default-room flag from the intent, builds the list
 * and registers four local broadcast receivers plus a network listener, and onDestroy releases
 * them all. Every mutating manager call passes TAG as its origin, and every receiver drops
 * broadcasts carrying that origin, so the screen reacts only to changes made elsewhere. A long
 * press starts a drag through ItemDragCallback; when the drag ends, any checked items open the
 * bottom selection menu, and a changed order is sent to RoomManager and rolled back if that fails.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.DeviceControlActivity;
import com.meizu.smarthome.adapter.DevicesAdapter;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.activity.IrRemoteControlActivity;
import com.meizu.smarthome.biz.scan.activity.AutoScanActivity;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.EditDeviceNameDialog;
import com.meizu.smarthome.dialog.EditRoomNameDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FanLightDeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BottomMenuLayout;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.widget.MzItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Implements DevicesAdapter.OnItemListener, so the adapter reports taps, switch toggles, the first
 * long press and check changes back to this activity.
 */
@SuppressLint("LogNotTimber")
public class DevicesInRoomActivity extends BaseActivity implements DevicesAdapter.OnItemListener {
    /**
     * Serves as the log tag and also as the origin string handed to managers; broadcasts whose
     * opt_from equals it are skipped by the receiver handlers.
     */
    private static final String TAG = "SM_DevicesInRoomActivity";

    private static final Handler mHandler = new Handler();
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_ROOM_NAME = "room_name";
    /**
     * The default-room flag is read as 1 or 0: at 1 the room actions in the title bar stay hidden,
     * and the screen finishes once its last device is deleted or moved away.
     */
    private static final String KEY_DEF_ROOM = "def_room";

    private static final int REQUEST_MOVE_ROOM = 1;
    private static final int REQUEST_PICK_DEVICES = 2;

    /**
     * Async callbacks are created from this ref and receive the activity as p, calling through p
     * instead of capturing this; the ref is cleared at the start of onDestroy.
     */
    private final LivedRef<DevicesInRoomActivity> mLivedRef = new LivedRef<>(this);

    private NetWorkUtil.OnNetworkChangedListener mOnNetworkChangedListener;
    private BroadcastReceiver mDeviceListReceiver;
    private BroadcastReceiver mDeviceInfoReceiver;
    private BroadcastReceiver mDeviceStatusReceiver;
    private BroadcastReceiver mRoomDeviceIdsReceiver;
    private DevicesAdapter mAdapter;
    private Menu mMenu;
    /**
     * Each dialog field is non-null only while its dialog is open; the menu handlers test it to
     * avoid stacking a second dialog, and onDestroy dismisses any that remain.
     */
    private Dialog mDeviceDeleteDialog;
    private Dialog mDeviceRenameDialog;
    private Dialog mRenameRoomDialog;
    private Dialog mDeleteRoomDialog;

    private long mRoomId;
    private String mRoomName;
    private int mDefRoom;
    private AppRecyclerView mRecyclerView;
    private BottomMenuLayout mBottomMenuLayout;

    private FrameLayout mMenuContainer;
    private View mEmptyLayout;
    private View mNoNetworkLayout;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * True between onStart and onStop; onDevicesLoaded reads it to decide whether an empty default
     * room should close the screen.
     */
    private boolean mStarted;

    /*for drag*/
    private Runnable mClearViewRun;
    /**
     * Snapshot of the device id order taken when a drag starts; finishDrag compares it with the
     * new order and then resets it to null.
     */
    private ArrayList<String> mPreDevicesOrder;

    /**
     * Sends both the old and the new order, so a failed result can restore the old one in
     * onChangeOrderResult.
     */
    private void changeOrder(long roomId, ArrayList<String> preOrderList, ArrayList<String> toOrderList) {
        RoomManager.reorderDevicesInRoom(TAG, roomId, preOrderList, toOrderList,
                mLivedRef.createOneshotAction1((p, result) -> {
                    p.onChangeOrderResult(roomId, preOrderList, toOrderList, result);
                }));
    }

    /**
     * Returns whether the bottom menu was showing, read before showSelectionMenu(false) sets it to
     * null; onBackPressed relies on this to close the selection first and leave only on a second
     * press.
     */
    private boolean closeSelection(boolean anim) {
        boolean ret = false;
        mAdapter.closeAnySelectionMode();
        if (mBottomMenuLayout != null) {
            ret = true;
        }
        showSelectionMenu(false, anim);
        return ret;
    }

    /**
     * Fetches the room's devices asynchronously and passes optFrom through, so onDevicesLoaded
     * knows who triggered the reload.
     */
    private void loadAndShow(DevicesInRoomActivity act, long roomId, String optFrom) {
        RoomManager.getDevicesInRoom(roomId, mLivedRef.createOneshotAction1((p, deviceInfos) -> {
            p.onDevicesLoaded(deviceInfos, optFrom);
        }));
    }

    /**
     * Builds the launch intent; onCreate reads these three extras back, defaulting to 0 for a
     * missing id or flag.
     */
    public static Intent makeIntent(Context context, long roomId, String roomName, int defRoom) {
        return new Intent(context, DevicesInRoomActivity.class)
                .putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_ROOM_NAME, roomName)
                .putExtra(KEY_DEF_ROOM, defRoom);
    }

    /**
     * Runs once getAllRooms answers. The name and id are copied into locals so the rename callback
     * uses the values from when the dialog opened.
     */
    private void onAllRoomsLoadForRename(List<RoomBean> allRooms) {
        ArrayList<String> blackNames = new ArrayList<>();
        final String oldRoomName = mRoomName;
        final long roomId = mRoomId;

        // Every room name except the current one is blocked, so keeping the old name stays
        // allowed: with rooms Kitchen and Bedroom and this room Kitchen, only Bedroom is blocked.
        if (allRooms != null && allRooms.size() > 0) {
            for (RoomBean bean : allRooms) {
                if (!oldRoomName.equals(bean.name)) {
                    blackNames.add(bean.name);
                }
            }
        }

        mRenameRoomDialog = EditRoomNameDialog.show(this,
                new EditRoomNameDialog.Param().setBlackNames(blackNames)
                        .setOriginRoomName(oldRoomName)
                        .setPositiveBtnString(getString(android.R.string.ok))
                        .setTitle(getString(R.string.room_name)),
                (succeed, newRoomName) -> {
                    // Cleared first on any outcome so onMenuRenameRoom can open the dialog again.
                    mRenameRoomDialog = null;
                    if (succeed && newRoomName != null) {
                        closeSelection(true);
                        RoomManager.renameRoom(TAG, roomId, oldRoomName, newRoomName,
                                mLivedRef.createOneshotAction1((p, result) -> {
                                    p.onRoomRenameResult(roomId, oldRoomName, newRoomName, result);
                                }));
                    }
                });
    }

    /**
     * A non-zero result puts the adapter back into the pre-drag order and shows the error; on 0
     * the order already on screen is kept and only logged.
     */
    private void onChangeOrderResult(long roomId, ArrayList<String> preOrderList, List<String> toOrderList, int result) {
        if (result != 0) {
            mAdapter.reorder(preOrderList);
            showErrorTip(result);
        } else {
            Log.i(TAG, "onChangeOrderResult result=" + result + ", toOrder=" + toOrderList);
        }
    }

    /**
     * Refreshes just the listed rows in place rather than reloading the room, and does nothing
     * when the lookup returns no devices.
     */
    private void onDeviceInfoChanged(String optFrom, String[] deviceIds) {
        if (TAG.equals(optFrom)) {
            Log.i(TAG, "onDeviceInfoChanged opt from me");
            return;
        }

        DeviceManager.getDeviceInfoList(ArrayUtil.asList(deviceIds), deviceInfoList -> {
            if (deviceInfoList != null && deviceInfoList.size() > 0) {
                Log.i(TAG, "onDeviceInfoChanged update ui for: " + ArrayUtil.toString(deviceIds, ","));
                mAdapter.refreshItem(deviceIds, deviceInfoList);
            }
        });
    }

    private void onDeviceListChanged(String optFrom) {
        Log.i(TAG, "onDeviceListChanged. optFrom=" + optFrom);
        if (TAG.equals(optFrom)) {
            Log.i(TAG, "opt is from myself");
            return;
        }
        loadAndShow(this, mRoomId, optFrom);
    }

    /**
     * Handles the reply to a batch delete: result is the overall code and resultMap gives a code
     * per device id.
     */
    private void onDeviceListDeleteResult(ArrayList<String> deviceIds, int result, Map<String, Integer> resultMap) {
        Log.i(TAG, "delete device result=" + result + ", devices=" + deviceIds + ", resultMap=" + resultMap);

        ArrayList<String> deletedDeviceKeys = new ArrayList<>(8);
        // Only ids whose own code is 0 are removed. Example: deleting a, b and c with map {a=0,
        // b=5, c=0} removes rows a and c, keeps b, and shows the error for the non-zero overall
        // result.
        if (resultMap != null && resultMap.size() > 0) {
            for (Map.Entry<String, Integer> entry : resultMap.entrySet()) {
                if (entry.getValue() == 0) {
                    deletedDeviceKeys.add(entry.getKey());
                }
            }
            Log.i(TAG, "mAdapter.deleteDeviceIds count=" + deletedDeviceKeys.size() + ", for: " + deletedDeviceKeys);
            mAdapter.deleteDeviceIds(deletedDeviceKeys);
            showWhichState();

            int left = mAdapter.getRealItemCount();
            Log.i(TAG, "Device Count after delete: " + left);
            // An emptied default room has nothing left to show, so the screen closes.
            if (left <= 0 && mDefRoom == 1) {
                Log.w(TAG, "Delete All devices in def room. finish activity");
                finish();
            }
        }

        if (result != 0) {
            showErrorTip(result);
            if (deletedDeviceKeys.size() == 0) {
                Log.i(TAG, "All remove failed");
            } else if (deletedDeviceKeys.size() < deviceIds.size()) {
                Log.i(TAG, "Some part removed failed");
            }
        }
    }

    private void onDeviceRenameResult(String deviceId, String newName, int result) {
        if (result == 0) {
            mAdapter.updateDeviceInfo(deviceId, 1, newName);
        } else {
            showErrorTip(result);
        }
    }

    /**
     * A non-zero result rebinds the row from unchanged adapter data, so the switch goes back to
     * its previous state; on success the adapter stores the new state along with iot and
     * deviceType.
     */
    private void onDeviceSwitchActionResult(int position, int itemViewType, String deviceId, boolean on,
                                            int result, long iot, int deviceType) {
        if (result != 0) {
            mAdapter.notifyItemChanged(position);
            showErrorTip(result);
        } else {
            Log.i(TAG, "Succeed set " + deviceId + " switch to " + on);
            mAdapter.updateDeviceInfo(deviceId, deviceType, on, iot);
        }
    }

    /**
     * The confirm callback may arrive as the activity is going away, so it stops early and leaves
     * the dialog field alone.
     */
    private void onDevicesDeleteDialogResult(ArrayList<String> deviceIds, boolean ok) {
        if (isFinishing() || isDestroyed()) {
            Log.w(TAG, "onDevicesDeleteResult activity is finished");
            return;
        }
        mDeviceDeleteDialog = null;

        if (ok) {
            closeSelection(true);
            // The selection is closed before the request is sent; rows are removed only in
            // onDeviceListDeleteResult, after the reply.
            DeviceManager.deleteDeviceList(TAG, deviceIds,
                    mLivedRef.createOneshotAction2((p, result, resultMap) -> {
                        p.onDeviceListDeleteResult(deviceIds, result, resultMap);
                    }));
        }
    }

    /**
     * Replaces all rows, then either closes the screen or updates the empty view and the
     * no-network bar.
     */
    private void onDevicesLoaded(List<DeviceInfo> deviceInfos, String optFrom) {
        mAdapter.setData(deviceInfos);
        int count = mAdapter.getRealItemCount();
        Log.i(TAG, "onDevicesLoaded optFrom=" + optFrom + ", deviceCount=" + count);
        // Finishes only when all four hold: the activity is stopped, the room is the default one,
        // it has no devices left, and the reload came from the origin SM_DeviceSettingComponent.
        // Loads from onCreate pass TAG and never meet this test.
        if (mStarted == false && mDefRoom == 1 && count <= 0
                && "SM_DeviceSettingComponent".equals(optFrom)) {
            Log.w(TAG, "Finish me! For Only device in Def room was Moved off!");
            finish();
        } else {
            showWhichState();
            updateNoNetworkBar();
        }
    }

    /**
     * Rows are removed only on success, with at least one id, when source and target rooms differ;
     * moving into the same room leaves the list alone.
     */
    private void onDevicesMoveRoomResult(String[] deviceIds, String fromRoomName, long fromRoomId,
                                         String toRoomName, long toRoomId, int result) {
        if (result != 0) {
            showErrorTip(result);
        } else if (deviceIds != null && deviceIds.length > 0 && fromRoomId != toRoomId) {
            mAdapter.deleteDeviceIds(Arrays.asList(deviceIds));
            showWhichState();

            int left = mAdapter.getRealItemCount();
            Log.i(TAG, "Devices count after move is " + left);
            if (left <= 0 && mDefRoom == 1) {
                Log.w(TAG, "Move All devices from def room. finish activity");
                finish();
            }
        }
    }

    /**
     * Collects the checked ids; the message is singular for one device and carries the count for
     * more, and nothing opens when nothing is checked or a delete dialog is already up.
     */
    private void onMenuDeleteDevice() {
        List<DeviceInfo> deviceInfos = mAdapter.getCheckedBeanList();
        ArrayList<String> deviceIds = new ArrayList<>();
        if (deviceInfos.size() > 0) {
            for (DeviceInfo deviceInfo : deviceInfos) {
                deviceIds.add(deviceInfo.deviceId);
            }
        }

        if (deviceIds.size() > 0 && mDeviceDeleteDialog == null) {
            String deleteDeviceMsg;
            if (deviceIds.size() == 1) {
                deleteDeviceMsg = getString(R.string.delete_this_device);
            } else {
                deleteDeviceMsg = getString(R.string.delete_multi_device, deviceIds.size());
            }
            mDeviceDeleteDialog = ConfirmDialog.show(this,
                    deleteDeviceMsg, getString(R.string.delete_device_prompt),
                    getString(R.string.delete),
                    mLivedRef.createOneshotAction1((p, ok) -> {
                        p.onDevicesDeleteDialogResult(deviceIds, ok);
                    }));
        }
    }

    private void onMenuDeleteRoom() {
        Log.i(TAG, "onMenuDeleteRoom");
        if (mDeleteRoomDialog != null) {
            Log.w(TAG, "DeleteRoomDialog is already showing!");
            return;
        }

        mDeleteRoomDialog = ConfirmDialog.show(this, getString(R.string.delete_room),
                getString(R.string.delete_device_in_room_prompt),
                getString(R.string.delete),
                ok -> {
                    mDeleteRoomDialog = null;
                    if (ok) {
                        closeSelection(true);
                        RoomManager.deleteRoom(TAG, mRoomId, mLivedRef.createOneshotAction1((p, result) -> {
                            p.onRoomsDeleteResult(result);
                        }));
                    }
                });
    }

    /**
     * Opens the room picker for the checked devices; the result comes back in onActivityResult
     * under REQUEST_MOVE_ROOM.
     */
    private void onMenuMoveDevice() {
        List<DeviceInfo> deviceInfos = mAdapter.getCheckedBeanList();
        int count = deviceInfos.size();
        Log.i(TAG, "onMenuMoveDevice click. selected count=" + count);
        if (count <= 0) {
            return;
        }

        ArrayList<String> deviceIds = new ArrayList<>();
        ArrayList<String> fromRoomList = new ArrayList<>();

        if (deviceInfos.size() > 0) {
            for (DeviceInfo deviceInfo : deviceInfos) {
                deviceIds.add(deviceInfo.deviceId);
                fromRoomList.add(deviceInfo.room);
            }
        }

        // fromRoomList holds one entry per checked device, so a source room name is passed only
        // when exactly one device is checked; with two devices it is null even if both list the
        // same room.
        String fromRoomName = fromRoomList.size() == 1 ? fromRoomList.get(0) : null;
        startActivityForResult(SelectRoomActivity.makeIntent(this, fromRoomName, mRoomId, deviceIds),
                REQUEST_MOVE_ROOM);
    }

    /**
     * Rename needs exactly one checked device; the menu item is enabled only then, and this guard
     * repeats the rule.
     */
    private void onMenuRenameDevice() {
        List<DeviceInfo> deviceInfos = mAdapter.getCheckedBeanList();
        if (deviceInfos.size() != 1) {
            Log.w(TAG, "onMenuRenameDevice selected device count=" + deviceInfos.size());
            return;
        }
        if (mDeviceRenameDialog != null) {
            return;
        }
        final DeviceInfo deviceInfo = deviceInfos.get(0);
        final String deviceId = deviceInfo.deviceId;
        mDeviceRenameDialog = EditDeviceNameDialog.show(this, deviceInfo.deviceName,
                (succeed, newDeviceName) -> {
                    mDeviceRenameDialog = null;
                    if (succeed && newDeviceName != null) {
                        closeSelection(true);
                        DeviceManager.setDeviceName(TAG, deviceId, newDeviceName,
                                mLivedRef.createOneshotAction1((p, result) -> {
                                    p.onDeviceRenameResult(deviceId, newDeviceName, result);
                                }));
                    }
                });
    }

    /**
     * Loads all rooms before the dialog opens, because the dialog needs the names of the other
     * rooms to reject duplicates.
     */
    private void onMenuRenameRoom() {
        Log.i(TAG, "onMenuRenameRoom");
        if (mRenameRoomDialog != null) {
            Log.w(TAG, "onMenuRenameRoom dialog is showing!");
            return;
        }

        RoomManager.getAllRooms(mLivedRef.createOneshotAction1((p, rooms) -> {
            p.onAllRoomsLoadForRename(rooms);
        }));
    }

    /**
     * On success the room is reloaded with TAG as origin, because the broadcasts this move
     * triggers carry TAG and are skipped by the receivers.
     */
    private void onPickDevicesResult(long roomId, int result) {
        if (result == 0) {
            loadAndShow(this, roomId, TAG);
        } else {
            showErrorTip(result);
        }
    }

    /**
     * Reloads only when mRoomId appears in the changed room ids and the change came from another
     * origin.
     */
    private void onRoomDeviceIdsChanged(String optFrom, long[] roomIdArr) {
        if (TAG.equals(optFrom)) {
            Log.i(TAG, "onRoomDeviceIdsChanged opt from me");
            return;
        }

        if (!ArrayUtil.contains(roomIdArr, mRoomId)) {
            return;
        }

        Log.i(TAG, "onRoomDeviceIdsChanged for " + Arrays.toString(roomIdArr));
        loadAndShow(this, mRoomId, optFrom);
    }

    /**
     * On success mRoomName is updated too, since later rename dialogs and the pick-devices intent
     * read it.
     */
    private void onRoomRenameResult(long roomId, String oldRoomName, String newRoomName, int result) {
        if (result != 0) {
            Log.i(TAG, "onRoomRenameResult failed");
            showErrorTip(result);
        } else {
            mRoomName = newRoomName;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(newRoomName);
            }
        }
    }

    /**
     * A deleted room has nothing left to show, so success closes the screen and failure only shows
     * the error.
     */
    private void onRoomsDeleteResult(int result) {
        if (result != 0) {
            Log.i(TAG, "onRoomRenameResult failed");
            showErrorTip(result);
        } else {
            finish();
        }
    }

    /**
     * The check runs because the default-room lookup is asynchronous and rows may have arrived in
     * the meantime.
     */
    private void showEmptyTipView(boolean showMove) {
        if (mAdapter.getRealItemCount() > 0) {
            Log.w(TAG, "showEmptyTipView but mAdapter has items!");
            return;
        }
        Log.i(TAG, "showEmptyTipView move=" + showMove);
        View parentView = mEmptyLayout;
        parentView.setVisibility(View.VISIBLE);

        TextView emptyText = parentView.findViewById(R.id.empty_text);
        TextView emptyBtn = parentView.findViewById(R.id.empty_btn);
        // With showMove true (the default room has devices) the button opens PickDevicesActivity
        // for a result; otherwise it starts AutoScanActivity for this room with the source string
        // empty_room.
        emptyText.setText(showMove ? R.string.no_devices_in_room_text_move
                : R.string.no_devices_in_room_text_add);
        emptyBtn.setText(showMove ? R.string.no_devices_in_room_btn_move
                : R.string.no_devices_in_room_btn_add);
        emptyBtn.setOnClickListener((v) -> {
            if (showMove) {
                startActivityForResult(PickDevicesActivity.makeIntent(getApplication(), mRoomId, mRoomName),
                        REQUEST_PICK_DEVICES);
            } else {
                startActivity(AutoScanActivity.makeIntent(getApplication(), mRoomId,
                        "empty_room"));
            }
            closeSelection(false);
        });
    }

    /**
     * Showing creates the bottom menu only if none exists, so repeated calls do not stack menus;
     * hiding hides it with the given animation and sets it to null. Both paths refresh the title
     * bar because its items depend on whether the menu exists.
     */
    private void showSelectionMenu(boolean show, boolean anim) {
        if (show) {
            if (mBottomMenuLayout == null) {
                mMenuContainer.setVisibility(View.VISIBLE);
                mBottomMenuLayout = new BottomMenuLayout(this);
                mBottomMenuLayout.show(mMenuContainer, anim, new BottomMenuLayout.MenuCallback() {
                    @Override
                    public boolean onCreateMenu(MenuInflater mi, Menu menu) {
                        mi.inflate(R.menu.device_list_menu, menu);
                        return menu.hasVisibleItems();
                    }

                    @Override
                    public void onMenuItemClick(MenuItem item) {
                        Log.i(TAG, "onMenuItemClick: " + item.getTitle());
                        int id = item.getItemId();
                        if (id == R.id.menu_move_device) {
                            onMenuMoveDevice();
                        } else if (id == R.id.menu_rename_device) {
                            onMenuRenameDevice();
                        } else if (id == R.id.menu_delete_device) {
                            onMenuDeleteDevice();
                        }
                    }
                });
            }
        } else if (mBottomMenuLayout != null) {
            mMenuContainer.setVisibility(View.GONE);
            mBottomMenuLayout.hide(anim);
            mBottomMenuLayout = null;
        }

        updateTitleBarMenu();
    }

    /**
     * An empty list asks RoomManager for the default room's devices to pick the empty-state
     * wording; a non-empty list just hides the empty view.
     */
    private void showWhichState() {
        if (mAdapter == null) {
            return;
        }
        if (mAdapter.getRealItemCount() <= 0) {
            RoomManager.getDevicesInDefRoom(mLivedRef.createOneshotAction1((p, deviceInfos) -> {
                p.showEmptyTipView(deviceInfos != null && deviceInfos.size() > 0);
            }));
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Enables items by checked count: with 0 all three are off, with 1 all are on, and with 2
     * rename is off while move and delete stay on.
     */
    private void updateMenu() {
        int checkedSize = mAdapter.getCheckedCount();
        Log.i(TAG, "updateMenu, checked count=" + checkedSize);

        BottomMenuLayout bl = mBottomMenuLayout;
        if (bl != null) {
            bl.setMenuEnabled(R.id.menu_move_device, checkedSize > 0);
            bl.setMenuEnabled(R.id.menu_rename_device, checkedSize == 1);
            bl.setMenuEnabled(R.id.menu_delete_device, checkedSize > 0);
        }
    }

    /**
     * The bar shows only when a saved token exists, the room has devices and no network is
     * available; in every other case it is hidden.
     */
    private void updateNoNetworkBar() {
        if (FlymeAccountManager.getSavedToken() != null && mAdapter.getRealItemCount() > 0
                && !NetWorkUtil.isNetworkAvailable(getApplication())) {
            Log.i(TAG, "Show No Network bar");
            mNoNetworkLayout.setVisibility(View.VISIBLE);
        } else {
            Log.i(TAG, "Hide No Network bar");
            mNoNetworkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only after onCreateOptionsMenu has stored mMenu. During selection only Done is visible;
     * otherwise the three room actions show, but only when mDefRoom is 0.
     */
    private void updateTitleBarMenu() {
        if (mMenu == null) {
            return;
        }

        boolean isS = mBottomMenuLayout != null;
        mMenu.findItem(R.id.menu_move_device_by_room).setVisible(!isS && mDefRoom == 0);
        mMenu.findItem(R.id.menu_rename_room).setVisible(!isS && mDefRoom == 0);
        mMenu.findItem(R.id.menu_delete_room).setVisible(!isS && mDefRoom == 0);
        mMenu.findItem(R.id.menu_done).setVisible(isS);
    }

    /**
     * Picks the result branch by request code; cancelled results and missing data are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_MOVE_ROOM:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final String toRoomName = data.getStringExtra("to_room_name");
                    // Without a target room name nothing is moved; the selection is closed before
                    // the request, and rows are removed only after a successful reply.
                    if (toRoomName != null) {
                        final String[] deviceIds = data.getStringArrayExtra("device_ids");
                        final String fromRoomName = data.getStringExtra("from_room_name");
                        final long fromRoomId = data.getLongExtra("from_room_id", 0);
                        final long toRoomId = data.getLongExtra("to_room_id", 0);
                        closeSelection(false);
                        RoomManager.moveDevicesRoomToRoom(TAG, ArrayUtil.asList(deviceIds),
                                fromRoomId, toRoomId, this.mLivedRef.createOneshotAction1((p, result) -> {
                                    Log.i(TAG, "Devices move toRoom result: " + result + ", devices=" + ArrayUtil.toString(deviceIds, ","));
                                    p.onDevicesMoveRoomResult(deviceIds, fromRoomName, fromRoomId, toRoomName, toRoomId, result);
                                }));
                    }
                }
                break;
            case REQUEST_PICK_DEVICES:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final String[] deviceIdList = data.getStringArrayExtra("selected_devices_ids");
                    final long roomId = data.getLongExtra("to_room_id", 0);
                    Log.i(TAG, "onActivityResult(RESULT_OK). ||| REQUEST_PICK_DEVICES. "
                            + "devicesIds=" + Arrays.toString(deviceIdList)
                            + ", roomId=" + roomId);
                    // Nothing is sent unless ids were returned and the target room id is positive,
                    // which also covers the 0 default of a missing extra.
                    if (deviceIdList != null && deviceIdList.length > 0 && roomId > 0) {
                        RoomManager.moveDevicesToRoom(TAG, Arrays.asList(deviceIdList), roomId,
                                mLivedRef.createOneshotAction1((p, result) -> {
                                    p.onPickDevicesResult(roomId, result);
                                }));
                    }
                }
                break;
        }
    }

    /**
     * The first back press only closes an open selection; the activity closes only when no menu
     * was showing.
     */
    @Override
    public void onBackPressed() {
        if (closeSelection(true) == false) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged() {
        updateMenu();
    }

    /**
     * Registers receivers and the network listener here and releases them in onDestroy, so the two
     * methods must stay paired.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_in_room);
        Intent intent = getIntent();
        // A missing intent is swapped for an empty one, so the reads below fall back to room id 0,
        // a null name and mDefRoom 0.
        if (intent == null) {
            intent = new Intent();
        }
        mRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mRoomName = intent.getStringExtra(KEY_ROOM_NAME);
        mDefRoom = intent.getIntExtra(KEY_DEF_ROOM, 0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mRoomName);
        }

        View root = findViewById(R.id.root);
        mMenuContainer = root.findViewById(R.id.menu_container);
        mNoNetworkLayout = root.findViewById(R.id.no_network_layout);
        mEmptyLayout = root.findViewById(R.id.empty_layout);

        mRecyclerView = (AppRecyclerView) root.findViewById(R.id.recycleView);
        // A grid with one span gives a single-column list.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Change animations are off, so rows updated in place by refreshItem or notifyItemChanged
        // do not cross-fade.
        animator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        MzItemDecoration itemDecoration = new MzItemDecoration(this, new ColorDrawable(
                Color.TRANSPARENT));
        itemDecoration.setDividerHeight(getResources().getDimensionPixelOffset(
                R.dimen.device_list_divider_height));
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setEnableDragSelection(true);

        // The touch helper drives long-press drags through ItemDragCallback, which also opens
        // selection and saves the new order.
        ItemDragCallback dragCallback = new ItemDragCallback();
        mItemTouchHelper = new ItemTouchHelper(dragCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        mAdapter = new DevicesAdapter(this, false, true, false, this);
        mRecyclerView.setAdapter(mAdapter);

        // Each receiver passes the broadcast's opt_from extra on, so changes started by this
        // screen are recognised and skipped.
        mDeviceListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceListChanged(intent.getStringExtra("opt_from"));
            }
        };

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplication());
        lbm.registerReceiver(mDeviceListReceiver, new IntentFilter(
                "com.meizu.smarthome.action.DEVICE_LIST_CHANGED"));

        mDeviceInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceInfoChanged(intent.getStringExtra("opt_from"),
                        intent.getStringArrayExtra("device_id_array"));
            }
        };

        lbm.registerReceiver(mDeviceInfoReceiver, new IntentFilter("com.meizu.smarthome.action.DEVICE_INFO_CHANGED"));

        // Status changes are handled the same way as info changes: the listed rows are fetched
        // again and refreshed.
        mDeviceStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceInfoChanged(intent.getStringExtra("opt_from"),
                        intent.getStringArrayExtra("device_id_array"));
            }
        };
        lbm.registerReceiver(mDeviceStatusReceiver, new IntentFilter("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED"));

        mRoomDeviceIdsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onRoomDeviceIdsChanged(intent.getStringExtra("opt_from"),
                        intent.getLongArrayExtra("room_id_array"));
            }
        };
        lbm.registerReceiver(mRoomDeviceIdsReceiver, new IntentFilter("com.meizu.smarthome.action.ROOM_DEVICES_CHANGED"));

        // The first load passes TAG as origin, so onDevicesLoaded never treats it as a reason to
        // finish.
        loadAndShow(this, mRoomId, TAG);

        /*FlymeToken not null. fetchAllDevicesStatus*/
        if (FlymeAccountManager.getSavedToken() != null) {
            DeviceManager.fetchAllDevicesStatus(null);
        }

        // The listener is kept in a field so onDestroy can unregister the same instance.
        mOnNetworkChangedListener = () -> updateNoNetworkBar();
        NetWorkUtil.registerNetworkChanges(getApplication(), mOnNetworkChangedListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_devices_in_room, menu);
        // Stored so updateTitleBarMenu can change item visibility later as selection opens and
        // closes.
        mMenu = menu;
        updateTitleBarMenu();
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy start");
        final long ts = SystemClock.elapsedRealtime();
        super.onDestroy();
        // The ref is cleared before receivers and dialogs are released, right after
        // super.onDestroy.
        mLivedRef.clear();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.unregisterReceiver(mDeviceListReceiver);
        lbm.unregisterReceiver(mDeviceInfoReceiver);
        lbm.unregisterReceiver(mDeviceStatusReceiver);
        lbm.unregisterReceiver(mRoomDeviceIdsReceiver);

        NetWorkUtil.unRegisterNetworkChanges(getApplication(), mOnNetworkChangedListener);
        mOnNetworkChangedListener = null;

        if (mDeviceDeleteDialog != null) {
            mDeviceDeleteDialog.dismiss();
            mDeviceDeleteDialog = null;
        }
        if (mDeviceRenameDialog != null) {
            mDeviceRenameDialog.dismiss();
            mDeviceRenameDialog = null;
        }
        if (mRenameRoomDialog != null) {
            mRenameRoomDialog.dismiss();
            mRenameRoomDialog = null;
        }
        if (mDeleteRoomDialog != null) {
            mDeleteRoomDialog.dismiss();
            mDeleteRoomDialog = null;
        }

        Log.i(TAG, "onDestroy end. time=" + (SystemClock.elapsedRealtime() - ts));
    }

    /**
     * IR remotes open their own control screen with the remote, real remote and gateway ids parsed
     * from iotDeviceId; other devices open the generic control screen by id and model.
     */
    @Override
    public void onItemClick(DeviceInfo bean) {
        Log.i(TAG, "onItemClick: " + bean);
        Intent intent = null;
        if (bean.isIrRemote) {
            final String deviceId = bean.deviceId;
            final String remoteId = IrRemoteManager.parseAppRemoteId(bean.iotDeviceId);
            final String realRemoteId = IrRemoteManager.parseRealRemoteId(bean.iotDeviceId);
            final String gwId = IrRemoteManager.parseGatewayDeviceId(bean.iotDeviceId);
            intent = IrRemoteControlActivity.makeIntent(this, bean.getDeviceType(), remoteId,
                    deviceId, realRemoteId, gwId);
        } else {
            intent = DeviceControlActivity.makeIntent(this, bean.deviceId, bean.deviceModel);
        }
        // The selection closes only after a successful start; a failed start is logged and leaves
        // the screen unchanged.
        try {
            startActivity(intent);
            closeSelection(false);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Type 4 goes through FanLightDeviceManager and every other type through DeviceManager; both
     * replies land in onDeviceSwitchActionResult with the row position so a failure can redraw it.
     */
    @Override
    public void onItemSwitchChanged(int position, int itemViewType, DeviceInfo bean, boolean on, long extra, int deviceType) {
        final String deviceId = bean.deviceId;
        if (deviceType == 4) {
            FanLightDeviceManager.setFanSwitchStatus(TAG, deviceId, on,
                    mLivedRef.createOneshotAction1((p, result) -> {
                        p.onDeviceSwitchActionResult(position, itemViewType, deviceId, on, result, extra, deviceType);
                    }));
        } else {
            DeviceManager.setDeviceSwitchStatus(TAG, deviceId, on,
                    mLivedRef.createOneshotAction1((p, result) -> {
                        p.onDeviceSwitchActionResult(position, itemViewType, deviceId, on, result, extra, deviceType);
                    }));
        }
    }

    /**
     * Acts only when nothing is checked: it starts single selection on that row and begins the
     * drag at once, so a long press both selects and picks up the row.
     */
    @Override
    public void onOnlyOneItemLongClick(RecyclerView.ViewHolder vh) {
        if (vh == null) {
            return;
        }
        int checked = mAdapter.getCheckedCount();
        if (checked <= 0) {
            mAdapter.startSingleSelectionMode(vh);
            mItemTouchHelper.startDrag(vh);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.menu_move_device_by_room) {
            startActivityForResult(PickDevicesActivity.makeIntent(getApplication(), mRoomId, mRoomName),
                    REQUEST_PICK_DEVICES);
            closeSelection(false);
            return true;
        } else if (itemId == R.id.menu_rename_room) {
            onMenuRenameRoom();
            return true;
        } else if (itemId == R.id.menu_delete_room) {
            onMenuDeleteRoom();
            return true;
        } else if (itemId == R.id.menu_done) {
            closeSelection(true);
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStarted = false;
    }

    /**
     * Allows vertical drags only and no swipes; dragging sets up selection mode and, once it ends,
     * saves a changed device order.
     */
    private class ItemDragCallback extends ItemTouchHelper.Callback {

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // Finish the drag later; a new drag started before then cancels this runnable.
            final WeakReference<ItemDragCallback> ref = new WeakReference<ItemDragCallback>(this);
            mClearViewRun = new Runnable() {
                @Override
                public void run() {
                    runFinishDrag(ref);

                }
            };
            recyclerView.post(mClearViewRun);
        }

        /**
         * The second argument 0 turns swiping off, which is why onSwiped is empty.
         */
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        /**
         * Long-press dragging is allowed only with at least two devices, since a single row has
         * nowhere to go.
         */
        @Override
        public boolean isLongPressDragEnabled() {
            int realC = mAdapter.getRealItemCount();
            return realC > 1;
        }

        /**
         * The first real move ends single selection on the dragged row; returning the adapter's
         * move result tells the helper whether the rows swapped.
         */
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            if (mAdapter.isSingleSelectionMode()) {
                mAdapter.closeSingleSelectionMode((DevicesAdapter.DragEnableHolder) viewHolder);
            }
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            return mAdapter.move(fromPosition, toPosition);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (ItemTouchHelper.ACTION_STATE_DRAG == actionState) {
                // The order is saved at drag start so finishDrag can tell whether it changed and
                // has the old order for rollback.
                mPreDevicesOrder = mAdapter.getOrder();
                if (!mAdapter.isMultiSelectionMode()) {
                    if (viewHolder instanceof DevicesAdapter.DragEnableHolder) {
                        mAdapter.startSingleSelectionMode((DevicesAdapter.DragEnableHolder) viewHolder);

                        // Drop the pending finish posted by the previous clearView.
                        cancelClearViewRun();
                    }
                }
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        private void cancelClearViewRun() {
            Runnable run = mClearViewRun;
            mClearViewRun = null;
            if (run != null) {
                mRecyclerView.removeCallbacks(run);
            }
        }

        /**
         * Runs after the drag has settled: checked rows switch the adapter into multi-selection
         * and open the bottom menu once, then a changed order is saved. Example: [a, b, c] dragged
         * to [b, a, c] calls changeOrder with both lists, and a failed reply restores [a, b, c].
         */
        private void finishDrag() {
            mClearViewRun = null;

            if (mAdapter.getCheckedCount() > 0 && mBottomMenuLayout == null) {
                mAdapter.startMultiSelectionMode();
                showSelectionMenu(true, true);
            }

            ArrayList<String> deviceIds = mAdapter.getOrder();
            // A null snapshot or an unchanged order sends nothing, so a drop in the same place
            // sends no request.
            if (mPreDevicesOrder != null && !mPreDevicesOrder.equals(deviceIds)) {
                Log.i(TAG, "Devices order has changed to: " + deviceIds);
                changeOrder(mRoomId, mPreDevicesOrder, deviceIds);
            }
            mPreDevicesOrder = null;
        }

        /**
         * The posted runnable holds the callback only through a weak reference and skips the work
         * if it has already been collected.
         */
        private void runFinishDrag(WeakReference<ItemDragCallback> ref) {
            ItemDragCallback cb = ref.get();
            if (cb != null) {
                cb.finishDrag();
            }
        }
    }
}
