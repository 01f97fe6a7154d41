/*
 * Shows the room list tab: onCreate builds the list, the pull-to-refresh, the drag helper and the
 * tip views, then loads rooms and devices through RoomManager and DeviceManager. Loaded data goes
 * to onRoomListLoaded, and showWhichState then picks the login tip, the empty tip or the list, and
 * separately toggles the no-network bar. Broadcast receivers for login, room-list and room-device
 * changes, plus a network listener, trigger reloads or state refreshes, and onDestroy unregisters
 * them. Long-press drag reorders rooms through RoomOrderDragCallback, and checked rooms get a
 * bottom menu for rename and delete. Async results come back through callbacks made from
 * mLivedRef, whose lambdas receive the container as an argument; onDestroy clears mLivedRef.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.adapter.HomeRoomAdapter;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.biz.scan.activity.AutoScanActivity;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.EditRoomNameDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.view.AppLinearLayoutManager;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BottomMenuLayout;
import com.meizu.smarthome.view.ScrollTitleAnim;
import com.meizu.smarthome.view.TabPullRefreshLayout;

import flyme.support.v7.widget.MzItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

/**
 * Serves as the adapter's item listener and as the click listener for the add icon, the done
 * button and the login area. Most methods use views and mAdapter, which are only assigned in
 * onCreate, so onCreate must run first.
 */
@SuppressLint("LogNotTimber")
public class RoomTabContainer extends TabViewContainer implements HomeRoomAdapter.OnItemListener, View.OnClickListener {
	private static final String TAG = "SM_RoomTabContainer";

	/**
	 * Passed to startActivityForResult in selectDevicesForNewRoom and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_PICK_DEVICES = 1;

	private final Activity mContext;
	private final LayoutInflater mLayoutInflater;
	private final FrameLayout mMenuContainer;
	/**
	 * Every async callback in this class is created from this object, and onDestroy clears it.
	 */
	private final LivedRef<RoomTabContainer> mLivedRef = new LivedRef<>(this);

	private AppRecyclerView mRecyclerView;
	private TabPullRefreshLayout mRefreshLayout;

	private HomeRoomAdapter mAdapter;
	/**
	 * Visible only while the selection menu is shown; showSelectionMenu swaps it with mAddIcon.
	 */
	private View mDoneBtn;

	private RecyclerView.OnScrollListener mOnScrollListener;
	private ImageView mAddIcon;
	private View mNoNetworkLayout;
	private ViewGroup mTipContainer;
	/**
	 * Each dialog field is non-null while its dialog is open. Its callback sets it back to null,
	 * and onDestroy dismisses any dialog still left.
	 */
	private Dialog mNewRoomDialog;
	private Dialog mRenameRoomDialog;
	private Dialog mDeleteRoomDialog;
	private Dialog mNetworkTipDialog;
	private BottomMenuLayout mBottomMenuLayout;
	/**
	 * Kept so the next error can cancel the previous toast before showing its own.
	 */
	private Toast mErrorToast;

	private BroadcastReceiver mLoginReceiver;
	private BroadcastReceiver mRoomListReceiver;
	private BroadcastReceiver mRoomInfoReceiver;
	private NetWorkUtil.OnNetworkChangedListener mOnNetworkChangedListener;
	/**
	 * Copy of the last loaded room list. It stays null until the first load, which onAddItemClick
	 * treats as "not loaded yet". It is also the source of the name blacklists in the new-room and
	 * rename dialogs.
	 */
	private List<RoomBean> mMyRooms;
	private View mNoNetworkSpace;
	private View mBigTitle;

	/**
	 * Set by onRoomListLoaded and cleared on logout, login failure or login cancel; showWhichState
	 * uses it to choose between the empty tip and the list.
	 */
	private boolean mDataLoaded;

	/**
	 * Runnable posted by clearView after a drag ends. cancelPendingClear removes it when a new
	 * drag starts, so a stale finishDrag does not run during the new drag.
	 */
	private Runnable mClearViewRun;
	/**
	 * Room id order captured when a drag starts. finishDrag compares it with the final order and
	 * resets it to null.
	 */
	private ArrayList<Long> mPreDevicesOrder;

	/**
	 * Both orders are kept in the callback so that onChangeOrderResult can restore preOrder if the
	 * server rejects the change.
	 */
	private void changeOrder (final ArrayList<Long> preOrder, final ArrayList<Long> toOrder) {
		RoomManager.reorderRooms(TAG, preOrder, toOrder, mLivedRef.createOneshotAction1((container, result) -> {
			container.onChangeOrderResult(preOrder, toOrder, result);
		}));
	}

	/**
	 * Returns whether the bottom menu was shown before closing. That is read before
	 * showSelectionMenu(false) sets mBottomMenuLayout to null, and onBackPressed uses it to report
	 * whether the press was consumed.
	 */
	private boolean closeSelection (boolean anim) {
		mAdapter.closeAnySelectionMode();
		boolean wasVisible = mBottomMenuLayout != null;
		showSelectionMenu(false, anim);
		return wasVisible;
	}

