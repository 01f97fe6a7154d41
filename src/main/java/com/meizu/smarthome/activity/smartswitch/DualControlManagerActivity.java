/*
 * Lists the paired secondary ("deputy") controllers for one key of a smart switch, and lets the
 * user add or unbind them. onCreate reads the device, key index and key name from the intent and
 * starts two requests: device info, which sets mIsNeedConnect, and the remote-control list. The
 * list result sets mNetLoadResult, and showWhichState uses that together with the adapter's item
 * count to pick one of five views. Adding a controller puts the switch into pairing mode,
 * snapshots the existing controllers, then polls every two seconds until a new one appears or the
 * poll limit is hit. The single active poll is held in mUpdateStatusSubRef so that cancel,
 * timeout, success and onDestroy can each stop it.
 */
package com.meizu.smarthome.activity.smartswitch;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.adapter.DualControlAdapter;
import com.meizu.smarthome.bean.RemoteControlBean;
import com.meizu.smarthome.bean.SwitchPanelInfo;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.DualControlAddDialog;
import com.meizu.smarthome.dialog.DualControlFoundDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RemoteControlManager;
import com.meizu.smarthome.manager.SwitchManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.app.AlertDialog;
import flyme.support.v7.widget.MzItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

@SuppressLint("LogNotTimber")
public class DualControlManagerActivity extends BaseActivity implements DualControlAdapter.OnItemListener {

    /**
     * Adding is refused once the adapter holds this many items, so with 2 the third add attempt
     * only shows a toast.
     */
    private static final int MAX_KEY_COUNT = 2;

    /**
     * Outcome of the first list load. RESULT_NONE means no answer yet, which makes showWhichState
     * show the loading view while the list is empty.
     */
    private static final int RESULT_NONE = 0;
    private static final int RESULT_SUCCEED = 1;
    private static final int RESULT_ERR_NETWORK = 2;
    private static final int RESULT_ERR = 3;
    private int mNetLoadResult = RESULT_NONE;

    private static final String KEY_PANEL_LIST = "panel_list";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SELF_PANEL_INDEX = "self_panel_index";
    private static final String KEY_INDEX_NAME = "key_index_name";

    private static final String TAG = "SM_DualControlManager";

    private final LivedRef<DualControlManagerActivity> mLivedRef = new LivedRef<>(this);
    private String mDeviceId, mKeyName;
    private int mSelfSwitchIndex;
    private AppRecyclerView mRecyclerView;
    private View mEmptyLayout, mLoadingLayout, mErrNetworkView;
    private TextView mGetErrorLayout;
    private DualControlAdapter mAdapter;

    /**
     * Each dialog field is kept so a second show can be skipped and onDestroy can dismiss whatever
     * is still open.
     */
    private Dialog mAddDeputyDialog, mAddDeputyTimeoutDialog, mFoundDeputyDialog, mUnBindDialog;
    private final AtomicReference<Subscription> mUpdateStatusSubRef = new AtomicReference<>();
    /**
     * mIsNeedConnect comes from the device info and is passed to every pairing and unbind call.
     * mHasFoundController stops fetches already in flight from opening the found dialog twice.
     */
    private boolean mIsNeedConnect, mHasFoundController;

    /**
     * Builds the launch intent; onCreate reads back the device id, panel index and key name under
     * the same keys.
     */
    public static Intent makeIntent(Context context, String deviceId, int selfPanelIndex, String keyName, ArrayList<SwitchPanelInfo> panelList) {
        return new Intent(context, DualControlManagerActivity.class)
                .putExtra(KEY_DEVICE_ID, deviceId)
                .putExtra(KEY_SELF_PANEL_INDEX, selfPanelIndex)
                .putExtra(KEY_INDEX_NAME, keyName)
                .putParcelableArrayListExtra(KEY_PANEL_LIST, panelList);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dual_control_manager);

