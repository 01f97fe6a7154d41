/*
 * Lets the user pick one target room for a batch of devices, then moves them and returns to the
 * main screen. onCreate reads the intent extras and fetches the origin room, then loadAndShowAll
 * fetches the user's rooms and suggested names, and initViews builds a three-per-line grid of room
 * tiles with the origin room highlighted. Tapping a tile updates the shared selection
 * (mSelectRoomName, mSelectRoomId). The done button acts on that selection: it moves the devices
 * to an existing room, or creates a room from a name and moves them there. The add tile opens a
 * dialog whose successful result reloads the grid.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.dialog.EditRoomNameDialog;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.util.LivedRef;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("LogNotTimber")
public class BatchConfigDeviceActivity extends BaseActivity {
    private static final String TAG = "SM_BatchConfig";
    private static final String KEY_DEVICE_IDS = "device_ids";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_REMOTE_TYPE = "remote_type";
    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_REMOTE_ID = "remote_id";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_IOT_NAME = "iot_name";
    private static final String KEY_MUNUAL_SCAN = "munual_scan";
    private static final String KEY_QUICK_LINK_WIFI = "quick_link_wifi";
    private static final String KEY_MESH_GROUP = "is_mesh_group";
    /**
     * Must match the three text views (text_0..text_2) read from each inflated line; a larger
     * value would index past the textViews array inside the fill loops.
     */
    private static final int ROOM_PER_LINE = 3;


    /**
     * Callbacks built through this ref hand the activity back as self; it is cleared in onDestroy
     * before dialogs are dismissed.
     */
    private final LivedRef<BatchConfigDeviceActivity> mLivedRef = new LivedRef<>(this);
    private LayoutInflater mLayoutInflater;

    /**
     * Stays 0 when the room_id extra is absent.
     */
    private long mOriginRoomId;
    private List<String> mDeviceIds;
    private String mDeviceId;

    /**
     * Guards initContentView, so the layout is set only once even though initViews runs again
     * after a room is added.
     */
    private boolean mSetContentView;

    private String mSelectRoomName;
    /**
     * 0 means no existing room is chosen; combined with a non-empty mSelectRoomName it means a
     * suggested name that the done button will create as a new room.
     */
    private long mSelectRoomId;


    /**
     * Kept so onDestroy can dismiss it and showNewRoomDialog can refuse to open a second copy.
     */
    private Dialog mNewRoomDialog;
    private String mFromSource;
    private boolean mMunualScan;
    private Boolean mQuickLinkWifi;


    /**
     * @param deviceIds 要操作的设备id
     * @param originRoom 设备原来的房间id

     */
    public static Intent makeIntent(Context context, List<String> deviceIds, long originRoom,  String from_source, boolean munual_scan, Boolean cb) {
        // deviceIds is cast to ArrayList, so a caller passing another List type gets a
        // ClassCastException here; cb goes in as a Serializable extra (null allowed) and onCreate
        // reads it back with getSerializableExtra.
        return new Intent(context, BatchConfigDeviceActivity.class)
                .putStringArrayListExtra(KEY_DEVICE_IDS, (ArrayList<String>) deviceIds)
                .putExtra(KEY_ROOM_ID, originRoom)
                .putExtra(KEY_FROM_SOURCE, from_source)
                .putExtra(KEY_MUNUAL_SCAN, munual_scan)
                .putExtra(KEY_QUICK_LINK_WIFI, cb);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarVisible(false);

        Intent intent = getIntent();
        // An empty Intent makes every read below fall back to its default: room 0, null lists and
        // strings, false.
        if (intent == null) {
            intent = new Intent();
        }
        mOriginRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mDeviceIds = intent.getStringArrayListExtra(KEY_DEVICE_IDS);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        mMunualScan = intent.getBooleanExtra(KEY_MUNUAL_SCAN, false);
        mQuickLinkWifi = (Boolean)intent.getSerializableExtra(KEY_QUICK_LINK_WIFI);


        //获取房间信息
        RoomManager.getRoomInfo(mOriginRoomId, mLivedRef.createOneshotAction1((self, bean) -> {
            // First load; the fetched origin room is passed on so it can be highlighted and
            // preselected.
            self.loadAndShowAll(self, bean, true);
        }));
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        mLivedRef.clear();
        dismissDialogs();
    }

    private void dismissDialogs() {
        // The field is cleared before dismissing, so nothing reaches the dialog through it
        // afterwards.
        Dialog dialog = mNewRoomDialog;
        mNewRoomDialog = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Second stage of loading, also reused after a room is created with the new room as roomBean.
     * The fetched lists and that room go to initViews.
     */
    private void loadAndShowAll(BatchConfigDeviceActivity self, RoomBean roomBean, boolean firstInitView) {
        // 取我的房间和推荐房间
        RoomManager.getMyRoomsAndSuggestRooms(3, mLivedRef.createOneshotAction2((self2, myRooms, suggestRooms) -> {
            self2.initViews(myRooms, suggestRooms, roomBean, firstInitView);
        }));
    }


    private void initViews(List<RoomBean> myRooms, List<String> suggestRooms, RoomBean originRoom, boolean firstInitView) {
        // Runs first because initDoneButton and initRooms look up views in this layout.
        initContentView();

        initDoneButton();
        initRooms(myRooms, suggestRooms, originRoom);

        Log.i(TAG, "initViews done. time=" + SystemClock.elapsedRealtime());
    }

    private void initContentView() {
        if (mSetContentView) {
            return;
        }

        mSetContentView = true;

        mLayoutInflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_batch_config_device);
    }

    private void initDoneButton() {
        View root = findViewById(R.id.root);
        View button = root.findViewById(R.id.done_btn);
        // The name and id are read when the button is clicked, so they reflect the latest tile
        // selection.
        button.setOnClickListener(v -> {
            final String roomName = mSelectRoomName;
            final String deviceId = mDeviceId;


            // The id is checked before the name. A chosen existing room always takes the move
            // path, while a suggested name (id 0, name set) takes the create path.
            if (mSelectRoomId != 0) {
                // 移动设备到已存在房间
                Log.i(TAG, "Move device to exist room id: " + mSelectRoomId + ", from room id: " + mOriginRoomId);
                // The result is only logged; the activity navigates away below without waiting for
                // it.
                RoomManager.moveDevicesRoomToRoom(TAG, mDeviceIds, mOriginRoomId, mSelectRoomId,
                        mLivedRef.createOneshotAction1((self, result) -> {
                            Log.i(TAG, "setDeviceRoom result: " + result + ", roomName=" + roomName + ", deviceId=" + deviceId);
                        }));
            } else if (roomName != null && !roomName.isEmpty()) {
                // 创建房间并移动设备过去
                Log.i(TAG, "Move device to new create room: " + roomName);
                // Unlike the move branch, this callback is a plain lambda, not one built through
                // mLivedRef.
                RoomManager.batchSetDeviceToCreateRoom(TAG, mDeviceIds, roomName,
                        result -> {
                            Log.i(TAG, "setDeviceRoom result: " + result + ", roomName=" + roomName + ", deviceId=" + deviceId);
                        });
            } else {
                // 啥都没干
                Log.i(TAG, "Select room name is null: " + roomName);
            }

            // Runs whichever branch was taken, even when nothing was selected. With
            // FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task has the activities
            // above it cleared, and this screen then finishes.
            try {
                //跳到主页
                final int INDEX_PLATFORM = 0;
                Intent i = MainActivity.makeIntent(this, INDEX_PLATFORM);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

        });
    }

    private void initRooms(List<RoomBean> myRooms, List<String> suggestRooms,
                           RoomBean originRoom) {

        // A null suggestion list becomes empty, so the size checks below need no null handling.
        if (suggestRooms != null) {
            suggestRooms = new ArrayList<>(suggestRooms);
        } else {
            // 初始化为空列表
            suggestRooms = new ArrayList<>();
        }

        List<RoomBean> realMyRooms = new ArrayList<>();
        // myRooms must be non-null. Only rooms whose def is 0 are shown and passed to the new-room
        // dialog.
        for (RoomBean roomBean : myRooms) {
            if (roomBean.def == 0) {
                realMyRooms.add(roomBean);
            }
        }

        Log.i(TAG, "initRooms: myRooms=" + RoomManager.stringOfRoomList(myRooms)
                + ", selectRoom=" + originRoom
                + ", suggestRooms=" + suggestRooms
        );

        final int PER_LINE = ROOM_PER_LINE; // 一行可放几个


        View root = findViewById(R.id.root);

        ViewGroup myRoomContainer = root.findViewById(R.id.my_room_container);
        ViewGroup suggestRoomContainer = root.findViewById(R.id.suggest_room_container);


        View suggestTip = root.findViewById(R.id.suggest_tip);
        TextView myRoomLabel = root.findViewById(R.id.my_room_label);


        // The label switches text depending on whether any suggestions exist.
        myRoomLabel.setText(suggestRooms.size() > 0 ? R.string.my_room : R.string.choose_room);



        final List<TextView> allTextViews = new ArrayList<>();
        final List<TextView> myRoomTextViews = new ArrayList<>();
        // 我的房间, 新建按钮放在最后
        {
            // One extra cell is the add-room tile. For example, 4 rooms give n=5 and
            // lineCount=(5+2)/3=2; cells 0-3 hold rooms, cell 4 is the add tile and cell 5 is
            // hidden. With no rooms there is one line holding just the add tile.
            int n = realMyRooms.size() + 1;
            final int lineCount = (n + PER_LINE - 1) / PER_LINE;
            // Clearing first makes a reload rebuild the grid rather than append to it.
            myRoomContainer.removeAllViews();

            for (int i = 0; i < lineCount; i++) {
                ViewGroup line = (ViewGroup) mLayoutInflater.inflate(R.layout.line_room_name, myRoomContainer, false);
                myRoomContainer.addView(line);

                TextView[] textViews = new TextView[]{
                        line.findViewById(R.id.text_0),
                        line.findViewById(R.id.text_1),
                        line.findViewById(R.id.text_2)
                };

                for (int j = 0; j < PER_LINE; j++) {
                    TextView textView = textViews[j];
                    final int k = i * PER_LINE + j;
                    if (k < realMyRooms.size()) {
                        final RoomBean roomBean = realMyRooms.get(k);

                        textView.setTag(roomBean);
                        textView.setText(roomBean.name);

                        allTextViews.add(textView);
                        // Only these views are searched when highlighting the origin room, so a
                        // suggested name is never auto-selected.
                        myRoomTextViews.add(textView);
                    } else if (k == realMyRooms.size()) {
                        // 这里的是新建房间按钮
                        textView.setForegroundGravity(Gravity.CENTER);
                        textView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_add_room_2, null));

                        // The add tile is left out of allTextViews, so the selection loop below
                        // never replaces this listener.
                        textView.setOnClickListener(v -> {
                            showNewRoomDialog(realMyRooms);
                        });
                    } else {
                        textView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        // 推荐房间
        {
            int n = suggestRooms.size();
            // With no suggestions, lineCount is 0 and both the container and tip become INVISIBLE,
            // which keeps their layout space.
            final int lineCount = (n + PER_LINE - 1) / PER_LINE;

            suggestRoomContainer.removeAllViews();

            suggestRoomContainer.setVisibility(lineCount > 0 ? View.VISIBLE : View.INVISIBLE);
            suggestTip.setVisibility(lineCount > 0 ? View.VISIBLE : View.INVISIBLE);

            for (int i = 0; i < lineCount; i++) {
                ViewGroup line = (ViewGroup) mLayoutInflater.inflate(R.layout.line_room_name, suggestRoomContainer, false);

                suggestRoomContainer.addView(line);

                TextView[] textViews = new TextView[]{
                        line.findViewById(R.id.text_0),
                        line.findViewById(R.id.text_1),
                        line.findViewById(R.id.text_2)
                };


                for (int j = 0; j < PER_LINE; j++) {
                    TextView textView = textViews[j];
                    final int k = i * PER_LINE + j;
                    if (k < suggestRooms.size()) {
                        String roomName = suggestRooms.get(k);

                        // A String tag marks a suggested name; a click turns it into a selection
                        // with id 0.
                        textView.setTag(roomName);
                        textView.setText(roomName);

                        allTextViews.add(textView);
                    } else {
                        textView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }


        // 将之前绑定的房间高亮
        TextView originRoomTextView = null;
        String originRoomName = null;
        // The search runs from the last tile, so when names repeat the later tile wins. A missing
        // or empty origin name leaves nothing highlighted.
        if (originRoom != null && originRoom.name != null && originRoom.name.length() > 0) {

            for (int i = myRoomTextViews.size() - 1; i >= 0; --i) {
                TextView textView = myRoomTextViews.get(i);

                CharSequence textObj = textView.getText();
                String text = textObj != null ? textObj.toString() : null;
                if (originRoom.name.equals(text)) {
                    originRoomTextView = textView;
                    originRoomName = originRoom.name;
                    break;
                }
            }

            // The selection fields are preset only when a tile matched; otherwise they keep their
            // earlier values.
            if (originRoomName != null) {
                mSelectRoomName = originRoom.name;
                mSelectRoomId = originRoom.roomId;
            }
        }

        TextView finalOriginRoomTextView = originRoomTextView;
        for (TextView textView : allTextViews) {
            // Sets the initial highlight; at most one tile, the matched origin, starts selected.
            textView.setSelected(textView == finalOriginRoomTextView);
            textView.setOnClickListener(v -> {
                // Tapping the selected tile clears both selection fields, so the done button then
                // does nothing with the devices.
                if (v.isSelected()) {

                    v.setSelected(false);
                    mSelectRoomName = null;
                    mSelectRoomId = 0;
                } else {
                    // Only the clicked view ends up selected. The fields are filled from the
                    // clicked view's tag: RoomBean gives name and id, String gives name with id 0,
                    // anything else clears both.
                    for (TextView roomView : allTextViews) {
                        roomView.setSelected(roomView == textView);

                        Object tag = textView.getTag();
                        if (tag instanceof RoomBean) {
                            RoomBean roomBean = (RoomBean) tag;
                            mSelectRoomName = roomBean.name;
                            mSelectRoomId = roomBean.roomId;
                        } else if (tag instanceof String) {
                            mSelectRoomName = (String) tag;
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

    private void onAddRoomResult(RoomBean bean, int result) {
        // Success is result 0 with a non-null room. The grid then reloads with the new room as
        // origin, which highlights and preselects it when its name appears among the shown rooms.
        // Any other outcome shows an error tip for the code.
        if (result == 0 && bean != null) {
            // 添加成功, 重新读取数据并显示
            loadAndShowAll(this, bean, false);
        } else {
            Log.w(TAG, "add room failed: " + result);
            showErrorTip(result);
        }
    }


    /**
     * 显示创建房间的对话框
     */
    private void showNewRoomDialog(List<RoomBean> existRooms) {
        // Keeps a second dialog from stacking on one that is already open.
        if (mNewRoomDialog != null && mNewRoomDialog.isShowing()) {
            Log.w(TAG, "showNewRoomDialog already showing");
            return;
        }

        // 不允许的房间名称
        List<String> forbidNames = new ArrayList<>();
        // Names of the shown rooms (def 0 only) are passed as forbidden names for the new room.
        for (RoomBean bean : existRooms) {
            forbidNames.add(bean.name);
        }

        mNewRoomDialog = EditRoomNameDialog.show(this, new EditRoomNameDialog.Param()
                        .setBlackNames(forbidNames)
                , (ok, roomName) -> {
                    Log.i(TAG, "Dialog result: " + ok + ", name=" + roomName);
                    if (ok) {
                        // 创建房间
                        Log.i(TAG, "Create new room: " + roomName);

                        // The outcome goes to onAddRoomResult on the activity handed back through
                        // mLivedRef.
                        RoomManager.addRoom(TAG, roomName, mLivedRef.createOneshotAction2((self, result, bean) -> {
                            Log.i(TAG, "addRoom result: " + result + ", name=" + roomName + ", room=" + bean);
                            self.onAddRoomResult(bean, result);
                        }));
                    }
                }
        );

    }
}