	/**
	 * A result of 0 with a non-null room counts as success; any other outcome shows an error tip
	 * for the result code.
	 */
	private void onAddRoomResult (Integer result, RoomBean roomBean) {
		if (result == 0 && roomBean != null) {
			Log.i(TAG, "Add room to server successfully.");
			loadAndShow();
			// The device picker opens only when the default room holds at least one device,
			// because otherwise there is nothing to move into the new room.
			RoomManager.getDevicesInDefRoom(mLivedRef.createOneshotAction1((container, devicesInDefRoom) -> {
				if (devicesInDefRoom == null || devicesInDefRoom.size() <= 0) {
					return;
				}
				container.selectDevicesForNewRoom(roomBean);
			}));
		} else {
			Log.w(TAG, "Add room to server failed.");
			showErrorTip(result);
		}
	}

	/**
	 * Loads rooms first and devices second, nesting the device request inside the room callback.
	 * It then builds a map keyed by deviceId, where a repeated id keeps the later entry, and
	 * passes both to onRoomListLoaded.
	 */
	private void loadAndShow () {
		final long roomStart = SystemClock.elapsedRealtime();
		RoomManager.getAllRooms(mLivedRef.createOneshotAction1((container, rooms) -> {
			DeviceManager.getAllDevices(mLivedRef.createOneshotAction1((container1, deviceInfos) -> {
				// Measured inside the inner callback, so the logged cost covers both the room load
				// and the device load.
				final long roomCost = SystemClock.elapsedRealtime() - roomStart;
				Log.i(TAG, "loadRooms done. cost=" + roomCost + ", size=" + (rooms != null ? rooms.size() : 0));
				final Map<String, DeviceInfo> copy = new HashMap<>();
				for (DeviceInfo info : deviceInfos) {
					copy.put(info.deviceId, info);
				}
				container1.onRoomListLoaded(rooms, copy);
			}));
		}));
	}

	/**
	 * Result 6 is the case logged as a stale cached order, so devices and rooms are refetched. Any
	 * non-zero result also puts the adapter back to preOrder; for example, a drag from [3,5,7] to
	 * [5,3,7] that fails shows [3,5,7] again.
	 */
	private void onChangeOrderResult (ArrayList<Long> preOrder, List<Long> toOrder, int result) {
		if (result == 6) {
			Log.e(TAG,
					"onChangeOrderResult failed. Order in cache is too old. Fetch newest device and room list");
			DeviceManager.fetchAllDevices(null);
			RoomManager.fetchAllRooms(null);
		}

		if (result != 0) {
			mAdapter.reorder(preOrder);
			showErrorTip(result);
		} else {
			Log.i(TAG, "onChangeOrderResult result=" + result + ", toOrder=" + toOrder);
		}
	}

	/**
	 * Logout empties the adapter; login failure and cancel only reset mDataLoaded. Every other
	 * action in the filter (login, token refresh) refetches when a token is saved, and
	 * showWhichState runs in all cases.
	 */
	private void onLoginStateChanged (Intent intent) {
		String action = (intent != null) ? intent.getAction() : null;
		Log.i(TAG, "onLoginStateChanged. " + action);
		if ("com.meizu.smarthome.action.ON_LOGOUT".equals(action)) {
			mAdapter.setData(null, null);
			mDataLoaded = false;
		} else if ("com.meizu.smarthome.action.ON_LOGIN_FAILED".equals(action)) {
			Log.i(TAG, "flymeToken is null");
			mDataLoaded = false;
		} else if ("com.meizu.smarthome.action.ON_LOGIN_CANCEL".equals(action)) {
			Log.i(TAG, "flyme login cancel");
			mDataLoaded = false;
		} else {
			String token = FlymeAccountManager.getSavedToken();
			if (token != null) {
				disallowRetryLogin();
				DeviceManager.fetchAllDevices(null);
				// The token is checked again inside the callback because the account may have
				// logged out while the fetch ran; only a logged-in account reloads the list and
				// device status.
				RoomManager.fetchAllRooms(mLivedRef.createOneshotAction2((container, result, descriptors) -> {
					String token1 = FlymeAccountManager.getSavedToken();
					if (token1 == null) {
						Log.w(TAG, "fetchAllRooms result=" + result + ". Account is not login");
						return;
					}
					Log.i(TAG, "fetchAllRooms result=" + result);
					container.loadAndShow();
					DeviceManager.fetchAllDevicesStatus(null);
				}));
			}
		}

		showWhichState();
	}

