/*
 * Builds and drives the device list tab. onCreate sets up a RecyclerView with DevicesAdapter,
 * drag-to-reorder through DeviceDragCallback, and pull-to-refresh. It also registers local
 * broadcast receivers for login, device list, device info and device status changes. Device data
 * goes from DeviceManager fetches into loadDevicesAndShow, then onDevicesLoaded, which hands the
 * list to the adapter, while showWhichState picks between the login prompt and the list and
 * toggles the no-network bar. A long press or drag enters a selection mode whose bottom menu
 * moves, merges, renames or deletes the checked devices. Results return through one-shot callbacks
 * from mLivedRef, and onDestroy must run to undo the registrations and close dialogs.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArraySet;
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
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.meizu.smarthome.activity.DeviceControlActivity;
import com.meizu.smarthome.adapter.DevicesAdapter;
import com.meizu.smarthome.bean.AddDeviceItem;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.IrShortcutManager;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.biz.ir.activity.IrRemoteControlActivity;
import com.meizu.smarthome.biz.scan.activity.AutoScanActivity;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.EditDeviceNameDialog;
import com.meizu.smarthome.dialog.MergeGroupDialog;
import com.meizu.smarthome.loader.UserCloudConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FanLightDeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.manager.MqttConnection;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.manager.mesh.BaseMeshMerger;
import com.meizu.smarthome.repository.NoticeRepository;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.view.AppLinearLayoutManager;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BottomMenuLayout;
import com.meizu.smarthome.view.ScrollTitleAnim;
import com.meizu.smarthome.view.TabPullRefreshLayout;

import flyme.support.v7.app.AppCompatActivity;
import flyme.support.v7.widget.MzItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import rx.functions.Action1;

/**
 * Serves both as the adapter's item listener and as the click listener for the add icon, the done
 * button and the login area; mMenuContainer is where the bottom selection menu is shown.
 */
