/*
 * Lets the user rename a device and put it in an existing, suggested or newly created room, then
 * opens either the IR remote screen or the device control screen. onCreate reads the launch extras
 * and asks RoomManager for the origin room. Its callback, loadAndShowAll, then loads the user's
 * rooms and suggested names, and initViews builds the layout, the name field, the done button and
 * the room grid. The grid click handlers and the done button share mSelectRoomId and
 * mSelectRoomName: a nonzero id means move to that room, while a zero id with a name means create
 * a room by that name. Creating a room through the dialog reloads everything with the new room
 * preselected.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.DeviceControlActivity;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.activity.IrRemoteControlActivity;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.dialog.EditRoomNameDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fields are filled from intent extras in onCreate, but no layout exists until the room lookups
 * call back into initViews, so view-related fields stay null until then.
 */
@SuppressLint("LogNotTimber")
public class ConfigDeviceActivity extends BaseActivity {

    private static final String TAG = "SM_ConfigDeviceActivity";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_MUNUAL_SCAN = "munual_scan";
    private static final String KEY_QUICK_LINK_WIFI = "quick_link_wifi";
    private static final String KEY_DEVICE_MODEL = "device_model";
    private static final String KEY_MESH_GROUP = "is_mesh_group";
    private static final String KEY_REMOTE_TYPE = "remote_type";
    private static final String KEY_REMOTE_ID = "remote_id";
    /**
     * Grid column count; it must match the three cells text_0, text_1 and text_2 in
     * line_room_name, because both grid loops index a three-element array with j < ROOM_PER_LINE.
     */
    private static final int ROOM_PER_LINE = 3;

    /**
     * The room lookup, rename and add-room callbacks are built through this and handed the
     * activity as their first argument instead of capturing it; it is cleared in onDestroy.
     */
    private final LivedRef<ConfigDeviceActivity> mLivedRef = new LivedRef<>(this);

    private LayoutInflater mLayoutInflater;
    private String mOriginDeviceName;
    /**
     * Defaults to 0 when the extra is missing, the same value mSelectRoomId uses for no existing
     * room.
     */
    private long mOriginRoomId;
    private String mDeviceId;
    private String mFromSource;
    private boolean mMunualScan;
    /**
     * Boxed so a missing or null extra stays null; it is read back with getSerializableExtra.
     */
    private Boolean mQuickLinkWifi;
    private DeviceModel mDeviceModel;
    private boolean mIsMeshGroup;
    /**
     * -1 when the short makeIntent overload is used.
     */
    private int mRemoteType;
    /**
     * A non-empty value routes the done button to the IR remote screen instead of device control.
     */
    private String mRemoteId;
    /**
     * Guards initContentView, because initViews runs again after a room is added and the layout
     * must not be set twice.
     */
    private boolean mSetContentView;

    // for select room
    private EditText mDeviceNameEdit;
    /**
     * 0 means no existing room is chosen; paired with a non-empty mSelectRoomName it means a
     * suggested name that the done button will create as a room.
     */
    private long mSelectRoomId;
    private String mSelectRoomName;
    private Dialog mNewRoomDialog;

    /**
     * Delegates with remoteType -1 and a null remoteId, so the done button of the launched screen
     * goes to device control.
     */
    public static Intent makeIntent(Context context, String deviceId, String deviceName, long originRoomId,
        String fromSource, boolean munualScan, Boolean quickLinkWifi, DeviceModel deviceModel, boolean isMeshGroup) {

        return makeIntent(context, deviceId, deviceName,
                originRoomId, fromSource, munualScan, quickLinkWifi, deviceModel, isMeshGroup,
                -1, null);
    }