	/**
	 * Does nothing when no room is checked or a delete dialog is already open. The room ids are
	 * collected before the dialog opens, so the request uses the selection at the moment the menu
	 * was tapped.
	 */
	private void onMenuDelete () {
		final List<RoomBean> checkedBeanList = mAdapter.getCheckedBeanList();
		Log.i(TAG, "onMenuDelete selected room count=" + checkedBeanList.size());
		if (checkedBeanList.size() <= 0) {
			return;
		}

		if (mDeleteRoomDialog != null) {
			Log.w(TAG, "DeleteRoomDialog is already showing!");
			return;
		}

		final List<Long> roomsIds = new ArrayList<>();
		for (RoomBean bean : checkedBeanList) {
			roomsIds.add(bean.roomId);
		}

		mDeleteRoomDialog = ConfirmDialog
				.show(mContext, mContext.getString(R.string.delete_room), mContext.getString(R.string.delete_device_in_room_prompt),
						mContext.getString(R.string.delete), (isPositive) -> {
							// Cleared first so a later delete can open a new dialog. A negative
							// answer leaves the selection as it is.
							mDeleteRoomDialog = null;
							if (isPositive) {
								closeSelection(true);
								RoomManager.deleteRooms(TAG, roomsIds, mLivedRef.createOneshotAction2((container, result, removedRoomIds) -> {
									container.onRoomsDeleteResult(roomsIds, result, removedRoomIds);
								}));
							}
						});
	}

	/**
	 * Works only with exactly one checked room. The blacklist holds every other room name, and
	 * names equal to the original are skipped. For example, renaming Bed among Kitchen, Bed and
	 * Study gives the blacklist [Kitchen, Study].
	 */
	private void onMenuRename () {
		final List<RoomBean> checkedBeanList = mAdapter.getCheckedBeanList();
		Log.i(TAG, "onMenuRename selected room count=" + checkedBeanList.size());
		if (checkedBeanList.size() != 1) {
			return;
		}

		// A second tap while the rename dialog is open is ignored.
		if (mRenameRoomDialog == null) {
			RoomBean bean = checkedBeanList.get(0);
			final ArrayList<String> blackList = new ArrayList<>();
			final String originName = bean.name;
			final long roomId = bean.roomId;
			final List<RoomBean> myRooms = mMyRooms;
			if (myRooms != null && myRooms.size() > 0) {
				for (RoomBean room : myRooms) {
					if (originName.equals(room.name)) {
						continue;
					}
					blackList.add(room.name);
				}
			}
			EditRoomNameDialog.Param param = new EditRoomNameDialog.Param()
					.setBlackNames(blackList)
					.setOriginRoomName(originName)
					.setPositiveBtnString(mContext.getString(android.R.string.ok))
					.setTitle(mContext.getString(R.string.room_name));

			mRenameRoomDialog = EditRoomNameDialog
					.show(mContext, param, (isPositive, editString) -> {
						mRenameRoomDialog = null;
						if (isPositive && editString != null) {
							closeSelection(true);
							// Both the old and new names go with the request. onRoomRenameResult
							// then updates the local list and the adapter.
							RoomManager.renameRoom(TAG, roomId, originName, editString, mLivedRef.createOneshotAction1((container, result) -> {
								container.onRoomRenameResult(roomId, originName, editString,
										result);
							}));
						}
					});
		}
	}

	/**
	 * Broadcasts whose opt_from equals this class's TAG come from requests this class sent with
	 * TAG. Their own callbacks already handle those, so the reload is skipped.
	 */
	private void onRoomDevicesChanged (String optFrom) {
		if (TAG.equals(optFrom)) {
			Log.i(TAG, "onRoomDevicesChanged opt from me: " + optFrom);
			return;
		}
		Log.i(TAG, "onRoomDevicesChanged optFrom=" + optFrom);
		loadAndShow();
	}

	/**
	 * Same self-origin check as onRoomDevicesChanged, plus no reload while logged out.
	 */
	private void onRoomListChanged (String optFrom) {
		if (TAG.equals(optFrom)) {
			Log.i(TAG, "onRoomListChanged opt from me: " + optFrom);
			return;
		}

		String token = FlymeAccountManager.getSavedToken();
		if (token == null) {
			Log.w(TAG, "onRoomListChanged but Account is not login");
			return;
		}

		Log.i(TAG, "onRoomListChanged optFrom=" + optFrom);
		loadAndShow();
	}

	/**
	 * Stops the refresh spinner and copies the list, turning null into an empty list. The same
	 * copy goes to mMyRooms and the adapter, so a rename that patches a bean in mMyRooms touches
	 * the object the adapter was given.
	 */
	private void onRoomListLoaded (List<RoomBean> rooms, Map<String, DeviceInfo> devicesMap) {
		mRefreshLayout.stopRefresh();
		List<RoomBean> copy = rooms != null ? new ArrayList<>(rooms) : new ArrayList<>();
		Log.i(TAG, "onRoomListLoaded. size=" + copy.size());

		mDataLoaded = true;
		mMyRooms = copy;
		mAdapter.setData(copy, devicesMap);
		showWhichState();
	}

