/*
 * Shows the remote controls bound to one device in a single-column list and lets the user rename,
 * unbind or pair them. onCreate reads the device id, builds the list and calls loadAndShow.
 * loadAndShow fetches the device info, which sets mIsNeedConnect, and the remote-control list,
 * whose result passes through onRcListLoaded and updateRemoteControlsName into the adapter.
 * showWhichState then picks one of five views from the adapter's item count and mNetLoadResult.
 * Pairing turns the light off and back on, records the current remote count and newest timestamp,
 * then polls the list until a newer entry appears or the poll limit passes; onDestroy clears
 * mLivedRef, dismisses every dialog and stops both subscriptions.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.adapter.RemoteControlAdapter;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.RemoteControlBean;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.EditRcNameDialog;
import com.meizu.smarthome.dialog.RemoteControlAddDialog;
import com.meizu.smarthome.dialog.RemoteControlFoundDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RemoteControlManager;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.app.AlertDialog;
import flyme.support.v7.widget.MzItemDecoration;
import flyme.support.v7.widget.PopupMenu;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Implements the adapter's item listener, so each row's menu button is routed to onMenuBtnClick
 * with that row's position and bean.
 */
public class RemoteControlListActivity extends BaseActivity implements RemoteControlAdapter.OnItemListener{
    private static final String TAG = "SM_RemoteControlListActivity";

    /**
     * Extra written by makeIntent and read in onCreate; a missing or empty value makes onCreate
     * finish the activity before any view is set up.
     */
    private static final String KEY_DEVICE_ID = "device_id";

    private String mDeviceId;
    private RemoteControlAdapter mAdapter;

    private AppRecyclerView mRecyclerView;
    private View mEmptyLayout;
    private TextView mGetErrorLayout;
    private View mLoadingLayout;
    private View mErrNetworkView;
    private Button mAddRcButton;

    private Dialog mUnBindDialog;
    private Dialog mRenameDialog;
    private PopupMenu mPopupMenu;
    private Dialog mAddRcDialog;
    private Dialog mAddRcTimeoutDialog;
    private Dialog mFoundRcDialog;
    private int mRcNameMaxLen;
    /**
     * Taken from DeviceManager.isNeedConnect on the device info. When true, the popup's first item
     * is hidden and the found dialog receives false for its third argument; the flag is also
     * passed to the unbind and light-power calls.
     */
    private boolean mIsNeedConnect;
    /**
     * Pending one-second timer that switches the light back on during pairing; an earlier timer is
     * unsubscribed before a new one is stored, and onDestroy releases it.
     */
    private Subscription mPowerSub;

    /**
     * Every async callback in this class is created from this holder bound to the activity;
     * onDestroy clears it.
     */
    private final LivedRef<RemoteControlListActivity> mLivedRef = new LivedRef<>(this);

    /**
     * Load outcomes stored in mNetLoadResult; showWhichState reads them only when the adapter
     * holds no rows.
     */
    private static final int RESULT_NONE = 0;
    private static final int RESULT_SUCCEED = 1;
    private static final int RESULT_ERR_NETWORK = 2;
    private static final int RESULT_ERR = 3;

    /**
     * Stays RESULT_NONE until the first list or status response, so the first showWhichState call
     * shows the loading view.
     */
    private int mNetLoadResult = RESULT_NONE;

    /**
     * static method
     * @param context Context obj
     * @param deviceId Device id
     * @return Intent obj
     */
    public static Intent makeIntent(Context context, String deviceId){
        return new Intent(context, RemoteControlListActivity.class).
                putExtra(KEY_DEVICE_ID, deviceId);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control_list);

