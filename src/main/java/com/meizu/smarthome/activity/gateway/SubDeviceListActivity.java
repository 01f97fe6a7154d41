/*
 * Lists the sub-devices attached to one gateway device, grouped under room titles, and opens a
 * device's control screen when its row is tapped. The gateway id comes from the launching Intent.
 * loadAndShow fetches the gateway, takes its sub-device, bridge and fabric lists from a
 * GatewayDeviceStatus, and passes them to filterSubDevices. That method loads all devices, keeps
 * those whose iotDeviceId is in the sub-device list, sorts them by name, and builds a flat list of
 * title and device items for SubDeviceAdapter. The list is rebuilt on every onRestart, and
 * mLiveRef, which wraps each load callback, is cleared in onDestroy.
 */
package com.meizu.smarthome.activity.gateway;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.DeviceControlActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.view.AppLinearLayoutManager;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

public class SubDeviceListActivity extends BaseActivity {

    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Wraps the DeviceManager and RoomManager callbacks and is cleared in onDestroy.
     */
    private final LivedRef<SubDeviceListActivity> mLiveRef = new LivedRef<>(this);
    private String mDeviceId;
    private TextView mTvEmpty;
    private AppRecyclerView mRecyclerView;
    private SubDeviceAdapter mAdapter;

