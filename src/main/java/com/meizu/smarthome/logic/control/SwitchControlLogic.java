/*
 * Drives the control screen of a multi-key wall switch. It loads device info and status, builds
 * one SwitchKeyStatus per key and pushes the set to the ISwitchControlComponent view.
 * updateDeviceState works out the enabled and online state and sizes the panel list to the key
 * count. When enabled, it calls queryKeyStatus, which resolves room names and bound groups or
 * devices asynchronously before parseKeyStatus computes each key's on/off state. Taps go through a
 * main-looper SwitchToggleQueue that spaces commands 200 ms apart and flips local state on
 * success. Long taps open the detail screen, and mesh property updates rebuild the panel list
 * while keeping the user-set name, icon and room.
 */
package com.meizu.smarthome.logic.control;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.lifecycle.LifecycleOwner;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.smartswitch.SmSwitchDetailActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.RemoteControlBean;
import com.meizu.smarthome.bean.SwitchPanelInfo;
import com.meizu.smarthome.bean.status.SwitchDeviceStatus;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.component.control.smswitch.ISwitchControlComponent;
import com.meizu.smarthome.component.control.smswitch.SwitchKeyStatus;
import com.meizu.smarthome.event.custom.SwitchKeyLabelUpdateEvent;
import com.meizu.smarthome.iot.mesh.connect.prop.MeshDeviceProperty;
import com.meizu.smarthome.iot.mesh.connect.prop.SwitchDeviceProperty;
import com.meizu.smarthome.logic.control.abs.BaseConnectLogic;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.manager.SwitchManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SwitchControlLogic extends BaseConnectLogic {
    private static final String TAG = "SM_SwitchControlLogic";
    /**
     * Key statuses by key index; rebuilt in queryKeyStatus, refined in parseKeyStatus and flipped
     * in place by successful toggle results.
     */
    private final SparseArray<SwitchKeyStatus> mKeyStatusArray = new SparseArray<>();

    private ISwitchControlComponent mComponent;
    /**
     * Written only by updateDeviceState; tap and long-tap handling return early while it is false.
     */
    private boolean mEnable;
    /**
     * Set from device info and used by updateDeviceState to trim or pad the panel list.
     */
    private int mKeyCount;
    /**
     * Created lazily on the first key tap and stopped in onDestroy.
     */
    private SwitchToggleQueue mCmdQueue;
    /**
     * After updateDeviceState this is the same list object as the status's panelInfo, not a copy.
     */
    private ArrayList<SwitchPanelInfo> mPanelInfoList = new ArrayList<>();

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        // The cast relies on the component type returned by setupComponentType below.
        mComponent = (ISwitchControlComponent) getComponent();
        mComponent.setOnViewListener(new ISwitchControlComponent.OnViewListener() {
            @Override
            public void onKeyClick(int index) {
                sendSwitchStatus(index);
            }

            @Override
            public void onKeyLongClick(int index) {
                jumpToSwitchSetting(index);
            }
        });
        // A key label change re-runs the whole state refresh so the rebuilt key statuses pick up
        // new names; the observer is bound to the owner's lifecycle.
        LiveEventBus
                .get("switch_key_label_update", SwitchKeyLabelUpdateEvent.class)
                .observe(owner, event -> updateDeviceState());
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Clears pending toggles and removes the queued handler callback so no command runs after
        // the screen is gone.
        if (mCmdQueue != null) {
            mCmdQueue.stop();
        }
        super.onDestroy(owner);
    }

    @Override
    protected void onDeviceInfoLoaded() {
        if (deviceInfo != null) {
            mComponent.setDeviceName(deviceInfo.deviceName);
        }
        // The count feeds the view here and later decides how many panel entries updateDeviceState
        // keeps.
        mKeyCount = SwitchManager.getSwitchCount(deviceInfo);
        mComponent.setKeyCount(mKeyCount);
    }

    @Override
    protected void onDeviceStatusLoaded() {
        updateDeviceState();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        super.onResume(owner);
        // Labels and tips are refreshed on every resume, but key state is reloaded only while
        // connected.
        mComponent.updateKeyLabel(deviceId);
        mComponent.updateTipVisible(deviceId);
        if (isConnected()) {
            updateDeviceState();
        }
    }

    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return ISwitchControlComponent.class;
    }

    /**
     * Two chained async loads: rooms first, then all devices inside the room callback, so the key
     * array is already rebuilt when device matching starts.
     */
    private void queryKeyStatus() {
        LogUtil.i(TAG, "call queryKeyStatus()");
        RoomManager.getAllRooms(
                livedRef.createOneshotAction1((control, roomList) -> {

                    // The array is rebuilt from list positions, so key i always sits at sparse key
                    // i.
                    mKeyStatusArray.clear();
                    for (int i = 0; i < mPanelInfoList.size(); i++) {
                        SwitchPanelInfo sub = mPanelInfoList.get(i);
                        // An index of -1 is replaced by the list position so parseKeyStatus can
                        // find this entry through getIndex.
                        if (sub.getIndex() == -1) {
                            sub.setIndex(i);
                        }
                        SwitchKeyStatus keyStatus = new SwitchKeyStatus();
                        keyStatus.setIndex(i);
                        keyStatus.setMode(sub.getMode());
                        keyStatus.setMeshAddress(sub.getAddr());
                        keyStatus.setKeyIconIndex(sub.getIconIndex());
                        keyStatus.setKeyName(sub.getKeyName());
                        // Only mode 0 takes its state from the panel's relay flag; other modes
                        // start off and get their state from a bound device in parseKeyStatus.
                        if (sub.getMode() == 0) {
                            keyStatus.setSwitchOn(sub.isRelay());
                        } else {
                            keyStatus.setSwitchOn(false);
                        }
                        // The first room with the same id supplies the name; with no match the
                        // room name is left unset.
                        roomList.stream()
                                .filter(roomBean -> roomBean.roomId == sub.getRoomId())
                                .findFirst()
                                .ifPresent(roomBean -> {
                                    keyStatus.setKeyRoomName(roomBean.name);
                                });
                        mKeyStatusArray.append(i, keyStatus);
                    }

                    DeviceManager.getAllDevices(livedRef.createOneshotAction1(
                            (control2, deviceInfoList) -> {
                                // With no devices the rebuilt array is not pushed to the
                                // component, so the view keeps its previous key states.
                                if (deviceInfoList.isEmpty()) {
                                    return;
                                }
                                Set<String> groupIds = new HashSet<>();
                                List<Pair<DeviceInfo, SwitchPanelInfo>> groupMatches = new ArrayList<>();
                                for (int i = 0; i < mPanelInfoList.size(); i++) {
                                    SwitchPanelInfo sub = mPanelInfoList.get(i);
                                    // A mode 2 key binds to the first group whose mesh address
                                    // equals the key's address, and that group is registered
                                    // through addDependentDevice.
                                    if (sub.getMode() == 2) {
                                        deviceInfoList.stream()
                                                .filter(dev -> dev.status != null &&
                                                        dev.isGroup &&
                                                        dev.status.meshAddress == sub.getAddr())
                                                .findFirst()
                                                .ifPresent(dev -> {
                                                    groupIds.add(dev.iotDeviceId);
                                                    groupMatches.add(new Pair<>(dev, sub));
                                                    addDependentDevice(dev.deviceId);
                                                });
                                    } else if (sub.getMode() == 1) {
                                        deviceInfoList.stream()
                                                .filter(dev -> dev.status != null &&
                                                        dev.isGroup &&
                                                        !TextUtils.isEmpty(sub.getMac()) &&
                                                        Objects.equals(dev.status.mac, sub.getMac()))
                                                .findFirst()
                                                .ifPresent(dev -> {
                                                    groupIds.add(dev.iotDeviceId);
                                                    groupMatches.add(new Pair<>(dev, sub));
                                                    addDependentDevice(dev.deviceId);
                                                });
                                    }
                                }
                                Set<String> deviceIds = new HashSet<>();
                                List<Pair<DeviceInfo, SwitchPanelInfo>> deviceMatches = new ArrayList<>();
                                // Second pass: mode 1 keys are also matched against non-group
                                // devices by MAC, and those matches are not passed to
                                // addDependentDevice.
                                for (int i = 0; i < mPanelInfoList.size(); i++) {
                                    SwitchPanelInfo sub = mPanelInfoList.get(i);
                                    if (sub.getMode() == 1) {
                                        deviceInfoList.stream()
                                                .filter(dev -> dev.status != null &&
                                                        !dev.isGroup &&
                                                        !TextUtils.isEmpty(sub.getMac()) &&
                                                        Objects.equals(dev.status.mac, sub.getMac()))
                                                .findFirst()
                                                .ifPresent(dev -> {
                                                    deviceIds.add(dev.deviceId);
                                                    deviceMatches.add(new Pair<>(dev, sub));
                                                });
                                    }
                                }
                                // Group matches come first, so if a mode 1 key matches both a
                                // group and a device, the device pair is processed last and its
                                // binding and state win. For example, key 0 with MAC M, group G
                                // and device D both reporting M gives [(G,k0),(D,k0)], and key 0
                                // ends bound to D.
                                List<Pair<DeviceInfo, SwitchPanelInfo>> combined = new ArrayList<>();
                                combined.addAll(groupMatches);
                                combined.addAll(deviceMatches);
                                parseKeyStatus(deviceInfoList, combined);
                            }));
                }));
    }

    /**
     * Applies each matched pair to the key found by the panel's index, sets its bound device and
     * on state, then pushes the whole array to the view once.
     */
    private void parseKeyStatus(List<DeviceInfo> deviceInfoList, List<Pair<DeviceInfo, SwitchPanelInfo>> prepareInfo) {
        if (prepareInfo == null) {
            return;
        }
        LogUtil.i(TAG, "call parseKeyStatus()");
        // Status lookup by deviceId; if two entries share an id, the later one is kept.
        Map<String, DeviceStatus> deviceStatusMap = new HashMap<>();
        deviceInfoList.forEach(x -> {
            deviceStatusMap.put(x.deviceId, x.status);
        });

        for (int i = 0; i < prepareInfo.size(); i++) {
            Pair<DeviceInfo, SwitchPanelInfo> p = prepareInfo.get(i);
            DeviceInfo subDeviceInfo = p.first;
            SwitchPanelInfo sub = p.second;
            if (subDeviceInfo == null || sub == null) {
                continue;
            }
            DeviceStatus subDeviceStatus = deviceStatusMap.get(subDeviceInfo.deviceId);
            if (subDeviceStatus == null) {
                continue;
            }
            int keyIndex = sub.getIndex();
            SwitchKeyStatus keyStatus = mKeyStatusArray.get(keyIndex);
            if (keyStatus == null) {
                continue;
            }
            keyStatus.setBoundDeviceInfo(subDeviceInfo);
            boolean isOn = false;
            // When the bound device is itself a switch, its rcList is scanned for entries whose
            // 1-based keyindex points at this key. For example, keyindex 2 gives 1 and matches key
            // 1. The state is then read from that switch's own panel entry at selfIndex.
            if (subDeviceStatus instanceof SwitchDeviceStatus) {
                SwitchDeviceStatus switchDeviceStatus = (SwitchDeviceStatus) subDeviceStatus;
                for (RemoteControlBean o2 : switchDeviceStatus.rcList) {
                    try {
                        int keyIndex2 = o2.keyindex - 1;
                        if (keyIndex2 != keyIndex) {
                            continue;
                        }

                        // An out-of-range selfIndex or a missing panel list throws here; the catch
                        // logs it and the scan moves on to the next entry.
                        SwitchPanelInfo t = switchDeviceStatus.panelInfo.get(o2.selfIndex);
                        if (t.getMode() == 0) {
                            isOn = t.isRelay();
                            continue;
                        }
                        // Unlike the matching in queryKeyStatus, these lookups take the first
                        // device of any kind, group or not, with the same mesh address or MAC; if
                        // several rcList entries match, the last one decides isOn.
                        if (t.getMode() == 2) {
                            DeviceInfo dt = deviceInfoList.stream()
                                    .filter(x -> x.status != null &&
                                            x.status.meshAddress == t.getAddr())
                                    .findFirst()
                                    .orElse(null);
                            if (dt != null) {
                                isOn = dt.status.switchOn;
                            }
                            continue;
                        }
                        if (t.getMode() == 1) {
                            DeviceInfo dt = deviceInfoList.stream()
                                    .filter(x -> x.status != null &&
                                            Objects.equals(x.status.mac, t.getMac()))
                                    .findFirst()
                                    .orElse(null);
                            if (dt != null) {
                                isOn = dt.status.switchOn;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "parse deputy switch info error");
                    }
                }
            } else {
                // Any other device type reports its own switchOn directly.
                isOn = subDeviceStatus.switchOn;
            }
            keyStatus.setSwitchOn(isOn);
            // Stores the same object back under its index, replacing the existing entry.
            mKeyStatusArray.append(keyIndex, keyStatus);
        }
        mComponent.updateKeyStatus(mKeyStatusArray);
    }

    private void sendSwitchStatus(int index) {
        LogUtil.i(TAG, "setSwitchStatus: index=" + index);
        // The offline check comes before the mEnable check, so a disconnected device still gets
        // the toast.
        if (isNeedConnect() && !isConnected()) {
            Toast.makeText(getContext(), getString(R.string.txt_bluetooth_offline), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!mEnable) {
            return;
        }

        recordOptTime();

        if (mCmdQueue == null) {
            // Built once; the anonymous subclass reads the outer fields when each command runs, so
            // it always uses the current deviceId and key array.
            mCmdQueue = new SwitchToggleQueue() {
                @Override
                protected void execute(int index) {
                    LogUtil.i(TAG, "execute switch toggle: index=" + index);
                    SwitchManager.setSwitchStatus(deviceId, index, DeviceManager.isNeedConnect(deviceInfo), (integer) -> onResult(index, integer));
                }

                private void onResult(int index, Integer result) {
                    // A result of 0 counts as success; any other code goes to showErrorTip and
                    // local state is left as it was.
                    if (result == 0) {
                        SwitchKeyStatus keyStatus = mKeyStatusArray.get(index);
                        if (keyStatus == null) {
                            return;
                        }
                        // Success flips local state instead of re-querying. Other keys with the
                        // same nonzero mesh address flip too, so if keys 0 and 2 both hold address
                        // 5, tapping key 0 toggles both.
                        keyStatus.toggle();
                        if (keyStatus.getMeshAddress() != 0) {
                            for (int j = 0; j < mKeyStatusArray.size(); j++) {
                                if (j == index) {
                                    continue;
                                }
                                SwitchKeyStatus k = mKeyStatusArray.get(j);
                                if (k.getMeshAddress() == keyStatus.getMeshAddress()) {
                                    k.toggle();
                                }
                            }
                        }
                        mComponent.updateKeyStatus(mKeyStatusArray);
                    } else {
                        mComponent.showErrorTip(result);
                    }
                }
            };
        }

        mCmdQueue.enqueue(index);

    }

    /**
     * Long tap uses the same offline and enabled checks, hides the settings tip, then opens the
     * detail screen with the key index and current panel list.
     */
    private void jumpToSwitchSetting(int index) {
        LogUtil.i(TAG, "jumpToSwitchSetting: index=" + index);
        if (isNeedConnect() && !isConnected()) {
            Toast.makeText(getContext(), getString(R.string.txt_bluetooth_offline), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!mEnable) {
            return;
        }
        SwitchManager.setSettingTipVisible(deviceId, false);
        ActivityJumpUtils.startActivitySafely(getContext(),
                SmSwitchDetailActivity.makeIntent(getContext(), index, mPanelInfoList, deviceId));
    }

    private void updateDeviceState() {
        LogUtil.i(TAG, "call updateDeviceState()");
        // A status of any other type disables the whole panel and skips key loading.
        if (!(deviceStatus instanceof SwitchDeviceStatus)) {
            mEnable = false;
            mComponent.setEnable(mEnable);
            LogUtil.w(TAG, "invalid device status");
            return;
        }
        SwitchDeviceStatus switchDeviceStatus = (SwitchDeviceStatus) deviceStatus;
        boolean isDeviceReset = switchDeviceStatus.deviceReset;
        boolean isNeedConnect = DeviceManager.isNeedConnect(deviceInfo);
        boolean isOnline;
        // Devices that need a direct connection are online only while connected; the rest use the
        // connectState reported in the status.
        if (isNeedConnect) {
            isOnline = isConnected();
        } else {
            isOnline = switchDeviceStatus.connectState;
        }
        boolean enable;
        String deviceState;

        // A reset device stays disabled even when online.
        enable = !isDeviceReset && isOnline;
        mEnable = enable;

        // The status text is chosen in this order: no network, reset, connection text, then
        // online/offline. With network up and reset true, the text is the reset message regardless
        // of connection.
        if (!isNetworkAvailable) {
            deviceState = getString(R.string.mobile_no_network);
        } else if (isDeviceReset) {
            deviceState = getString(R.string.device_is_reset);
        } else if (isNeedConnect) {
            deviceState = getBluetoothStateStr();
        } else {
            deviceState = getString(isOnline ? R.string.online : R.string.device_is_offline);
        }
        mComponent.setDeviceState(deviceState);
        mComponent.setEnable(enable);

        // Trim or pad the panel list so it matches the switch's key count
        ArrayList<SwitchPanelInfo> info = (ArrayList<SwitchPanelInfo>) switchDeviceStatus.panelInfo;
        // This resizes the status's own list, because the cast does not copy it. For example, with
        // a key count of 2, a list of 3 loses its last entry, and a list of 1 gets one blank
        // SwitchPanelInfo appended.
        while (info.size() > mKeyCount) {
            info.remove(info.size() - 1);
        }
        while (info.size() < mKeyCount) {
            info.add(new SwitchPanelInfo());
        }
        mPanelInfoList = info;
        // Key statuses are reloaded only when enabled; otherwise the array and view keep their
        // previous values.
        if (enable) {
            queryKeyStatus();
        }
    }

    @Override
    protected boolean parseDeviceStatusByMeshProp(MeshDeviceProperty meshDeviceProperty) {
        if (meshDeviceProperty instanceof SwitchDeviceProperty &&
                deviceStatus instanceof SwitchDeviceStatus) {

            SwitchDeviceProperty property = (SwitchDeviceProperty) meshDeviceProperty;
            SwitchDeviceStatus status = (SwitchDeviceStatus) deviceStatus;
            status.led = property.led;
            status.memory = property.memory;
            status.version = property.version;
            status.deputy = property.isDeputy;
            status.pairKeyFull = property.pairKeyFull;

            List<SwitchPanelInfo> newPanelList = new ArrayList<>();
            for (int i = 0; i < property.keyCount; i++) {
                SwitchPanelInfo s = new SwitchPanelInfo();
                switch (i) {
                    case 0:
                        s.setIndex(0);
                        s.setAddr(property.meshAddrK1);
                        s.setMode(property.modeK1);
                        s.setRelay(property.relayK1);
                        s.setMac(property.macK1);
                        break;
                    case 1:
                        s.setIndex(1);
                        s.setAddr(property.meshAddrK2);
                        s.setMode(property.modeK2);
                        s.setRelay(property.relayK2);
                        s.setMac(property.macK2);
                        break;
                    case 2:
                        s.setIndex(2);
                        s.setAddr(property.meshAddrK3);
                        s.setMode(property.modeK3);
                        s.setRelay(property.relayK3);
                        s.setMac(property.macK3);
                        break;
                }
                newPanelList.add(s);
            }

            // User-set name, icon and room are carried over from the old list at the same
            // position; old entries beyond the new count are dropped.
            List<SwitchPanelInfo> panelInfo = status.panelInfo;
            if (panelInfo != null) {
                for (int i = 0; i < panelInfo.size(); i++) {
                    if (i < newPanelList.size()) {
                        SwitchPanelInfo o1 = panelInfo.get(i);
                        SwitchPanelInfo o2 = newPanelList.get(i);
                        o2.setKeyName(o1.getKeyName());
                        o2.setIconIndex(o1.getIconIndex());
                        o2.setRoomId(o1.getRoomId());
                    }
                }
            }
            // A new list object is assigned, so mPanelInfoList keeps pointing at the old list
            // until updateDeviceState runs again.
            status.panelInfo = newPanelList;

            LogUtil.i(TAG, "update status by mesh prop :" + property);

            return true;
        }
        return false;
    }

    /**
     * Queues key toggles on the main thread; a key tapped again while still pending is dropped from the queue.
     */
    private abstract static class SwitchToggleQueue {

        /**
         * Pending key indices in tap order; only touched on the main thread.
         */
        private final LinkedList<Integer> queue = new LinkedList<>();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable nextTask = this::processNext;
        /**
         * True from the first enqueue until stop; decides whether a tap starts the queue or edits
         * it.
         */
        private boolean running;

        /**
         * Runs one queued toggle, then checks again after 200 ms. After the last item that check
         * finds the queue empty and stops, so the next tap starts fresh.
         */
        private void processNext() {
            if (queue.peek() == null) {
                stop();
                return;
            }

            Integer newState = queue.poll();
            if (newState == null) {
                stop();
                return;
            }
            LogUtil.d("SM_SwitchToggleQueue", "onExecute");

            execute(newState);

            scheduleNext(200);
        }

        private void scheduleNext(long delay) {
            handler.postDelayed(nextTask, delay);
        }

        @UiThread
        public void enqueue(int index) {
            // The first tap waits 50 ms before running. A tap on an index that is still pending
            // cancels it: two quick taps on key 1 leave the queue empty, and nothing is sent.
            if (!running) {
                LogUtil.d("SM_SwitchToggleQueue", "execute switch toggle");
                queue.add(index);
                scheduleNext(50);
            } else {
                LogUtil.d("SM_SwitchToggleQueue", "execute switch toggle: " + queue);
                if (queue.contains(index)) {
                    // Boxing selects remove(Object), which removes the value; remove(int) would
                    // remove by position.
                    queue.remove((Integer) index);
                } else {
                    queue.add(index);
                }
            }
            running = true;
        }

        /**
         * Also called from processNext when the queue runs dry, which resets running so the next
         * enqueue schedules a new run.
         */
        public void stop() {
            running = false;
            queue.clear();
            handler.removeCallbacks(nextTask);
        }

        protected abstract void execute(int index);
    }
}
