/*
 * Lets the user pick which device one key of a switch panel controls: either the panel's own
 * default device or a gateway-bound, switch-controllable group loaded from DeviceManager.
 * onViewCreated reads the arguments, wires the views and then loads the candidate list
 * asynchronously. Positions are shared between the default row (0) and the adapter rows (adapter
 * index plus 1). A click records the target's mesh address and MAC and highlights it, then
 * sendBindDevice asks SwitchManager to bind. On success it writes the new address, MAC and mode
 * into the SwitchPanelInfo and passes it to the listener, and every bind attempt ends by
 * dismissing the sheet.
 */
package com.meizu.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.adapter.SwitchDeviceAdapter;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.SwitchPanelInfo;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.SwitchManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.util.VersionUtil;
import com.meizu.smarthome.util.ViewUtil;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BaseBottomSheetDialogFragment;

import flyme.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChooseControlDeviceDialog extends BaseBottomSheetDialogFragment {
    private static final String TAG = "SM_ChooseControlDeviceDialog";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_PANEL_INFO = "panel_info";
    private static final String KEY_PANEL_INDEX = "panel_index";
    /**
     * Callbacks from DeviceManager are wrapped by this reference and receive the dialog as their
     * first argument; onDestroy clears it.
     */
    private final LivedRef<ChooseControlDeviceDialog> mLivedRef = new LivedRef<>(this);
    private View mCancelView;
    private View mDefaultControlDeviceView;
    private AppRecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwitchDeviceAdapter mAdapter;
    private OnControlDeviceChangeListener mListener;
    private String mDeviceId;
    /**
     * Key index on the panel; initData accepts only 0 to 2.
     */
    private int mPanelIndex = -1;
    /**
     * Mesh address of the chosen target; 0 or below, together with an empty mCurPanelMac, means
     * the default device.
     */
    private long mCurPanelAddress = -1;
    private String mCurPanelMac = "";
    private SwitchPanelInfo mPanelInfo;
    private static final int POSITION_NO_FOUND = -1;
    private static final int POSITION_DEFAULT_DEVICE = 0;
    /**
     * Shared position scheme: -1 highlights nothing, 0 is the default device row, and n of 1 or
     * more is adapter row n - 1.
     */
    private int mSelectedPosition = -1;
    /**
     * Set when the panel had no bound target, so the first switch to a listed device asks for
     * confirmation; showTipDialog clears it.
     */
    private boolean mShowTipDialog;
    /**
     * Read only by sendBindDevice for the iot device id; stays null while the default row is
     * chosen.
     */
    private DeviceInfo mSelectedDeviceInfo;

    /**
     * Captures a listed device as the target, falling back to address -1 and an empty MAC when it
     * has no status, and highlights it at pos, which must already be in the 1-based shared scheme.
     */
    private void chooseMeshDevice(DeviceInfo deviceInfo, int pos) {
        mSelectedDeviceInfo = deviceInfo;
        DeviceStatus status = deviceInfo.status;
        mCurPanelAddress = (status == null) ? -1 : status.meshAddress;
        mCurPanelMac = (status == null) ? "" : status.mac;
        setSelectedItem(pos);
    }

    /**
     * Targets the panel's own default device with address 0 and an empty MAC, which sendBindDevice
     * later turns into mode 0.
     */
    private void choosePhyDevice() {
        mCurPanelAddress = 0;
        mCurPanelMac = "";
        setSelectedItem(0);
    }

    /**
     * Reads the arguments set by show; a missing device id or panel info closes the sheet. Returns
     * whether setup may continue.
     */
    private boolean initData() {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        mDeviceId = args.getString(KEY_DEVICE_ID);
        mPanelIndex = args.getInt(KEY_PANEL_INDEX, POSITION_NO_FOUND);
        mPanelInfo = args.getParcelable(KEY_PANEL_INFO);
        if (TextUtils.isEmpty(mDeviceId) || mPanelInfo == null) {
            dismissAllowingStateLoss();
            return false;
        }
        // An unset address of -1 is folded to 0, so the later checks treat it the same as having
        // no mesh target.
        mCurPanelAddress = mPanelInfo.getAddr();
        if (mCurPanelAddress == -1) {
            mCurPanelAddress = 0;
        }
        mCurPanelMac = mPanelInfo.getMac();
        // An index outside 0 to 2 returns false without dismissing, so onViewCreated skips both
        // view wiring and loading.
        return mPanelIndex >= 0 && mPanelIndex < 3;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void initDataAsync() {
        // Runs through mLivedRef, so the callback is tied to this dialog; it fills mAdapter, which
        // initView must have created first.
        DeviceManager.getAllDevices(mLivedRef.createOneshotAction1((dialog, deviceInfoList) -> {
            List<android.util.Pair<DeviceInfo, DeviceConfigBean>> data = new ArrayList<>();
            for (DeviceInfo deviceInfo : deviceInfoList) {
                if (deviceInfo.status == null) {
                    continue;
                }
                DeviceConfigBean bean;
                // Keeps only groups whose config marks them as switch-controllable and whose
                // status shows a bound gateway; devices without status were dropped just above, so
                // status is non-null here.
                if ((deviceInfo.isGroup && (bean = DeviceConfigLoader.getByDeviceInfo(deviceInfo)) != null && bean.isSwitchControl()) && deviceInfo.status.hasBindGateway) {
                    if ("21P1".equals(deviceInfo.iotName) || "21P2".equals(deviceInfo.iotName)) {
                        String version = deviceInfo.status.version;
                        // Reading compare as a signed ordering, version 5.0.10 falls in (5.0.0,
                        // 5.0.20] and is skipped, while 5.0.0 itself and 4.0.41 are kept.
                        if (!TextUtils.isEmpty(version) && ((VersionUtil.compare(version, "5.0.20") <= 0 && VersionUtil.compare(version, "5.0.0") > 0) || (VersionUtil.compare(version, "4.0.40") <= 0 && VersionUtil.compare(version, "4.0.0") > 0))) {
                            // skip 21P1/21P2 panels whose firmware is in the excluded version ranges
                            continue;
                        }
                    }
                    data.add(new android.util.Pair<>(deviceInfo, bean));
                }

            }
            // Puts connected devices before disconnected ones. List.sort is stable, so the order
            // DeviceManager returned holds within each group, and pairs with missing data compare
            // equal.
            data.sort((o1, o2) -> {
                if (o1 == null || o2 == null) {
                    return 0;
                }
                DeviceInfo d1 = o1.first, d2 = o2.first;
                if (d1 == null || d2 == null) {
                    return 0;
                }
                if (d1.status == null || d2.status == null) {
                    return 0;
                }
                boolean d1Condition = d1.status.connectState;
                boolean d2Condition = d2.status.connectState;
                if (d1Condition == d2Condition) {
                    return 0;
                } else if (d1Condition) {
                    return -1;
                } else {
                    return 1;
                }
            });
            // Finds the current target by mesh address or, when a MAC is known, by MAC; the first
            // hit wins and is shifted by one because row 0 is the default device.
            for (int i = 0; i < data.size(); i++) {
                DeviceInfo deviceInfo = data.get(i).first;
                if (deviceInfo == null) {
                    continue;
                }
                if (mCurPanelAddress == deviceInfo.status.meshAddress || (!TextUtils.isEmpty(mCurPanelMac) && Objects.equals(mCurPanelMac, deviceInfo.status.mac))) {
                    mSelectedPosition = i + 1;
                    break;
                }
            }
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
            // No address and no MAC means the panel uses its default device; this overrides any
            // match found above and arms the one-time confirmation.
            if (mCurPanelAddress <= 0 && TextUtils.isEmpty(mCurPanelMac)) {
                mSelectedPosition = POSITION_DEFAULT_DEVICE;
                mShowTipDialog = true;
            }
            // Applies the result; a position left at -1 highlights no row.
            if (mSelectedPosition == POSITION_DEFAULT_DEVICE) {
                setSelectedItem(POSITION_DEFAULT_DEVICE);
            } else if (mSelectedPosition == POSITION_NO_FOUND) {
                setSelectedItem(POSITION_NO_FOUND);
            } else if (mSelectedPosition > POSITION_DEFAULT_DEVICE && mSelectedPosition <= data.size()) {
                setSelectedItem(mSelectedPosition);
            }
        }));
    }

    private void initView(View view) {
        mCancelView = view.findViewById(R.id.tv_cancel);
        mDefaultControlDeviceView = view.findViewById(R.id.v_default_device);
        mRecyclerView = view.findViewById(R.id.rcl_choose_list);
        // Cancel closes without binding, so the listener is not called.
        mCancelView.setOnClickListener((v) -> dismissAllowingStateLoss());
        // Choosing the default row binds at once with no confirmation, even when mShowTipDialog is
        // set.
        mDefaultControlDeviceView.setOnClickListener((v) -> {
            choosePhyDevice();
            sendBindDevice();
        });
        mAdapter = new SwitchDeviceAdapter(getContext());
        // This layout manager never scrolls vertically, so the list cannot scroll on its own.
        mLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Adapter positions are shifted by one into the shared scheme; tapping the row that is
        // already selected does nothing.
        mAdapter.setOnItemClickListener((view1, position, deviceInfo) -> {
            int itemPosition = position + 1;
            if (itemPosition == mSelectedPosition) {
                return;
            }
            // On the first change away from the default device, the bind waits for OK in the tip
            // dialog; Cancel leaves the selection unchanged.
            if (mShowTipDialog) {
                showTipDialog((dialog, which) -> {
                    chooseMeshDevice(deviceInfo, itemPosition);
                    sendBindDevice();
                });
            } else {
                chooseMeshDevice(deviceInfo, itemPosition);
                sendBindDevice();
            }
        });
    }

    /**
     * Must run after chooseMeshDevice or choosePhyDevice, since it reads mSelectedPosition and the
     * address and MAC they set. Type 0 binds the default device, and type 2 binds a listed device
     * identified by its iotDeviceId.
     */
    private void sendBindDevice() {
        int type = (mSelectedPosition == POSITION_DEFAULT_DEVICE) ? 0 : 2;
        String iotDeviceId = "";
        if (type != 0 && mSelectedDeviceInfo != null) {
            iotDeviceId = mSelectedDeviceInfo.iotDeviceId;
        }
        String finalIotDeviceId = iotDeviceId;
        // Fetches the panel's own info first, only to decide whether the bind needs a connection.
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((dialog, deviceInfo) -> {
            boolean needConnect = DeviceManager.isNeedConnect(deviceInfo);
            SwitchManager.bindDevice(mDeviceId, mPanelIndex, type, finalIotDeviceId, needConnect, (errorCode) -> {
                if (errorCode == 0) {
                    mPanelInfo.setAddr(mCurPanelAddress);
                    mPanelInfo.setMac(mCurPanelMac);
                    // Mode follows what is known: a positive address gives 2, otherwise a
                    // non-empty MAC gives 1, otherwise 0. For example, a listed device with
                    // address 5 yields mode 2, and the default row yields 0.
                    if (mCurPanelAddress > 0) {
                        mPanelInfo.setMode(2);
                    } else if (!TextUtils.isEmpty(mCurPanelMac)) {
                        mPanelInfo.setMode(1);
                    } else {
                        mPanelInfo.setMode(0);
                    }

                    if (mListener != null) {
                        mListener.onControlDeviceChange(mPanelInfo);
                    }
                } else {
                    ToastUtils.showErrorTip(getContext(), errorCode);
                }
                // Whether the bind succeeded or failed, the listener is dropped before closing, so
                // it fires at most once per sheet.
                mListener = null;
                dismissAllowingStateLoss();
            });
        }));
    }

    /**
     * Activates only the view whose list index equals pos, where index 0 is the default row
     * followed by the current adapter holders, so -1 activates none; the adapter receives pos - 1
     * in its own indexing.
     */
    private void setSelectedItem(int pos) {
        List<View> views = new ArrayList<>();
        views.add(mDefaultControlDeviceView);
        for (SwitchDeviceAdapter.Holder holder : mAdapter.getAllViewHolder()) {
            views.add(holder.itemView);
        }
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            view.setActivated(i == pos);
        }
        mAdapter.setSelectedPosition(pos - 1);
        mSelectedPosition = pos;
    }

    /**
     * The listener is set on the instance, not in the arguments, so a sheet the system recreates
     * has none; the arguments carry only the device id, key index and panel data.
     */
    public static DialogFragment show(FragmentManager fm, String deviceId, int panelIndex, SwitchPanelInfo panelInfo, OnControlDeviceChangeListener listener) {
        ChooseControlDeviceDialog dialog = new ChooseControlDeviceDialog();
        dialog.setOnControlDeviceChangeListener(listener);
        Bundle params = new Bundle();
        params.putString(KEY_DEVICE_ID, deviceId);
        params.putInt(KEY_PANEL_INDEX, panelIndex);
        params.putParcelable(KEY_PANEL_INFO, panelInfo);
        dialog.setArguments(params);
        dialog.show(fm, TAG);
        return dialog;
    }

    /**
     * Does nothing when the activity is gone or finishing. Otherwise the flag is cleared before
     * showing, so the prompt appears at most once per sheet whether the user confirms or cancels;
     * only OK runs the listener.
     */
    private void showTipDialog(DialogInterface.OnClickListener listener) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        mShowTipDialog = false;
        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AppAlertDialog).setTitle(getString(R.string.txt_modify_tip)).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, null).create();
        TextView view = new TextView(activity);
        view.setText(getString(R.string.txt_modify_detail_tip));
        view.setPadding(ViewUtil.dpToPx(activity, 25), 0, ViewUtil.dpToPx(activity, 25), 0);
        view.setGravity(Gravity.START);
        view.setTextSize(16);
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Routes every dismiss through the state-loss-tolerant variant and drops the listener, so a
     * bind that finishes after closing has no one to notify.
     */
    @Override
    public void dismiss() {
        super.dismissAllowingStateLoss();
        mListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_choose_control_device, container, false);
    }

    @Override
    public void onDestroy() {
        mLivedRef.clear();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must come before initDataAsync because the async callback fills mAdapter.
        if (initData()) {
            initView(view);
            initDataAsync();
        }
    }

    public void setOnControlDeviceChangeListener(OnControlDeviceChangeListener listener) {
        mListener = listener;
    }

    public interface OnControlDeviceChangeListener {
        void onControlDeviceChange(SwitchPanelInfo panelInfo);
    }
}