    /**
     * A boxed Boolean argument resolves to the Serializable putExtra overload, so a null
     * quickLinkWifi survives and matches the getSerializableExtra read in onCreate.
     */
    public static Intent makeIntent(Context context, String deviceId, String deviceName, long originRoomId,
        String fromSource, boolean munualScan, Boolean quickLinkWifi, DeviceModel deviceModel, boolean isMeshGroup,
        int remoteType, @Nullable String remoteId) {
        Intent intent = new Intent(context, ConfigDeviceActivity.class);
        intent.putExtra(KEY_DEVICE_ID, deviceId)
                .putExtra(KEY_DEVICE_NAME, deviceName)
                .putExtra(KEY_ROOM_ID, originRoomId)
                .putExtra(KEY_FROM_SOURCE, fromSource)
                .putExtra(KEY_MUNUAL_SCAN, munualScan)
                .putExtra(KEY_QUICK_LINK_WIFI, quickLinkWifi)
                .putExtra(KEY_DEVICE_MODEL, deviceModel)
                .putExtra(KEY_MESH_GROUP, isMeshGroup)
                .putExtra(KEY_REMOTE_TYPE, remoteType)
                .putExtra(KEY_REMOTE_ID, remoteId);

        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarVisible(false);

        // A fallback empty Intent lets every read below return its default instead of failing on
        // null.
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        mOriginDeviceName = intent.getStringExtra(KEY_DEVICE_NAME);
        mOriginRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mDeviceId = intent.getStringExtra(KEY_DEVICE_ID);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        mMunualScan = intent.getBooleanExtra(KEY_MUNUAL_SCAN, false);
        mQuickLinkWifi = (Boolean) intent.getSerializableExtra(KEY_QUICK_LINK_WIFI);
        mDeviceModel = (DeviceModel) intent.getSerializableExtra(KEY_DEVICE_MODEL);
        mIsMeshGroup = intent.getBooleanExtra(KEY_MESH_GROUP, false);
        mRemoteType = intent.getIntExtra(KEY_REMOTE_TYPE, -1);
        mRemoteId = intent.getStringExtra(KEY_REMOTE_ID);

        // load origin room info
        // load all rooms and suggestions for ui
        RoomManager.getRoomInfo(mOriginRoomId,
                mLivedRef.createOneshotAction1((a, r) -> a.loadAndShowAll(a, r, true /* fillOriginName */)));
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The ref is cleared before dialogs are dismissed, so pending callbacks built through it
        // are cut off for this activity.
        mLivedRef.clear();
        dismissDialogs();
    }

    private void dismissDialogs() {
        // The field is nulled before dismissing, so a later showNewRoomDialog does not see a stale
        // dialog.
        Dialog d = mNewRoomDialog;
        mNewRoomDialog = null;
        if (d != null) {
            d.dismiss();
        }
    }

