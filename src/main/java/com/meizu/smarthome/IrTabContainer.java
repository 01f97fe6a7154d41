/*
 * Builds and runs the tab that lists the user's infrared remotes, switching among a login prompt,
 * a loading view, an empty add-remote view and the remote list. onCreate inflates the layout,
 * wires the views and listeners, then loads the cached list. Later reloads are driven by
 * pull-to-refresh, login broadcasts, network changes and LiveEventBus events. Long press or drag
 * puts the adapter into selection mode and shows a bottom menu for rename and delete. The nested
 * DragCallback sends the changed order to DeviceManager once a drag ends, and restores the old
 * order if the server rejects it. Server calls made from here pass TAG as their origin, so change
 * events that come back with that origin are ignored.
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
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.event.IrRemoteInfoChangeEvent;
import com.meizu.smarthome.bean.event.IrRemoteListChangeEvent;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.IrShortcutManager;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.biz.ir.activity.IrChooseBrandActivity;
import com.meizu.smarthome.biz.ir.activity.IrChooseTvProviderActivity;
import com.meizu.smarthome.biz.ir.activity.IrRemoteControlActivity;
import com.meizu.smarthome.biz.ir.ui.adapter.IrRemoteListAdapter;
import com.meizu.smarthome.biz.ir.ui.dialog.IrCategoryDialog;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.EditDeviceNameDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.util.ViewUtil;
import com.meizu.smarthome.view.AppLinearLayoutManager;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BottomMenuLayout;
import com.meizu.smarthome.view.ScrollTitleAnim;
import com.meizu.smarthome.view.TabPullRefreshLayout;

import flyme.support.v7.widget.MzItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class IrTabContainer extends TabViewContainer implements View.OnClickListener {
    private static final String TAG = "SM_IrTabContainer";
    /**
     * Upper bound on listed remotes; showIrCategory refuses to open the add flow once the adapter
     * holds this many real items.
     */
    private static final int IR_REMOTE_MAX_COUNT = 15;
    /**
     * Async results are wrapped through this ref, so each callback gets the container as its first
     * argument; onDestroy clears it.
     */
    private final LivedRef<IrTabContainer> mLiveRef = new LivedRef<>(this);
    private final Activity mContext;
    /**
     * Host view for the bottom selection menu that showSelectionMenu creates; it is kept apart
     * from the tab's own layout.
     */
    private final FrameLayout mMenuContainer;
    private final LayoutInflater mLayoutInflater;

    private View mRoot;
    private View mBigTitle;
    private View mIvAdd;
    private View mDoneBtn;
    private Button mBtnAdd;
    private View mNoNetworkLayout;
    private View mNoNetworkSpace;
    private View mTvView;
    private View mAirCondView;
    private ViewGroup mTipContainer;
    private AppRecyclerView mRecyclerView;
    private TabPullRefreshLayout mRefreshLayout;
    private IrRemoteListAdapter mAdapter;
    private Toast mErrorToast;

    private BroadcastReceiver mLoginReceiver;
    private NetWorkUtil.OnNetworkChangedListener mOnNetworkChangedListener;
    private RecyclerView.OnScrollListener mOnScrollListener;
    private Dialog mNetworkTipDialog;
    private Dialog mDeleteDialog;
    private Dialog mRenameDialog;
    private KProgressHUD mLoadingDialog;
    private BottomMenuLayout mBottomMenuLayout;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * True once a local list load has finished; showWhichState uses it to tell an empty list from
     * one still loading. Logout, failed login and cancelled login reset it.
     */
    private boolean mDataLoaded;
    private DialogFragment mIrCategoryDialog;

    /**
     * Only stores references; no views exist until onCreate runs.
     */
    public IrTabContainer(Activity context, FrameLayout container) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mMenuContainer = container;
    }

    @Override
    protected View onCreate(ViewGroup container) {
        // Order matters: initView must create mAdapter and mRefreshLayout before the first
        // loadRemoteList callback touches them.
        mRoot = mLayoutInflater.inflate(R.layout.tab_view_ir, container, false);
        initView(mRoot);
        initListener();
        // Starts with the cached list only; the cloud fetch comes from a refresh, a login or a
        // list-change event.
        loadRemoteList(false);
        return mRoot;
    }

    private void initView(View view) {
        mIvAdd = view.findViewById(R.id.add_icon);
        mDoneBtn = view.findViewById(R.id.done_btn);
        mRecyclerView = view.findViewById(R.id.rv_remote);
        mRefreshLayout = view.findViewById(R.id.pull_refresh_layout);
        mTvView = view.findViewById(R.id.v_tv);
        mAirCondView = view.findViewById(R.id.v_air_cond);
        mBtnAdd = view.findViewById(R.id.btn_add_ir_remote);
        mTipContainer = view.findViewById(R.id.tip_container);
        mNoNetworkLayout = view.findViewById(R.id.no_network_layout);
        mNoNetworkSpace = view.findViewById(R.id.no_network_space);
        mBigTitle = view.findViewById(R.id.big_title);

        mIvAdd.setOnClickListener(this);
        mDoneBtn.setOnClickListener(this);
        mTvView.setOnClickListener(this);
        mAirCondView.setOnClickListener(this);
        mBtnAdd.setOnClickListener(this);

        AppLinearLayoutManager mLayoutManager = new AppLinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Turning off change animations stops rows from cross-fading when refreshItem or
        // updateDeviceInfo notifies a single item.
        itemAnimator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(itemAnimator);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        MzItemDecoration mzItemDecoration = new MzItemDecoration(mContext,
                new ColorDrawable(Color.TRANSPARENT));
        mzItemDecoration.setDividerHeight(mContext.getResources()
                .getDimensionPixelOffset(R.dimen.device_list_divider_height));
        mRecyclerView.addItemDecoration(mzItemDecoration);
        // Lets a drag across rows change the selection, on top of the ItemTouchHelper drag
        // reordering set up below.
        mRecyclerView.setEnableDragSelection(true);

        DragCallback dragCallback = new DragCallback();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        // Kept in a field so the adapter's long-press callback can start a drag by hand.
        this.mItemTouchHelper = itemTouchHelper;

        mAdapter = new IrRemoteListAdapter(mContext);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemListener(new IrRemoteListAdapter.OnItemListener() {
            @Override
            public void onItemClick(DeviceInfo item) {
                jumpToRemoteControl(item);
            }

            @Override
            public void onCheckedChanged() {
                updateMenu();
            }

            @Override
            public void onOnlyOneItemLongClick(DeviceInfo item, RecyclerView.ViewHolder holder) {
                // A long press selects the pressed row, opens the bottom menu with animation, and
                // starts dragging it at once, so the same gesture can also reorder.
                mAdapter.startSelectMode(holder.getAdapterPosition());
                showSelectionMenu(true, true);
                if (null != mItemTouchHelper) {
                    mItemTouchHelper.startDrag(holder);
                }
            }
        });

        // When offline or without a saved token, the spinner is stopped right away and nothing is
        // fetched, so a refresh never hangs waiting for a fetch that was not made.
        mRefreshLayout.setOnPullRefreshListener(() -> {
            if (!NetWorkUtil.isNetworkAvailable(mContext)
                    || FlymeAccountManager.getSavedToken() == null) {
                mRefreshLayout.stopRefresh();
                return;
            }
            loadRemoteList(true);
        });

        final int scrollDistance = mContext.getResources().getDimensionPixelSize(R.dimen.titled_list_top);
        // The adapter's header is as tall as the title scroll distance, so the first row sits
        // below the big title until the list scrolls.
        mAdapter.setHeaderHeight(scrollDistance);
        final ScrollTitleAnim scrollTitleAnim = new ScrollTitleAnim(mContext);
        mOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Row 0 is the header. Its negated top is how far the list has scrolled, clamped
                // to 0..scrollDistance. With a distance of 100: a top of -40 gives 40; a top of 10
                // gives -10, clamped to 0; once row 0 is off screen and null, 100 is used, so the
                // title stays fully collapsed.
                View firstChild = mLayoutManager.findViewByPosition(0);
                int firstChildTop = (firstChild != null ? -firstChild.getTop() : scrollDistance);
                firstChildTop = Math.max(0, Math.min(scrollDistance, firstChildTop));
                scrollTitleAnim.animTitle(mBigTitle, firstChildTop, scrollDistance);
                scrollTitleAnim.animBar(mNoNetworkLayout, firstChildTop, scrollDistance);
            }
        };
        mRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    private void initListener() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(mContext.getApplicationContext());
        // Each login-related local broadcast ends in onLoginStateChanged, which decides from the
        // action whether to clear, keep or reload the data.
        mLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLoginStateChanged(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.meizu.smarthome.action.ON_LOGIN");
        intentFilter.addAction("com.meizu.smarthome.action.ON_TOKEN_REFRESH");
        intentFilter.addAction("com.meizu.smarthome.action.ON_LOGIN_FAILED");
        intentFilter.addAction("com.meizu.smarthome.action.ON_LOGIN_CANCEL");
        intentFilter.addAction("com.meizu.smarthome.action.ON_LOGOUT");

        localBroadcastManager.registerReceiver(mLoginReceiver, intentFilter);
        // A network change re-runs the whole state selection, so the offline bar and the login
        // prompt update together.
        this.mOnNetworkChangedListener = this::showWhichState;
        NetWorkUtil.registerNetworkChanges(mContext, mOnNetworkChangedListener);
        // The observers are tied to the activity lifecycle through the cast, so they are not
        // removed in onDestroy. The cast fails if the host activity is not a LifecycleOwner.
        LiveEventBus.get("ir_remote_list_change")
                .observe((LifecycleOwner) mContext, event -> {
                    if (event instanceof IrRemoteListChangeEvent) {
                        String optFrom = ((IrRemoteListChangeEvent) event).optFrom;
                        // Events this container caused itself are skipped. Otherwise the cached
                        // list is shown first, then a cloud fetch runs, and that fetch reloads the
                        // cache again when it completes.
                        if (!TAG.equals(optFrom)) {
                            loadRemoteList(false);
                            loadRemoteList(true);
                        }
                    }
                });
        LiveEventBus.get("ir_remote_info_change")
                .observe((LifecycleOwner) mContext, event -> {
                    if (event instanceof IrRemoteInfoChangeEvent) {
                        IrRemoteInfoChangeEvent changeEvent = (IrRemoteInfoChangeEvent) event;
                        // Passes the origin along so onRemoteInfoChanged can drop events this
                        // container caused itself.
                        onRemoteInfoChanged(changeEvent.optFrom, changeEvent.deviceIds);
                    }
                });
    }

    /**
     * Load remote list from local cache or cloud.
     *
     * @param isFromCloud whether load data from cloud.
     */
    private void loadRemoteList(boolean isFromCloud) {
        // A cloud load never fills the adapter directly. It refreshes DeviceManager's data, then
        // calls back into the cache path with isFromCloud false. The success flag and list from
        // the fetch are ignored, so a failed fetch still ends the refresh spinner by reloading the
        // cache.
        if (isFromCloud) {
            DeviceManager.fetchAllDevices(mLiveRef.createOneshotAction2(
                    (self, success, deviceInfoList) -> self.loadRemoteList(false)));
            return;
        }

        IrRemoteManager.getIrRemoteList(mLiveRef.createOneshotAction1(
                (self, irRemoteControlList) -> {
                    // Runs for every cache load, including empty results, so the spinner always
                    // stops and the view state is re-evaluated.
                    self.mDataLoaded = true;
                    self.mRefreshLayout.stopRefresh();
                    mAdapter.setData(irRemoteControlList);
                    self.showWhichState();
                }));
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_icon: {
                // Without a saved token, the add icon works like the login area. It opens Wi-Fi
                // settings if the offline bar is showing, and starts login otherwise.
                if (FlymeAccountManager.getSavedToken() == null) {
                    if (mNoNetworkLayout.getVisibility() == View.VISIBLE) {
                        LogUtil.i(TAG, "OnClick addBtn but hasn't login and NO Network. Jump wifi setting!");
                        NetWorkUtil.startWifiSettingsActivity(mContext);
                    } else {
                        LogUtil.i(TAG, "OnClick addBtn but hasn't login. Login firstly!");
                        login(mContext);
                    }
                } else {
                    showIrCategory();
                }
                break;
            }
            // login_click_area lives in the inflated please-login layout; showWhichState attaches
            // this listener each time it inflates that layout.
            case R.id.login_click_area: {
                if (mNoNetworkLayout.getVisibility() == View.VISIBLE) {
                    LogUtil.i(TAG, "OnClick addBtn but hasn't login and NO Network. Jump wifi setting!");
                    NetWorkUtil.startWifiSettingsActivity(mContext);
                } else {
                    LogUtil.i(TAG, "OnClick addBtn but hasn't login. Login firstly!");
                    login(mContext);
                }
                break;
            }
            case R.id.v_tv: {
                // The two shortcut views in the empty state go straight to brand selection with
                // fixed remote types, skipping the category dialog.
                jumpToChooseBrand(1);
                break;
            }
            case R.id.v_air_cond: {
                jumpToChooseBrand(2);
                break;
            }
            case R.id.done_btn: {
                closeSelection(true);
                break;
            }
            case R.id.btn_add_ir_remote: {
                showIrCategory();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true, so the back press is consumed, only if a bottom menu was open; the adapter
        // leaves selection mode either way.
        return closeSelection(true);
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Cleared first, so the wrapped async callbacks are released before the dialogs and
        // listeners they might touch are torn down.
        mLiveRef.clear();
        dismissDeleteDialog();
        dismissRenameDialog();
        dismissLoadingDialog();
        dismissIrCategoryDialog();
        if (mNetworkTipDialog != null) {
            mNetworkTipDialog.dismiss();
            mNetworkTipDialog = null;
        }

        if (null != mLoginReceiver) {
            LocalBroadcastManager.getInstance(mContext.getApplicationContext())
                    .unregisterReceiver(mLoginReceiver);
        }
        if (null != mOnNetworkChangedListener && null != mContext) {
            NetWorkUtil.unRegisterNetworkChanges(mContext, mOnNetworkChangedListener);
        }
        super.onDestroy();
    }

    private void showLoadingDialog() {
        // The old HUD is dismissed first, so repeated calls never stack spinners; the field always
        // holds the one HUD on screen.
        dismissLoadingDialog();
        mLoadingDialog = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(StringUtil.getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void dismissDeleteDialog() {
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }
    }

    private void dismissRenameDialog() {
        if (mRenameDialog != null) {
            mRenameDialog.dismiss();
            mRenameDialog = null;
        }
    }

    private void dismissIrCategoryDialog() {
        if (mIrCategoryDialog != null) {
            // Uses the state-loss-tolerant dismiss, because this can run from async callbacks or
            // onDestroy after the activity has saved its state.
            mIrCategoryDialog.dismissAllowingStateLoss();
            mIrCategoryDialog = null;
        }
    }

    private void showIrCategory() {
        // Counts only real remote rows, not the header, against the limit of 15; at 15 or more a
        // toast is shown and no dialog opens.
        if (mAdapter.getRealItemCount() >= IR_REMOTE_MAX_COUNT) {
            ToastUtils.showToast(mContext,
                    mContext.getString(R.string.txt_ir_remote_max_tip));
            return;
        }
        // The category dialog needs a support FragmentManager; with any other kind of Activity the
        // call does nothing.
        if (mContext instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) mContext;
            dismissIrCategoryDialog();
            mIrCategoryDialog = IrCategoryDialog.show(activity.getSupportFragmentManager(), category -> {
                int type = category.getType();
                // Category 5 needs the city before choosing a TV provider
                if (type == 5) {
                    showLoadingDialog();
                    // The city lookup is asynchronous behind a loading HUD. An empty city name is
                    // treated as failure and its code is shown as an error tip. The HUD and the
                    // category dialog close in both outcomes.
                    IrRemoteManager.getCity(mLiveRef.createOneshotAction2(
                            (self, code, cityName) -> {
                                if (!TextUtils.isEmpty(cityName)) {
                                    jumpToChooseTvProvider(cityName);
                                } else {
                                    ToastUtils.showErrorTip(activity, code);
                                }
                                self.dismissLoadingDialog();
                                self.dismissIrCategoryDialog();
                            }));
                } else {
                    // Any other category goes straight to brand selection with its type, then the
                    // dialog closes.
                    jumpToChooseBrand(type);
                    dismissIrCategoryDialog();
                }
            });
        }
    }

    private void onLoginStateChanged(Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        LogUtil.i(TAG, "onLoginStateChanged. " + action);
        // Logout empties the adapter as well as resetting the loaded flag. Failed or cancelled
        // login only resets the flag, so showWhichState falls to the login prompt because the
        // token is still null.
        if ("com.meizu.smarthome.action.ON_LOGOUT".equals(action)) {
            mAdapter.setData(Collections.emptyList());
            mDataLoaded = false;
        } else if ("com.meizu.smarthome.action.ON_LOGIN_FAILED".equals(action)) {
            LogUtil.i(TAG, "flymeToken is null");
            mDataLoaded = false;
        } else if ("com.meizu.smarthome.action.ON_LOGIN_CANCEL".equals(action)) {
            LogUtil.i(TAG, "flyme login cancel");
            mDataLoaded = false;
        } else if (FlymeAccountManager.getSavedToken() != null) {
            disallowRetryLogin();
            loadRemoteList(true);
        }
        this.showWhichState();
    }

    /**
     * Picks one of four states in priority order: no token means the login prompt; loaded with
     * rows means the list; loaded with no rows means the empty add view; anything else means
     * loading. The offline bar is then shown or hidden on its own, whichever state won.
     */
    private void showWhichState() {
        if (FlymeAccountManager.getSavedToken() == null) {
            LogUtil.i(TAG, "showTipLoginView");
            ScrollTitleAnim.reset(mBigTitle, mNoNetworkLayout);
            mRecyclerView.setVisibility(View.GONE);
            mTipContainer.setVisibility(View.VISIBLE);
            // The tip container is cleared before inflating, so repeated calls never stack several
            // login prompts.
            mTipContainer.removeAllViews();
            mBigTitle.setVisibility(View.VISIBLE);
            mIvAdd.setVisibility(View.VISIBLE);
            mTvView.setVisibility(View.INVISIBLE);
            mAirCondView.setVisibility(View.INVISIBLE);
            mBtnAdd.setVisibility(View.INVISIBLE);
            View.inflate(mContext, R.layout.layout_please_login, mTipContainer);
            mTipContainer.findViewById(R.id.please_login_container)
                    .findViewById(R.id.login_click_area).setOnClickListener(this);
            // Called after the explicit visibility changes above, so it overrides several of them:
            // it shows the add icon, title and list, and hides the shortcut views and the add
            // button.
            setEmptyViewVis(false);
        } else if (mDataLoaded && mAdapter.getRealItemCount() > 0) {
            LogUtil.i(TAG, "showDeviceData");
            // A zero-offset scroll event re-syncs the title and offline-bar animation with the
            // list's current scroll position.
            mOnScrollListener.onScrolled(mRecyclerView, 0, 0);
            mTipContainer.setVisibility(View.GONE);
            mTipContainer.removeAllViews();
            setEmptyViewVis(false);
        } else if (mDataLoaded) {
            LogUtil.i(TAG, "showTipAddDeviceView");
            ScrollTitleAnim.reset(mBigTitle, mNoNetworkLayout);
            mTipContainer.setVisibility(View.GONE);
            mTipContainer.removeAllViews();
            setEmptyViewVis(true);
        } else {
            LogUtil.i(TAG, "Fetch or loading data. adapter item=" + mAdapter.getRealItemCount());
            mOnScrollListener.onScrolled(mRecyclerView, 0, 0);
            mBigTitle.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mTipContainer.setVisibility(View.GONE);
            mTipContainer.removeAllViews();
        }

        if (!NetWorkUtil.isNetworkAvailable(mContext.getApplication())) {
            LogUtil.i(TAG, "Show No Network bar");
            mNoNetworkLayout.setVisibility(View.VISIBLE);
            mNoNetworkSpace.setVisibility(View.VISIBLE);
        } else {
            LogUtil.i(TAG, "Hide No Network bar");
            mNoNetworkLayout.setVisibility(View.GONE);
            mNoNetworkSpace.setVisibility(View.GONE);
        }
    }

    /**
     * true builds the empty look: the root fills the screen with the empty-state background and no
     * top margin, the list and title are hidden, and pull-to-refresh is off. false restores the
     * list with a status-bar-high top margin and no background.
     */
    private void setEmptyViewVis(boolean vis) {
        mIvAdd.setVisibility(vis ? View.INVISIBLE : View.VISIBLE);
        mTvView.setVisibility(vis ? View.VISIBLE : View.GONE);
        mAirCondView.setVisibility(vis ? View.VISIBLE : View.GONE);
        mBtnAdd.setVisibility(vis ? View.VISIBLE : View.GONE);
        mBigTitle.setVisibility(vis ? View.GONE : View.VISIBLE);
        mRecyclerView.setVisibility(vis ? View.GONE : View.VISIBLE);
        mRefreshLayout.setEnabled(!vis);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = vis ? 0 : ViewUtil.getStatusBarHeight(mContext);
        mRoot.setLayoutParams(params);
        // A resource id of 0 clears the background.
        mRoot.setBackgroundResource(vis ? com.meizu.smarthome.ir.R.drawable.img_ir_empty : 0);
    }

    private void jumpToChooseBrand(int irRemoteType) {
        ActivityJumpUtils.startActivitySafely(mContext,
                IrChooseBrandActivity.makeIntent(mContext, irRemoteType));
    }

    private void jumpToChooseTvProvider(String cityName) {
        // The second argument is passed as an empty string; only the city comes from the lookup.
        ActivityJumpUtils.startActivitySafely(mContext,
                IrChooseTvProviderActivity.makeIntent(mContext, cityName, ""));
    }

    private void jumpToRemoteControl(DeviceInfo item) {
        try {
            // deviceType must be an integer string. If it is not, the exception is caught, logged,
            // and no screen is opened.
            int irType = Integer.parseInt(item.deviceType);
            String remoteId = IrRemoteManager.parseAppRemoteId(item.iotDeviceId);
            ActivityJumpUtils.startActivitySafely(mContext, IrRemoteControlActivity.makeIntent(
                    mContext, false, irType, remoteId, item.deviceId));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void onRemoteInfoChanged(String optFrom, String[] ids) {
        if (TAG.equals(optFrom)) {
            LogUtil.i(TAG, "onRemoteInfoChanged opt from me");
            return;
        }
        // Looks up only the changed ids and refreshes those rows in place. The update is skipped
        // when the lookup returns null or an empty list.
        DeviceManager.getDeviceInfoList(ArrayUtil.asList(ids), items -> {
            if (items != null && items.size() > 0) {
                LogUtil.i(TAG, "onRemoteInfoChanged update ui for: "
                        + ArrayUtil.toString(ids, ","));
                mAdapter.refreshItem(ids, items);
            }
        });
    }

    private void updateMenu() {
        final int checkedCount = mAdapter.getCheckedCount();
        LogUtil.i(TAG, "updateMenu, checked count=" + checkedCount);
        if (mBottomMenuLayout != null) {
            // Rename needs exactly one checked row; delete needs at least one. With no menu
            // showing, nothing is updated.
            mBottomMenuLayout.setMenuEnabled(
                    R.id.menu_rename_device, checkedCount == 1);
            mBottomMenuLayout.setMenuEnabled(
                    R.id.menu_delete_device, checkedCount > 0);
        }
    }

    private boolean closeSelection(boolean animation) {
        mAdapter.exitSelectMode();
        // Read before showSelectionMenu nulls the menu, so it reports whether a menu was open
        // before this call.
        boolean closed = mBottomMenuLayout != null;
        showSelectionMenu(false, animation);
        return closed;
    }

    private void changeOrder(final List<String> fromOrder, final List<String> toOrder) {
        LogUtil.i(TAG, "change order : fromOrder=" + fromOrder + "， toOrder=" + toOrder);
        // Rebuilds a full order over every device, not only the remotes. Positions that hold an id
        // from toOrder are refilled, in turn, from toOrder. For example, all devices [a,b,c,d,e]
        // with toOrder [d,b]: a stays, b's slot gets d, c stays, d's slot gets b, e stays, giving
        // [a,d,c,b,e].
        DeviceManager.getAllDevices(deviceList -> {
            final List<String> ordered = deviceList.stream()
                    .map(DeviceInfo::getDeviceId).collect(Collectors.toList());
            final List<String> finalToOrder = new ArrayList<>();
            final LinkedList<String> sorted = new LinkedList<>(toOrder);
            for (int i = 0; i < ordered.size(); i++) {
                String current = ordered.get(i);
                if (toOrder.contains(current) && !sorted.isEmpty()) {
                    finalToOrder.add(sorted.poll());
                } else {
                    finalToOrder.add(current);
                }
            }
            LogUtil.i(TAG, "finally change order : fromOrder=" + ordered + "， toOrder=" + finalToOrder);
            // The order is sent with TAG as its origin. The result callback gets the full before
            // and after lists, not the adapter's own lists.
            DeviceManager.reorderDevices(TAG, ordered, finalToOrder,
                    mLiveRef.createOneshotAction1(
                            (self, code) -> self.onChangeOrderResult(ordered, finalToOrder, code)));
        });
    }

    private void onChangeOrderResult(List<String> fromOrder,
                                     List<String> toOrder, int retCode) {
        // 6: the cached order is outdated
        if (retCode == 6) {
            LogUtil.e(TAG, "onChangeOrderResult failed. Order in cache is too old. "
                    + "Fetch newest device and room list");
            DeviceManager.fetchAllDevices(null);
            RoomManager.fetchAllRooms(null);
        }
        // On any non-zero code, including 6, the adapter is put back to the full pre-drag order,
        // then an error tip is shown.
        if (retCode != 0) {
            mAdapter.reorder(fromOrder);
            showErrorTip(retCode);
        } else {
            LogUtil.i(TAG, "onChangeOrderResult succeed. "
                    + "Result=" + retCode + ", toOrder=" + toOrder);
        }
    }

    /**
     * Toolbar state is updated first: in selection, done replaces add and refresh is off.
     * Otherwise, add is shown only when there are rows. Then the bottom menu is created, at most
     * once, or hidden and dropped.
     */
    private void showSelectionMenu(boolean selection, boolean animation) {
        LogUtil.i(TAG, "showSelectionMenu: show=" + selection + ", anim=" + animation);
        if (selection) {
            mDoneBtn.setVisibility(View.VISIBLE);
            mIvAdd.setVisibility(View.GONE);
            mRefreshLayout.setEnabled(false);
        } else {
            final boolean empty = mAdapter.getRealItemCount() <= 0;
            mDoneBtn.setVisibility(View.GONE);
            mIvAdd.setVisibility(empty ? View.GONE : View.VISIBLE);
            mRefreshLayout.setEnabled(true);
        }

        if (selection) {
            if (mBottomMenuLayout == null) {
                BottomMenuLayout.MenuCallback callback = new BottomMenuLayout.MenuCallback() {
                    @Override
                    public boolean onCreateMenu(MenuInflater menuInflater, Menu menu) {
                        menuInflater.inflate(R.menu.ir_list_menu, menu);
                        // The menu is shown only if the inflated resource has a visible item.
                        return menu.hasVisibleItems();
                    }

                    @Override
                    public void onMenuItemClick(MenuItem item) {
                        LogUtil.i(TAG, "onMenuItemClick: " + item.getTitle());
                        switch (item.getItemId()) {
                            case R.id.menu_rename_device:
                                onMenuRename();
                                break;
                            case R.id.menu_delete_device:
                                onMenuDelete();
                                break;
                            default:
                                break;
                        }
                    }
                };
                mBottomMenuLayout = new BottomMenuLayout(mContext);
                mBottomMenuLayout.show(mMenuContainer, animation, callback);
            }
        } else {
            if (mBottomMenuLayout != null) {
                mBottomMenuLayout.hide(animation);
                mBottomMenuLayout = null;
            }
        }
    }

    private void onMenuDelete() {
        dismissDeleteDialog();
        // The checked ids are captured before the dialog opens, so the deletion uses the selection
        // made at menu time even after closeSelection clears the checks.
        final List<String> selected = mAdapter.getCheckedIds();
        if (selected.size() < 1) {
            LogUtil.w(TAG, "onMenuDelete selected remote count=" + selected.size());
            return;
        }
        // One item uses the single-item message; more use the plural format with the count filled
        // in, for example 3.
        String message = (selected.size() == 1)
                ? mContext.getString(R.string.delete_this_device)
                : String.format(Locale.CHINESE,
                mContext.getString(R.string.delete_multi_device), selected.size());
        final String confirm = mContext.getString(R.string.delete);
        mDeleteDialog = ConfirmDialog.show(mContext, message, "", confirm, confirmed -> {
            if (confirmed) {
                // Selection is closed before the async delete starts, so the menu is gone while
                // the request runs.
                closeSelection(true);
                deleteRemoteList(selected);
            }
        });
    }

    private void onMenuRename() {
        dismissRenameDialog();
        final List<DeviceInfo> selected = mAdapter.getCheckedBeanList();
        // Rename goes ahead only when exactly one row is checked, matching the menu's enable rule.
        if (selected.size() != 1) {
            LogUtil.w(TAG, "onMenuDelete selected remote count=" + selected.size());
            return;
        }
        final DeviceInfo target = selected.get(0);
        final String deviceId = target.deviceId;
        final String oldName = target.deviceName;
        mRenameDialog = EditDeviceNameDialog.show(mContext, oldName, (confirmed, newName) -> {
            // The field is cleared as soon as the dialog reports back, so a later
            // dismissRenameDialog does not act on a dialog that has already finished.
            mRenameDialog = null;
            // A cancelled dialog or a null name leaves selection mode as it is; only a confirmed,
            // non-null name closes it and sends the rename.
            if (confirmed && newName != null) {
                closeSelection(true);
                DeviceManager.setDeviceName(TAG, deviceId, newName, mLiveRef.createOneshotAction1(
                        (self, code) -> self.onDeviceRenameResult(deviceId, newName, code)));
            }
        });
    }

    /**
     * On success only the one row's name is patched in the adapter; no list reload happens.
     */
    private void onDeviceRenameResult(String deviceId, String newName, int resultCode) {
        if (resultCode != 0) {
            showErrorTip(resultCode);
        } else {
            mAdapter.updateDeviceInfo(deviceId, newName);
        }
    }

    private void deleteRemoteList(final List<String> deviceId) {
        // The full device list is read first, to collect the app-side remote id and the DeviceInfo
        // of each selected device before they are deleted.
        DeviceManager.getAllDevices(mLiveRef.createOneshotAction1(
                (self, infoList) -> {
                    List<String> appRemoteIds = new ArrayList<>();
                    List<DeviceInfo> deleteBeans = new ArrayList<>();
                    infoList.forEach(bean -> {
                        if (deviceId.contains(bean.deviceId)) {
                            appRemoteIds.add(IrRemoteManager.parseAppRemoteId(bean.iotDeviceId));
                            deleteBeans.add(bean);
                        }
                    });
                    DeviceManager.deleteDeviceList(TAG, deviceId, self.mLiveRef.createOneshotAction2(
                            (self2, retCode, ids) -> {
                                // Only after the server delete succeeds are the cached list
                                // reloaded and the matching remotes and shortcuts removed; on
                                // failure the error code is shown and nothing is removed.
                                if (retCode == 0) {
                                    loadRemoteList(false);
                                    IrdnaManager.deleteRemotes(appRemoteIds, null);
                                    IrShortcutManager.deleteShortcuts(mContext, deleteBeans);
                                } else {
                                    ToastUtils.showErrorTip(mContext, retCode);
                                }
                            }));
                }));
    }

    private void showErrorTip(int failedReasonCode) {
        // Any previous toast or network dialog is cleared first, so at most one error indicator is
        // on screen.
        if (mErrorToast != null) {
            mErrorToast.cancel();
            mErrorToast = null;
        }
        if (mNetworkTipDialog != null && mNetworkTipDialog.isShowing()) {
            mNetworkTipDialog.dismiss();
            mNetworkTipDialog = null;
        }
        // Offline errors become the network-error dialog, whatever the code; online, the code is
        // shown as a toast that is kept so it can be cancelled later.
        if (!NetWorkUtil.isNetworkAvailable(mContext.getApplicationContext())) {
            // 弹窗
            mNetworkTipDialog = NetWorkUtil.showNetworkErrorTip(mContext);
        } else {
            // Toast
            mErrorToast = ToastUtils.showErrorTip(mContext, failedReasonCode);
        }
    }

    /**
     * Tracks one drag: onSelectedChanged saves the starting order, onMove moves rows in the
     * adapter, and clearView posts commitDragOrder, which sends the order only if it actually
     * changed.
     */
    private class DragCallback extends ItemTouchHelper.Callback {
        /**
         * Main-looper handler used to defer the full adapter refresh when a drag goes idle.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Adapter order from when the drag began; it is null outside a drag, so a commit without a
         * matching start sends nothing.
         */
        private ArrayList<String> savedOrder;
        /**
         * The posted commit, kept so that a new drag can cancel it before it runs.
         */
        private Runnable pendingTask;

        private DragCallback() {
        }

        private void notifyAdapterChanged() {
            mAdapter.notifyDataSetChanged();
        }

        private void commitDragOrder() {
            pendingTask = null;
            // If the drag left rows checked but no menu is open, the adapter enters
            // multi-selection and the menu is shown, so the dragged row stays selected.
            if (mAdapter.getCheckedCount() > 0 && mBottomMenuLayout == null) {
                mAdapter.startMultiSelectionMode();
                showSelectionMenu(true, true);
            }
            ArrayList<String> newOrder = mAdapter.getOrder();
            // Comparing the lists means a drag that ends where it started makes no server call.
            if (savedOrder != null && !savedOrder.equals(newOrder)) {
                LogUtil.i(TAG, "Devices order has changed to: " + newOrder);
                changeOrder(savedOrder, newOrder);
            }
            savedOrder = null;
        }

        private void cancelPendingTask() {
            final Runnable task = pendingTask;
            pendingTask = null;
            if (task != null) {
                mRecyclerView.removeCallbacks(task);
            }
        }

        /**
         * Static, reaching the callback only through a weak reference, so the posted runnable
         * itself does not hold the callback strongly.
         */
        private static void runPendingTask(WeakReference<DragCallback> self) {
            final DragCallback callback = self.get();
            if (callback != null) {
                callback.commitDragOrder();
            }
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder) {
            // Only remote rows can be dragged, and only up or down. Other rows, such as the
            // header, get no flags, and swipe is never enabled, so onSwiped is never reached.
            return makeMovementFlags(viewHolder instanceof IrRemoteListAdapter.Holder
                    ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Long-press drag needs at least two remotes and no pull-to-refresh gesture in
            // progress.
            return mAdapter.getRealItemCount() > 1 && !mRefreshLayout.isDragging();
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder source,
                              @NonNull RecyclerView.ViewHolder target) {
            if (source instanceof IrRemoteListAdapter.Holder
                    && target instanceof IrRemoteListAdapter.Holder) {
                // Moving a row while in selection mode lets the adapter leave that mode around the
                // moved row.
                if (mAdapter.isInSelectionMode()) {
                    mAdapter.exitSelectModeAfterMoved((IrRemoteListAdapter.Holder) source);
                }
                // The adapter decides whether the swap happened; returning false makes
                // ItemTouchHelper keep the row where it is.
                return mAdapter.move(source.getAdapterPosition(), target.getAdapterPosition());
            } else {
                return false;
            }
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder,
                                      int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (ItemTouchHelper.ACTION_STATE_DRAG == actionState) {
                mRefreshLayout.setEnabled(false);
                // The order is saved at drag start. Pull-to-refresh is turned off so the vertical
                // drag is not read as a refresh; clearView turns it back on.
                savedOrder = mAdapter.getOrder();

                // A drag that starts outside selection mode selects the dragged row and cancels
                // any commit still pending from an earlier drag.
                if (viewHolder instanceof IrRemoteListAdapter.Holder
                        && !mAdapter.isInSelectionMode()) {
                    mAdapter.startSelectMode(viewHolder.getAdapterPosition());
                    cancelPendingTask();
                }
            } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                // Runs on UI Thread
                handler.post(this::notifyAdapterChanged);
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            mRefreshLayout.setEnabled(true);
            final WeakReference<DragCallback> self = new WeakReference<>(this);
            // The commit is posted rather than run inline, so it runs after ItemTouchHelper
            // finishes clearing the view; the field lets cancelPendingTask remove it.
            pendingTask = () -> runPendingTask(self);
            recyclerView.post(pendingTask);
        }
    }
}