	/**
	 * On success, patches the matching bean's name in mMyRooms so later blacklists stay current
	 * without a reload, then updates the adapter row.
	 */
	private void onRoomRenameResult (long roomId, String oldRoomName, String newRoomName, int result) {
		if (result != 0) {
			Log.i(TAG, "onRoomRenameResult failed");
			showErrorTip(result);
		} else {
			RoomBean findBean = null;
			List<RoomBean> myRooms = mMyRooms;
			if (myRooms != null) {
				for (RoomBean bean : myRooms) {
					if (bean.roomId == roomId) {
						findBean = bean;
						break;
					}
				}
			}
			if (findBean != null) {
				findBean.name = newRoomName;
			}
			mAdapter.updateRoomInfo(roomId, 1, newRoomName);
		}
	}

	/**
	 * Reloads whenever at least one room was removed, even when result is non-zero, so a partly
	 * successful delete still refreshes the list.
	 */
	private void onRoomsDeleteResult (List<Long> request, int result, List<Long> removedIds) {
		if (removedIds != null && removedIds.size() > 0) {
			loadAndShow();
		}

		if (result != 0) {
			Log.i(TAG, "onRoomRenameResult failed");
			showErrorTip(result);
		}
	}

	/**
	 * The picker's answer arrives in onActivityResult under REQUEST_PICK_DEVICES.
	 */
	private void selectDevicesForNewRoom (RoomBean roomBean) {
		Log.i(TAG, "start selectDevicesForNewRoom: " + roomBean);
		final Intent intent = PickDevicesActivity.makeIntent(mContext.getApplication(), roomBean.roomId, roomBean.name);
		mContext.startActivityForResult(intent, REQUEST_PICK_DEVICES);
		closeSelection(false);
	}

	/**
	 * Cancels the previous toast and network dialog so only one error is on screen. When offline
	 * it shows the network dialog instead of the result-code toast.
	 */
	private void showErrorTip (int result) {
		if (mErrorToast != null) {
			mErrorToast.cancel();
			mErrorToast = null;
		}

		if (mNetworkTipDialog != null && mNetworkTipDialog.isShowing()) {
			mNetworkTipDialog.dismiss();
			mNetworkTipDialog = null;
		}

		if (!NetWorkUtil.isNetworkAvailable(mContext.getApplicationContext())) {
			mNetworkTipDialog = NetWorkUtil.showNetworkErrorTip(mContext);
		} else {
			mErrorToast = ToastUtils.showErrorTip(mContext, result);
		}
	}

	/**
	 * Every existing room name is blacklisted, since a new room has no original name to exempt.
	 */
	private void showNewRoomDialog () {
		if (mNewRoomDialog != null && mNewRoomDialog.isShowing()) {
			Log.w(TAG, "showNewRoomDialog already showing");
			return;
		}

		final ArrayList<String> blackList = new ArrayList<>();
		List<RoomBean> myRooms = mMyRooms;
		if (myRooms != null && myRooms.size() > 0) {
			for (RoomBean room : myRooms) {
				blackList.add(room.name);
			}
		}
		mNewRoomDialog = EditRoomNameDialog.show(mContext, new EditRoomNameDialog.Param().setBlackNames(blackList), (isPositive, editString) -> {
			Log.i(TAG, "Dialog result: " + isPositive + ", name=" + editString);
			mNewRoomDialog = null;
			if (isPositive && editString != null) {
				RoomManager.addRoom(TAG, editString, mLivedRef.createOneshotAction2((container, result, descriptor) -> {
					container.onAddRoomResult(result, descriptor);
				}));
			}
		});
	}

	/**
	 * In selection mode, pull-to-refresh is disabled and the done button replaces the add icon.
	 * The bottom menu is created once while shown, then hidden and set to null on close;
	 * closeSelection and finishDrag treat a non-null mBottomMenuLayout as "menu shown".
	 */
	private void showSelectionMenu (boolean show, boolean anim) {
		if (show) {
			mDoneBtn.setVisibility(View.VISIBLE);
			mAddIcon.setVisibility(View.GONE);
			mRefreshLayout.setEnabled(false);
		} else {
			mDoneBtn.setVisibility(View.GONE);
			mAddIcon.setVisibility(View.VISIBLE);
			mRefreshLayout.setEnabled(true);
		}

		if (show) {
			if (mBottomMenuLayout == null) {
				mBottomMenuLayout = new BottomMenuLayout(mContext);
				mBottomMenuLayout.show(mMenuContainer, anim, new BottomMenuLayout.MenuCallback() {

					@Override
					public boolean onCreateMenu (MenuInflater menuInflater, Menu menu) {
						menuInflater.inflate(R.menu.room_list_menu, menu);
						return menu.hasVisibleItems();
					}

					@Override
					public void onMenuItemClick (MenuItem menuItem) {
						Log.i(TAG, "onMenuItemClick: " + menuItem.getTitle());
						int id = menuItem.getItemId();

						// Rename and delete only act on the checked rooms; onCheckedChanged
						// enables or disables these items by checked count.
						if (id == R.id.menu_rename_device) {
							onMenuRename();
						} else if (id == R.id.menu_delete_device) {
							onMenuDelete();
						}
					}

				});
			}
		} else {
			if (mBottomMenuLayout != null) {
				mBottomMenuLayout.hide(anim);
				mBottomMenuLayout = null;
			}
		}
	}