    /**
     * A null or empty sub-device list shows the empty text and clears the list without loading.
     * Rooms load first, then devices, in nested callbacks.
     */
    private void filterSubDevices(List<String> subDeviceIds, List<Integer> bridgeIds, boolean hasFabric) {
        if (subDeviceIds == null || subDeviceIds.isEmpty()) {
            mTvEmpty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.INVISIBLE);
            mAdapter.setData(new ArrayList<>());
            return;
        }
        final List<DeviceInfo> deviceInfos = new ArrayList<>();
        final List<String> roomNames = new ArrayList<>();
        // deviceInfos and roomNames are created fresh on each call, so every reload starts from
        // empty lists.
        RoomManager.getAllRooms(mLiveRef.createOneshotAction1((self1, rooms) -> {
            roomNames.addAll(rooms.stream().map(RoomBean::getName).collect(Collectors.toList()));
            DeviceManager.getAllDevices(mLiveRef.createOneshotAction1((self, data) -> {
                // Devices are matched by iotDeviceId against the gateway's sub-device ids, not by
                // deviceId.
                for (DeviceInfo device : data) {
                    String iotDeviceId = device.iotDeviceId;
                    if (subDeviceIds.contains(iotDeviceId)) {
                        deviceInfos.add(device);
                    }
                }

                // Keeps rooms in the order RoomManager returns them, each one once, and only if at
                // least one matched device is in it. For rooms [Kitchen, Hall, Study] with devices
                // in Hall and Kitchen, this gives [Kitchen, Hall]. A matched device whose room is
                // not among these names gets no row.
                List<String> existsRoomNames = new ArrayList<>();
                roomNames.forEach(roomName -> deviceInfos.forEach(deviceInfo -> {
                    String room = deviceInfo.room;
                    if (Objects.equals(room, roomName) && !existsRoomNames.contains(roomName)) {
                        existsRoomNames.add(roomName);
                    }
                }));

                // Sorting once before grouping keeps name order within each room section.
                List<DeviceInfo> sortedDeviceInfos = sort(deviceInfos);
                List<Item> items = new ArrayList<>();
                existsRoomNames.forEach(roomName -> {
                    items.add(new TitleItem(roomName));
                    sortedDeviceInfos.forEach(deviceInfo -> {
                        String room = deviceInfo.room;
                        if (Objects.equals(room, roomName)) {
                            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                            // A device with no status uses -1 as its mesh address.
                            long meshAddress = deviceInfo.status == null ? -1 : deviceInfo.status.meshAddress;
                            // A device is marked Matter only when its mesh address, cast to int,
                            // is in the bridge id list and the gateway has at least one fabric.
                            boolean isMatter = bridgeIds.contains((int) meshAddress) && hasFabric;
                            items.add(new DeviceItem(deviceInfo, config, isMatter));
                        }
                    });
                });
                // Items can still be empty when no device matches a sub-device id or no matched
                // device sits in a listed room; in that case the empty text shows.
                boolean isEmpty = items.isEmpty();
                mTvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
                mRecyclerView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
                mAdapter.setData(items);
            }));
        }));
    }

    private void initData() {
        // A null Intent is replaced by an empty one, so a missing device id leads to finish() and
        // no load.
        final Intent intent = getIntent() == null ? new Intent() : getIntent();
        mDeviceId = intent.getStringExtra(KEY_DEVICE_ID);
        if (TextUtils.isEmpty(mDeviceId)) {
            finish();
            return;
        }
        loadAndShow();
    }

    private void initView() {
        mTvEmpty = findViewById(R.id.tv_empty);
        mRecyclerView = findViewById(R.id.rv_sub_device_list);
        mAdapter = new SubDeviceAdapter();
        mRecyclerView.setLayoutManager(new AppLinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    private void jumpToDeviceControlActivity(String deviceId, DeviceModel deviceModel) {
        final Intent intent = DeviceControlActivity.makeIntent(this, deviceId, deviceModel);
        ActivityJumpUtils.startActivitySafely(this, intent);
    }

    private void loadAndShow() {
        DeviceManager.getDeviceInfo(
                mDeviceId,
                mLiveRef.createOneshotAction1((self, deviceInfo) -> {
                    // Any status other than a GatewayDeviceStatus leaves the current list as it
                    // is.
                    if (deviceInfo == null || !(deviceInfo.status instanceof GatewayDeviceStatus)) {
                        return;
                    }
                    GatewayDeviceStatus status = (GatewayDeviceStatus) deviceInfo.status;
                    // hasFabric is true when the gateway's fabric list has any entry.
                    filterSubDevices(status.subDeviceList, status.bridgeDeviceList, !status.fabricList.isEmpty());
                })
        );
    }

    public static Intent makeIntent(Context context, String deviceId) {
        return new Intent(context, SubDeviceListActivity.class).putExtra(KEY_DEVICE_ID, deviceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_device_list);
        setActionBar(getString(R.string.txt_sub_device));
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        mLiveRef.clear();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads whenever the screen comes back from being stopped, so the list reflects changes
        // made elsewhere.
        loadAndShow();
    }

    /**
     * Splits devices into four buckets by the first character of the name, testing Chinese, then
     * letter, then digit. It returns letters, Chinese, digits and symbols in that order. The
     * letter, digit and symbol buckets use String's case-sensitive natural order, so "Zed" comes
     * before "apple"; the Chinese bucket uses a Collator for Locale.CHINESE. For names "b", "#1",
     * "2x", "A" the result is A, b, 2x, #1.
     */
    public List<DeviceInfo> sort(List<DeviceInfo> sourceList) {
        List<DeviceInfo> letterList = new ArrayList<>();
        List<DeviceInfo> chineseList = new ArrayList<>();
        List<DeviceInfo> numberList = new ArrayList<>();
        List<DeviceInfo> symbolList = new ArrayList<>();

        sourceList.forEach(device -> {
            String name = device.deviceName;
            if (StringUtil.startWithChinese(name)) {
                chineseList.add(device);
            } else if (StringUtil.startWithLetter(name)) {
                letterList.add(device);
            } else if (StringUtil.startWithNumeric(name)) {
                numberList.add(device);
            } else {
                symbolList.add(device);
            }
        });
        List<DeviceInfo> sortedLetter = letterList.stream().sorted(Comparator.comparing(deviceInfo -> deviceInfo.deviceName)).collect(Collectors.toList());
        List<DeviceInfo> sortedChinese = chineseList.stream().sorted((deviceInfo1, deviceInfo2) -> Collator.getInstance(Locale.CHINESE).compare(deviceInfo1.deviceName, deviceInfo2.deviceName)).collect(Collectors.toList());
        List<DeviceInfo> sortedNumber = numberList.stream().sorted(Comparator.comparing(deviceInfo -> deviceInfo.deviceName)).collect(Collectors.toList());
        List<DeviceInfo> sortedSymbol = symbolList.stream().sorted(Comparator.comparing(deviceInfo -> deviceInfo.deviceName)).collect(Collectors.toList());

        List<DeviceInfo> sortResult = new ArrayList<>();
        sortResult.addAll(sortedLetter);
        sortResult.addAll(sortedChinese);
        sortResult.addAll(sortedNumber);
        sortResult.addAll(sortedSymbol);
        return sortResult;
    }

    private static class TitleItem extends Item {
        final String title;

        TitleItem(String title) {
            this.title = title;
        }
    }

    private static class DeviceItem extends Item {
        final DeviceInfo info;
        final DeviceConfigBean config;
        /**
         * Holds the Matter flag computed in filterSubDevices; the adapter uses it to show or hide
         * the Matter icon.
         */
        final boolean selected;

        DeviceItem(DeviceInfo info, DeviceConfigBean config, boolean selected) {
            this.info = info;
            this.config = config;
            this.selected = selected;
        }
    }

    private abstract static class Item {

    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
        }
    }

    private static class DeviceViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final RemoteUriImageView iconView;
        private final View matterView;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_device_name);
            iconView = itemView.findViewById(R.id.icon);
            matterView = itemView.findViewById(R.id.iv_matter);
        }
    }

    /**
     * Maps TitleItem rows to view type 2 and every other item to type 1; onCreateViewHolder
     * inflates the title or device layout to match.
     */
    private class SubDeviceAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Item> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof TitleItem ? 2 : 1;
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(List<Item> data) {
            // Replaces the list reference instead of copying it, then redraws every row.
            this.items = data;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Item item = items.get(position);
            // Both the holder type and the item type are checked, so a mismatched pair binds
            // nothing.
            if (holder instanceof TitleViewHolder && item instanceof TitleItem) {
                TitleViewHolder viewHolder = (TitleViewHolder) holder;
                String title = ((TitleItem) item).title;
                viewHolder.titleView.setText(title);
                // Clears any click listener so that tapping a title row does nothing.
                viewHolder.itemView.setOnClickListener(null);
            } else if (holder instanceof DeviceViewHolder && item instanceof DeviceItem) {
                DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
                DeviceItem deviceItem = ((DeviceItem) item);
                DeviceInfo info = deviceItem.info;
                DeviceConfigBean config = deviceItem.config;
                viewHolder.nameView.setText(info.deviceName);
                viewHolder.matterView.setVisibility(deviceItem.selected ? View.VISIBLE : View.INVISIBLE);
                // Falls back to the default device icon when there is no config or its icon URL is
                // empty.
                if (config == null || TextUtils.isEmpty(config.iconUrl)) {
                    viewHolder.iconView.setImageResource(R.drawable.icon_device);
                } else {
                    viewHolder.iconView.setImageURI(Uri.parse(config.iconUrl));
                }
                viewHolder.itemView.setOnClickListener(v -> onDeviceClick(info, v));
            }
        }

        private void onDeviceClick(DeviceInfo info, View v) {
            // Opens the control screen for the tapped device by its deviceId and model, launched
            // through startActivitySafely.
            jumpToDeviceControlActivity(info.deviceId, info.deviceModel);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sub_device_title, parent, false);
                return new TitleViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sub_device, parent, false);
                return new DeviceViewHolder(view);
            }

        }
    }
}
