/*
 * Lets the user pick a heater room size from a list and saves it to the device. On creation it
 * reads the device id from the intent, shows the string-array choices in a single-choice list, and
 * asynchronously loads the device's current room size to preselect a row. Row clicks and the
 * device-info callback both write the adapter's checked position, which is the screen's only
 * selection state. Save shows a spinner, turns the checked row into a 1-based room size and calls
 * HeaterDeviceManager.setRoomSize. Success closes the screen and failure shows an error tip.
 */
package com.meizu.smarthome.activity.heater;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.HeaterDeviceManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.widget.MzRecyclerView;

@SuppressLint("NotifyDataSetChanged")
public class HeaterRoomSizeActivity extends BaseActivity {
    private static final String TAG = "SM_HeaterRoomSizeActivity";
    /**
     * Valid row indexes run 0..3, and the device value is index + 1, so room sizes 1..4. Index 1
     * is the fallback whenever no valid row is known.
     */
    private static final int ROOM_SIZE_INDEX_MIN = 0;
    private static final int ROOM_SIZE_INDEX_DEFAULT = 1;
    private static final int ROOM_SIZE_INDEX_MAX = 3;
    /**
     * Wraps async callbacks as one-shot actions that get this activity as their first argument.
     */
    private final LivedRef<HeaterRoomSizeActivity> mLiveRef = new LivedRef<>(this);
    private String mDeviceId;
    private Adapter mAdapter;
    private KProgressHUD mLoadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent the device id stays null and is passed to the managers as is.
        mDeviceId = getIntent() != null ? getIntent().getStringExtra("device_id") : null;
        setContentView(R.layout.activity_room_size);

        View root = findViewById(R.id.root);
        setActionBar(getString(R.string.room_size_setting));

        AppRecyclerView recyclerView = root.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setOverScrollEnable(false);
        // The adapter is kept in a field because the save handler reads its checked row and the
        // device-info callback sets it.
        recyclerView.setAdapter(mAdapter = new Adapter(getApplication()));
        recyclerView.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));

        root.findViewById(R.id.save_btn).setOnClickListener(v -> {
            showLoadingDialog();
            int checkedPos = mAdapter.getCheckedPos();
            // Converts the row to a room size, for example checked row 2 sends 3, and nothing
            // checked (-1) falls back to index 1 and sends 2.
            int newRoomSize = (checkedPos < ROOM_SIZE_INDEX_MIN ? ROOM_SIZE_INDEX_DEFAULT : checkedPos) + 1;
            HeaterDeviceManager.setRoomSize(TAG, mDeviceId, newRoomSize,
                    mLiveRef.createOneshotAction1((activity, retCode) -> {
                        dismissLoadingDialog();
                        // A retCode of 0 means the device accepted the value; anything else keeps
                        // the screen open with an error tip.
                        if (retCode != 0) {
                            activity.showErrorTip(retCode);
                        } else {
                            activity.finish();
                        }
                    }));
        });

        DeviceManager.getDeviceInfo(mDeviceId, deviceInfo -> {
            if (deviceInfo != null && deviceInfo.status instanceof HeaterDeviceStatus) {
                // The device reports a 1-based size, so subtract 1 to get the row.
                int checkedPos = ((HeaterDeviceStatus) deviceInfo.status).roomSize - 1;
                // Out-of-range values, for example roomSize 0 giving -1 or 5 giving 4, select the
                // default second row instead.
                if (checkedPos < ROOM_SIZE_INDEX_MIN || checkedPos > ROOM_SIZE_INDEX_MAX) {
                    checkedPos = ROOM_SIZE_INDEX_DEFAULT;
                }
                mAdapter.setCheckedPos(checkedPos);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes a spinner left open by a pending save before the activity goes away.
        dismissLoadingDialog();
        super.onDestroy();
    }

    private void onItemClick(int position) {
        mAdapter.setCheckedPos(position);
    }

    private void showLoadingDialog() {
        // Any earlier spinner is closed first, so repeated save taps leave only one HUD and one
        // reference.
        dismissLoadingDialog();
        mLoadingDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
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

    public static Intent makeIntent(Context context, String deviceId) {
        return new Intent(context, HeaterRoomSizeActivity.class).putExtra("device_id", deviceId);
    }

    public static class Adapter extends MzRecyclerView.Adapter<Holder> {
        private final String[] items;
        private LayoutInflater mLayoutInflater;
        /**
         * -1 means no row is checked yet; the save handler maps it to the default index.
         */
        private int mCheckedPos = -1;

        Adapter(Application application) {
            items = application.getResources().getStringArray(R.array.room_size_choices);
        }

        public int getCheckedPos() {
            return mCheckedPos;
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        void setCheckedPos(int newCheckedPos) {
            // Negative positions and repeats of the current row are ignored, so -1 can never be
            // set back once a row is chosen.
            if (mCheckedPos != newCheckedPos && newCheckedPos >= 0) {
                mCheckedPos = newCheckedPos;
                // Rebinds every row so the old row loses its mark and the new one gains it.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.textView.setText(items[position]);
            holder.textView.setSelected(mCheckedPos == position);
            // INVISIBLE rather than GONE keeps each row's layout the same whether checked or not.
            holder.checked.setVisibility(mCheckedPos == position ? View.VISIBLE : View.INVISIBLE);
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The inflater is created once from the first parent's context and reused for later
            // rows.
            if (mLayoutInflater == null) {
                mLayoutInflater = LayoutInflater.from(parent.getContext());
            }
            View view = mLayoutInflater.inflate(R.layout.item_room_size, parent, false);
            return new Holder(view);
        }
    }

    /**
     * Holds the row's label and check-mark views so binding doesn't search the layout again.
     */
    public static class Holder extends RecyclerView.ViewHolder {

        public TextView textView;
        public ImageView checked;

        public Holder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_name);
            checked = itemView.findViewById(R.id.checked);
        }
    }
}