        mRcNameMaxLen = getResources().getInteger(R.integer.rc_name_max_length);
        setActionBar(getString(R.string.smart_control_management));
        Intent thisIntent = getIntent();
        // Substituting an empty intent makes the extra lookup below yield null, so the activity
        // finishes instead of failing on a null intent.
        if (thisIntent == null) {
            thisIntent = new Intent();
        }
        mDeviceId = thisIntent.getStringExtra(KEY_DEVICE_ID);
        if (mDeviceId == null || mDeviceId.length() <= 0) {
            finish();
            return;
        }

        final View root = findViewById(R.id.root);
        mRecyclerView = root.findViewById(R.id.recycleView);
        mEmptyLayout = root.findViewById(R.id.empty_layout);
        mGetErrorLayout = root.findViewById(R.id.get_error);
        mLoadingLayout = root.findViewById(R.id.loading);
        mErrNetworkView = root.findViewById(R.id.err_network);
        // In the network-error state the whole error view acts as a button that opens the Wi-Fi
        // settings.
        mErrNetworkView.setOnClickListener(v -> NetWorkUtil.startWifiSettingsActivity(this));
        mAddRcButton = root.findViewById(R.id.btn_start_pair);
        mAddRcButton.setOnClickListener(v -> startAddRemoteControl());