    private void initContentView() {
        if (mSetContentView) {
            return;
        }
        mSetContentView = true;
        // The inflater is set here because initRooms needs it, and initRooms only runs after this
        // in initViews.
        mLayoutInflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_config_device);
    }

    /**
     * On a reload after adding a room, fillOriginName is false, so whatever the user already typed
     * is kept.
     */
    private void initEditArea(boolean fillOriginName) {
        View root = findViewById(R.id.root);
        TextView tvDeviceInfo = root.findViewById(R.id.tv_device_info);
        TextView tvDeviceName = root.findViewById(R.id.tv_device_name);

        EditText deviceNameEdit = root.findViewById(R.id.edit_device_name);
        ImageView deleteDeviceNameIcon = root.findViewById(R.id.delete_text_icon);
        Button doneButton = root.findViewById(R.id.done_btn);

        mDeviceNameEdit = deviceNameEdit;

        // Mesh groups reuse the layout with light-group wording in the two labels.
        if (mIsMeshGroup) {
            tvDeviceInfo.setText(getString(R.string.txt_light_group_info));
            tvDeviceName.setText(getString(R.string.txt_light_group_name));
        }

        // Delete text
        deleteDeviceNameIcon.setOnClickListener(v -> {
            deviceNameEdit.setText(null);
            deviceNameEdit.requestFocus();
        });

        // Name text
        deviceNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Done is enabled only when the trimmed name is non-empty, while the delete icon
                // follows the raw length: for "  " done is disabled but the icon stays enabled at
                // full alpha.
                String newDeviceName = s != null ? s.toString() : null;
                boolean enableDone = true;

                if (newDeviceName == null || newDeviceName.trim().length() <= 0) {
                    enableDone = false;
                }

                boolean deleteTextEnable = newDeviceName != null && newDeviceName.length() > 0;
                deleteDeviceNameIcon.setEnabled(deleteTextEnable);
                deleteDeviceNameIcon.setAlpha(deleteTextEnable ? 1f : 0.5f);

                doneButton.setEnabled(enableDone);
            }
        });

        // Filling the field fires afterTextChanged above, which sets the initial done and
        // delete-icon state.
        if (fillOriginName) {
            deviceNameEdit.setText(mOriginDeviceName);
        }
        deviceNameEdit.requestFocus();
    }

    /**
     * On click: apply the room choice, rename if needed, then navigate. Navigation does not wait
     * for the room or rename results.
     */
    private void initDoneButton() {
        // Done button
        findViewById(R.id.root).findViewById(R.id.done_btn)
                .setOnClickListener(v -> {
                    // Read at click time, so the latest text counts, not the text at setup.
                    String newDeviceName = mDeviceNameEdit != null && mDeviceNameEdit.getText() != null
                            ? mDeviceNameEdit.getText().toString() : null;

                    final String selectRoomName = mSelectRoomName;
                    final String deviceId = mDeviceId;
                    // Three cases: a nonzero id moves to an existing room, a non-empty name with
                    // id 0 creates a room, and otherwise only a log line is written.
                    if (mSelectRoomId != 0) {
                        Log.i(TAG, "Move device to exist room id: " + mSelectRoomId + ", from room id: "
                                + mOriginRoomId);
                        // This callback only logs; it is not wrapped by mLivedRef.
                        RoomManager.setDeviceRoom(TAG, mDeviceId, mOriginRoomId, mSelectRoomId,
                                (r, roomBean) -> {
                                    Log.i(TAG, "setDeviceRoom result: " + r + ", deviceName="
                                            + newDeviceName
                                            + ", roomName=" + selectRoomName + ", deviceId=" + deviceId);
                                });
                    } else if (selectRoomName != null && !selectRoomName.isEmpty()) {
                        Log.i(TAG, "Move device to new create room: " + selectRoomName);
                        RoomManager.setDeviceToCreateRoom(TAG, mDeviceId, mOriginRoomId,
                                selectRoomName, (r, roomBean) -> {
                                    Log.i(TAG, "setDeviceRoom result: " + r + ", deviceName="
                                            + newDeviceName + ", roomName=" + selectRoomName
                                            + ", deviceId=" + deviceId);
                                });
                    } else {
                        Log.i(TAG, "Select room name is null: " + selectRoomName);
                    }

                    // Rename only when the text differs from the launch name; Objects.equals also
                    // covers a null origin name.
                    if (!Objects.equals(mOriginDeviceName, newDeviceName)) {
                        DeviceManager.setDeviceName(TAG, mDeviceId, newDeviceName, mLivedRef.createOneshotAction1((a, r) -> {
                            Log.i(TAG, "setDeviceName result: " + r + ", deviceName=" + newDeviceName
                                    + ", deviceId=" + deviceId);
                        }));
                    } else {
                        Log.i(TAG, "Select device name doesn't change");
                    }

                    try {
                        // IR path: show the success toast, fetch device info, split its
                        // iotDeviceId into the real remote id and the gateway device id, and open
                        // the IR control screen. finish runs inside the callback, so this screen
                        // stays until the info arrives.
                        if (!TextUtils.isEmpty(mRemoteId)) {
                            ToastUtils.showCompleteTip2(getApplicationContext(),
                                    getString(R.string.add_success));
                            // jump ir remote
                            DeviceManager.getDeviceInfo(deviceId, info -> {
                                String remoteId =
                                        IrRemoteManager.parseRealRemoteId(info.iotDeviceId);
                                String gatewayDeviceId =
                                        IrRemoteManager.parseGatewayDeviceId(info.iotDeviceId);
                                startActivity(IrRemoteControlActivity.makeIntent(
                                        this,
                                        true,
                                        mRemoteType,
                                        mRemoteId,
                                        mDeviceId,
                                        remoteId,
                                        gatewayDeviceId
                                ));
                                finish();
                            });
                        } else {
                            // jump device control
                            Intent intent = DeviceControlActivity.makeIntent(this, mDeviceId,
                                    mDeviceModel);
                            // CLEAR_TOP drops the screens above an existing device control
                            // activity in the task instead of stacking another copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                            finish();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                });
    }

    /**
     * Builds the grid of the user's rooms with a trailing add cell, then a grid of suggested
     * names, and preselects the origin room. All selectable cells share one click handler that
     * keeps at most one selected.
     */
    private void initRooms(List<RoomBean> roomList, List<String> suggestRooms, RoomBean originRoom) {
        List<String> suggestRoomsCopy = suggestRooms != null ? new ArrayList<>(suggestRooms) : new ArrayList<>();
        List<RoomBean> myRooms = new ArrayList<>();
        for (RoomBean bean : roomList) {
            // Only rooms with def == 0 go in the grid, though the log below prints the full list.
            if (bean.def == 0) {
                myRooms.add(bean);
            }
        }
        Log.i(TAG, "initRooms: myRooms=" + RoomManager.stringOfRoomList(roomList)
                + ", selectRoom=" + originRoom + ", suggestRooms=" + suggestRoomsCopy);

        View root = findViewById(R.id.root);
        ViewGroup roomContainer = root.findViewById(R.id.my_room_container);
        ViewGroup suggestRoomContainer = root.findViewById(R.id.suggest_room_container);
        View suggestTip = root.findViewById(R.id.suggest_tip);
        TextView myRoomLabel = root.findViewById(R.id.my_room_label);
        // The label wording depends on whether any suggestions will be shown under it.
        myRoomLabel.setText(suggestRoomsCopy.size() > 0 ? R.string.my_room : R.string.choose_room);

        // room
        ArrayList<TextView> allTextViews = new ArrayList<>();
        ArrayList<TextView> myRoomTextViews = new ArrayList<>();

        int roomSize = myRooms.size();
        // one extra slot for the add room button
        int lineCount = (roomSize + ROOM_PER_LINE) / ROOM_PER_LINE;
        // Cleared so rebuilding after a room is added does not duplicate lines.
        roomContainer.removeAllViews();
        for (int i = 0; i < lineCount; i++) {
            ViewGroup lineRoom = (ViewGroup) mLayoutInflater.inflate(R.layout.line_room_name, roomContainer, false);
            roomContainer.addView(lineRoom);
            TextView[] textViews = new TextView[]{
                    lineRoom.findViewById(R.id.text_0),
                    lineRoom.findViewById(R.id.text_1),
                    lineRoom.findViewById(R.id.text_2)
            };
            for (int j = 0; j < ROOM_PER_LINE; j++) {
                TextView textView = textViews[j];
                int index = i * ROOM_PER_LINE + j;

                if (index < roomSize) {
                    RoomBean roomBean = myRooms.get(index);
                    // The RoomBean tag is what the click handler reads to select an existing room
                    // by id.
                    textView.setTag(roomBean);
                    textView.setText(roomBean.name);
                    allTextViews.add(textView);
                    myRoomTextViews.add(textView);
                } else if (index == roomSize) {
                    textView.setForegroundGravity(Gravity.CENTER);
                    textView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_add_room_2, null));
                    textView.setOnClickListener(v -> {
                        showNewRoomDialog(myRooms);
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the unused cells' space, so filled cells
                    // keep their column width.
                    textView.setVisibility(View.INVISIBLE);
                }
            }
        }

        // suggest rooms
        int suggestRoomSize = suggestRoomsCopy.size();
        // Ceiling division: 4 names give 2 lines, and 0 names give 0 lines, which hides the
        // container and the tip.
        int suggestLineCount = (suggestRoomSize + ROOM_PER_LINE - 1) / ROOM_PER_LINE;
        suggestRoomContainer.removeAllViews();
        suggestRoomContainer.setVisibility(suggestLineCount > 0 ? View.VISIBLE : View.INVISIBLE);
        suggestTip.setVisibility(suggestLineCount > 0 ? View.VISIBLE : View.INVISIBLE);
        for (int i = 0; i < suggestLineCount; i++) {
            ViewGroup lineRoom = (ViewGroup) mLayoutInflater.inflate(R.layout.line_room_name, suggestRoomContainer, false);
            suggestRoomContainer.addView(lineRoom);
            TextView[] textViews = new TextView[]{
                    lineRoom.findViewById(R.id.text_0),
                    lineRoom.findViewById(R.id.text_1),
                    lineRoom.findViewById(R.id.text_2)
            };
            for (int j = 0; j < ROOM_PER_LINE; j++) {
                TextView textView = textViews[j];
                int index = i * ROOM_PER_LINE + j;

                if (index < suggestRoomSize) {
                    String roomName = suggestRoomsCopy.get(index);
                    // A String tag marks a name that has no room yet; selecting it sets the id to
                    // 0.
                    textView.setTag(roomName);
                    textView.setText(roomName);
                    allTextViews.add(textView);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }
            }
        }

        TextView selectedTextView = null;
        // The origin room is matched by name, only among the user's rooms, scanning from the end,
        // so with duplicate names the last cell wins. If nothing matches, the selection fields
        // keep their previous values.
        if (originRoom != null && originRoom.name != null && originRoom.name.length() > 0) {
            for (int i = myRoomTextViews.size() - 1; i >= 0; i--) {
                TextView textView = myRoomTextViews.get(i);
                CharSequence textViewText = textView.getText();
                String text = textViewText != null ? textViewText.toString() : null;
                if (originRoom.name.equals(text)) {
                    selectedTextView = textView;
                    break;
                }
            }
            if (selectedTextView != null) {
                mSelectRoomName = originRoom.name;
                // The id is taken from originRoom, not from the matched cell's tag.
                mSelectRoomId = originRoom.roomId;
            }
        }
        for (TextView tv : allTextViews) {
            tv.setSelected(tv == selectedTextView);
            tv.setOnClickListener(v -> {
                // clicking the selected room again clears the selection
                if (v.isSelected()) {
                    v.setSelected(false);
                    mSelectRoomName = null;
                    mSelectRoomId = 0;
                } else {
                    // The clicked cell's tag decides the choice: a RoomBean sets its name and id,
                    // a String sets the name with id 0, and anything else clears both.
                    for (TextView roomView : allTextViews) {
                        roomView.setSelected(roomView == tv);
                        Object viewTag = tv.getTag();
                        if (viewTag instanceof RoomBean) {
                            RoomBean roomBean = (RoomBean) viewTag;
                            mSelectRoomName = roomBean.name;
                            mSelectRoomId = roomBean.roomId;
                        } else if (viewTag instanceof String) {
                            mSelectRoomName = (String) viewTag;
                            mSelectRoomId = 0;
                        } else {
                            mSelectRoomName = null;
                            mSelectRoomId = 0;
                        }
                    }
                }
            });
        }
    }

    /**
     * Passes 3 to the rooms-and-suggestions request and builds the UI on the activity handed to
     * the wrapped callback.
     */
    private void loadAndShowAll(ConfigDeviceActivity a, RoomBean originRoom, boolean fillOriginName) {
        RoomManager.getMyRoomsAndSuggestRooms(3,
                mLivedRef.createOneshotAction2((a1, myRooms, suggestRooms) -> {
                    a1.initViews(myRooms, suggestRooms, originRoom, fillOriginName);
                }));
    }

    /**
     * initContentView must run first, because the other steps look up views in that layout and
     * initRooms needs mLayoutInflater; the elapsed milliseconds are logged.
     */
    private void initViews(List<RoomBean> myRooms, List<String> suggestRooms,
                           RoomBean selectRoom, boolean fillOriginName) {
        long startTime = SystemClock.elapsedRealtime();
        initContentView();

        initEditArea(fillOriginName);
        initDoneButton();

        initRooms(myRooms, suggestRooms, selectRoom);
        Log.i(TAG, "initViews done. time=" + (SystemClock.elapsedRealtime() - startTime));
    }

    private void showNewRoomDialog(List<RoomBean> myRooms) {
        // Prevents stacking a second dialog while one is showing.
        if (mNewRoomDialog != null && mNewRoomDialog.isShowing()) {
            Log.w(TAG, "showNewRoomDialog already showing");
            return;
        }

        // Existing room names are passed to the dialog as its black-name list.
        ArrayList<String> blackNames = new ArrayList<>();
        for (RoomBean roomBean : myRooms) {
            blackNames.add(roomBean.name);
        }
        mNewRoomDialog = EditRoomNameDialog.show(this, new EditRoomNameDialog.Param().setBlackNames(blackNames), (r, s) -> {
            Log.i(TAG, "Dialog result: " + r + ", name=" + s);
            // Only a positive dialog result creates a room; the added room and result code go to
            // onAddRoomResult.
            if (r) {
                Log.i(TAG, "Create new room: " + s);
                RoomManager.addRoom(TAG, s, mLivedRef.createOneshotAction2((a, result, room) -> {
                    Log.i(TAG, "addRoom result: " + result + ", name=" + s + ", room=" + room);
                    a.onAddRoomResult(room, result);
                }));
            }
        });
    }

    private void onAddRoomResult(RoomBean room, int result) {
        // Result 0 with a room reloads all lists with the new room preselected and the typed name
        // kept; any other outcome shows the error tip for that code.
        if (result == 0 && room != null) {
            loadAndShowAll(this, room, false /* fillOriginName */);
        } else {
            Log.w(TAG, "add room failed: " + result);
            showErrorTip(result);
        }
    }
}