        Intent intent = getIntent();
        // A missing intent is replaced by an empty one, so the device id check below still runs
        // and closes the screen.
        if (intent == null) {
            intent = new Intent();
        }
        mDeviceId = intent.getStringExtra(KEY_DEVICE_ID);
        if (TextUtils.isEmpty(mDeviceId)) {
            finish();
            return;
        }
        mKeyName = intent.getStringExtra(KEY_INDEX_NAME);
        // The key index defaults to 0 when the extra is absent.
        mSelfSwitchIndex = intent.getIntExtra(KEY_SELF_PANEL_INDEX, 0);

        setActionBar(mKeyName + getString(R.string.dual_control_bar_title));
        final View rootView = findViewById(R.id.root);
        mRecyclerView = rootView.findViewById(R.id.recycleView);
        mEmptyLayout = rootView.findViewById(R.id.empty_layout);
        mGetErrorLayout = rootView.findViewById(R.id.get_error);
        mLoadingLayout = rootView.findViewById(R.id.loading);
        mErrNetworkView = rootView.findViewById(R.id.err_network);
        mErrNetworkView.setOnClickListener(view -> NetWorkUtil.startWifiSettingsActivity(DualControlManagerActivity.this));
        rootView.findViewById(R.id.btn_start_pair).setOnClickListener(v -> startAddKeyDeputyControl());