	/**
	 * Checks the states in order: no token shows the login tip; loaded with no visible items shows
	 * the empty tip; loaded shows the list; anything else shows the list while data loads. The
	 * no-network bar is then set independently.
	 */
	private void showWhichState () {
		String token = FlymeAccountManager.getSavedToken();
		if (token == null) {
			Log.i(TAG, "showTipLoginView");

			ScrollTitleAnim.reset(mBigTitle, mNoNetworkLayout);
			mRecyclerView.setVisibility(View.GONE);

			mTipContainer.setVisibility(View.VISIBLE);
			// The login layout is inflated only once, but its click listener is reattached on each
			// call.
			if (mTipContainer.getChildCount() <= 0) {
				View.inflate(mContext, R.layout.layout_please_login, mTipContainer);
			}

			View loginClickArea = mTipContainer.findViewById(R.id.please_login_container);
			if (loginClickArea != null) {
				View login_click_area = loginClickArea.findViewById(R.id.login_click_area);
				if (login_click_area != null) {
					login_click_area.setOnClickListener(this);
				}
			}
		} else if (mDataLoaded && mAdapter.getRealVisibleItemCount() <= 0) {
			Log.i(TAG, "showTipAddRoomView");
			ScrollTitleAnim.reset(mBigTitle, mNoNetworkLayout);
			mRecyclerView.setVisibility(View.GONE);
			mTipContainer.setVisibility(View.VISIBLE);
			// Removing the children drops any login layout left in the container.
			mTipContainer.removeAllViews();
		} else if (mDataLoaded) {
			Log.i(TAG, "showRoomsData");
			// Calling onScrolled with zero deltas re-syncs the title and no-network bar to the
			// current scroll position before the list appears.
			mOnScrollListener.onScrolled(mRecyclerView, 0, 0);
			mRecyclerView.setVisibility(View.VISIBLE);
			mTipContainer.setVisibility(View.GONE);
			mTipContainer.removeAllViews();
		} else {
			Log.i(TAG, "Fetch or loading data. adapter item=" + mAdapter.getRealVisibleItemCount());
			mOnScrollListener.onScrolled(mRecyclerView, 0, 0);
			mRecyclerView.setVisibility(View.VISIBLE);
			mTipContainer.setVisibility(View.GONE);
			mTipContainer.removeAllViews();
		}

		Application application = mContext.getApplication();
		if (!NetWorkUtil.isNetworkAvailable(application)) {
			Log.i(TAG, "Show No Network bar");

			mNoNetworkLayout.setVisibility(View.VISIBLE);
			mNoNetworkSpace.setVisibility(View.VISIBLE);
		} else {
			Log.i(TAG, "Hide No Network bar");

			mNoNetworkLayout.setVisibility(View.GONE);
			mNoNetworkSpace.setVisibility(View.GONE);
		}
	}