@SuppressLint("LogNotTimber")
public class DeviceTabContainer extends TabViewContainer implements
        DevicesAdapter.OnItemListener, View.OnClickListener {
    private static final String TAG = "SM_DeviceTabContainer";
    /**
     * Request code passed to startActivityForResult in onMenuMove and matched in onActivityResult
     * to apply the chosen room.
     */
    private static final int REQUEST_MOVE_ROOM = 0x2711;

    private static final String KEY_SHOW_ACCOUNT_GUIDE = "account_guide";

    /**
     * Creates the one-shot callbacks handed to the managers; each callback receives this container
     * as its first argument, and onDestroy clears it before anything else is torn down.
     */
    private final LivedRef<DeviceTabContainer> mLivedRef = new LivedRef<>(this);
    private final Activity mContext;
    private final LayoutInflater mLayoutInflater;
    private final FrameLayout mMenuContainer;

    private BroadcastReceiver mDeviceInfoReceiver;
    private BroadcastReceiver mDeviceListReceiver;
    private BroadcastReceiver mLoginReceiver;
    private BroadcastReceiver mDeviceStatusReceiver;
    private RecyclerView.OnScrollListener mOnScrollListener;
    private AppRecyclerView mRecyclerView;
    /**
     * Adapter order captured when a drag starts; finishClearView compares it with the order after
     * the drop to decide whether to send a reorder request, then resets it to null.
     */
    private ArrayList<String> mPreDevicesOrder;
    private TabPullRefreshLayout mRefreshLayout;
    /**
     * Each dialog field is non-null while that dialog is open; the field is checked before showing
     * so a second copy is not stacked, and any still open is dismissed in onDestroy.
     */
    private Dialog mDeviceDeleteDialog;
    private Dialog mDeviceRenameDialog;
    private Dialog mDeviceMergeDialog;
    private Dialog mNetworkTipDialog;
    /**
     * Kept so that a new error cancels the previous toast instead of queueing behind it.
     */
    private Toast mErrorToast;
    private DevicesAdapter mAdapter;
    /**
     * Last merge progress dialog; onMergeDialogConfirm removes it before showing a new one.
     */
    private MergeGroupDialog mMergeMeshGroupFragment;

    /**
     * Set once a device list has reached the adapter and cleared on logout, login failure or login
     * cancel; showWhichState uses it to tell an empty loaded list from data that is still on its
     * way.
     */
    private boolean mDataLoaded;
    /**
     * True from onCreate until the first onStart, which then skips reloading because onCreate
     * already started a load.
     */
    private boolean mFirstOnStart;

    private ViewGroup mTipContainer;
    private BottomMenuLayout mBottomMenuLayout;

    private NetWorkUtil.OnNetworkChangedListener mOnNetworkChangedListener;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Pending runnable posted by clearView; stored so a drag that starts before it runs can remove
     * it through cancelClearViewRun.
     */
    private Runnable mClearViewRun;

    private View mNoNetworkLayout, mNoNetworkSpace, mBigTitle;
    private ImageView mAddIcon;
    private View mDoneBtn;
    private Dialog mAccountGuideDialog;

    /**
     * Only stores references; all views and mAdapter are created later in onCreate, so they are
     * null until then.
     */
    public DeviceTabContainer(Activity context, FrameLayout menuContainer) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mMenuContainer = menuContainer;
    }

    /**
     * Leaves any adapter selection mode and hides the bottom menu. Returns whether the menu was
     * showing, which onBackPressed uses to decide whether to consume the back press; firstLevel is
     * passed on to the menu's hide.
     */
    private boolean closeSelection(boolean firstLevel) {
        mAdapter.closeAnySelectionMode();

        // Read before showSelectionMenu, because that call sets mBottomMenuLayout to null.
        boolean isSelecting = mBottomMenuLayout != null;
        showSelectionMenu(false, firstLevel);
        return isSelecting;
    }

    /**
     * Acts only on a successful room-move result that carries data. A missing target room name
     * ends it without closing selection or sending anything.
     */
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);

        if (REQUEST_MOVE_ROOM == requestCode && Activity.RESULT_OK == result && data != null) {
            final String roomName = data.getStringExtra("to_room_name");
            if (roomName == null) {
                return;
            }

            final String[] deviceIds = data.getStringArrayExtra("device_ids");
            // The room id falls back to 0 when the extra is absent.
            final long roomId = data.getLongExtra("to_room_id", 0L);

            // Selection closes before the request is sent, so the list leaves selection mode at
            // once; the room names in the adapter change only after the callback reports success.
            closeSelection(false);

            RoomManager.moveDevicesToRoom(TAG, ArrayUtil.asList(deviceIds), roomId, mLivedRef.createOneshotAction1(
                    (container, code) -> {
                        Log.i(TAG, "Devices move newRoom result: " + code + ", devices=" + ArrayUtil.toString(deviceIds, ","));
                        container.onDevicesMoveRoomResult(deviceIds, roomName, code);
                    }));
        }
    }

    /**
     * Back is consumed only while the selection menu was open; otherwise the caller handles it.
     */
    @Override
    public boolean onBackPressed() {
        return closeSelection(true);
    }

    /**
     * Sends the new order and keeps both lists, so onChangeOrderResult can put fromOrder back if
     * the request fails.
     */
    private void changeOrder(final ArrayList<String> fromOrder, final ArrayList<String> toOrder) {
        DeviceManager.reorderDevices(TAG, fromOrder, toOrder, mLivedRef.createOneshotAction1((
                container, result) -> container.onChangeOrderResult(fromOrder, toOrder, result)));
    }

    /**
     * Called by the adapter when a row's checked state changes, so the menu items match the new
     * count.
     */
    @Override
    public void onCheckedChanged() {
        updateMenu();
    }

    /**
     * The done button always closes selection. Any other click, whether on the add icon or on the
     * login area inflated by showWhichState, first needs a saved account token. Without one it
     * opens wifi settings if the no-network bar is visible, and otherwise starts login. With a
     * token, only the add icon does anything.
     */
    @Override
    public void onClick(View view) {
        if (mDoneBtn == view) {
            closeSelection(true);
            return;
        }

        String flymeToken = FlymeAccountManager.getSavedToken();
        if (flymeToken == null) {
            // Relies on the visibility set by the last showWhichState rather than checking the
            // network again.
            if (mNoNetworkLayout.getVisibility() == View.VISIBLE) {
                Log.i(TAG, "OnClick addBtn but hasn't login and NO Network. Jump wifi setting!");
                NetWorkUtil.startWifiSettingsActivity(mContext);
            } else {
                Log.i(TAG, "OnClick addBtn but hasn't login. Login firstly!");
                login(mContext);
            }
            return;
        }

        if (view == mAddIcon) {
            jumpAddDeviceActivity();
        }
    }

    /**
     * Builds the views, then starts loading. With a saved token, the cached list is shown at once
     * and reloaded after the server fetch. Receivers and the network listener registered here are
     * removed in onDestroy.
     */
    @Override
    protected View onCreate(ViewGroup container) {
        Log.i(TAG, "onCreate");
        mFirstOnStart = true;
        View root = mLayoutInflater.inflate(R.layout.tab_view_device, container, false);
        mRecyclerView = root.findViewById(R.id.recycleView);
        mRefreshLayout = root.findViewById(R.id.pull_refresh_layout);
        mTipContainer = root.findViewById(R.id.tip_container);
        mNoNetworkLayout = root.findViewById(R.id.no_network_layout);
        mNoNetworkSpace = root.findViewById(R.id.no_network_space);
        mBigTitle = root.findViewById(R.id.big_title);

        mAddIcon = root.findViewById(R.id.add_icon);
        mAddIcon.setOnClickListener(this);
        mDoneBtn = root.findViewById(R.id.done_btn);
        mDoneBtn.setOnClickListener(this);

        final AppLinearLayoutManager layoutManager = new AppLinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);

        // Change animations are off, so rows refreshed with notifyItemChanged are rebound in place
        // without a cross-fade.
        SimpleItemAnimator animator = new DefaultItemAnimator();
        animator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.setHasFixedSize(true);
        // The selector and divider are transparent, so the decoration only adds spacing of
        // device_list_divider_height between rows.
        mRecyclerView.setSelector(new ColorDrawable(0x00000000));
        MzItemDecoration decoration = new MzItemDecoration(mContext, new ColorDrawable(0x00000000));
        decoration.setDividerHeight(mContext.getResources().getDimensionPixelOffset(R.dimen.device_list_divider_height));
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setEnableDragSelection(true);

        // Local copy captured by the lambdas below.
        final RecyclerView recyclerView = mRecyclerView;
        // Refreshes only when the network is up and a token is saved; otherwise the spinner stops
        // at once. The chain fetches devices, then statuses, then reads the list through
        // loadDevicesAndShow, whose onDevicesLoaded stops the spinner. Rooms are fetched alongside
        // with no callback.
        mRefreshLayout.setOnPullRefreshListener(() -> {
            if (NetWorkUtil.isNetworkAvailable(mContext) && FlymeAccountManager.getSavedToken() != null) {
                DeviceManager.fetchAllDevices(TAG, mLivedRef.createOneshotAction2((container2, code, deviceInfoList) -> {
                    DeviceManager.fetchAllDevicesStatus(mLivedRef.createOneshotAction1((container1, deviceStatuses) -> {
                        container1.loadDevicesAndShow();
                    }));
                }));
                RoomManager.fetchAllRooms(null);
            } else {
                mRefreshLayout.stopRefresh();
            }
        });

        // The touch helper handles reordering; onOnlyOneItemLongClick also starts drags through
        // mItemTouchHelper, so it is kept in a field.
        DeviceDragCallback callback = new DeviceDragCallback();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        mItemTouchHelper = itemTouchHelper;

        mAdapter = new DevicesAdapter(mContext, true, true, true, this);
        mRecyclerView.setAdapter(mAdapter);

        // The adapter header reserves the height of the big title so the first row starts below
        // it; the same height bounds the title animation and the footer padding below.
        int scrollTitleHeight = mContext.getResources().getDimensionPixelSize(R.dimen.titled_list_top);
        mAdapter.setHeaderHeight(scrollTitleHeight);

        final ScrollTitleAnim scrollTitleAnim = new ScrollTitleAnim(mContext);

        // Derives the scroll offset from the top of adapter position 0; when that view is off
        // screen it counts as fully scrolled. Example with scrollTitleHeight 200: a top of -50
        // gives scrollY 50, so the title and no-network bar animate a quarter of the way; a top of
        // -300 clamps to 200.
        mOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView,
                                   int dx,
                                   int dy) {
                final View childAt = layoutManager.findViewByPosition(0);
                final int y = childAt != null ? -childAt.getTop() : scrollTitleHeight;
                final int scrollY = Math.max(0, Math.min(scrollTitleHeight, y));
                scrollTitleAnim.animTitle(mBigTitle, scrollY, scrollTitleHeight);
                scrollTitleAnim.animBar(mNoNetworkLayout, scrollY, scrollTitleHeight);
            }
        };

        // Runs after each layout pass and measures how far the content overflows the list, from
        // the header's top to the row just before the footer. If the overflow is positive but
        // smaller than the title height, the footer is padded by the difference so the list can
        // still scroll far enough to collapse the title. Example with a title of 200: an overflow
        // of 80 gives a footer of 120, while an overflow of 250 or a row not laid out gives 0.
        final Action1<RecyclerView.State> hideFooterTask = state -> {
            final View headerItem = layoutManager.findViewByPosition(mAdapter.getHeaderPos());
            final View footerItem = layoutManager.findViewByPosition(mAdapter.getFooterPos() - 1);
            int visibleSpace = -1;
            if (headerItem != null && footerItem != null) {
                visibleSpace = footerItem.getBottom() - headerItem.getTop() - recyclerView.getHeight();
            }

            boolean hideFooter = visibleSpace > 0 && visibleSpace < scrollTitleHeight;
            mAdapter.setFooterHeight(hideFooter ? (scrollTitleHeight - visibleSpace) : 0);
        };

        recyclerView.addOnScrollListener(mOnScrollListener);
        layoutManager.setLayoutCompleteListener(hideFooterTask);
        // Shows the login prompt or the list before any data arrives.
        showWhichState();
        // The fetch chain is started first, then the list already held by DeviceManager is shown
        // at once; the nested callback shows the list again once server devices and statuses are
        // in.
        if (FlymeAccountManager.getSavedToken() != null) {
            DeviceManager.fetchAllDevices(TAG, mLivedRef.createOneshotAction2((container2, code, deviceInfoList) -> {
                DeviceManager.fetchAllDevicesStatus(mLivedRef.createOneshotAction1(
                        (container3, deviceStatuses) -> {
                            loadDevicesAndShow();
                        }));
            }));
            RoomManager.fetchAllRooms(null);

            loadDevicesAndShow();
        }

        // Every login-related action goes to onLoginStateChanged, which decides by the action
        // string.
        mLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLoginStateChanged(intent);
            }
        };
        // All receivers register with the application's LocalBroadcastManager, so only broadcasts
        // sent inside this app's process reach them.
        IntentFilter filter = new IntentFilter("com.meizu.smarthome.action.ON_LOGIN");
        filter.addAction("com.meizu.smarthome.action.ON_TOKEN_REFRESH");
        filter.addAction("com.meizu.smarthome.action.ON_LOGIN_FAILED");
        filter.addAction("com.meizu.smarthome.action.ON_LOGIN_CANCEL");
        filter.addAction("com.meizu.smarthome.action.ON_LOGOUT");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
        broadcastManager.registerReceiver(mLoginReceiver, filter);

        mDeviceListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // opt_from names the sender; onDeviceListChanged ignores broadcasts tagged with
                // this class's TAG, because this container already applied those changes itself.
                String opt = intent.getStringExtra("opt_from");
                onDeviceListChanged(opt);
            }
        };
        broadcastManager.registerReceiver(mDeviceListReceiver, new IntentFilter("com.meizu.smarthome.action.DEVICE_LIST_CHANGED"));

        mDeviceInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String opt = intent.getStringExtra("opt_from");
                String[] deviceIds = intent.getStringArrayExtra("device_id_array");
                onDeviceInfoChanged(opt, deviceIds);
            }
        };
        broadcastManager.registerReceiver(mDeviceInfoReceiver, new IntentFilter("com.meizu.smarthome.action.DEVICE_INFO_CHANGED"));

        // Status changes take the same path as info changes: only the listed devices are looked up
        // and their rows refreshed.
        mDeviceStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String opt = intent.getStringExtra("opt_from");
                String[] deviceIds = intent.getStringArrayExtra("device_id_array");
                onDeviceInfoChanged(opt, deviceIds);
            }
        };
        broadcastManager.registerReceiver(mDeviceStatusReceiver, new IntentFilter("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED"));

        // A network change only reruns showWhichState, which updates the no-network bar and the
        // tip views.
        mOnNetworkChangedListener = () -> showWhichState();
        NetWorkUtil.registerNetworkChanges(mContext.getApplication(), mOnNetworkChangedListener);

        return root;
    }

    /**
     * Clears mLivedRef first, then unregisters the four receivers and the network listener,
     * dismisses each open dialog and cancels the toast. The fields are nulled so later checks
     * treat them as closed.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        mLivedRef.clear();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
        broadcastManager.unregisterReceiver(mLoginReceiver);
        broadcastManager.unregisterReceiver(mDeviceListReceiver);
        broadcastManager.unregisterReceiver(mDeviceInfoReceiver);
        broadcastManager.unregisterReceiver(mDeviceStatusReceiver);
        NetWorkUtil.unRegisterNetworkChanges(mContext.getApplication(), mOnNetworkChangedListener);
        mOnNetworkChangedListener = null;

        if (mDeviceDeleteDialog != null) {
            mDeviceDeleteDialog.dismiss();
            mDeviceDeleteDialog = null;
        }

        if (mDeviceRenameDialog != null) {
            mDeviceRenameDialog.dismiss();
            mDeviceRenameDialog = null;
        }

        if (mDeviceMergeDialog != null) {
            mDeviceMergeDialog.dismiss();
            mDeviceMergeDialog = null;
        }

        if (mNetworkTipDialog != null) {
            mNetworkTipDialog.dismiss();
            mNetworkTipDialog = null;
        }

        if (mErrorToast != null) {
            mErrorToast.cancel();
            mErrorToast = null;
        }
    }

    /**
     * The add placeholder opens scanning. IR remotes open the remote control screen with the
     * remote, real remote and gateway ids parsed from iotDeviceId; all other devices open the
     * generic control screen. Selection closes only if the activity starts; a start failure is
     * just logged.
     */
    @Override
    public void onItemClick(DeviceInfo deviceInfo) {
        Log.i(TAG, "onItemClick: " + deviceInfo);
        if (deviceInfo instanceof AddDeviceItem) {
            jumpAddDeviceActivity();
            return;
        }

        Intent intent;
        if (deviceInfo.isIrRemote) {
            String deviceId = deviceInfo.deviceId;
            String appRemoteId = IrRemoteManager.parseAppRemoteId(deviceInfo.iotDeviceId);
            String realRemoteId = IrRemoteManager.parseRealRemoteId(deviceInfo.iotDeviceId);
            String gatewayId = IrRemoteManager.parseGatewayDeviceId(deviceInfo.iotDeviceId);
            int categoryId = deviceInfo.getDeviceType();
            intent = IrRemoteControlActivity.makeIntent(mContext, categoryId, appRemoteId,
                    deviceId, realRemoteId, gatewayId);
        } else {
            intent = DeviceControlActivity.makeIntent(mContext, deviceInfo.deviceId, deviceInfo.deviceModel);
        }

        try {
            mContext.startActivity(intent);
            closeSelection(false);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Type 4 goes through FanLightDeviceManager and every other type through DeviceManager. Both
     * report to onDeviceSwitchActionResult with the same arguments, and value is passed on as
     * orderTime.
     */
    @Override
    public void onItemSwitchChanged(final int pos,
                                    final int subPos,
                                    final DeviceInfo deviceInfo,
                                    final boolean on, final long value, final int type) {
        final String deviceId = deviceInfo.deviceId;
        if (type == 4) {
            FanLightDeviceManager.setFanSwitchStatus(TAG, deviceId, on, mLivedRef.createOneshotAction1((container, code) ->
                    container.onDeviceSwitchActionResult(pos, subPos, deviceId, on, code, value, type)));
        } else {
            DeviceManager.setDeviceSwitchStatus(TAG, deviceId, on, mLivedRef.createOneshotAction1((container, code) ->
                    container.onDeviceSwitchActionResult(pos, subPos, deviceId, on, code, value, type)));
        }
    }

    /**
     * A long press starts single selection and a drag only when nothing is checked yet; with
     * checked rows it does nothing.
     */
    @Override
    public void onOnlyOneItemLongClick(RecyclerView.ViewHolder clickViewHolder) {
        Log.i(TAG, "onOnlyOneItemLongClick: " + clickViewHolder);
        if (clickViewHolder == null) {
            return;
        }

        if (mAdapter.getCheckedCount() <= 0) {
            mAdapter.startSingleSelectionMode(clickViewHolder);
            mItemTouchHelper.startDrag(clickViewHolder);
        }
    }

    /**
     * Each start after the first reloads the device list and account info when a token is saved,
     * so changes made while another screen was on top appear.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onStart() {
        Log.i(TAG, "onStart firstOnStart=" + mFirstOnStart);
        super.onStart();

        if (mFirstOnStart) {
            // 首次 onStart 不重新加载
            mFirstOnStart = false;
        } else if (FlymeAccountManager.getSavedToken() != null) {
            loadDevicesAndShow();
            UserCloudConfigLoader.getAccountInfo(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Leaving the tab drops any selection.
     */
    @Override
    protected void onUnSelected() {
        closeSelection(false);
    }

    private void jumpAddDeviceActivity() {
        // Opens scanning with 0L and the "device_tab" source; selection closes only if the start
        // succeeds.
        Intent intent = AutoScanActivity.makeIntent(mContext, 0L, "device_tab");
        try {
            mContext.startActivity(intent);
            closeSelection(false);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Asks DeviceManager for the full device list and logs how many elapsed-realtime milliseconds
     * that took. The list goes to onDevicesLoaded, and every completed load then calls
     * createMqttConnection.
     */
    private void loadDevicesAndShow() {
        final long startAt = SystemClock.elapsedRealtime();
        DeviceManager.getAllDevices(mLivedRef.createOneshotAction1(
                (container, allDevices) -> {
                    Log.i(TAG, "loadAllDevices done. cost=" + (SystemClock.elapsedRealtime() - startAt));
                    container.onDevicesLoaded(allDevices);
                    //拉取设备后，创建 MqttConnection
                    MqttConnection.INSTANCE.createMqttConnection(SmartHomeApp.getApp());
                }));
    }

    /**
     * Code 6 also starts a fresh fetch of devices and rooms. Any nonzero code puts fromOrder back
     * into the adapter, so the rows return to their order before the drag, and shows an error tip.
     */
    private void onChangeOrderResult(ArrayList<String> fromOrder, List<String> toOrder, int code) {
        if(code == 6){
            Log.e(TAG, "onChangeOrderResult failed. Order in cache is too old. Fetch newest device and room list");
            DeviceManager.fetchAllDevices(null);
            RoomManager.fetchAllRooms(null);
        }
        if (code != 0) {
            mAdapter.reorder(fromOrder);
            showErrorTip(code);
        } else {
            Log.i(TAG, "onChangeOrderResult succeed. Result=" + code + ", toOrder=" + toOrder);
        }
    }

    /**
     * Skips broadcasts this class sent. Otherwise it looks up only the listed devices and
     * refreshes their rows; a null or empty lookup result changes nothing.
     */
    private void onDeviceInfoChanged(final String opt, String[] deviceIds) {
        if (TAG.equals(opt)) {
            Log.i(TAG, "onDeviceInfoChanged opt from me");
            return;
        }

        Log.i(TAG, "onDeviceInfoChanged.");
        DeviceManager.getDeviceInfoList(ArrayUtil.asList(deviceIds), list -> {
            if (list != null && list.size() > 0) {
                Log.i(TAG, "onDeviceInfoChanged update ui for: " + ArrayUtil.toString(deviceIds, ","));
                mAdapter.refreshItem(deviceIds, list);
            }
        });
    }

    /**
     * Reloads the whole list unless the change came from this class or no account token is saved.
     */
    private void onDeviceListChanged(final String opt) {
        if (TAG.equals(opt)) {
            Log.i(TAG, "opt is from myself");
            return;
        }

        String flymeToken = FlymeAccountManager.getSavedToken();
        if (flymeToken == null) {
            Log.w(TAG, "onDeviceListChanged but Account is not login");
            return;
        }

        loadDevicesAndShow();
    }

    /**
     * codeMap holds a result per device, and only ids whose result is 0 are removed from the
     * adapter, so the overall code can be nonzero with some devices gone. Example: deleting A, B
     * and C with codeMap {A:0, B:0, C:5} and a nonzero code removes A and B, shows one error tip
     * and logs a partial failure. A null or empty codeMap removes nothing.
     */
    private void onDeviceListDeleteResult(ArrayList<String> deviceIds, int code, Map<String, Integer> codeMap) {
        Log.i(TAG, "delete device result=" + code + ", devices=" + deviceIds + ", resultMap=" + codeMap);

        final ArrayList<String> removedDevices = new ArrayList<>(8);
        if (codeMap != null && codeMap.size() > 0) {
            for (Map.Entry<String, Integer> entry : codeMap.entrySet()) {
                int c = entry.getValue();
                if (c == 0) {
                    removedDevices.add(entry.getKey());
                }
            }

            Log.i(TAG, "mAdapter.deleteDeviceIds count=" + removedDevices.size() + ", for: " + removedDevices);
            mAdapter.deleteDeviceIds(removedDevices);

            // Once the last device is gone, showWhichState refreshes the views for the empty
            // state.
            int deviceSize = mAdapter.getRealItemCount();
            if (deviceSize <= 0) {
                Log.i(TAG, "No devices after delete: " + deviceSize);
                showWhichState();
            }
        }

        if (code != 0) {
            showErrorTip(code);
            if (removedDevices.size() == 0) {
                Log.i(TAG, "All remove failed");
            } else if (removedDevices.size() < deviceIds.size()) {
                Log.i(TAG, "Some part removed failed");
            }
        }
    }

    /**
     * On success, only the cached name in the adapter changes, through updateDeviceInfo with
     * selector 1; the list is not reloaded.
     */
    private void onDeviceRenameResult(final String deviceId, final String newName, int code) {
        if (code != 0) {
            showErrorTip(code);
            return;
        }
        // 更新内存数据
        mAdapter.updateDeviceInfo(deviceId, 1, newName);
    }

    /**
     * On failure, the row is rebound from the adapter's data, which was never updated for this
     * flip, and an error tip is shown. On success, the adapter stores the new state together with
     * orderTime.
     */
    private void onDeviceSwitchActionResult(int position, int subPos, String deviceId, boolean on,
                                            int code, long orderTime, int type) {
        if (code != 0) {
            mAdapter.notifyItemChanged(position);
            showErrorTip(code);
        } else {
            Log.i(TAG, "Succeed set " + deviceId + " switch to " + on);
            mAdapter.updateDeviceInfo(deviceId, type, on, orderTime);
        }
    }

    /**
     * Ignored once the activity is finishing or destroyed. After a confirm it closes selection,
     * then reads all devices to widen the deletion to the affected IR remotes. Remote entries and
     * shortcuts are deleted only when the whole request returns code 0.
     */
    private void onDevicesDeleteDialogResult(final ArrayList<String> deviceIds, boolean confirm) {
        if (mContext.isFinishing() || mContext.isDestroyed()) {
            Log.w(TAG, "onDevicesDeleteResult activity is finished");
            return;
        }

        // Cleared before the confirm check, so a new delete dialog can open even after a cancel.
        mDeviceDeleteDialog = null;
        if (!confirm) {
            return;
        }

        closeSelection(true);

        DeviceManager.getAllDevices(mLivedRef.createOneshotAction1((container2, devices) -> {
            // 需要将 ir 家族设备一起删掉
            List<String> needDeleteIrList = new ArrayList<>();
            List<DeviceInfo> needDeleteIrInfoList = new ArrayList<>();
            // 收集要删除的网关 id
            List<String> needDeleteGateWayList = devices.stream()
                    .filter(e -> deviceIds.contains(e.deviceId)
                            && DeviceCategoryManager.isGateway(e.deviceModel)
                            && e.status != null)
                    .map(e -> e.status.deviceId).collect(Collectors.toList());

            // IR remotes that were selected are added to the remote and shortcut lists. Remotes
            // that belong to a selected gateway are added too and are also appended to deviceIds,
            // so the delete request and onDeviceListDeleteResult both see them. Example: selecting
            // gateway G that has remotes R1 and R2 sends G, R1 and R2.
            devices.forEach(deviceInfo -> {
                if (deviceInfo.isIrRemote) {
                    if (deviceIds.contains(deviceInfo.deviceId)) {
                        // remote 添加到删除 IR remote item 中
                        needDeleteIrList.add(IrRemoteManager.parseAppRemoteId(deviceInfo.iotDeviceId));
                        needDeleteIrInfoList.add(deviceInfo);
                    } else {
                        // 网关删除时同时删除 IR remote item 中
                        String gatewayId = IrRemoteManager.parseGatewayDeviceId(deviceInfo.iotDeviceId);
                        if (!TextUtils.isEmpty(gatewayId) && needDeleteGateWayList.contains(gatewayId)) {
                            needDeleteIrList.add(IrRemoteManager.parseAppRemoteId(deviceInfo.iotDeviceId));
                            needDeleteIrInfoList.add(deviceInfo);
                            deviceIds.add(deviceInfo.deviceId);
                        }
                    }
                }
            });

            DeviceManager.deleteDeviceList(TAG, deviceIds, mLivedRef.createOneshotAction2(
                    (container4, code, codeMap) -> {
                        // 删除成功才删除遥控器和快捷方式
                        if (code == 0) {
                            IrdnaManager.deleteRemotes(needDeleteIrList, null);
                            IrShortcutManager.deleteShortcuts(mContext, needDeleteIrInfoList);
                        }
                        container4.onDeviceListDeleteResult(deviceIds, code, codeMap);
                    }));

        }));
    }

    /**
     * Stops the pull spinner, marks data as loaded, hands the list to the adapter with two banner
     * flags, and then updates the views.
     */
    private void onDevicesLoaded(List<DeviceInfo> deviceInfoList) {
        mRefreshLayout.stopRefresh();

        final long nowTime = System.currentTimeMillis();
        // The first load stores the current time as the banner's first-shown time. isNew stays
        // true while no more than 604800000 ms, seven days, have passed since then. Example: a
        // banner first shown 3 days ago gives true, 8 days ago gives false.
        long beginShownTime = SharedUtil.getLong("learn_more_banner_first_shown_time", 0L);
        if (beginShownTime == 0) {
            // insert begin shown time
            SharedUtil.setLong("learn_more_banner_first_shown_time", nowTime);
            beginShownTime = nowTime;
        }
        final boolean isNew = (nowTime - beginShownTime) <= 604800000L;
        final boolean canShowNoticeBar = NoticeRepository.canShowNoticeBar();
        Log.i(TAG, "onDevicesLoaded. size=" + (deviceInfoList == null ? 0 : deviceInfoList.size()));

        String bizId = FlymeAccountManager.getBizId();
        if ((deviceInfoList == null || deviceInfoList.size() == 0) && mAccountGuideDialog == null) {
            TextUtils.isEmpty(bizId);
        }
        mDataLoaded = true;
        mAdapter.setData(deviceInfoList, isNew, canShowNoticeBar);
        showWhichState();
    }

    /**
     * On success, each moved device gets the new room name through updateDeviceInfo with selector
     * 2; null or empty ids change nothing.
     */
    private void onDevicesMoveRoomResult(final String[] deviceIds, final String roomName, int code) {
        if (code != 0) {
            showErrorTip(code);
        } else if (deviceIds != null && deviceIds.length > 0) {
            for (String deviceId : deviceIds) {
                mAdapter.updateDeviceInfo(deviceId, 2, roomName);
            }
        }
    }

    /**
     * Logout empties the adapter, while login failure and cancel only clear mDataLoaded. Login and
     * token refresh with a saved token refetch rooms, devices and statuses, reset and reload
     * notices, and then show the list. showWhichState runs for every action.
     */
    private void onLoginStateChanged(Intent intent) {
        final String action = intent != null ? intent.getAction() : null;
        Log.i(TAG, "onLoginStateChanged. " + action);

        if ("com.meizu.smarthome.action.ON_LOGOUT".equals(action)) {
            mAdapter.setData(null);
            mDataLoaded = false;
        } else if ("com.meizu.smarthome.action.ON_LOGIN_FAILED".equals(action)) {
            Log.i(TAG, "flymeToken is null");
            mDataLoaded = false;
        } else if ("com.meizu.smarthome.action.ON_LOGIN_CANCEL".equals(action)) {
            Log.i(TAG, "flyme login cancel");
            mDataLoaded = false;
        } else {
            if (FlymeAccountManager.getSavedToken() != null) {
                disallowRetryLogin();
                RoomManager.fetchAllRooms(null);
                DeviceManager.fetchAllDevices(TAG, mLivedRef.createOneshotAction2((container2, code, deviceInfoList) -> {
                    // The token is checked again when the fetch returns, so a logout in between
                    // stops the chain before statuses are fetched.
                    String flymeToken = FlymeAccountManager.getSavedToken();
                    if (flymeToken == null) {
                        Log.w(TAG, "fetchAllDevices result=" + code + ". Account is not login");
                        return;
                    }
                    Log.i(TAG, "fetchAllDevices result=" + code);

                    DeviceManager.fetchAllDevicesStatus(mLivedRef.createOneshotAction1(
                            (container1, deviceStatuses) -> {
                                container1.loadDevicesAndShow();
                            }));
                }));
                NoticeRepository.reset();
                NoticeRepository.load();
            }
        }
        showWhichState();
    }

    /**
     * Collects the checked ids and opens one confirm dialog, worded for one device or for many;
     * nothing happens when none are checked or a delete dialog is already open.
     */
    private void onMenuDelete() {
        List<DeviceInfo> deviceInfoList = mAdapter.getCheckedBeanList();
        final ArrayList<String> deviceIds = new ArrayList<>();
        if (deviceInfoList.size() > 0) {
            for (DeviceInfo item : deviceInfoList) {
                deviceIds.add(item.deviceId);
            }
        }

        if (deviceIds.size() > 0 && mDeviceDeleteDialog == null) {
            String msg = deviceIds.size() == 1 ? mContext.getString(R.string.delete_this_device) :
                    mContext.getString(R.string.delete_multi_device, deviceIds.size());
            mDeviceDeleteDialog = ConfirmDialog.show(mContext, msg, mContext.getString(R.string.delete_device_prompt),
                    mContext.getString(R.string.delete),
                    mLivedRef.createOneshotAction1((container, confirm) -> container.onDevicesDeleteDialogResult(deviceIds, confirm)));
        }
    }

    /**
     * canMergeGroups runs against the checked and the full lists before the dialog appears, and
     * the mergeParam it returns is reused on confirm.
     */
    private void onMenuMerge() {
        List<DeviceInfo> selectedList = mAdapter.getCheckedBeanList();
        BaseMeshMerger.MeshMergeParam mergeParam = BaseMeshMerger.canMergeGroups(selectedList, mAdapter.getAllBeans());
        if (!mergeParam.canMerge) {
            Log.w(TAG, "onMenuMerge but selected devices can not be merged, checkedCount=" + mAdapter.getCheckedCount());
            return;
        }

        if (mDeviceMergeDialog == null) {
            mDeviceMergeDialog = ConfirmDialog.show(mContext, mContext.getString(R.string.merge_confirm_title),
                    mContext.getString(R.string.merge_confirm_desc),
                    mContext.getString(R.string.menu_text_merge),
                    mLivedRef.createOneshotAction1((container, confirm) -> {
                        Log.i(TAG, "MergeDialog exit, confirm=" + confirm);
                        // Reset whether or not the user confirmed, so the next merge can open a
                        // dialog.
                        mDeviceMergeDialog = null;
                        if (confirm) {
                            container.onMergeDialogConfirm(mergeParam);
                        }
                    }));
        }
    }

    /**
     * The current room is passed only when every checked device shares it: one distinct name or id
     * is sent, otherwise null or 0. Example: two devices in room 5 send id 5, while devices in
     * rooms 5 and 7 send 0. The chosen room comes back through onActivityResult.
     */
    private void onMenuMove() {
        List<DeviceInfo> checkedBeans = mAdapter.getCheckedBeanList();
        int checkedCount = checkedBeans.size();
        Log.i(TAG, "onMenuMove click. selected count=" + checkedCount);
        boolean startMove = checkedCount > 0;
        if (startMove) {
            ArrayList<String> deviceIds = new ArrayList<>();
            ArraySet<String> roomNames = new ArraySet<>();
            ArraySet<Long> roomIds = new ArraySet<>();
            if (checkedBeans.size() > 0) {
                for (DeviceInfo item : checkedBeans) {
                    deviceIds.add(item.deviceId);
                    roomNames.add(item.room);
                    roomIds.add(item.roomId);
                }
            }

            String oldRoomName = (roomNames.size() == 1) ? roomNames.valueAt(0) : null;
            long oldRoomId = (roomIds.size() == 1) ? roomIds.valueAt(0) : 0L;
            Intent intent = SelectRoomActivity.makeIntent(mContext, oldRoomName, oldRoomId, deviceIds);
            mContext.startActivityForResult(intent, REQUEST_MOVE_ROOM);
        }
    }

    /**
     * Acts only with exactly one checked device and no rename dialog open. A confirmed, non-null
     * name closes selection and sends the rename, whose result lands in onDeviceRenameResult.
     */
    private void onMenuRename() {
        final List<DeviceInfo> deviceInfoList = mAdapter.getCheckedBeanList();
        if (deviceInfoList.size() != 1) {
            Log.w(TAG, "onMenuRename selected device count=" + deviceInfoList.size());
            return;
        }

        if (mDeviceRenameDialog == null) {
            DeviceInfo info = deviceInfoList.get(0);
            final String deviceId = info.deviceId;
            mDeviceRenameDialog = EditDeviceNameDialog.show(mContext, info.deviceName, (confirm, deviceName) -> {
                mDeviceRenameDialog = null;
                if (!confirm || deviceName == null) {
                    return;
                }
                closeSelection(true);
                DeviceManager.setDeviceName(TAG, deviceId, deviceName, mLivedRef.createOneshotAction1(
                        (container, code) -> container.onDeviceRenameResult(deviceId, deviceName, code)));
            });
        }
    }

    /**
     * Requires the activity to be an AppCompatActivity for its fragment manager. Any earlier merge
     * dialog fragment is removed before the new one starts merging, and then selection closes.
     */
    private void onMergeDialogConfirm(BaseMeshMerger.MeshMergeParam mergeParam) {
        FragmentManager fm = ((AppCompatActivity) mContext).getSupportFragmentManager();
        if (mMergeMeshGroupFragment != null) {
            fm.beginTransaction().remove(mMergeMeshGroupFragment).commit();
        }
        mMergeMeshGroupFragment = MergeGroupDialog.showAndStartMerge(fm, mergeParam);

        closeSelection(true);
    }

    /**
     * Replaces any visible error by cancelling the old toast and dismissing a showing network
     * dialog. When offline, a network dialog is shown instead of the toast, so errCode is not
     * shown in that case.
     */
    private void showErrorTip(int errCode) {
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
            mErrorToast = ToastUtils.showErrorTip(mContext, errCode);
        }
    }

    /**
     * Starting swaps the add icon for the done button, disables pull-to-refresh and creates the
     * bottom menu if none exists; stopping restores them and hides the menu. Across the class, a
     * non-null mBottomMenuLayout is the marker that selection mode is on.
     */
    private void showSelectionMenu(boolean start, boolean firstLevel) {
        if (start) {
            mDoneBtn.setVisibility(View.VISIBLE);
            mAddIcon.setVisibility(View.GONE);
            mRefreshLayout.setEnabled(false);
        } else {
            mDoneBtn.setVisibility(View.GONE);
            mAddIcon.setVisibility(View.VISIBLE);
            mRefreshLayout.setEnabled(true);
        }

        if (start) {
            if (mBottomMenuLayout == null) {
                mBottomMenuLayout = new BottomMenuLayout(mContext);
                mBottomMenuLayout.show(mMenuContainer, firstLevel, new BottomMenuLayout.MenuCallback() {
                    @Override
                    public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.device_list_menu, menu);
                        return menu.hasVisibleItems();
                    }

                    @Override
                    public void onMenuItemClick(MenuItem item) {
                        Log.i(TAG, "onMenuItemClick: " + item.getTitle());
                        final int menuId = item.getItemId();
                        if (menuId == R.id.menu_move_device) {
                            onMenuMove();
                        } else if (menuId == R.id.menu_merge_mesh_device) {
                            onMenuMerge();
                        } else if (menuId == R.id.menu_rename_device) {
                            onMenuRename();
                        } else if (menuId == R.id.menu_delete_device) {
                            onMenuDelete();
                        }
                    }
                });
                // Sets which items are enabled for the current checked count right after the menu
                // appears.
                updateMenu();
            }
        } else {
            if (mBottomMenuLayout != null) {
                mBottomMenuLayout.hide(firstLevel);
                mBottomMenuLayout = null;
            }
        }
    }

    /**
     * Without a token, it hides the list and inflates the login prompt, whose click area routes to
     * onClick. With a token, the list is shown and the tip container emptied. A loaded but empty
     * list resets the title animation; otherwise the scroll listener runs once to sync the title
     * with the current position. The no-network bar follows the current network state in every
     * case.
     */
    private void showWhichState() {
        final String flymeToken = FlymeAccountManager.getSavedToken();
        if (flymeToken == null) {
            Log.i(TAG, "showTipLoginView");
            ScrollTitleAnim.reset(mBigTitle, mNoNetworkLayout);
            mRecyclerView.setVisibility(View.GONE);
            mTipContainer.setVisibility(View.VISIBLE);
            mTipContainer.removeAllViews();
            View.inflate(mContext, R.layout.layout_please_login, mTipContainer);

            View tipLayout = mTipContainer.findViewById(R.id.please_login_container);

            View userLoginClickArea = tipLayout.findViewById(R.id.login_click_area);
            userLoginClickArea.setOnClickListener(this);
        } else if (mDataLoaded && mAdapter.getRealItemCount() <= 0) {
            Log.i(TAG, "showTipAddDeviceView");
            ScrollTitleAnim.reset(mBigTitle, mNoNetworkLayout);
            mRecyclerView.setVisibility(View.VISIBLE);
            mTipContainer.setVisibility(View.GONE);
            mTipContainer.removeAllViews();
        } else if (mDataLoaded) {
            Log.i(TAG, "showDeviceData");
            mOnScrollListener.onScrolled(mRecyclerView, 0, 0);
            mRecyclerView.setVisibility(View.VISIBLE);
            mTipContainer.setVisibility(View.GONE);
            mTipContainer.removeAllViews();
        } else {
            Log.i(TAG, "Fetch or loading data. adapter item=" + mAdapter.getRealItemCount());
            mOnScrollListener.onScrolled(mRecyclerView, 0, 0);
            mRecyclerView.setVisibility(View.VISIBLE);
            mTipContainer.setVisibility(View.GONE);
            mTipContainer.removeAllViews();
        }

        if (!NetWorkUtil.isNetworkAvailable(mContext.getApplication())) {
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
     * Move and delete need at least one checked device, rename exactly one, and merge at least two
     * that canMergeGroups accepts. Example: two checked devices that cannot merge leave move and
     * delete enabled and rename and merge disabled.
     */
    private void updateMenu() {
        final int checkedCount = mAdapter.getCheckedCount();
        Log.i(TAG, "updateMenu, checked count=" + checkedCount);

        if (mBottomMenuLayout != null) {
            mBottomMenuLayout.setMenuEnabled(R.id.menu_move_device, checkedCount > 0);
            mBottomMenuLayout.setMenuEnabled(R.id.menu_rename_device, checkedCount == 1);
            mBottomMenuLayout.setMenuEnabled(R.id.menu_delete_device, checkedCount > 0);

            mBottomMenuLayout.setMenuEnabled(R.id.menu_merge_mesh_device, mAdapter.getCheckedCount() >= 2 &&
                    BaseMeshMerger.canMergeGroups(mAdapter.getCheckedBeanList(), mAdapter.getAllBeans()).canMerge);
            mBottomMenuLayout.setMenuVisible(R.id.menu_merge_mesh_device, true);
        }
    }

    /**
     * Allows vertical drags of DragEnableHolder rows only, with no swipe. A drag snapshots the
     * order when it starts; when the dragged view is cleared, a posted finishClearView may switch
     * to multi selection and sends a reorder if the order changed.
     */
    private class DeviceDragCallback extends ItemTouchHelper.Callback {
        int[] viewLocation = new int[2];
        int[] parentLocation = new int[2];
        Rect viewBounds = new Rect();
        Rect parentBounds = new Rect();

        final int edgeSize = 10;
        final int scrollSpeed = 48;

        private DeviceDragCallback() {
        }

        /**
         * Re-enables refresh, which onSelectedChanged disabled at drag start. finishClearView is
         * posted instead of run here, so a drag that starts before it runs can remove it; the
         * runnable reaches this callback only through a WeakReference.
         */
        @Override
        public void clearView(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            mRefreshLayout.setEnabled(true);

            final WeakReference wf = new WeakReference<>(this);
            recyclerView.post(mClearViewRun = () -> callFinishClearView(wf));
        }

        private static void callFinishClearView(WeakReference wf) {
            DeviceDragCallback self = (DeviceDragCallback) wf.get();
            if (self != null) {
                self.finishClearView();
            }
        }

        /**
         * If rows are checked and no menu is showing, a finished drag turns the selection into
         * multi selection with the menu. A reorder is sent only when an order was captured and
         * differs. Example: capturing [A, B, C] and dropping to [B, A, C] calls changeOrder with
         * both lists.
         */
        private void finishClearView() {
            mClearViewRun = null;
            if (mAdapter.getCheckedCount() > 0 && mBottomMenuLayout == null) {
                mAdapter.startMultiSelectionMode();
                showSelectionMenu(true, true);
            }

            // 修改排序时，触发order接口
            ArrayList<String> currentOrder = mAdapter.getOrder();
            if (mPreDevicesOrder != null && !mPreDevicesOrder.equals(currentOrder)) {
                Log.i(TAG, "Devices order has changed to: " + currentOrder);
                changeOrder(mPreDevicesOrder, currentOrder);
            }
            mPreDevicesOrder = null;
        }

        /**
         * Clears the field before removing the post, so this pending finishClearView will not run.
         */
        private void cancelClearViewRun() {
            final Runnable run = mClearViewRun;
            mClearViewRun = null;
            if (run != null) {
                mRecyclerView.removeCallbacks(run);
            }
        }

        /**
         * Holders of other types get no drag flags, and no holder can be swiped.
         */
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder) {

            int dragFlags = (viewHolder instanceof DevicesAdapter.DragEnableHolder) ?
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            return makeMovementFlags(dragFlags, 0);
        }

        /**
         * A long-press drag needs at least two real items and no pull-to-refresh drag in progress.
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return mAdapter.getRealItemCount() > 1 && !mRefreshLayout.isDragging();
        }

        /**
         * Moves only between draggable rows. A single selection on the dragged holder is closed
         * before the adapter reorders, and the adapter's result decides whether the move is
         * accepted.
         */
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder from,
                              @NonNull RecyclerView.ViewHolder to) {
            if ((from instanceof DevicesAdapter.DragEnableHolder) && (to instanceof DevicesAdapter.DragEnableHolder)) {
                if (mAdapter.isSingleSelectionMode()) {
                    mAdapter.closeSingleSelectionMode((DevicesAdapter.DragEnableHolder) from);
                }
                return mAdapter.move(from.getAdapterPosition(), to.getAdapterPosition());
            }
            return false;
        }

        /**
         * At drag start, refresh is disabled and the order is snapshotted. Outside multi
         * selection, a draggable row enters single selection, and a pending finishClearView from
         * the previous drag is removed so it cannot clear the snapshot just taken.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder,
                                      int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (ItemTouchHelper.ACTION_STATE_DRAG == actionState) {
                mRefreshLayout.setEnabled(false);
                mPreDevicesOrder = mAdapter.getOrder();
                // 长按群组拖拽，当adapter不在多选模式，并且该holder是 DragEnableHolder，则开始单选模式
                if (!mAdapter.isMultiSelectionMode() &&
                        (viewHolder instanceof DevicesAdapter.DragEnableHolder)) {
                    mAdapter.startSingleSelectionMode((DevicesAdapter.DragEnableHolder) viewHolder);
                    cancelClearViewRun();
                }
            }
        }

        /**
         * getMovementFlags gives no swipe flags, so this does nothing.
         */
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }
}
