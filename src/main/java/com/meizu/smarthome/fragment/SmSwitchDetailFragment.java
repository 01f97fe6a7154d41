/*
 * Edits one key of a smart switch panel: the key's name, icon and room, three visibility toggles,
 * and the device the key controls. createInstance packs the device id, panel info, key index and
 * key count into arguments. onCreateView reads and checks them in initData, copies the key's
 * current values into the mCurKey* fields, and wires the views in initView. Each resume reloads
 * the bound device through DeviceManager and the rooms through RoomManager, then pushes the
 * working values into the views. Icon clicks, room clicks and losing focus on the name field each
 * update the mCurKey* fields and send all three together through saveLabelInfo. Async results
 * arrive through one-shot actions made from mLivedRef, which is cleared in onDestroy.
 */
package com.meizu.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.common.widget.Switch;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.bean.SwitchPanelInfo;
import com.meizu.smarthome.dialog.ChooseControlDeviceDialog;
import com.meizu.smarthome.dialog.EditRoomNameDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.manager.SwitchManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.functions.Action1;

/**
 * One onClick handles every clickable view here by checking identity: the icon tiles, the
 * control-target row, the three visibility switches and the fold toggle.
 */
public class SmSwitchDetailFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SM_SmartSwitchDetailFragment";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_PANEL_INFO = "panel_info";
    private static final String KEY_PANEL_INDEX = "panel_index";
    private static final String KEY_COUNT = "key_count";
    /**
     * These codes pick what updateBindInfoUI and switchPanel show: 1 for an empty key with no
     * address and mode 0, 2 for a key matched to a known device, 3 for a key with a target that no
     * loaded device matches.
     */
    private static final int STATUS_BIND_PHY_DEVICE = 1;
    private static final int STATUS_BIND_DEVICE = 2;
    private static final int STATUS_BIND_DEVICE_NOT_FOUND = 3;
    /**
     * Holds the 1-based tag index of the selected icon, or -1 when no icon is selected; the name
     * and room id fields below follow the same pattern, with -1 meaning no room.
     */
    private int mCurKeyIconIndex;
    private String mCurKeyName;
    private long mCurKeyRoomId;
    private AppRecyclerView mRecyclerView;
    private Switch mSwPanelIcon;
    private Switch mSwPanelName;
    private Switch mSwPanelRoom;
    private TextView mTvUnfold;
    private String mDeviceId;
    private SwitchPanelInfo mPanelInfo;
    private int mPanelIndex;
    private int mKeyCount;
    private TextView mTvDeviceName;
    private TextView mTvRoom;
    private TextView mTvDeviceStatus;
    private TextView mTvEditMaxTip;
    private EditText mEditSwitchName;
    private GridLayoutManager mLayoutManager;
    private Dialog mNewRoomDialog;
    private LivedRef<FragmentActivity> mLivedRef;
    /**
     * Set by refreshBindDeviceInfo to the matched device and its config, and read only by
     * updateBindInfoUI for the bound-device status.
     */
    private Pair<DeviceInfo, DeviceConfigBean> mPanelStatus;
    private ViewGroup mLayoutDefault;
    private ViewGroup mLayoutMeshDevice;
    /**
     * Order matters: an icon's list position plus one is its index, both in the tag set in
     * initView and in choosePanelIconByIndex.
     */
    private final List<View> mIconList = new ArrayList<>();
    private ViewGroup mLayoutIconRow3;
    private View mTargetDevice;
    private View mRoot;
    /**
     * Replaced on each getRoomList result. The adapter reads it directly and adds one extra
     * trailing item for the add-room button.
     */
    private List<RoomBean> mRoomList = new ArrayList<>();
    private RoomAdapter mRoomAdapter;
    private RemoteUriImageView mIcon;

    private DialogFragment mChooseControlDeviceDialog;
    /**
     * Remembers whether the last layout pass saw the soft keyboard open, so the name field loses
     * focus only on the change from shown to hidden.
     */
    private final AtomicBoolean mIsSoftInputVisible = new AtomicBoolean();
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The async callbacks from the room, device and switch managers are built through this
        // reference, and it is cleared in onDestroy.
        mLivedRef = new LivedRef<>(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is inflated once and reused when the view is rebuilt. It must be detached
        // from any earlier parent first, because Android refuses to add a view that already has a
        // parent.
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.fragment_smart_switch_setting, null);
        }
        ViewGroup parent = (ViewGroup) mRoot.getParent();
        if (parent != null) {
            parent.removeView(mRoot);
        }
        // Views and the keyboard listener are set up only when the arguments are valid; otherwise
        // initData has already asked the activity to finish.
        if (initData()) {
            initView(mRoot);
            addKeyBoardShowListener();
        }
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener sits on the activity's decor view, which outlives this fragment's view, so
        // it is removed here along with its hold on the name field.
        if (mKeyboardListener != null && getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
            mKeyboardListener = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mNewRoomDialog != null) {
            mNewRoomDialog.dismiss();
            mNewRoomDialog = null;
        }
        // dismissAllowingStateLoss is called only while the dialog is still attached to a fragment
        // manager.
        if (mChooseControlDeviceDialog != null && mChooseControlDeviceDialog.getFragmentManager() != null) {
            mChooseControlDeviceDialog.dismissAllowingStateLoss();
            mChooseControlDeviceDialog = null;
        }
        mLivedRef.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the name field still has focus, clearing it fires the focus listener, which copies
        // the text and saves it.
        mEditSwitchName.clearFocus();
        refreshBindDeviceInfo();
        // Default key info is applied only after the room list arrives, so the room selection can
        // find the key's room among the loaded rooms.
        getRoomList(rooms -> setDefaultKeyInfo());
    }

    /**
     * Builds the fragment with the argument bundle that initData reads back; panelInfo travels as
     * a Parcelable.
     */
    public static SmSwitchDetailFragment createInstance(String deviceId, SwitchPanelInfo panelInfo, int panelIndex, int keyCount) {
        Bundle args = new Bundle();
        args.putString(KEY_DEVICE_ID, deviceId);
        args.putParcelable(KEY_PANEL_INFO, panelInfo);
        args.putInt(KEY_PANEL_INDEX, panelIndex);
        args.putInt(KEY_COUNT, keyCount);
        SmSwitchDetailFragment fragment = new SmSwitchDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void getRoomList(@Nullable Action1<List<RoomBean>> onResult) {
        RoomManager.getAllRooms(mLivedRef.createOneshotAction1((activity, rooms) -> {
            mRoomList = (null == rooms ? new ArrayList<>() : rooms);
            mRoomAdapter.notifyDataSetChanged();
            if (onResult != null) {
                onResult.call(mRoomList);
            }
        }));
    }

    private boolean initData() {
        // Missing arguments are read from an empty bundle, which gives a null device id and fails
        // the check below.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        mDeviceId = args.getString(KEY_DEVICE_ID);
        mPanelInfo = args.getParcelable(KEY_PANEL_INFO);
        mPanelIndex = args.getInt(KEY_PANEL_INDEX);
        mKeyCount = args.getInt(KEY_COUNT);
        // A missing device id or panel info ends the screen; index 0 passes because only negative
        // indexes are rejected.
        if (TextUtils.isEmpty(mDeviceId) || (mPanelInfo == null) || (mPanelIndex < 0)) {
            Log.w(TAG, "parse panel info error");
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return false;
        }
        // The working copies start from the stored panel info, and every later save sends these
        // fields.
        mCurKeyIconIndex = mPanelInfo.getIconIndex();
        mCurKeyName = mPanelInfo.getKeyName();
        mCurKeyRoomId = mPanelInfo.getRoomId();
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(View root) {
        mEditSwitchName = root.findViewById(R.id.ed_switch_name);
        mTargetDevice = root.findViewById(R.id.v_default_device);
        mIcon = root.findViewById(R.id.icon);
        mTvDeviceName = root.findViewById(R.id.tv_device_name);
        mTvRoom = root.findViewById(R.id.tv_device_room);
        mTvDeviceStatus = root.findViewById(R.id.tv_device_status);
        mTvUnfold = root.findViewById(R.id.tv_unfold);
        mTvEditMaxTip = root.findViewById(R.id.tv_tip);
        mLayoutDefault = root.findViewById(R.id.layout_default_device);
        mLayoutMeshDevice = root.findViewById(R.id.layout_mesh_device);
        mLayoutIconRow3 = root.findViewById(R.id.ly_icon_row3);
        mRecyclerView = root.findViewById(R.id.rcl_room);
        mSwPanelIcon = root.findViewById(R.id.sw_panel_icon);
        mSwPanelName = root.findViewById(R.id.sw_panel_name);
        mSwPanelRoom = root.findViewById(R.id.sw_panel_room);
        mIconList.clear();
        mIconList.add(root.findViewById(R.id.icon1));
        mIconList.add(root.findViewById(R.id.icon2));
        mIconList.add(root.findViewById(R.id.icon3));
        mIconList.add(root.findViewById(R.id.icon4));
        mIconList.add(root.findViewById(R.id.icon5));
        mIconList.add(root.findViewById(R.id.icon6));
        mIconList.add(root.findViewById(R.id.icon7));
        mIconList.add(root.findViewById(R.id.icon8));
        mIconList.add(root.findViewById(R.id.icon9));
        mIconList.add(root.findViewById(R.id.icon10));
        mIconList.add(root.findViewById(R.id.icon11));
        // Pre-increment gives 1-based tags, so icon1 gets 1 and icon11 gets 11, matching the index
        // stored in mCurKeyIconIndex.
        int index = 0;
        for (View icon : mIconList) {
            icon.setTag(R.id.tag_key_index, ++index);
            icon.setOnClickListener(this);
        }
        //添加控制目标的点击事件
        mTargetDevice.setOnClickListener(this);
        mTvUnfold.setOnClickListener(this);
        //设置开关点击事件
        mSwPanelIcon.setOnClickListener(this);
        mSwPanelName.setOnClickListener(this);
        mSwPanelRoom.setOnClickListener(this);
        // The switches start from the stored per-key visibility flags; updateBindInfoUI reads them
        // again when a device is matched.
        mSwPanelIcon.setChecked(SwitchManager.getPanelIconVisible(mDeviceId, mPanelIndex));
        mSwPanelName.setChecked(SwitchManager.getPanelNameVisible(mDeviceId, mPanelIndex));
        mSwPanelRoom.setChecked(SwitchManager.getPanelRoomVisible(mDeviceId, mPanelIndex));
        mRoomAdapter = new RoomAdapter();
        // Rooms are laid out in three columns, with the add-room tile as the last cell.
        mLayoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mRoomAdapter);
        // Losing focus is when a name edit is committed: the length tip is hidden, the text is
        // copied into mCurKeyName and the key is saved.
        mEditSwitchName.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                mTvEditMaxTip.setVisibility(View.INVISIBLE);
                mCurKeyName = mEditSwitchName.getText().toString();
                saveLabelInfo();
            }
        });
        mEditSwitchName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The focus check keeps text set from code, in setDefaultKeyInfo or
                // choosePanelIcon, from showing the tip. Typing "Bedroom1", eight characters,
                // shows the tip; deleting one character hides it.
                if (mEditSwitchName.hasFocus()) {
                    String content = s.toString();
                    mTvEditMaxTip.setVisibility(content.length() >= 8 ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Toggles the tapped icon and turns every other icon off, so tapping the active icon clears
     * the choice and sets the index to -1. If the tile's plain tag is a non-empty String, that
     * text also becomes the key name. The result is saved either way, including when the icon is
     * cleared.
     */
    private void choosePanelIcon(View targetView) {
        for (View iconView : mIconList) {
            if (targetView == iconView) {
                boolean activate = !iconView.isActivated();
                iconView.setActivated(activate);
                mCurKeyIconIndex = activate ? (int) iconView.getTag(R.id.tag_key_index) : -1;
                Object obj = targetView.getTag();
                if (obj instanceof String iconName) {
                    if (!TextUtils.isEmpty(iconName)) {
                        mCurKeyName = iconName;
                        new EditText(getContext()).setText(mCurKeyName);
                        mEditSwitchName.setText(mCurKeyName);
                    }
                }
            } else {
                iconView.setActivated(false);
            }
        }
        saveLabelInfo();
    }

    /**
     * Positions 0 to size-1 are rooms (view type 1) and the last position is the add-room tile
     * (type 2). selectedPosition is the activated room, or -1 for none.
     */
    class RoomAdapter extends MzRecyclerView.Adapter<RoomViewHolder> {
        private int selectedPosition = -1;

        @NonNull
        @Override
        public RoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_switch_room, parent, false);
            return new RoomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RoomViewHolder holder, int position) {
            int type = holder.getItemViewType();
            if (1 == type) {
                RoomBean room = mRoomList.get(position);
                holder.tvRoom.setVisibility(View.VISIBLE);
                holder.ivAddRoom.setVisibility(View.GONE);
                holder.tvRoom.setText(room.name);
                // The click keeps the position it was bound with, toggles that room's selection
                // and saves the key with the new room id.
                holder.itemView.setOnClickListener(v -> {
                    setSelectedPosition(position);
                    saveLabelInfo();
                });
            } else if (2 == holder.getItemViewType()) {
                holder.tvRoom.setVisibility(View.GONE);
                holder.ivAddRoom.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(v -> showNewRoomDialog(mRoomList));
            }
            // Activation is set again on every bind, so a recycled view matches selectedPosition
            // and not the row it last showed.
            holder.itemView.setActivated(selectedPosition == position);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mRoomList.size()) {
                return 1;
            }
            return 2;
        }

        @Override
        public int getItemCount() {
            // The extra item is the add-room tile, so an empty room list still shows one cell.
            return mRoomList.size() + 1;
        }

        /**
         * Clears the selection, then walks the rooms and updates only the rows the layout manager
         * currently holds, so a target row that isn't laid out leaves the selection at -1. With
         * toggleOnSame, tapping the active room deactivates it. For example, with rooms A, B and C
         * and A active, tapping A leaves no room and sets the id to -1. A target of -1 clears
         * every row.
         */
        private void applySelection(int targetPosition, boolean toggleOnSame) {
            selectedPosition = -1;
            mCurKeyRoomId = -1;
            for (int index = 0; index < mRoomList.size(); index++) {
                RoomBean room = mRoomList.get(index);
                View itemView = mLayoutManager.findViewByPosition(index);
                if (itemView != null) {
                    if (index == targetPosition) {
                        if (toggleOnSame) {
                            boolean checked = !itemView.isActivated();
                            itemView.setActivated(checked);
                            selectedPosition = checked ? targetPosition : -1;
                            mCurKeyRoomId = checked ? room.roomId : -1;
                        } else {
                            itemView.setActivated(true);
                            selectedPosition = targetPosition;
                            mCurKeyRoomId = room.roomId;
                        }
                    } else {
                        itemView.setActivated(false);
                    }
                }
            }
            Log.i(TAG, "Current room position: " + selectedPosition
                    + " - RoomId: " + mCurKeyRoomId);
        }

        private void setSelectedPosition(int position) {
            applySelection(position, true);
        }

        /**
         * Finds the position of the first room with this id, or -1 when none matches. -1 clears
         * the selection, as happens with the room id -1 set by resetLabelInfo.
         */
        private void selectRoomById(long roomId) {
            AtomicInteger matchedIndex = new AtomicInteger(-1);
            mRoomList.stream()
                    .filter(room -> room.roomId == roomId)
                    .findFirst()
                    .ifPresent(room -> matchedIndex.set(mRoomList.indexOf(room)));
            applySelection(matchedIndex.get(), false);
        }

        /**
         * The delay gives the list time to lay out its rows after a data refresh, because
         * applySelection only changes rows that findViewByPosition returns. Nothing is posted
         * before the root view exists.
         */
        private void selectRoomByIdDelayed(long roomId) {
            if (mRoot != null) {
                mRoot.postDelayed(() -> selectRoomById(roomId), 500);
            }
        }
    }

    /**
     * Each row holds both a room label and an add icon; onBindViewHolder shows one and hides the
     * other according to the view type.
     */
    static class RoomViewHolder extends RecyclerView.ViewHolder {
        TextView tvRoom;
        ImageView ivAddRoom;

        public RoomViewHolder(View itemView) {
            super(itemView);
            tvRoom = itemView.findViewById(R.id.tv_room);
            ivAddRoom = itemView.findViewById(R.id.iv_add_room);
        }
    }

    /**
     * Takes the 1-based index, so index 3 activates icon3 at list position 2, and -1 or 0 turns
     * every icon off.
     */
    private void choosePanelIconByIndex(int index) {
        for (int position = 0; position < mIconList.size(); position++) {
            View iconView = mIconList.get(position);
            iconView.setActivated(position + 1 == index);
        }
    }

    /**
     * Skips if the dialog is already visible. A non-null choice replaces mPanelInfo, reloads the
     * binding and resets the key's label. The result is ignored once the activity is finishing or
     * destroyed.
     */
    private void showChooseControlDeviceDialog() { //选择控制设备
        if (mChooseControlDeviceDialog != null && mChooseControlDeviceDialog.isVisible()) {
            return;
        }
        mChooseControlDeviceDialog = ChooseControlDeviceDialog.show(getChildFragmentManager(), mDeviceId, mPanelIndex, mPanelInfo, panelInfo -> {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (panelInfo != null) {
                    mPanelInfo = panelInfo;
                    refreshBindDeviceInfo();
                    resetLabelInfo();
                }
            }
        });
    }

    /**
     * Existing room names go to the dialog as a black list of names it should refuse. On confirm,
     * the room is created and the outcome goes to onAddRoomResult.
     */
    private void showNewRoomDialog(List<RoomBean> roomBeans) { //添加房间
        if (mNewRoomDialog != null && mNewRoomDialog.isShowing()) {
            Log.w(TAG, "showNewRoomDialog already showing");
            return;
        }
        Context context = getContext();
        ArrayList<String> blackList = new ArrayList<>();
        for (RoomBean bean : roomBeans) {
            blackList.add(bean.name);
        }
        EditRoomNameDialog.Param param = new EditRoomNameDialog.Param().setBlackNames(blackList);
        mNewRoomDialog = EditRoomNameDialog.show(
                context,
                param,
                (result, name) -> {
                    Log.i(TAG, "Dialog result: " + result + ", name=" + name);
                    if (result) {
                        Log.i(TAG, "Create new room: " + name);
                        RoomManager.addRoom(TAG, name,
                                mLivedRef.createOneshotAction2((activity, code, room) -> {
                                    Log.i(TAG, "addRoom result: " + code + ", name=" + name + ", room=" + room);
                                    onAddRoomResult(room, code);
                                }));
                    }
                });
    }

    /**
     * On code 0 with a room, the rooms are reloaded and the new room is selected by its position
     * in the new list. That position comes from indexOf, so it depends on RoomBean equality, and
     * -1 clears the selection. Any other result shows a toast.
     */
    private void onAddRoomResult(RoomBean room, int code) {
        if (code == 0 && room != null) {
            getRoomList(roomBeans -> {
                mRoomAdapter.setSelectedPosition(roomBeans.indexOf(room));
                saveLabelInfo();
            });
        } else {
            Log.w(TAG, "add room failed: " + code);
            Toast.makeText(getContext(), "add room failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the first device that has a status and a loadable config and matches the key's mode:
     * mode 1 compares a non-empty MAC, mode 2 compares the mesh address. A match shows the bound
     * device. No match with address 0 and mode 0 means an empty key; any other no-match, such as
     * mode 1 with an unknown MAC, shows the not-found state.
     */
    private void refreshBindDeviceInfo() {
        DeviceManager.getAllDevices(mLivedRef.createOneshotAction1((activity, devices) -> {
            DeviceInfo device = null;
            int panelMode = mPanelInfo.getMode();
            for (DeviceInfo candidate : devices) {
                if (candidate.status == null) {
                    continue;
                }
                if (panelMode == 1) {
                    // match by MAC address
                    if (!TextUtils.isEmpty(mPanelInfo.getMac()) && Objects.equals(mPanelInfo.getMac(), candidate.status.mac)) {
                        DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(candidate);
                        if (configBean != null) {
                            mPanelStatus = new Pair<>(candidate, configBean);
                            device = candidate;
                            break;
                        }
                    }
                } else if (panelMode == 2) {
                    // match by mesh address
                    if (mPanelInfo.getAddr() == candidate.status.meshAddress) {
                        DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(candidate);
                        if (configBean != null) {
                            mPanelStatus = new Pair<>(candidate, configBean);
                            device = candidate;
                            break;
                        }
                    }
                }
            }
            if (device != null) {
                updateBindInfoUI(STATUS_BIND_DEVICE);
            } else {
                if (mPanelInfo.getAddr() == 0 && mPanelInfo.getMode() == 0) {
                    //空按键
                    updateBindInfoUI(STATUS_BIND_PHY_DEVICE);
                } else {
                    updateBindInfoUI(STATUS_BIND_DEVICE_NOT_FOUND);
                }
            }
        }));
    }

    /**
     * Runs after a new control target is chosen. It clears the name, icon and room, shows the
     * cleared values, saves them, and turns all three visibility flags back on.
     */
    private void resetLabelInfo() {
        mCurKeyName = "";
        mCurKeyIconIndex = -1;
        mCurKeyRoomId = -1;
        setDefaultKeyInfo();
        saveLabelInfo();
        SwitchManager.setPanelIconVisible(mDeviceId, mPanelIndex, true);
        SwitchManager.setPanelRoomVisible(mDeviceId, mPanelIndex, true);
        SwitchManager.setPanelNameVisible(mDeviceId, mPanelIndex, true);
    }

    /**
     * Sends the full name, icon index and room id each time, never just the changed field; a
     * non-zero error code is shown as an error toast.
     */
    private void saveLabelInfo() {
        Log.i(TAG, "saveKeyInfo : mCurKeyName - " + mCurKeyName
                + " - mCurKeyRoomId - " + mCurKeyRoomId + "- mCurKeyIconIndex - " + mCurKeyIconIndex);
        SwitchManager.savePanelInfo(mDeviceId, mKeyCount, mPanelIndex,
                mCurKeyName, mCurKeyIconIndex, mCurKeyRoomId, mLivedRef.createOneshotAction1((activity, errCode) -> {
                    if (errCode != 0) {
                        ToastUtils.showErrorTip(getContext(), errCode);
                    }
                }));
    }

    /**
     * Pushes the working values into the views. The room selection is posted with a delay, while
     * the icon and name are set at once.
     */
    private void setDefaultKeyInfo() {
        mRoomAdapter.selectRoomByIdDelayed(mCurKeyRoomId);
        choosePanelIconByIndex(mCurKeyIconIndex);
        mEditSwitchName.setText(mCurKeyName);
    }

    /**
     * The default layout shows only for an empty key and the device layout only for a matched
     * device; the not-found state hides both.
     */
    private void switchPanel(int bindStatus) {
        int bindPhyDevice = 0;
        int bindPanel = 0;
        if (bindStatus == STATUS_BIND_PHY_DEVICE) {
            bindPhyDevice = 1;
        } else if (bindStatus == STATUS_BIND_DEVICE) {
            bindPanel = 1;
        }
        mLayoutDefault.setVisibility(bindPhyDevice != 0 ? View.VISIBLE : View.GONE);
        mLayoutMeshDevice.setVisibility(bindPanel == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The bound-device case changes nothing when mPanelStatus is null. Otherwise it fills in the
     * device's icon, name, room and online state, and reloads the three visibility switches.
     */
    private void updateBindInfoUI(int status) { //更新UI界面，选中控制目标
        switch (status) {
            case STATUS_BIND_PHY_DEVICE:
                mIcon.setVisibility(View.VISIBLE);
                mIcon.setImageResource(R.drawable.icon_switch_default_bind);
                mTvRoom.setText(null);
                mTvRoom.setVisibility(View.GONE);
                mTvDeviceStatus.setVisibility(View.GONE);
                mTvDeviceName.setText(getString(R.string.txt_wireline_device_tip));
                switchPanel(STATUS_BIND_PHY_DEVICE);
                break;
            case STATUS_BIND_DEVICE:
                if (mPanelStatus != null) {
                    DeviceInfo deviceInfo = mPanelStatus.first;
                    DeviceConfigBean bean = mPanelStatus.second;
                    mIcon.setVisibility(View.VISIBLE);
                    mIcon.setImageURI(Uri.parse(bean.iconUrl));
                    mTvDeviceName.setText(deviceInfo.deviceName);
                    mTvRoom.setText(deviceInfo.room);
                    mTvRoom.setVisibility(View.VISIBLE);
                    // The status text comes from connectState: true shows online, false shows
                    // offline.
                    String statusText = getString(deviceInfo.status.connectState ? R.string.online : R.string.device_is_offline);
                    mTvDeviceStatus.setText(statusText);
                    mTvDeviceStatus.setVisibility(View.VISIBLE);
                    mSwPanelIcon.setChecked(SwitchManager.getPanelIconVisible(mDeviceId, mPanelIndex));
                    mSwPanelName.setChecked(SwitchManager.getPanelNameVisible(mDeviceId, mPanelIndex));
                    mSwPanelRoom.setChecked(SwitchManager.getPanelRoomVisible(mDeviceId, mPanelIndex));
                    switchPanel(STATUS_BIND_DEVICE);
                }
                break;
            case STATUS_BIND_DEVICE_NOT_FOUND:
                mIcon.setVisibility(View.GONE);
                mTvDeviceName.setText(getString(R.string.txt_choose_device));
                mTvRoom.setVisibility(View.VISIBLE);
                mTvRoom.setText(null);
                mTvDeviceStatus.setText(null);
                switchPanel(STATUS_BIND_DEVICE_NOT_FOUND);
                break;
            default:
        }
    }

    @Override
    public void onClick(View v) {
        // Icon membership is checked first; each switch writes its new checked state straight to
        // SwitchManager, with no label save.
        if (mIconList.contains(v)) {
            choosePanelIcon(v);
        } else if (v == mTargetDevice) {
            showChooseControlDeviceDialog();
        } else if (v == mSwPanelIcon) {
            SwitchManager.setPanelIconVisible(mDeviceId, mPanelIndex, mSwPanelIcon.isChecked());
        } else if (v == mSwPanelName) {
            SwitchManager.setPanelNameVisible(mDeviceId, mPanelIndex, mSwPanelName.isChecked());
        } else if (v == mSwPanelRoom) {
            SwitchManager.setPanelRoomVisible(mDeviceId, mPanelIndex, mSwPanelRoom.isChecked());
        } else if (v == mTvUnfold) {
            // If the third icon row is visible, the tap hides it and the label offers to unfold;
            // otherwise the row is shown and the label offers to fold.
            boolean fold = mLayoutIconRow3.getVisibility() == View.VISIBLE;
            mLayoutIconRow3.setVisibility(fold ? View.GONE : View.VISIBLE);
            mTvUnfold.setText(getString(fold ? R.string.txt_unfold : R.string.txt_fold));
        }
    }

    /**
     * Guesses the keyboard state from the gap between the root view's height and the bottom of the
     * visible window frame. For example, height 2400 and bottom 2400 give a gap of 0, read as
     * hidden; bottom 1500 gives 900, read as shown. When the keyboard goes from shown to hidden,
     * the name field loses focus, and its focus listener saves the name.
     */
    public void addKeyBoardShowListener() {
        if (getActivity() == null || getActivity().getWindow() == null) {
            return;
        }
        final View decorView = getActivity().getWindow().getDecorView();
        mKeyboardListener = () -> {
            try {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int screenHeight = decorView.getRootView().getHeight();
                int heightDifference = screenHeight - (r.bottom);
                //heightDifference <200 means keyboard is hidden
                if (heightDifference < 200) {
                    // getAndSet both reads and clears the flag, so later layout passes with the
                    // keyboard still hidden return early and don't clear focus again.
                    boolean isVisibleBeforeKeyboardHide = mIsSoftInputVisible.getAndSet(false);
                    if (!isVisibleBeforeKeyboardHide) {
                        return;
                    }
                    mEditSwitchName.clearFocus();
                    // keyboard is hidden.
                } else {
                    mIsSoftInputVisible.getAndSet(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);
    }

}