        // One span per row, with the adapter deciding through getSpanSize how many of those spans
        // each position takes.
        final GridLayoutManager manager = new GridLayoutManager(this, 1);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setSelector(new ColorDrawable(0));
        final MzItemDecoration itemDecoration = new MzItemDecoration(this, new ColorDrawable(0));
        itemDecoration.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.device_list_divider_height));
        mRecyclerView.addItemDecoration(itemDecoration);
        mAdapter = new DualControlAdapter(this, this);
        mRecyclerView.setAdapter(mAdapter);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getSpanSize(position);
            }
        });

        // showWhichState runs before any response arrives, so with an empty adapter and
        // RESULT_NONE the loading view is shown first.
        loadAndShow();
        showWhichState();
    }

    /**
     * Fires two independent asynchronous requests; their callbacks may arrive in either order.
     */
    private void loadAndShow() {
        LogUtil.i(TAG, "loadAndShow");

        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((lr, info) -> {
            mIsNeedConnect = DeviceManager.isNeedConnect(info);
        }));
        RemoteControlManager.fetchRemoteControls(mDeviceId, mLivedRef.createOneshotAction2((lr, result, list) -> {
            onKeyDeputyListLoaded(result, list);
        }));
    }
    /**
     * Example: result 4 with a null list gives RESULT_ERR_NETWORK and the network view; result 0
     * with a null list gives RESULT_ERR and the get-error view.
     */
    private void onKeyDeputyListLoaded(int result, List<RemoteControlBean> list) {
        LogUtil.i(TAG, "onDeputyListLoaded: " + (list == null ? "null" : list.toString()));

        // result code 4 means a network error
        mNetLoadResult = list != null ? RESULT_SUCCEED : (result == 4) ? RESULT_ERR_NETWORK : RESULT_ERR;

        if (result != 0) {
            showErrorTip(result);
            showWhichState();
            return;
        }
        if (list == null) {
            showWhichState();
            return;
        }

        // The fetched list only needs to be non-empty here; updateRemoteControlsName fetches again
        // by key index to fill the adapter.
        updateRemoteControlsName(list);
    }
    /**
     * The adapter row is removed only when the unbind reports 0. Any other code leaves the list as
     * it was and shows a tip.
     */
    private void onDeputyControlDeleteResult(RemoteControlBean deleteItem, int result) {
        if (result != 0) {
            showErrorTip(result);
        } else {
            mAdapter.removeItem(deleteItem);
            showWhichState();
        }
    }

    /**
     * Flow: guard against a second dialog or a full list, show the waiting dialog, turn pairing
     * on, take a baseline of this key's controllers, then poll until a newer controller shows up.
     */
    private void startAddKeyDeputyControl() {
        if (mAddDeputyDialog != null && mAddDeputyDialog.isShowing()) {
            return;
        }
        if (mAdapter != null && mAdapter.getItemCount() >= MAX_KEY_COUNT) {
            ToastUtils.showToast(this, getString(R.string.txt_add_deputy_key_max));
            return;
        }
        // Cancelling stops the poll and turns pairing off again on the device.
        mAddDeputyDialog = DualControlAddDialog.show(this, () -> {
            // cancel action
            final Subscription subScription = mUpdateStatusSubRef.getAndSet(null);
            if (subScription != null) {
                subScription.unsubscribe();
            }
            SwitchManager.setSwitchDeputyPairingState(mDeviceId, false, mSelfSwitchIndex, mIsNeedConnect, mLivedRef.createOneshotAction1((lr, result) -> {
                LogUtil.i(TAG, "setSwitchDeputyPairingState result: " + result);
            }));
        });
        mHasFoundController = false;
        // Atomic holders let the lambdas below share and update these values across callbacks.
        final AtomicInteger updateStatusLoopCounts = new AtomicInteger();
        final AtomicInteger currentDeputySize = new AtomicInteger();
        final AtomicLong currentDeputyLastTimestamp = new AtomicLong();
        final List<RemoteControlBean> existControllerList = new ArrayList<>();
        SwitchManager.setSwitchDeputyPairingState(mDeviceId, true, mSelfSwitchIndex, mIsNeedConnect, mLivedRef.createOneshotAction1((lr, result) -> {
            LogUtil.i(TAG, "setSwitchDeputyPairingState result: " + result);
        }));
        // Baseline snapshot of this key's controllers. Until it arrives the baseline count and
        // timestamp stay at zero.
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((lr, info) -> {
            if (info != null && info.status != null && info.status.rcList != null) {
                final List<RemoteControlBean> rcList = info.status.rcList.stream()
                .filter(remoteControlBean -> remoteControlBean != null && remoteControlBean.selfIndex == mSelfSwitchIndex)
                .collect(Collectors.toList());
                currentDeputySize.set(rcList.size());
                existControllerList.clear();
                existControllerList.addAll(rcList);
                rcList.stream().max((rc1, rc2) -> Long.compare(rc1.timestamp, rc2.timestamp)).ifPresent(rc -> currentDeputyLastTimestamp.set(rc.timestamp));
            }
        }));
        // First tick after 10 s, then one every 2 s on the main scheduler. The check runs before
        // the increment, so ticks 0 to 25 each fetch (26 fetches) and tick 26, at 10 + 26 × 2 = 62
        // s, ends in the timeout dialog.
        final Observable<Long> delayObservable = Observable.interval(10 * 1000, 2000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET);
        final Subscription subscription = delayObservable.subscribe(mLivedRef.createRepeatAction1((lr, aLong) -> {
            if (updateStatusLoopCounts.get() > 25) { // 25次取完
                final Subscription subRef = mUpdateStatusSubRef.getAndSet(null);
                if (subRef != null) {
                    subRef.unsubscribe();
                }
                if (mAddDeputyDialog != null) {
                    mAddDeputyDialog.dismiss();
                    mAddDeputyDialog = null;
                }
                showAddDeputyTimeoutDialog();
                return;
            }
            updateStatusLoopCounts.incrementAndGet();
            RemoteControlManager.fetchRemoteControls(mDeviceId, mLivedRef.createOneshotAction2((lr1, result, allRemoteControls) -> {
                if (allRemoteControls != null && !allRemoteControls.isEmpty()) {
                    final List<RemoteControlBean> remoteControlList = allRemoteControls.stream()
                            .filter(rc ->  rc != null && rc.selfIndex == mSelfSwitchIndex)
                            .collect(Collectors.toList());
                    if (remoteControlList.isEmpty()) {
                        return;
                    }
                    final int newDeputySize = remoteControlList.size();
                    final RemoteControlBean remoteControlBean = remoteControlList.stream().max((rc1, rc2) -> Long.compare(rc1.timestamp, rc2.timestamp)).get();
                    final long newDeputyLastTimestamp = remoteControlBean.timestamp;
                    // A new controller is detected by a larger count or a newer timestamp.
                    // Example: baseline of one controller at timestamp 100; a poll seeing two
                    // controllers, or one at timestamp 150, both count as found.
                    if (!mHasFoundController && (newDeputySize > currentDeputySize.get() || newDeputyLastTimestamp > currentDeputyLastTimestamp.get())) {
                        final Subscription subRef = mUpdateStatusSubRef.getAndSet(null);
                        if (subRef != null) {
                            subRef.unsubscribe();
                        }
                        if (mAddDeputyDialog != null) {
                            mAddDeputyDialog.dismiss();
                            mAddDeputyDialog = null;
                        }
                        RemoteControlBean finalNewController = null;
                        // With mIsNeedConnect the baseline entries are removed and the first
                        // remaining one is taken. Otherwise the newest by timestamp is taken. If
                        // nothing remains, no dialog is shown, and later ticks can still find one.
                        if (mIsNeedConnect) {
                            remoteControlList.removeAll(existControllerList);
                            if (!remoteControlList.isEmpty()) {
                                finalNewController = remoteControlList.get(0);
                            }
                        } else {
                            finalNewController = remoteControlList.stream().max((rc1, rc2) -> Long.compare(rc1.timestamp, rc2.timestamp)).get();
                        }
                        if (finalNewController != null) {
                            mHasFoundController = true;
                            showFoundDeputyDialog(finalNewController, remoteControlList);
                        }
                    }
                }
            }));
        }));
        // The subscription is stored only after subscribe. Since the first tick comes 10 s later,
        // it is already in place when a tick tries to stop it. Any earlier poll is stopped here.
        final Subscription old = mUpdateStatusSubRef.getAndSet(subscription);
        if (old != null) {
            old.unsubscribe();
        }
    }

    /**
     * Picking retry runs the whole add flow again, including the max-count check.
     */
    private void showAddDeputyTimeoutDialog() {
        if (mAddDeputyTimeoutDialog != null && mAddDeputyTimeoutDialog.isShowing()) {
            return;
        }

        mAddDeputyTimeoutDialog = ConfirmDialog.show(this, getString(R.string.txt_bind_failed),
                Html.fromHtml(getString(R.string.txt_bind_failed), Html.FROM_HTML_MODE_LEGACY),
                getString(R.string.retry_add), getString(android.R.string.cancel), (isYes) -> {
                    if (isYes) {
                        startAddKeyDeputyControl();
                    }
                });
    }

    private void showFoundDeputyDialog(final RemoteControlBean remoteControlBean, final List<RemoteControlBean> remoteControlList) {
        if (mFoundDeputyDialog != null && mFoundDeputyDialog.isShowing()) {
            return;
        }

        // The callback shows the success tip and refreshes the list from the server through
        // updateRemoteControlsName.
        mFoundDeputyDialog = DualControlFoundDialog.show(this, remoteControlBean, (isYes, data) -> {
            ToastUtils.showCompleteTip(DualControlManagerActivity.this, getString(R.string.add_success));
            updateRemoteControlsName(remoteControlList);
        });
    }

    /**
     * A null or empty list clears the adapter without a request. Otherwise the adapter is filled
     * from a fresh fetch for this key index, not from rcList itself.
     */
    private void updateRemoteControlsName(List<RemoteControlBean> rcList) {
        if (rcList != null && rcList.size() > 0) {
            RemoteControlManager.getRemoteControlsByKeyIndex(this, mDeviceId, mSelfSwitchIndex, mLivedRef.createOneshotAction2((lr, result, list) -> {
                mAdapter.setData(list);
                showWhichState();
            }));
        } else {
            mAdapter.setData(null);
            showWhichState();
        }
    }

    /**
     * Makes exactly one of the five views visible and hides the other four.
     */
    private void showWhichState() {
        Action1<View> action1 = view -> {
            final View[] views = new View[]{mRecyclerView, mEmptyLayout, mGetErrorLayout, mLoadingLayout, mErrNetworkView};
            for (int i = 0; i < views.length; i++) {
                views[i].setVisibility(views[i] == view ? View.VISIBLE : View.GONE);
            }
        };
        // Any items in the adapter take priority, so the list stays visible even when a later load
        // failed.
        if (mAdapter.getItemCount() > 0) {
            Log.i(TAG, "Show list data");
            action1.call(mRecyclerView);
        } else {
            if (mNetLoadResult == RESULT_NONE) {
                Log.i(TAG, "Show Loading");
                action1.call(mLoadingLayout);
            } else if (mNetLoadResult == RESULT_SUCCEED) {
                Log.i(TAG, "Show Empty List");
                action1.call(mEmptyLayout);
            } else if (mNetLoadResult == RESULT_ERR_NETWORK) {
                Log.i(TAG, "Show Err Network");
                action1.call(mErrNetworkView);
            } else {
                Log.i(TAG, "Show Get Error");
                action1.call(mGetErrorLayout);
            }
        }
    }

    /**
     * Adapter callback for a row's button; it asks for confirmation before unbinding that
     * controller.
     */
    @Override
    public void onBtnClick(View v, int pos, RemoteControlBean remoteControlBean) {
        Log.i(TAG, "onBtnClick pos=" + pos + ", bean=" + remoteControlBean);
        if (remoteControlBean == null) {
            Log.e(TAG, "onBtnClick bean is null!");
            return;
        }
        // Only one unbind dialog is kept; an earlier one is dismissed before the new one is built.
        if (mUnBindDialog != null) {
            mUnBindDialog.dismiss();
            mUnBindDialog = null;
        }
        Log.i(TAG, "Show UnBindDialog");
        mUnBindDialog = new AlertDialog.Builder(this, R.style.AppAlertDialog)
                .setTitle(getString(R.string.txt_unbind_deputy_control_title))
                .setPositiveButton(getString(R.string.btn_ok), (di, which) -> {
                    mUnBindDialog = null;
                    // All identifying fields of the bean are passed, and the result is handled on
                    // the activity through lr.
                    RemoteControlManager.unbindRemoteControl(TAG, mDeviceId, remoteControlBean.address, remoteControlBean.name, remoteControlBean.version, remoteControlBean.selfIndex, remoteControlBean.keyindex, mIsNeedConnect, mLivedRef.createOneshotAction1((lr, result) -> lr.onDeputyControlDeleteResult(remoteControlBean, result)));
                })
                .setNegativeButton(android.R.string.cancel, (di, which) -> {
                    mUnBindDialog = null;
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // mLivedRef is cleared before the dialogs are dismissed and the poll is stopped.
        mLivedRef.clear();
        if (mUnBindDialog != null) {
            mUnBindDialog.dismiss();
            mUnBindDialog = null;
        }
        if (mAddDeputyDialog != null) {
            mAddDeputyDialog.dismiss();
            mAddDeputyDialog = null;
        }

        if (mAddDeputyTimeoutDialog != null) {
            mAddDeputyTimeoutDialog.dismiss();
            mAddDeputyTimeoutDialog = null;
        }

        if (mFoundDeputyDialog != null) {
            mFoundDeputyDialog.dismiss();
            mFoundDeputyDialog = null;
        }

        // Stopping the poll here keeps later ticks from opening dialogs on a destroyed activity.
        final Subscription subscription = mUpdateStatusSubRef.getAndSet(null);
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the home item acts (as back), yet true is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
}
