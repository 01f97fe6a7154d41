/*
 * Drives the control card for a smart switch panel with one, two or three keys. onCreateView
 * inflates the layout and wires the keys. onDeviceInfoLoaded sizes the key row and works out
 * whether the switch is online: for a switch with no bound gateway, online means a Bluetooth GATT
 * link, reached through the permission flow and connectDevice; otherwise it comes from the server
 * connect state. onDeviceStatusLoaded builds one PanelStatus per key from rooms, linked devices
 * and their fetched statuses, and updatePanelUIByStatus draws them. The flags mOnline,
 * mGattConnected and mNetworkAvailable are shared by every draw and tap handler, and a tap flips
 * the local state once the send call reports 0.
 */
package com.meizu.smarthome.component.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.activity.smartswitch.SmSwitchDetailActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.SwitchPanelInfo;
import com.meizu.smarthome.bean.event.BluetoothStateChangeEvent;
import com.meizu.smarthome.bean.status.SwitchDeviceStatus;
import com.meizu.smarthome.component.base.BaseControlContainer;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.manager.SmartSwitchManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.SwitchButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class SwitchControlContainer extends BaseControlContainer {

    private static final String TAG = "SM_SwitchControlContainer";
    /**
     * Set once the views exist; onDeviceInfoLoaded and updateUIByNetworkChange return early until
     * then, so they never touch null view fields.
     */
    private boolean mInitView;
    /**
     * True when the device has no bound gateway, so keys and settings only work over a direct
     * Bluetooth GATT link.
     */
    private boolean mNeedConnect;
    private boolean mGattConnected;
    /**
     * Latches true after the first connected event and is never cleared here; onResume uses it to
     * retry only a link that once succeeded.
     */
    private boolean mHasConnected;
    private TextView mTvDeviceName;
    private TextView mTvStatus;
    private TextView mTvNetwork;
    private ViewGroup mBgLayout;
    private SwitchButton mK1;
    private SwitchButton mK2;
    private TextView mTvSettingTip;
    private SwitchButton mK3;
    private boolean mOnline;
    private boolean mNetworkAvailable;
    /**
     * Pending 20 second timeout for the Bluetooth link, cancelled by the first
     * bluetooth_state_change event or by onDestroy.
     */
    private Subscription mGattTimeoutSub;
    /**
     * Guards connectDevice so the bus observers and the connection attempt are set up at most once
     * per container; nothing here resets it.
     */
    private boolean mStartConnect;
    private final Context mAppContext = SmartHomeApp.getApp();
    /**
     * Panel list trimmed or padded to the switch count in onDeviceStatusLoaded and handed to the
     * detail screen; it stays empty until a status has loaded.
     */
    private ArrayList<SwitchPanelInfo> mPanelInfoList = new ArrayList<>();
    /**
     * Keyed by key index 0 to 2; rebuilt from rooms in onDeviceStatusLoaded, then filled with
     * linked-device data by parsePanelStatus.
     */
    private final SparseArray<PanelStatus> mPanelStatusArray = new SparseArray<>();
    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH = 10001;

    /**
     * Per-key view model. Mode 0 is drawn as a plain key with its own name, icon and room; other
     * modes take these from a linked device once hasDevice is set. An addr of 0 means no linked
     * address.
     */
    static class PanelStatus {
        int index = -1;
        int mode;
        boolean hasDevice;
        String keyName = "";
        long addr;
        int iconIndex;
        String roomName;
        String room;
        String deviceName;
        boolean switchOn;
        boolean connectState;
        String iotName;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // With attachToRoot set to true, inflate returns the parent itself, so initView looks up
        // the key views from the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device_control_switch, parent, true);
        initView(view);
        mInitView = true;
        return view;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        super.onDestroy(owner);
        // Drops the Bluetooth link and the manager state, then cancels the timeout so its callback
        // cannot write to the status view after destruction.
        SmartSwitchManager.disconnect(getActivity());
        SmartSwitchManager.clear();
        if (mGattTimeoutSub != null) {
            mGattTimeoutSub.unsubscribe();
            mGattTimeoutSub = null;
        }
    }

    private void initView(View view) {
        mTvDeviceName = view.findViewById(R.id.tv_device_name);
        mTvStatus = view.findViewById(R.id.tv_status);
        mTvNetwork = view.findViewById(R.id.tv_network);
        mBgLayout = view.findViewById(R.id.ly_switch_bg);
        mK1 = view.findViewById(R.id.sw_k1);
        mK2 = view.findViewById(R.id.sw_k2);
        mK3 = view.findViewById(R.id.sw_k3);
        mTvSettingTip = view.findViewById(R.id.tv_setting_tip);

        // Key positions 0, 1 and 2 are the same indexes used as keys in mPanelStatusArray and as
        // panel indexes for the detail screen.
        mK1.setButtonOnClickListener(v -> setSwitchStatus(0));
        mK2.setButtonOnClickListener(v -> setSwitchStatus(1));
        mK3.setButtonOnClickListener(v -> setSwitchStatus(2));

        mK1.setButtonOnLongClickListener(v -> {
            jumpToSwitchSetting(0);
            return true;
        });

        mK2.setButtonOnLongClickListener(v -> {
            jumpToSwitchSetting(1);
            return true;
        });

        mK3.setButtonOnLongClickListener(v -> {
            jumpToSwitchSetting(2);
            return true;
        });

        // Keys stay INVISIBLE, keeping their space, until onDeviceInfoLoaded knows how many to
        // show.
        mK1.setVisibility(View.INVISIBLE);
        mK2.setVisibility(View.INVISIBLE);
        mK3.setVisibility(View.INVISIBLE);
    }

    private void jumpToSwitchSetting(int index) {
        // A Bluetooth-only switch without a GATT link shows the offline toast. A switch that is
        // merely offline is ignored without any message.
        if (mNeedConnect && !mGattConnected) {
            Toast.makeText(getActivity(), mAppContext.getString(R.string.txt_bluetooth_offline), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mOnline) {
            return;
        }
        // Opening the settings screen turns the setting tip off for this device;
        // setPanelDetailVisible then hides it on the next resume.
        SmartSwitchManager.setSettingTipVisible(mDeviceId, false);
        ActivityJumpUtils.startActivitySafely(getActivity(), SmSwitchDetailActivity.makeIntent(getActivity(), index, mPanelInfoList, mDeviceId));
    }

    @Override
    @SuppressLint("UseCompatLoadingForDrawables")
    protected void onDeviceInfoLoaded(Context context) {
        if (!mInitView) {
            return;
        }
        if (mDeviceInfo == null || mDeviceInfo.status == null || context == null) {
            return;
        }
        // Each shown key gets init with the total count, so its look can depend on the layout. Any
        // count other than 1, 2 or 3, such as 0, hides every key.
        final int switchCount = SmartSwitchManager.getSwitchCount(mDeviceInfo);
        switch (switchCount) {
            case 1:
                mK1.init(1, "k1");
                mK1.setVisibility(View.VISIBLE);
                mK2.setVisibility(View.GONE);
                mK3.setVisibility(View.GONE);
                break;
            case 2:
                mK1.init(2, "k1");
                mK2.init(2, "k2");
                mK1.setVisibility(View.VISIBLE);
                mK2.setVisibility(View.VISIBLE);
                mK3.setVisibility(View.GONE);
                break;
            case 3:
                mK1.init(3, "k1");
                mK2.init(3, "k2");
                mK3.init(3, "k3");
                mK1.setVisibility(View.VISIBLE);
                mK2.setVisibility(View.VISIBLE);
                mK3.setVisibility(View.VISIBLE);
                break;
            default:
                mK1.setVisibility(View.GONE);
                mK2.setVisibility(View.GONE);
                mK3.setVisibility(View.GONE);
                break;
        }

        // Network state is read and applied first, so the keys are enabled or disabled before the
        // status text is chosen.
        mNetworkAvailable = NetWorkUtil.isNetworkAvailable(context.getApplicationContext());
        updateUIByNetworkChange();
        final DeviceStatus deviceStatus = mDeviceInfo.status;
        mNeedConnect = !deviceStatus.hasBindGateway;
        // The reset flag is read from mDeviceStatus, while the gateway and connect flags come from
        // mDeviceInfo.status.
        final boolean status = mDeviceStatus.deviceReset;
        final String statusText;
        if (mNeedConnect) {
            // Bluetooth path: a switch that is not reset and has no link yet gets the connecting
            // text. For example, reset false with isGattConnected false gives mOnline false.
            mOnline = !status && SmartSwitchManager.isGattConnected();
            statusText = status ? context.getString(R.string.device_is_reset) :
                    context.getString(mOnline ? R.string.txt_bluetooth_connected : R.string.txt_bluetooth_connecting);
        } else {
            mOnline = !status && deviceStatus.connectState;
            statusText = status ? context.getString(R.string.device_is_reset) :
                    context.getString(mOnline ? R.string.online : R.string.device_is_offline);
        }
        mBgLayout.setActivated(mOnline);
        mTvStatus.setText(statusText);
        mTvDeviceName.setText(mDeviceInfo.deviceName);

        // Only a Bluetooth switch that is not reset starts a connection. If Bluetooth is off, the
        // tip dialog is shown and no permission is requested, so connectDevice is not reached from
        // here.
        if (mNeedConnect && !status) {
            if (!checkBluetoothOpen()) {
                showBluetoothTipDialog();
                return;
            }
            requestPermission();
        }
    }

    @Override
    protected void requestPermissionSuccess() {
        // Permission granted is the step that starts the Bluetooth connection for the loaded
        // device.
        connectDevice(mDeviceInfo);
    }

    private void connectDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.status == null) {
            return;
        }
        // A second call, for example after another info load, returns here without registering the
        // bus observers twice.
        if (mStartConnect) {
            return;
        }
        mStartConnect = true;
        // Publishes a disconnected state before observing, so listeners of this event start from
        // not connected.
        LiveEventBus.get("bluetooth_state_change").post(new BluetoothStateChangeEvent(false));
        LiveEventBus.get("bluetooth_state_change", BluetoothStateChangeEvent.class)
                .observe((LifecycleOwner) getActivity(), event -> {
                    // Each event updates both mOnline and mGattConnected, so a disconnect also
                    // blocks taps through the mOnline check. Any event, connected or not, cancels
                    // the pending timeout.
                    mOnline = mGattConnected = event.isConnected;
                    mTvStatus.setText(mGattConnected ? R.string.txt_bluetooth_connected : R.string.txt_bluetooth_disconnected);
                    if (mGattConnected) {
                        mHasConnected = true;
                    }
                    if (mGattTimeoutSub != null) {
                        mGattTimeoutSub.unsubscribe();
                        mGattTimeoutSub = null;
                    }
                });
        // A retry notice only changes the status text; the connection flags wait for the next
        // state event.
        LiveEventBus.get("bluetooth_retry_connect").observe((LifecycleOwner) getActivity(),
                o -> mTvStatus.setText(R.string.txt_bluetooth_retry_connect));

        // The mesh network sequence is fetched first and its value is not used here. Its arrival,
        // with a live activity, is what starts the Bluetooth connect.
        DeviceManager.iotGetMeshNetworkSeq(mLivedRef.createOneshotAction1(
                (activity, integer) -> {
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    SmartSwitchManager.connectDevice(getActivity(), deviceInfo.status.mac, deviceInfo.status.meshAddress,
                            bean -> {
                                // After connecting, the device info is fetched again and its
                                // status is sent through onDeviceStatusLoaded, so the panels are
                                // rebuilt from data read after the link came up.
                                requestDisallowRefreshFromNet();
                                DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((activity2, info) -> {
                                    if (info != null && info.status != null) {
                                        mDeviceStatus = info.status;
                                        onDeviceStatusLoaded(getActivity());
                                    }
                                }));
                            });
                }
        ));
        // Runs on the main thread after 20 seconds. If no connected event has come by then, the
        // link is dropped and offline is shown. A connected event that comes later still sets the
        // flags back to connected.
        mGattTimeoutSub = Observable
                .timer(20, TimeUnit.SECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(aLong -> {
                    if (!mGattConnected) {
                        SmartSwitchManager.disconnect(getActivity());
                        mTvStatus.setText(R.string.txt_bluetooth_offline);
                    }
                });
    }

    @Override
    protected void onDeviceStatusLoaded(Context context) {
        if (context == null) {
            return;
        }
        // A null status clears the status text and leaves the panels as they were.
        if (mDeviceStatus == null) {
            mTvStatus.setText(null);
            return;
        }
        if (mDeviceStatus instanceof SwitchDeviceStatus) {
            // The list is resized in place inside the status object to exactly the switch count.
            // For example, a count of 2 with 3 entries drops the last entry, and a count of 3 with
            // 1 entry adds two empty ones.
            final ArrayList<SwitchPanelInfo> panelInfo = (ArrayList<SwitchPanelInfo>) ((SwitchDeviceStatus) mDeviceStatus).panelInfo;
            int switchCount = SmartSwitchManager.getSwitchCount(mDeviceInfo);
            while (panelInfo.size() > switchCount) {
                panelInfo.remove(panelInfo.size() - 1);
            }
            while (panelInfo.size() < switchCount) {
                panelInfo.add(new SwitchPanelInfo());
            }
            mPanelInfoList = panelInfo;
            RoomManager.getAllRooms(mLivedRef.createOneshotAction1((activity, rooms) -> {
                // The array is rebuilt only once the rooms arrive. A panel index still at -1 takes
                // its list position.
                mPanelStatusArray.clear();
                for (int i = 0; i < panelInfo.size(); i++) {
                    SwitchPanelInfo info = panelInfo.get(i);
                    if (info.getIndex() == -1) {
                        info.setIndex(i);
                    }
                    final PanelStatus panelStatus = new PanelStatus();
                    panelStatus.index = i;
                    panelStatus.mode = info.getMode();
                    panelStatus.iconIndex = info.getIconIndex();
                    panelStatus.keyName = info.getKeyName();
                    // Only mode 0 keys take their on state from the relay flag. Other modes start
                    // off and get switchOn from their linked device in parsePanelStatus.
                    panelStatus.switchOn = info.getMode() == 0 && info.isRelay();
                    // The room name is the first room whose id matches the panel room id, and
                    // stays null when none matches.
                    rooms.stream().filter(roomBean -> roomBean.roomId == info.getRoomId()).findFirst().ifPresent(roomBean -> panelStatus.roomName = roomBean.name);
                    mPanelStatusArray.append(i, panelStatus);
                }
                DeviceManager.getAllDevices(mLivedRef.createOneshotAction1((activity1, deviceList) -> {
                    // With no devices nothing further is fetched; the panel statuses keep only the
                    // room-based values.
                    if (deviceList == null || deviceList.isEmpty()) {
                        return;
                    }
                    // First pass, over group devices: mode 2 panels match by mesh address equal to
                    // the panel addr, and mode 1 panels match by a non-empty, equal MAC. Only the
                    // first match is kept, and its iotDeviceId is collected.
                    Set<String> iotModeDeviceIds = new HashSet<>();
                    List<Pair<DeviceInfo, SwitchPanelInfo>> iotRelatedDevicesWithPanelList = new ArrayList<>();
                    for (int index = 0; index < mPanelInfoList.size(); index++) {
                        SwitchPanelInfo panelItem = mPanelInfoList.get(index);
                        if (panelItem.getMode() == 2) {
                            deviceList.stream().filter(device -> device.status != null && device.isGroup && device.status.meshAddress == panelItem.getAddr())
                                    .findFirst()
                                    .ifPresent(device -> {
                                        iotModeDeviceIds.add(device.iotDeviceId);
                                        iotRelatedDevicesWithPanelList.add(new Pair<>(device, panelItem));
                                    });
                        } else if (panelItem.getMode() == 1) {
                            deviceList.stream()
                                    .filter(device -> device.status != null && device.isGroup && !TextUtils.isEmpty(panelItem.getMac()) && Objects.equals(device.status.mac, panelItem.getMac()))
                                    .findFirst()
                                    .ifPresent(device -> {
                                        iotModeDeviceIds.add(device.iotDeviceId);
                                        iotRelatedDevicesWithPanelList.add(new Pair<>(device, panelItem));
                                    });
                        }
                    }
                    // Second pass, over single devices: mode 1 panels match by non-empty, equal
                    // MAC and collect the deviceId. A mode 1 panel can therefore yield two pairs,
                    // one group and one single. The sets remove duplicates when panels share a
                    // device.
                    Set<String> deviceIds = new HashSet<>();
                    List<Pair<DeviceInfo, SwitchPanelInfo>> relayRelatedDevicesWithPanelList = new ArrayList<>();
                    for (int index = 0; index < mPanelInfoList.size(); index++) {
                        SwitchPanelInfo panelItem = mPanelInfoList.get(index);
                        if (panelItem.getMode() == 1) {
                            deviceList.stream()
                                    .filter(device -> device.status != null && !device.isGroup && !TextUtils.isEmpty(panelItem.getMac()) && Objects.equals(device.status.mac, panelItem.getMac()))
                                    .findFirst()
                                    .ifPresent(device -> {
                                        deviceIds.add(device.deviceId);
                                        relayRelatedDevicesWithPanelList.add(new Pair<>(device, panelItem));
                                    });
                        }
                    }

                    // Both id sets are fetched in one call. Group pairs are listed before single
                    // ones, so in parsePanelStatus a later single-device pair overwrites a group
                    // pair for the same panel.
                    DeviceManager.fetchAllDevicesStatus(new ArrayList<>(deviceIds), new ArrayList<>(iotModeDeviceIds), mLivedRef.createOneshotAction1((activity2, deviceStatusMap) -> {
                        if (activity2 == null || activity2.isDestroyed() || activity2.isFinishing()) {
                            return;
                        }
                        final List<Pair<DeviceInfo, SwitchPanelInfo>> finalList = new ArrayList<>();
                        finalList.addAll(iotRelatedDevicesWithPanelList);
                        finalList.addAll(relayRelatedDevicesWithPanelList);
                        parsePanelStatus(finalList, deviceStatusMap);
                    }));
                }));
            }));
        }
    }

    /**
     * Merges fetched statuses into the existing PanelStatus for each panel, or into a new one,
     * then redraws every panel.
     */
    private void parsePanelStatus(List<Pair<DeviceInfo, SwitchPanelInfo>> relayRelatedDevicesWithPanelList, Map<String, DeviceStatus> deviceStatusMap) {
        if (relayRelatedDevicesWithPanelList == null || deviceStatusMap == null) {
            return;
        }
        for (int index = 0; index < relayRelatedDevicesWithPanelList.size(); index++) {
            Pair<DeviceInfo, SwitchPanelInfo> objectPair = relayRelatedDevicesWithPanelList.get(index);
            DeviceInfo deviceInfo = objectPair.first;
            SwitchPanelInfo panelInfo = objectPair.second;
            if (deviceInfo == null || panelInfo == null) {
                continue;
            }
            // Mode 2 panels look up the status by iotDeviceId and all others by deviceId; a pair
            // whose id has no entry in the map is skipped and changes nothing.
            DeviceStatus status = deviceStatusMap.get(panelInfo.getMode() == 2 ? deviceInfo.iotDeviceId : deviceInfo.deviceId);
            if (status == null) {
                continue;
            }
            // The panel stored index is used here rather than the list position, so the update
            // lands on the key that index names.
            int panelIndex = panelInfo.getIndex();
            PanelStatus panelStatus = mPanelStatusArray.get(panelIndex);
            if (null == panelStatus) {
                panelStatus = new PanelStatus();
            }
            panelStatus.index = panelIndex;
            panelStatus.mode = panelInfo.getMode();
            panelStatus.hasDevice = true;
            panelStatus.addr = panelInfo.getAddr();
            panelStatus.deviceName = deviceInfo.deviceName;
            panelStatus.room = deviceInfo.room;
            panelStatus.iotName = deviceInfo.iotName;
            panelStatus.connectState = status.connectState;
            panelStatus.switchOn = status.switchOn;
            // SparseArray.append replaces the value when the key is already present, so one entry
            // is kept per panel index.
            mPanelStatusArray.append(panelIndex, panelStatus);
        }
        updatePanelUIByStatus();
    }

    /**
     * Visibility flags are read from SmartSwitchManager per device and key. INVISIBLE rather than
     * GONE keeps each key the same size when parts are hidden.
     */
    private void setPanelDetailVisible() {
        mK1.setRoomVisible(SmartSwitchManager.getPanelRoomVisible(mDeviceId, 0) ? View.VISIBLE : View.INVISIBLE);
        mK2.setRoomVisible(SmartSwitchManager.getPanelRoomVisible(mDeviceId, 1) ? View.VISIBLE : View.INVISIBLE);
        mK3.setRoomVisible(SmartSwitchManager.getPanelRoomVisible(mDeviceId, 2) ? View.VISIBLE : View.INVISIBLE);
        mK1.setButtonIconVisible(SmartSwitchManager.getPanelIconVisible(mDeviceId, 0) ? View.VISIBLE : View.INVISIBLE);
        mK2.setButtonIconVisible(SmartSwitchManager.getPanelIconVisible(mDeviceId, 1) ? View.VISIBLE : View.INVISIBLE);
        mK3.setButtonIconVisible(SmartSwitchManager.getPanelIconVisible(mDeviceId, 2) ? View.VISIBLE : View.INVISIBLE);
        mK1.setDeviceNameVisible(SmartSwitchManager.getPanelNameVisible(mDeviceId, 0) ? View.VISIBLE : View.INVISIBLE);
        mK2.setDeviceNameVisible(SmartSwitchManager.getPanelNameVisible(mDeviceId, 1) ? View.VISIBLE : View.INVISIBLE);
        mK3.setDeviceNameVisible(SmartSwitchManager.getPanelNameVisible(mDeviceId, 2) ? View.VISIBLE : View.INVISIBLE);
        mTvSettingTip.setVisibility(!SmartSwitchManager.getSettingTipVisible(mDeviceId) ? View.INVISIBLE : View.VISIBLE);
    }


    private void setSwitchStatus(int index) {
        // Same gate as jumpToSwitchSetting: a Bluetooth-only switch without a link shows a toast,
        // and an offline switch ignores the tap.
        if (mNeedConnect && !mGattConnected) {
            Toast.makeText(getActivity(), mAppContext.getString(R.string.txt_bluetooth_offline), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mOnline) {
            return;
        }

        SmartSwitchManager.setSwitchStatus(mDeviceId, index, startApi -> {
            if (startApi == 0) {//发送API成功
                PanelStatus panelStatus = mPanelStatusArray.get(index);
                if (panelStatus == null) {
                    return;
                }
                // The on state is flipped locally without waiting for a new server status.
                panelStatus.switchOn = !panelStatus.switchOn;
                // Keys sharing the same nonzero addr flip together. For example, if keys 0 and 2
                // both hold addr 5, tapping key 0 flips both. An addr of 0 never spreads to other
                // keys.
                if (panelStatus.addr != 0) {
                    for (int i = 0; i < mPanelStatusArray.size(); i++) {
                        if (i == index) {
                            continue;
                        }
                        PanelStatus otherPanelStatus = mPanelStatusArray.get(i);
                        if (otherPanelStatus.addr == panelStatus.addr) {
                            otherPanelStatus.switchOn = !otherPanelStatus.switchOn;
                        }
                    }
                }
                updatePanelUIByStatus();
            }
        });
    }

    /**
     * 根据设备服务端状态更新面板
     */

    private void updatePanelUIByStatus() {
        for (int index = 0; index < mPanelStatusArray.size(); index++) {
            final PanelStatus panelStatus = mPanelStatusArray.get(index);
            if (panelStatus == null) {
                continue;
            }
            // The key that is drawn comes from panelStatus.index, not from the array position; an
            // index outside 0 to 2 draws nothing.
            final int panelIndex = panelStatus.index;
            final boolean switchOn = panelStatus.switchOn;
            final boolean isKey = panelStatus.mode == 0;
            // A panel is shown as live only if it is a plain key or its linked device is
            // connected, and the switch itself is online and the network is up. For example, a
            // mode 1 panel whose device reports connectState false shows state 3 even when the
            // switch is online.
            final boolean online = (panelStatus.connectState || isKey) && mOnline && mNetworkAvailable;
            boolean hasDevice = panelStatus.hasDevice;
            // A non-key panel with a linked device uses that device's icon, name and room;
            // otherwise the key's own icon index, key name and room name are used.
            final Pair<Drawable, Drawable> iconResPair = !isKey && hasDevice ?
                    SmartSwitchManager.getPanelIconByIotName(panelStatus.iotName) :
                    SmartSwitchManager.getPanelIconByIndex(panelStatus.iconIndex);
            final String roomName = (!isKey && hasDevice) ? panelStatus.room : panelStatus.roomName;
            String deviceName;
            if (!isKey && hasDevice) {
                deviceName = panelStatus.deviceName;
            } else {
                deviceName = panelStatus.keyName;
            }
            // With no name, a panel holding a nonzero addr shows the device-not-found text; one
            // with addr 0 shows no name.
            if (deviceName == null) {
                deviceName = panelStatus.addr > 0 ? mAppContext.getString(R.string.txt_device_not_found) : null;
            }
            final Pair<Drawable, Drawable> finalIconResPair;
            final String finalDeviceName;
            final String finalRoomName;
            // While a Bluetooth-only switch has no link, the icon, name and room are cleared, but
            // the state is still set, to 3 since mOnline is false then.
            if (mNeedConnect && !mGattConnected) {
                finalIconResPair = null;
                finalDeviceName = null;
                finalRoomName = null;
            } else {
                finalIconResPair = iconResPair;
                finalDeviceName = deviceName;
                finalRoomName = roomName;
            }
            // status: 1 on, 2 off, 3 offline
            switch (panelIndex) {
                case 0:
                    this.mK1.setDeviceName(finalDeviceName);
                    this.mK1.setButtonIconDrawablePair(finalIconResPair, switchOn);
                    this.mK1.setRoomName(finalRoomName);
                    if (online) {
                        this.mK1.setStatus(switchOn ? 1 : 2);
                    } else {
                        this.mK1.setStatus(3);
                    }
                    break;
                case 1:
                    this.mK2.setDeviceName(finalDeviceName);
                    this.mK2.setButtonIconDrawablePair(finalIconResPair, switchOn);
                    this.mK2.setRoomName(finalRoomName);
                    if (online) {
                        this.mK2.setStatus(switchOn ? 1 : 2);
                    } else {
                        this.mK2.setStatus(3);
                    }
                    break;
                case 2:
                    this.mK3.setDeviceName(finalDeviceName);
                    this.mK3.setButtonIconDrawablePair(finalIconResPair, switchOn);
                    this.mK3.setRoomName(finalRoomName);
                    if (online) {
                        this.mK3.setStatus(switchOn ? 1 : 2);
                    } else {
                        this.mK3.setStatus(3);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onNetworkChanged() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Called when the network changes; it only refreshes the enabled state and the status and
        // network labels, not the per-key state.
        mNetworkAvailable = NetWorkUtil.isNetworkAvailable(getActivity().getApplication());
        updateUIByNetworkChange();
    }

    private void updateUIByNetworkChange() {
        if (!mInitView) {
            return;
        }
        // Without a network all keys are disabled, and the network notice takes the place of the
        // status text.
        mK1.setDisable(!mNetworkAvailable);
        mK2.setDisable(!mNetworkAvailable);
        mK3.setDisable(!mNetworkAvailable);
        mTvStatus.setVisibility(mNetworkAvailable ? View.VISIBLE : View.INVISIBLE);
        mTvNetwork.setVisibility(mNetworkAvailable ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        super.onResume(owner);
        // Visibility flags are read again on every resume, so changes made in the detail screen
        // show up on return.
        setPanelDetailVisible();
        SmartSwitchManager.getSwitchPanelStatus();
        // The retry is attempted only for a Bluetooth-only switch whose link once succeeded and is
        // now down; a first connection still has to come through connectDevice.
        if (mNeedConnect && !mGattConnected && mHasConnected) {
            SmartSwitchManager.retryConnect();
        }
    }
}