        // Single-column grid; the span lookup below asks the adapter for each position's span, so
        // with one column every row takes the full width.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        // Colour 0 is fully transparent, so pressed rows show no selector highlight.
        mRecyclerView.setSelector(new ColorDrawable(0));
        final MzItemDecoration dividerItemDecoration = new MzItemDecoration(this, new ColorDrawable(Color.TRANSPARENT));
        dividerItemDecoration.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.device_list_divider_height));
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mAdapter = new RemoteControlAdapter(this, this);
        mRecyclerView.setAdapter(mAdapter);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                return mAdapter.getSpanSize(pos);
            }
        });

        // Both requests are issued before showWhichState runs; at that point the adapter is empty
        // and mNetLoadResult is RESULT_NONE, so the loading view shows until onRcListLoaded
        // updates the state.
        loadAndShow();
        showWhichState();
    }

    private void loadAndShow() {
        LogUtil.i(TAG, "loadAndShow");
        // The two requests are issued one after the other and handled independently;
        // mIsNeedConnect changes only when the device-info callback runs.
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((activity, data) -> {
            mIsNeedConnect = DeviceManager.isNeedConnect(data);
        }));
        RemoteControlManager.fetchRemoteControls(mDeviceId, mLivedRef.createOneshotAction2(
                (activity, result, data) -> activity.onRcListLoaded(result, data)));
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        mLivedRef.clear();
        if (mUnBindDialog != null) {
            mUnBindDialog.dismiss();
            mUnBindDialog = null;
        }
        if (mRenameDialog != null) {
            mRenameDialog.dismiss();
            mRenameDialog = null;
        }
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
        if (mAddRcDialog != null) {
            mAddRcDialog.dismiss();
            mAddRcDialog = null;
        }
        if (mAddRcTimeoutDialog != null) {
            mAddRcTimeoutDialog.dismiss();
            mAddRcTimeoutDialog = null;
        }
        if (mFoundRcDialog != null) {
            mFoundRcDialog.dismiss();
            mFoundRcDialog = null;
        }
        if (mPowerSub != null) {
            mPowerSub.unsubscribe();
            mPowerSub = null;
        }
        // getAndSet(null) takes the polling subscription out of the shared reference, so it is
        // unsubscribed once even if the cancel callback or the timeout path also releases it.
        final Subscription lastSub = mUpdateStatusSubRef.getAndSet(null);
        if (lastSub != null) {
            lastSub.unsubscribe();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up button behaves like back; returning true for every item keeps any menu selection
        // from being handled elsewhere.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onMenuBtnClick(View v, int position, RemoteControlBean bean) {
        Log.i(TAG, "onBtnClick pos=" + position + ", bean=" + bean);

        if (bean == null) {
            Log.e(TAG, "onBtnClick bean is null!");
            return;
        }

        // Only one popup exists at a time: the previous one is dismissed before a new one is
        // anchored to the clicked view at its end-bottom corner.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }

        mPopupMenu = new PopupMenu(this, v,  Gravity.END | Gravity.BOTTOM);
        mPopupMenu.inflate(R.menu.menu_remote_control);
        if (mIsNeedConnect) {
            // The item is hidden by position 0 of the inflated menu, not by id, so the order of
            // items in the menu resource decides which entry disappears.
            mPopupMenu.getMenu().getItem(0).setVisible(false);
        }
        mPopupMenu.setOnMenuItemClickListener(menuItem -> {
            final int itemId = menuItem.getItemId();
            if (itemId == R.id.menu_rename) {
                onClickRenameMenu(bean);
                return true;
            } else if (itemId == R.id.menu_unbind) {
                onClickUnBindMenu(bean);
                return true;
            }
            // Any other item id returns false so the click is not consumed here.
            return false;
        });
        mPopupMenu.show();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void onClickRenameMenu(RemoteControlBean bean) {
        // A rename dialog that is still open is dismissed first, so only one is ever shown.
        if (mRenameDialog != null) {
            mRenameDialog.dismiss();
            mRenameDialog = null;
        }
        Log.i(TAG, "Show Rename Dialog");
        mRenameDialog = EditRcNameDialog.show(this, bean.name,
                (positive, toName) -> {
                            Log.i(TAG, "Confirm Rename Dialog. positive=" + positive);
                            // The dialog has closed once this callback runs, so the field is
                            // cleared whichever button was pressed.
                            mRenameDialog = null;
                            if (positive) {
                                RemoteControlManager.setRemoteControlName(mDeviceId, bean.address,
                                        bean.keyindex, toName, mLivedRef.createOneshotAction1((activity, result) -> {
                                            // Only a result of 0 counts as success; the bean's
                                            // name is changed and the list redrawn only then, so a
                                            // failed rename leaves the row as it was.
                                            if (result != 0) {
                                                Log.i(TAG, "setRemoteControlName error: " + result + ", toName=" + toName);
                                            } else {
                                                Log.i(TAG, "setRemoteControlName to " + toName + " Succeed!");
                                                bean.name = toName;
                                                mAdapter.notifyDataSetChanged();
                                            }
                                }));
                            }
                        });
    }

    private void onClickUnBindMenu(RemoteControlBean bean) {
        if (mUnBindDialog != null) {
            mUnBindDialog.dismiss();
            mUnBindDialog = null;
        }
        Log.i(TAG, "Show UnBindDialog");
        // After confirmation the bean's address, name, version, selfIndex and keyindex are sent
        // with mIsNeedConnect, and the result is passed to onRemoteControlDeleteResult.
        mUnBindDialog = ConfirmDialog.show(this,
                        getString(R.string.unbind_remote_control),
                        getString(R.string.unbind_remote_control_desc),
                getString(R.string.unbind), positive -> {
                    mUnBindDialog = null;
                    Log.i(TAG, "dismiss UnBindDialog positive=" + positive);
                    if (positive) {
                        RemoteControlManager.unbindRemoteControl(TAG, mDeviceId, bean.address, bean.name,
                                        bean.version, bean.selfIndex, bean.keyindex, mIsNeedConnect,
                                        mLivedRef.createOneshotAction1((activity, result) -> activity.onRemoteControlDeleteResult(bean, result)));
                    }
                });
    }

    /**
     * Status-driven update. With status data, the mapping gives RESULT_SUCCEED and its rcList is
     * applied; without it, the list is updated only when the adapter is empty. For example, null
     * data with 3 rows shown keeps the 3 rows and changes only mNetLoadResult.
     */
    private void onDeviceStatusLoaded(int result, DeviceStatus data) {
        // result code 4 means a network error
        mNetLoadResult = data != null ? RESULT_SUCCEED
                : (result == 4)
                ? RESULT_ERR_NETWORK : RESULT_ERR;

        // Passing null here clears the adapter and refreshes the visible state, which only happens
        // when there were no rows anyway.
        if (data != null || mAdapter.getItemCount() <= 0) {
            updateRemoteControlsName(data != null ? data.rcList : null);
        }
    }

    private void onRcListLoaded(int result, List<RemoteControlBean> data) {
        LogUtil.i(TAG, "onRcListLoaded: " + (data == null ? "null" : data.toString()));
        // result code 4 means a network error
        mNetLoadResult = (data != null) ? RESULT_SUCCEED
                : (result == 4)
                ? RESULT_ERR_NETWORK : RESULT_ERR;

        // A nonzero result shows a tip and refreshes the state without touching the adapter, so
        // earlier rows stay visible. With no rows, result 4 shows the network-error view and any
        // other code shows the generic error view.
        if (result != 0) {
            showErrorTip(result);
            showWhichState();
            return;
        }

        // Result 0 with null data maps to RESULT_ERR, so an empty list then shows the generic
        // error view rather than the empty layout.
        if (data == null) {
            showWhichState();
            return;
        }

        updateRemoteControlsName(data);
    }

    /**
     * On success the whole list is fetched again rather than one row being removed; on failure
     * only the error tip is shown and the list stays as it is.
     */
    private void onRemoteControlDeleteResult(RemoteControlBean bean, int result) {
        if (result != 0) {
            showErrorTip(result);
        } else {
            loadAndShow();
        }
    }

    private void showAddRcTimeoutDialog() {
        // Returns early while a timeout dialog is still showing, so a repeated timeout does not
        // stack dialogs; the retry button restarts pairing from the beginning.
        if (mAddRcTimeoutDialog != null && mAddRcTimeoutDialog.isShowing()) {
            return;
        }
        mAddRcTimeoutDialog = new AlertDialog.Builder(this, R.style.AppAlertDialog)
                .setTitle(getString(R.string.txt_not_found_remote_control))
                .setPositiveButton(getString(R.string.retry_add),
                        (dialog, which) -> startAddRemoteControl())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void showFoundRcDialog(List<RemoteControlBean> data) {
        if (mFoundRcDialog != null && mFoundRcDialog.isShowing()) {
            return;
        }
        // The remote with the largest timestamp is taken as the one just paired; for timestamps
        // 100, 250 and 180 it picks the one with 250.
        final Optional<RemoteControlBean> opBean = data.stream().
                max((o1, o2) -> Long.compare(o1.timestamp, o2.timestamp));

        final RemoteControlBean newRc = opBean.get();
        mFoundRcDialog = RemoteControlFoundDialog.show(this, newRc.name, !mIsNeedConnect, (positive, newName) -> {
            if (positive) {
                // In connect mode the found remote is only acknowledged and the list reloaded.
                // Otherwise the name entered in the dialog is saved first, and then the device
                // status is fetched to refresh the list.
                if (mIsNeedConnect) {
                    ToastUtils.showCompleteTip(this, getString(R.string.add_success));
                    loadAndShow();
                } else {
                    RemoteControlManager.setRemoteControlName(mDeviceId, newRc.address,
                            newRc.keyindex, newName, mLivedRef.createOneshotAction1((this_, result) -> {
                                if (result != 0) {
                                    Toast.makeText(this_, getString(R.string.txt_set_remote_control_name_failed),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    ToastUtils.showCompleteTip(this, getString(R.string.add_success));
                                }
                                DeviceManager.fetchDeviceStatus(TAG, mDeviceId, mLivedRef.createOneshotAction2(
                                        (activity, statusResult, deviceStatus) -> {
                                            // Only a status result of 0 is passed on, so
                                            // onDeviceStatusLoaded sees successful responses only.
                                            if (statusResult == 0) {
                                                onDeviceStatusLoaded(statusResult, deviceStatus);
                                            }
                                        }));
                            }));
                }
            } else {
                // Declining the dialog unbinds the found remote; the list is reloaded only when
                // that unbind returns 0.
                RemoteControlManager.unbindRemoteControl(TAG, mDeviceId, newRc.address, newRc.name,
                        newRc.version, newRc.selfIndex,
                        newRc.keyindex, mIsNeedConnect, mLivedRef.createOneshotAction1((activity, result) -> {
                            if (result == 0) {
                                activity.onRemoteControlDeleteResult(newRc, result);
                            }
                        }));
            }
        });
    }

    private void showWhichState() {
        // Makes exactly the given view VISIBLE and sets the other four to GONE, so the five views
        // never overlap.
        final Action1<View> showState = view -> {
            final View[] ALL = {mRecyclerView,
                    mEmptyLayout,
                    mGetErrorLayout,
                    mLoadingLayout,
                    mErrNetworkView
            };

            for (View v : ALL) {
                v.setVisibility(v == view ? View.VISIBLE : View.GONE);
            }
        };

        // Any rows in the adapter take priority over the load result, so a failed refresh after a
        // successful one keeps showing the list.
        if (mAdapter.getItemCount() > 0) {
            Log.i(TAG, "Show list data");
            showState.call(mRecyclerView);
        } else {
            if (mNetLoadResult == RESULT_NONE) {
                Log.i(TAG, "Show Loading");
                showState.call(mLoadingLayout);
            } else if (mNetLoadResult == RESULT_SUCCEED) {
                Log.i(TAG, "Show Empty List");
                showState.call(mEmptyLayout);
            } else if (mNetLoadResult == RESULT_ERR_NETWORK) {
                Log.i(TAG, "Show Err Network");
                showState.call(mErrNetworkView);
            } else {
                Log.i(TAG, "Show Get Error");
                showState.call(mGetErrorLayout);
            }
        }
    }

    /**
     * Holds the active pairing poll. Cancel, timeout, detection, a new pairing attempt and
     * onDestroy all swap it out atomically and unsubscribe the value they get back.
     */
    private final AtomicReference<Subscription> mUpdateStatusSubRef = new AtomicReference<>();

    private void startAddRemoteControl() {
        // A pairing dialog that is still showing blocks a second pairing attempt.
        if (mAddRcDialog != null && mAddRcDialog.isShowing()) {
            return;
        }
        mAddRcDialog = RemoteControlAddDialog.show(this, () -> {
            // user click cancel add rc.
            final Subscription lastSub = mUpdateStatusSubRef.getAndSet(null);
            if (lastSub != null) {
                lastSub.unsubscribe();
            }
        });

        // Poll limit. The counter is incremented before each fetch, and the timeout fires on the
        // first tick that finds it above 50. That is tick 52: ticks start 10 s in and then follow
        // every second, so tick 52 comes at 10 + 51 = 61 s.
        final int UPDATE_STATE_TIMEOUT_MAX = 50;
        final AtomicInteger atomicUpdateStateCount = new AtomicInteger();
        // Baseline remote count and newest timestamp, filled from the device info below; both stay
        // 0 if that info has no rcList, and then any non-empty poll result counts as new.
        final AtomicInteger rcCountRef = new AtomicInteger();
        final AtomicLong latestRcTimestampRef = new AtomicLong();

        // turn the light off, then back on after a second
        LightDeviceManager.setLightPowerOn(
                TAG, mDeviceId, false, mIsNeedConnect, mLivedRef.createOneshotAction1((activity, result) -> {
                    // The power-on timer is set up in the power-off callback without checking its
                    // result, and any earlier timer is stopped first so two pairing attempts never
                    // both switch the light on.
                    if (mPowerSub != null) {
                        mPowerSub.unsubscribe();
                        mPowerSub = null;
                    }
                    mPowerSub = Observable.timer(1000, TimeUnit.MILLISECONDS,
                        WorkerScheduler.AndroidMain.GET).subscribe(aLong -> {
                            LightDeviceManager.setLightPowerOn(
                                    TAG, mDeviceId, true, mIsNeedConnect, null);
                        });
                }));

        // Records the remote count and newest timestamp before pairing, so the polls below can
        // tell a newly added remote apart from existing ones.
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((activity, data) -> {
            if (data != null && data.status != null && data.status.rcList != null) {
                rcCountRef.set(data.status.rcList.size());
                Optional<RemoteControlBean> opBean = data.status.rcList.stream().
                        max((o1, o2) -> Long.compare(o1.timestamp, o2.timestamp));
                opBean.ifPresent(remoteControlBean -> latestRcTimestampRef.set(remoteControlBean.timestamp));
            }
        }));

        // First tick after 10 s, then every second on the main scheduler; the repeat callback from
        // mLivedRef is used for every tick.
        final Subscription updateStatusSub = Observable.interval(10 * 1000,
                1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).
                subscribe(mLivedRef.createRepeatAction1((activity, aLong) -> {
                    if (atomicUpdateStateCount.get() > UPDATE_STATE_TIMEOUT_MAX) {
                        final Subscription lastSub = mUpdateStatusSubRef.getAndSet(null);
                        if (lastSub != null) {
                            lastSub.unsubscribe();
                        }
                        if (mAddRcDialog != null) {
                            mAddRcDialog.dismiss();
                            mAddRcDialog = null;
                        }
                        showAddRcTimeoutDialog();
                        return;
                    }

                    atomicUpdateStateCount.incrementAndGet();
                    RemoteControlManager.fetchRemoteControls(mDeviceId, mLivedRef.createOneshotAction2((activity1, result,
                                                                                                        remoteControls) -> {
                        // An empty or missing poll result is ignored and the next tick tries
                        // again.
                        if (remoteControls == null || remoteControls.isEmpty()) {
                            return;
                        }
                        final int LATEST_COUNT = remoteControls.size();
                        final Optional<RemoteControlBean> opBean = remoteControls.stream().max((o1, o2) -> Long.compare(o1.timestamp, o2.timestamp));
                        final long LATEST_TIMESTAMP = opBean.get().timestamp;
                        // A remote counts as new if the count grew or the newest timestamp is
                        // later. For example, with a baseline of 2 remotes and newest time 500, a
                        // poll returning 2 remotes with newest time 620 counts as new.
                        if (LATEST_COUNT > rcCountRef.get() || LATEST_TIMESTAMP > latestRcTimestampRef.get()) {
                            final Subscription lastSub = mUpdateStatusSubRef.getAndSet(null);
                            if (lastSub != null) {
                                lastSub.unsubscribe();
                            }
                            if (mAddRcDialog != null) {
                                mAddRcDialog.dismiss();
                                mAddRcDialog = null;
                            }
                            showFoundRcDialog(remoteControls);
                        }
                    }));
                }));

        // Publishes this attempt's poll and stops any poll left from an earlier attempt, so only
        // one poll runs at a time.
        final Subscription lastSub = mUpdateStatusSubRef.getAndSet(updateStatusSub);
        if (lastSub != null) {
            lastSub.unsubscribe();
        }
    }

    private void updateRemoteControlsName(List<RemoteControlBean> data) {
        // For a non-empty list, the given list is set on the adapter and the state refreshed once
        // getRemoteControls calls back. A null or empty list clears the adapter at once, and the
        // empty, error or loading view is then chosen from mNetLoadResult.
        if (data != null && data.size() > 0) {
            RemoteControlManager.getRemoteControls(this, mDeviceId,
                    mLivedRef.createOneshotAction2((activity, result, names) -> {
                        mAdapter.setData(data);
                        showWhichState();
                    }));
        } else {
            mAdapter.setData(null);
            showWhichState();
        }
    }
}