	/**
	 * Only stores the activity, the inflater and the container that hosts the bottom menu; the
	 * views are built in onCreate.
	 */
	public RoomTabContainer (Activity context, FrameLayout menuContainer) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);

		mMenuContainer = menuContainer;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A missing room id extra reads as 0. The move happens only with at least one device id
		// and a room id above 0, and the list reloads only on result 0.
		if (requestCode == REQUEST_PICK_DEVICES && resultCode == Activity.RESULT_OK && data != null) {
			final String[] deviceIds = data.getStringArrayExtra("selected_devices_ids");
			final long toRoomId = data.getLongExtra("to_room_id", 0);
			Log.i(TAG, "onActivityResult(RESULT_OK). ||| " + "REQUEST_PICK_DEVICES. " +
					"devicesIds=" + Arrays.toString(deviceIds) + ", roomId=" + toRoomId);
			if (deviceIds != null && deviceIds.length > 0 && toRoomId > 0) {
				RoomManager.moveDevicesToRoom(TAG, Arrays.asList(deviceIds), toRoomId, mLivedRef.createOneshotAction1((container, result) -> {
					if (result == 0) {
						container.loadAndShow();
					}
				}));
			}
		}
	}

	@Override
	public void onAddDeviceFromRoom (RoomBean roomBean) {
		if (roomBean == null) {
			Log.e(TAG, "onAddDeviceFromRoom room is null!");
			return;
		}

		Log.i(TAG, "onAddDeviceFromRoom: " + roomBean);

		final Intent intent = AutoScanActivity.makeIntent(mContext, roomBean.roomId, "room_card");
		try {
			mContext.startActivity(intent);
			closeSelection(false);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	public void onAddItemClick () {
		if (mMyRooms == null) {
			Log.i(TAG, "onAddClick but my rooms hasn't been loaded");
			return;
		}

		if (mAdapter.isMultiSelectionMode()) {
			Log.i(TAG, "onAddClick but isMultiSelectionMode");
			return;
		}

		Log.i(TAG, "onAddClick. showNewRoomDialog");
		showNewRoomDialog();
	}

	@Override
	public boolean onBackPressed () {
		return closeSelection(true);
	}

	@Override
	public void onCheckedChanged () {
		int count = mAdapter.getCheckedCount();
		Log.i(TAG, "onCheckedChanged, checked count=" + count);

		BottomMenuLayout menu = mBottomMenuLayout;
		if (menu != null) {
			menu.setMenuEnabled(R.id.menu_rename_device, count == 1);
			menu.setMenuEnabled(R.id.menu_delete_device, count > 0);
		}
	}

	@Override
	public void onClick (View v) {
		if (mDoneBtn == v) {
			closeSelection(true);
			return;
		}

		String token = FlymeAccountManager.getSavedToken();
		if (token == null) {
			if (mNoNetworkLayout.getVisibility() == View.VISIBLE) {
				Log.i(TAG, "OnClick addBtn but hasn't login and NO " + "Network. Jump wifi setting!");
				NetWorkUtil.startWifiSettingsActivity(mContext);
			} else {
				Log.i(TAG, "OnClick addBtn but hasn't login. Login firstly!");
				login(mContext);
			}
			return;
		}

		if (v == mAddIcon) {
			final Intent intent = AutoScanActivity.makeIntent(mContext, 0, "room_tab");
			try {
				mContext.startActivity(intent);
				closeSelection(false);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	@Override
	protected View onCreate (ViewGroup container) {
		View inflate = mLayoutInflater.inflate(R.layout.tab_view_room, container, false);
		mRecyclerView = inflate.findViewById(R.id.recycleView);
		mRefreshLayout = inflate.findViewById(R.id.pull_refresh_layout);
		mTipContainer = inflate.findViewById(R.id.tip_container);
		mNoNetworkLayout = inflate.findViewById(R.id.no_network_layout);
		mNoNetworkSpace = inflate.findViewById(R.id.no_network_space);
		mBigTitle = inflate.findViewById(R.id.big_title);

		mAddIcon = inflate.findViewById(R.id.add_icon);
		mAddIcon.setOnClickListener(this);

		mDoneBtn = inflate.findViewById(R.id.done_btn);
		mDoneBtn.setOnClickListener(this);

		AppLinearLayoutManager linearLayoutManager = new AppLinearLayoutManager(mContext);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setOverScrollEnable(false);
		mRecyclerView.setSelector(new ColorDrawable(0));

		MzItemDecoration itemDecoration = new MzItemDecoration(mContext, new ColorDrawable(0));
		itemDecoration.setDividerHeight(mContext.getResources().getDimensionPixelOffset(R.dimen.room_list_divider_height));
		mRecyclerView.addItemDecoration(itemDecoration);

		AppRecyclerView appRecyclerView = mRecyclerView;
		appRecyclerView.setEnableDragSelection(true);

		mRefreshLayout.setOnPullRefreshListener(() -> {
			// Refreshing without network or login would never finish a load, so the spinner is
			// stopped at once instead.
			if (NetWorkUtil.isNetworkAvailable(mContext) && FlymeAccountManager.getSavedToken() != null) {
				DeviceManager.fetchAllDevices(null);
				RoomManager.fetchAllRooms(null);
				loadAndShow();
			} else {
				mRefreshLayout.stopRefresh();
			}
		});

		RoomOrderDragCallback callback = new RoomOrderDragCallback();
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(appRecyclerView);

		mAdapter = new HomeRoomAdapter(mContext, this);
		appRecyclerView.setAdapter(mAdapter);

		int titleHeight = mContext.getResources().getDimensionPixelSize(R.dimen.titled_list_top);
		mAdapter.setHeaderHeight(titleHeight);

		ScrollTitleAnim textAnim = new ScrollTitleAnim(mContext);
		mOnScrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled (@NonNull RecyclerView recyclerView, int dx, int dy) {
				View headerView = linearLayoutManager.findViewByPosition(0);
				// A missing header view means it scrolled out, which counts as titleHeight. For
				// example, with titleHeight 200, a header top of -50 gives 50 and a top of -300
				// clamps to 200.
				int firstTop = (headerView != null) ? -headerView.getTop() : titleHeight;
				int firstTopMax = Math.max(0, Math.min(titleHeight, firstTop));

				textAnim.animTitle(mBigTitle, firstTopMax, titleHeight);
				textAnim.animBar(mNoNetworkLayout, firstTopMax, titleHeight);
			}
		};

		// When the list scrolls less than the title height, pad the footer so the title can still collapse
		Action1<RecyclerView.State> completedListener = (state) -> {
			View headerView = linearLayoutManager.findViewByPosition(mAdapter.getHeaderPos());
			int footerPos = mAdapter.getFooterPos();
			// footerPos - 1 is the last real item above the footer.
			View footerView = linearLayoutManager.findViewByPosition(footerPos - 1);
			int scrollRange = -1;
			if (headerView != null && footerView != null) {
				// For example, a footer bottom of 1300, a header top of 0 and a list height of
				// 1200 give a range of 100; with titleHeight 200 the footer becomes 100. A range
				// of 0 or less, or 200 or more, sets the footer to 0.
				scrollRange = footerView.getBottom() - headerView.getTop() - appRecyclerView.getHeight();
			}
			boolean hasScroll = scrollRange > 0 && scrollRange < titleHeight;
			Log.e(TAG, "onLayoutCompleted scrollRange=" + scrollRange + ", needFooter=" + hasScroll);
			mAdapter.setFooterHeight(hasScroll ? titleHeight - scrollRange : 0);
		};

		appRecyclerView.addOnScrollListener(mOnScrollListener);
		linearLayoutManager.setLayoutCompleteListener(completedListener);

		// Runs before any data exists, so a logged-out user sees the login tip and a logged-in
		// user sees the list in its loading state.
		showWhichState();

		String token = FlymeAccountManager.getSavedToken();
		// The first fetch happens only when a token is saved; later logins arrive through
		// mLoginReceiver.
		if (token != null) {
			DeviceManager.fetchAllDevices(null);
			RoomManager.fetchAllRooms(null);
			loadAndShow();
		}

		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(mContext.getApplicationContext());

		mLoginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive (Context context, Intent intent) {
				onLoginStateChanged(intent);
			}
		};
		IntentFilter loginFilter = new IntentFilter("com.meizu.smarthome.action.ON_LOGIN");
		loginFilter.addAction("com.meizu.smarthome.action.ON_TOKEN_REFRESH");
		loginFilter.addAction("com.meizu.smarthome.action.ON_LOGIN_FAILED");
		loginFilter.addAction("com.meizu.smarthome.action.ON_LOGIN_CANCEL");
		loginFilter.addAction("com.meizu.smarthome.action.ON_LOGOUT");
		instance.registerReceiver(mLoginReceiver, loginFilter);

		mRoomListReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive (Context context, Intent intent) {
				String optFrom = intent.getStringExtra("opt_from");
				onRoomListChanged(optFrom);
			}
		};
		IntentFilter roomListFilter = new IntentFilter("com.meizu.smarthome.action.ROOM_LIST_CHANGED");
		instance.registerReceiver(mRoomListReceiver, roomListFilter);

		mRoomInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive (Context context, Intent intent) {
				String optFrom = intent.getStringExtra("opt_from");
				onRoomDevicesChanged(optFrom);
			}
		};
		IntentFilter roomInfoFilter = new IntentFilter("com.meizu.smarthome.action.ROOM_DEVICES_CHANGED");
		roomInfoFilter.addAction("com.meizu.smarthome.action.ROOM_INFO_CHANGED");
		instance.registerReceiver(mRoomInfoReceiver, roomInfoFilter);

		// Network changes only re-run showWhichState, which toggles the no-network bar and the tip
		// views.
		mOnNetworkChangedListener = this::showWhichState;
		NetWorkUtil.registerNetworkChanges(mContext.getApplication(), mOnNetworkChangedListener);

		return inflate;
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();

		mLivedRef.clear();
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
		instance.unregisterReceiver(mLoginReceiver);
		instance.unregisterReceiver(mRoomListReceiver);
		instance.unregisterReceiver(mRoomInfoReceiver);
		NetWorkUtil.unRegisterNetworkChanges(mContext.getApplication(), mOnNetworkChangedListener);
		mOnNetworkChangedListener = null;

		Dialog newRoomDialog = mNewRoomDialog;
		if (newRoomDialog != null) {
			newRoomDialog.dismiss();
			mNewRoomDialog = null;
		}

		Dialog renameRoomDialog = mRenameRoomDialog;
		if (renameRoomDialog != null) {
			renameRoomDialog.dismiss();
			mRenameRoomDialog = null;
		}

		Dialog deleteRoomDialog = mDeleteRoomDialog;
		if (deleteRoomDialog != null) {
			deleteRoomDialog.dismiss();
			mDeleteRoomDialog = null;
		}

		Dialog networkTipDialog = mNetworkTipDialog;
		if (networkTipDialog != null) {
			networkTipDialog.dismiss();
			mNetworkTipDialog = null;
		}

		Toast errorToast = mErrorToast;
		if (errorToast != null) {
			errorToast.cancel();
			mErrorToast = null;
		}
	}

	@Override
	public void onItemClick (RoomBean roomBean) {
		Log.i(TAG, "onItemClick: " + roomBean);
		if (roomBean == null) {
			return;
		}

		final Intent intent = DevicesInRoomActivity.makeIntent(mContext.getApplicationContext(), roomBean.roomId, roomBean.name, roomBean.def);
		try {
			mContext.startActivity(intent);
			closeSelection(false);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	protected void onStart () {
		super.onStart();
	}

	@Override
	protected void onStop () {
		super.onStop();
	}

	@Override
	protected void onUnSelected () {
		closeSelection(false);
	}

	/**
	 * Drag flow: onSelectedChanged captures the order and disables refresh when a drag starts;
	 * onMove moves the rows; clearView re-enables refresh and posts finishDrag. finishDrag opens
	 * the menu for checked rooms and sends the new order if it changed.
	 */
	private class RoomOrderDragCallback extends ItemTouchHelper.Callback {

		/**
		 * Takes a WeakReference so the posted runnable holds the callback only weakly; finishDrag
		 * runs only if the referent is still reachable.
		 */
		private static void runFinishIfAlive (WeakReference reference) {
			RoomOrderDragCallback self = (RoomOrderDragCallback) reference.get();
			if (self != null) {
				self.finishDrag();
			}
		}

		/**
		 * A drag that left rooms checked turns into multi-selection with the menu shown. The
		 * reorder is sent only when the captured order differs from the current one, and the
		 * snapshot is reset either way.
		 */
		private void finishDrag () {
			mClearViewRun = null;
			if (mAdapter.getCheckedCount() > 0 && mBottomMenuLayout == null) {
				mAdapter.startMultiSelectionMode();
				showSelectionMenu(true, true);
			}
			ArrayList<Long> currentOrder = mAdapter.getOrder();
			if (mPreDevicesOrder != null && !mPreDevicesOrder.equals(currentOrder)) {
				Log.i(TAG, "Devices order has changed to: " + currentOrder);
				changeOrder(mPreDevicesOrder, currentOrder);
			}
			mPreDevicesOrder = null;
		}

		/**
		 * Reads the field and sets it to null before removing the runnable, so nothing else finds
		 * the cancelled run still in place.
		 */
		private void cancelPendingClear () {
			Runnable runnable = mClearViewRun;
			mClearViewRun = null;
			if (runnable != null) {
				mRecyclerView.removeCallbacks(runnable);
			}
		}

		@Override
		public void clearView (@NonNull final RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);
			mRefreshLayout.setEnabled(true);
			final WeakReference weakReference = new WeakReference<>(this);
			mClearViewRun = () -> {
				runFinishIfAlive(weakReference);
			};
			recyclerView.post(mClearViewRun);
		}

		@Override
		public int getMovementFlags (@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

			if (!(viewHolder instanceof HomeRoomAdapter.Holder) || viewHolder instanceof HomeRoomAdapter.DefRoomHolder) {
				return makeMovementFlags(0, 0);
			}

			final int dragFlags;
			final int swipeFlags = 0;

			dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
			return makeMovementFlags(dragFlags, swipeFlags);
		}

		@Override
		public boolean isLongPressDragEnabled () {
			return !mRefreshLayout.isDragging();
		}

		@Override
		public boolean onMove (@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {
			if ((current instanceof HomeRoomAdapter.Holder) && !(current instanceof HomeRoomAdapter.DefRoomHolder)
					&& (target instanceof HomeRoomAdapter.Holder) && !(target instanceof HomeRoomAdapter.DefRoomHolder)) {
				if (mAdapter.isSingleSelectionMode()) {
					mAdapter.closeSingleSelectionMode((HomeRoomAdapter.Holder) current);
				}
				return mAdapter.move(current.getAdapterPosition(), target.getAdapterPosition());

			}
			return false;
		}

		@Override
		public void onSelectedChanged (RecyclerView.ViewHolder viewHolder, int actionState) {
			super.onSelectedChanged(viewHolder, actionState);
			if (ItemTouchHelper.ACTION_STATE_DRAG == actionState) {
				mRefreshLayout.setEnabled(false);
				mPreDevicesOrder = mAdapter.getOrder();
				if (!mAdapter.isMultiSelectionMode() && (viewHolder instanceof HomeRoomAdapter.Holder)) {
					mAdapter.startSingleSelectionMode((HomeRoomAdapter.Holder) viewHolder);
					cancelPendingClear();
				}
			}
		}

		@Override
		public void onSwiped (RecyclerView.ViewHolder viewHolder, int direction) {

		}
	}

}
