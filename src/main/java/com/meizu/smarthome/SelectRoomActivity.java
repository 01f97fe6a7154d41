/*
 * Lets the user pick the room to move devices into and returns the choice as an activity result.
 * makeIntent packs the origin room name, origin room id and device ids; onCreate reads them,
 * builds a two-column grid, loads the rooms (default excluded) from RoomManager and preselects the
 * origin room. Tapping a room selects it, and the confirm button is enabled only when the
 * selection differs from the origin. The footer opens a dialog for a new room whose name may not
 * repeat an existing one; a created room is added to the end and selected. Confirm returns
 * RESULT_OK with target and origin data; any other exit returns RESULT_CANCELED with origin data
 * only, and mResultSet makes sure a result is set just once.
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
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.adapter.SelectRoomAdapter;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.dialog.EditRoomNameDialog;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.widget.MzItemDecoration;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("LogNotTimber")
public class SelectRoomActivity extends BaseActivity {
    /**
     * These extra keys are used both in the request intent and in the result intent.
     */
    public static final String KEY_FROM_ROOM_NAME = "from_room_name";
    public static final String KEY_FROM_ROOM_ID = "from_room_id";
    public static final String KEY_DEVICE_IDS = "device_ids";
    public static final String KEY_TO_ROOM_NAME = "to_room_name";
    public static final String KEY_TO_ROOM_ID = "to_room_id";
    private static final String TAG = "SM_SelectRoomActivity";
    
    /**
     * Builds callbacks for RoomManager that receive this activity as their first argument; it is
     * cleared in onDestroy.
     */
    private final LivedRef<SelectRoomActivity> mLivedRef = new LivedRef<>(this);
    private SelectRoomAdapter mAdapter;
    private AppRecyclerView mRecyclerView;
    private Dialog mNewRoomDialog;
    /**
     * Own copy of the rooms in the adapter; used for the name blacklist and to append a newly
     * created room.
     */
    private List<RoomBean> mMyRooms = new ArrayList<>();
    private String mOriginRoom;
    private long mOriginRoomId;
    /**
     * Set once a result is chosen, so that finish does not overwrite a RESULT_OK with
     * RESULT_CANCELED.
     */
    private boolean mResultSet;
    private String[] mDeviceIds;
    private View mConfirmBtn;  // 完成按钮
    private int mOldSelectedPos;
    
    public static Intent makeIntent(Context context, String originRoom, long originRoomId, List<String> deviceIds) {
        // A null list becomes an empty array, so KEY_DEVICE_IDS is always present in the intent.
        int size = deviceIds != null ? deviceIds.size() : 0;
        String[] array = new String[size];
        if (deviceIds != null) {
            deviceIds.toArray(array);
        }
        return new Intent(context, SelectRoomActivity.class)
            .putExtra(KEY_FROM_ROOM_NAME, originRoom)
            .putExtra(KEY_FROM_ROOM_ID, originRoomId)
            .putExtra(KEY_DEVICE_IDS, array);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_room);
        
        final String title = getString(R.string.move_device_to_room);
        setActionBar(title);
        
        Intent intent = getIntent();
        if (intent == null) {
            // With an empty intent the extras read as null and 0.
            intent = new Intent();
        }
        mOriginRoom = intent.getStringExtra(KEY_FROM_ROOM_NAME);
        mDeviceIds = intent.getStringArrayExtra(KEY_DEVICE_IDS);
        // 0 means no id; setupSelected then falls back to matching by room name.
        mOriginRoomId = intent.getLongExtra(KEY_FROM_ROOM_ID, 0);

        View decorView = findViewById(R.id.root);
        mConfirmBtn = decorView.findViewById(R.id.confirm_btn);
        // Disabled at first; onItemSelected or onNewRoomCreated enables it once the selection
        // differs from the origin room.
        mConfirmBtn.setEnabled(false);
        mConfirmBtn.setOnClickListener((view)->{
            RoomBean selectedRoom = mAdapter.getSelectedRoom();
            // With no room selected, mResultSet stays false, and finish then sets RESULT_CANCELED
            // instead.
            if (selectedRoom != null) {
                mResultSet = true;
                setResult(RESULT_OK, new Intent()
                    .putExtra(KEY_TO_ROOM_NAME, selectedRoom.name)
                    .putExtra(KEY_TO_ROOM_ID, selectedRoom.roomId)
                    .putExtra(KEY_FROM_ROOM_NAME, mOriginRoom)
                    .putExtra(KEY_FROM_ROOM_ID, mOriginRoomId)
                    .putExtra(KEY_DEVICE_IDS, mDeviceIds));
            }
            finish();
        });
        AppRecyclerView recycleView = decorView.findViewById(R.id.recycleView);
        recycleView.setLayoutManager(new GridLayoutManager(this, 2));
        final RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recycleView.setItemAnimator(itemAnimator);
        recycleView.setHasFixedSize(true);
        recycleView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        MzItemDecoration itemDecoration = new MzItemDecoration(this, new ColorDrawable(Color.TRANSPARENT));
        itemDecoration.setDividerHeight(0);
        recycleView.addItemDecoration(itemDecoration);
        // Clicks, including the footer click, go to onItemSelected with the adapter position.
        recycleView.setOnItemClickListener((RecyclerView parent, View view, int position, long id) -> {
            onItemSelected(position);
        });
        mRecyclerView = recycleView;
        recycleView.setAdapter(mAdapter = new SelectRoomAdapter(this));
        
        loadAndShow();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
    
    @Override
    public void finish() {
        // Covers back, home and any other exit: unless confirm already set a result, the caller
        // gets RESULT_CANCELED with the origin data, so it can still tell which devices were
        // involved.
        if (!mResultSet) {
            mResultSet = true;
            setResult(RESULT_CANCELED, new Intent()
                .putExtra(KEY_FROM_ROOM_NAME, mOriginRoom)
                .putExtra(KEY_FROM_ROOM_ID, mOriginRoomId)
                .putExtra(KEY_DEVICE_IDS, mDeviceIds));
        }
        super.finish();
    }
    
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        mLivedRef.clear();
        if (mNewRoomDialog != null) {
            mNewRoomDialog.dismiss();
            mNewRoomDialog = null;
        }
    }
    
    private void loadAndShow() {
        // Once the rooms arrive, setupViews stores them and then preselects, in that order,
        // because setupSelected searches mMyRooms.
        RoomManager.getAllRoomExcludeDefault(mLivedRef.createOneshotAction1((activity, myRooms) -> {
            activity.setupViews(myRooms);
        }));
    }
    
    private void setupViews(List<RoomBean> myRooms) {
        setData(myRooms);
        setupSelected();
    }
    
    /**
     * 点击列表项目
     */
    private void onItemSelected(int position) {
        // The footer is the new-room entry. The default room's name is fetched and added to the
        // blacklist, because mMyRooms does not include the default room.
        if (mAdapter.isFooter(position)) {
            Log.i(TAG, "onClick footer");
            // 点击 `New Room` 按钮
            RoomManager.getDefRoomInfo(mLivedRef.createOneshotAction1((activity, defRoomInfo) -> {
                List<String> myRooms = stringListOfMyRooms(mMyRooms);
                if (defRoomInfo != null) {
                    myRooms.add(defRoomInfo.name);
                }
                activity.showNewRoomDialog(myRooms);
            }));
        } else {
            // Tapping the room already selected does nothing. Confirm is enabled when no room is
            // returned or the selected room's id differs from the origin's.
            if (!mAdapter.isSelected(position)) {
                Log.i(TAG, "onClick item: " + position);
                mAdapter.setSelected(position);
                RoomBean selected = mAdapter.getSelectedRoom();
                mConfirmBtn.setEnabled(selected == null || selected.roomId != mOriginRoomId);
            } else {
                Log.i(TAG, position + " is already selected!");
            }
        }
    }
    
    /**
     * 创建一个新的房间
     */
    private void showNewRoomDialog(List<String> myRooms) {
        // Only one dialog at a time; the field is reset in the dialog's callback.
        if (mNewRoomDialog != null) {
            Log.i(TAG, "showNewRoomDialog already shown. myRooms=" + myRooms);
            return;
        }
        Log.i(TAG, "showNewRoomDialog. myRooms=" + myRooms);
        EditRoomNameDialog.Param param = new EditRoomNameDialog.Param()
            .setBlackNames(myRooms)
            .setPositiveBtnString(getString(R.string.new_room));
        mNewRoomDialog = EditRoomNameDialog.show(this, param, (isConfirm, roomName) -> {
            // Cleared first so the footer can open a new dialog later, whether this one was
            // confirmed or not.
            mNewRoomDialog = null;
            // A room is created only on confirm with a non-null name; RoomManager reports an errno
            // and the new room.
            if (isConfirm && roomName != null) {
                RoomManager.addRoom(TAG, roomName, 
                                    mLivedRef.createOneshotAction2((activity, errno, room) -> {
                                        activity.onNewRoomCreated(errno, room);
                                    }));
            }
        });
    }
    
    /**
     * On success the room is appended, and its index is the old size: with three rooms the new one
     * is at index 3. A failure shows an error tip and leaves the list as it was.
     */
    private void onNewRoomCreated(int errno, RoomBean room) {
        if (errno == 0 && room != null) {
            List<RoomBean> list = new ArrayList<>(mMyRooms);
            int selected = list.size(); // add at tail
            list.add(room);
            setData(list);
            mAdapter.setSelected(selected);
            mConfirmBtn.setEnabled(room.roomId != mOriginRoomId);
        } else {
            // error
            Log.i(TAG, "onNewRoomCreated error");
            showErrorTip(errno);
        }
    }
    
    private void setData(List<RoomBean> myRooms) {
        // Keeps a copy so later appends in onNewRoomCreated work on a new list; the adapter gets
        // the list that was passed in.
        mMyRooms = myRooms != null ? new ArrayList<>(myRooms) : new ArrayList<>();
        mAdapter.setData(myRooms);
    }
    
    /**
     * Preselects the origin room, by id when the id is nonzero and otherwise by name. If there is
     * no match, or no origin, -1 is passed to the adapter. The confirm button stays disabled
     * because the preselected room is the origin itself.
     */
    private void setupSelected() {   
        List<RoomBean> myRooms = mMyRooms;
        int index = -1;
        if (mOriginRoomId != 0) {
            // room ID
            for(int i = 0; i<myRooms.size(); i++){
                if(myRooms.get(i).roomId == mOriginRoomId){
                    index = i;
                    break;
                }
            }
            mAdapter.setSelected(index);
        } else if (mOriginRoom != null && mOriginRoom.length() > 0){
            // room name
            List<String> names = stringListOfMyRooms(myRooms);
            index = ArrayUtil.indexOf(names, mOriginRoom);
            mAdapter.setSelected(index);
        } else {
            mAdapter.setSelected(index);
        }
    } 
    
    /**
     * Returns names in list order; null or empty input gives an empty mutable list, so the footer
     * path can still add the default name.
     */
    private static List<String> stringListOfMyRooms(List<RoomBean> myRooms) {
        ArrayList<String> names = new ArrayList<>();
        if (myRooms != null && myRooms.size() > 0) {
            for(RoomBean i : myRooms){
                names.add(i.name);
            }
        }
        return names;
    }
}
