/*
 * Controls smart wall-switch panels along two paths: when the shared mesh connection reports
 * itself connected, commands go straight to the device and replies come back through one static
 * MessageCallback; otherwise each command becomes a network request that resolves the device by id
 * and reports a converted error code. Callbacks for mesh commands wait in two static SparseArrays
 * keyed by operation constants, so there is at most one pending callback per operation kind, and
 * the reply handlers look it up, run it and, except for status, remove it. Status replies rebuild
 * the per-key panel list of the matching cached device, keep user-set names, icons and rooms by
 * position, then broadcast a Bluetooth state event. Per-device, per-key display flags are kept in
 * shared preferences, and panel icons are resolved from an icon index or a device type name.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import androidx.core.content.res.ResourcesCompat;

import com.espressif.blemesh.bean.SmartSwitchStatusBean;
import com.espressif.blemesh.client.callback.MessageCallback;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.SwitchPanelInfo;
import com.meizu.smarthome.bean.event.BluetoothStateChangeEvent;
import com.meizu.smarthome.bean.status.SwitchDeviceStatus;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.mesh.MeshConnection;
import com.meizu.smarthome.manager.mesh.MeshDeviceScanner;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import rx.functions.Action1;

/**
 * Every member is static, so the callback arrays and the message callback are shared by all
 * callers; clear() is the only way to drop pending callbacks in bulk.
 */
@SuppressLint("LogNotTimber")
public class SmartSwitchManager extends DeviceManager {
    private static final String TAG = "SM_SmartSwitchManager";
    /**
     * Prefixes for preference keys. The getters and setters add an underscore and the device id,
     * and for the panel flags also an underscore and the key index.
     */
    private static final String KEY_PANEL_ICON_VISIBLE = "key_icon_visible";
    private static final String KEY_PANEL_NAME_VISIBLE = "key_name_visible";
    private static final String KEY_PANEL_ROOM_VISIBLE = "key_room_visible";
    private static final String KEY_SETTING_TIP_VISIBLE = "key_setting_tip_visible";

    /**
     * Only MODE_DEFAULT is checked in this class, by bindDevice when no sub-device matches.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_WELNONEX = 1;
    public static final int MODE_MESH = 2;

    /**
     * Read once when the class is loaded and used only to fetch drawables in getPanelIconByIndex.
     */
    private static final Context mAppContext = SmartHomeApp.getApp();

    /**
     * Slots in the two callback arrays, one per operation kind. Registering again for a slot
     * replaces the earlier callback, because SparseArray.append falls back to put when the key is
     * already present.
     */
    private static final int KEY_GET_STATUS = 0;
    private static final int KEY_BIND_DEVICE = 1;
    private static final int KEY_SET_STATUS = 2;
    private static final int KEY_SET_LED = 3;
    private static final int KEY_SET_MEMORY = 4;

    /**
     * Inclusive range of sku ids that getSwitchCount accepts as a key count.
     */
    private static final int MIN_SKU_ID = 1;
    private static final int MAX_SKU_ID = 3;

    /**
     * One pending Action1<Integer> per mesh command kind; the matching reply handler calls it with
     * 0 and removes it.
     */
    private static final SparseArray<Action1<Integer>> mCallbackArray = new SparseArray<>();
    /**
     * Only the KEY_GET_STATUS slot is used. Its callback is never removed by a reply, so every
     * later status report reaches it until clear() or another connectDevice call replaces it.
     */
    private static final SparseArray<Action1<SmartSwitchStatusBean>> mStatusCallbackArray = new SparseArray<>();
    /**
     * Passed to both connectNode and retryConnected, so replies after a reconnect still land in
     * the same callback arrays.
     */
    private static final MessageCallback mMessageCallback = new MessageCallback() {
        /**
         * 解析smart switch状态
         */
        private void parseSwitchStatus(SmartSwitchStatusBean bean) {
            // A null bean stops here, so neither the event nor the status callback fires.
            if (bean == null) {
                Log.i(TAG, "parse switch status error");
                return;
            }
            // Everything below, including the event and the callback, runs inside the
            // getAllDevices callback. A bean whose mac matches no cached status still posts the
            // event and reaches the callback.
            getAllDevices(deviceList -> {
                for (DeviceInfo deviceInfo : deviceList) {
                    // Devices are matched by mac; a device with a null status or a non-switch
                    // status is left untouched.
                    if (deviceInfo.status != null && Objects.equals(bean.mac, deviceInfo.status.mac)) {
                        if (deviceInfo.status instanceof SwitchDeviceStatus) {
                            ((SwitchDeviceStatus) deviceInfo.status).led = bean.led;
                            ((SwitchDeviceStatus) deviceInfo.status).memory = bean.memory;
                            ((SwitchDeviceStatus) deviceInfo.status).version = bean.version;
                            // 同步图标和名称
                            List<SwitchPanelInfo> newPanels = new ArrayList<>();
                            // One panel per reported key: a keyCount of 2 builds panels for
                            // indexes 0 and 1 from the K1 and K2 fields. An index past 2 matches
                            // no case, so a panel with none of these fields set is still added.
                            for (int i = 0; i < bean.keyCount; i++) {
                                SwitchPanelInfo panelInfo = new SwitchPanelInfo();
                                switch (i) {
                                    case 0:
                                        panelInfo.setIndex(0);
                                        panelInfo.setAddr(bean.meshAddrK1);
                                        panelInfo.setMode(bean.modeK1);
                                        panelInfo.setRelay(bean.relayK1);
                                        panelInfo.setMac(bean.macK1);
                                        break;
                                    case 1:
                                        panelInfo.setIndex(1);
                                        panelInfo.setAddr(bean.meshAddrK2);
                                        panelInfo.setMode(bean.modeK2);
                                        panelInfo.setRelay(bean.relayK2);
                                        panelInfo.setMac(bean.macK2);
                                        break;
                                    case 2:
                                        panelInfo.setIndex(2);
                                        panelInfo.setAddr(bean.meshAddrK3);
                                        panelInfo.setMode(bean.modeK3);
                                        panelInfo.setRelay(bean.relayK3);
                                        panelInfo.setMac(bean.macK3);
                                        break;
                                }
                                newPanels.add(panelInfo);
                            }
                            // Name, icon index and room id are carried over by position. Example:
                            // two old panels and a keyCount of 3 give the first two new panels the
                            // old values and leave the third without them; a count smaller than
                            // the old list drops the extra old values.
                            List<SwitchPanelInfo> oldPanels = ((SwitchDeviceStatus) deviceInfo.status).panelInfo;
                            if (oldPanels != null) {
                                for (int i = 0; i < oldPanels.size() && i < newPanels.size(); i++) {
                                    SwitchPanelInfo oldPanel = oldPanels.get(i);
                                    SwitchPanelInfo newPanel = newPanels.get(i);
                                    newPanel.setKeyName(oldPanel.getKeyName());
                                    newPanel.setIconIndex(oldPanel.getIconIndex());
                                    newPanel.setRoomId(oldPanel.getRoomId());
                                }
                            }
                            ((SwitchDeviceStatus) deviceInfo.status).panelInfo = newPanels;
                        }
                    }
                }
                // Posted with true after the walk, whether or not any device matched.
                LiveEventBus.get("bluetooth_state_change").post(new BluetoothStateChangeEvent(true));
                // Looked up but not removed, unlike the command callbacks.
                Action1<SmartSwitchStatusBean> callback = mStatusCallbackArray.get(KEY_GET_STATUS);
                // 回调
                if (callback != null) {
                    callback.call(bean);
                    Log.i(TAG, "parse switch status success");
                }
            });
        }

        @Override
        public void onBindSwitchDeviceStatus() {
            // The pending bind callback gets 0 through runOnMain and is removed, so a second reply
            // with no new bind finds an empty slot and does nothing.
            Action1<Integer> callback = mCallbackArray.get(KEY_BIND_DEVICE);
            // 回调
            if (callback != null) {
                runOnMain(observer -> callback.call(0));
                mCallbackArray.remove(KEY_BIND_DEVICE);
                Log.i(TAG, "onBindSwitchDeviceStatus success");
            }
        }

        @Override
        public void onGetSwitchStatus(SmartSwitchStatusBean bean) {
            parseSwitchStatus(bean);
        }

        @Override
        public void onSetSwitchLedStatus() {
            // Same pattern as the bind reply, using the LED slot.
            Action1<Integer> callback = mCallbackArray.get(KEY_SET_LED);
            // 回调
            if (callback != null) {
                runOnMain(observer -> callback.call(0));
                mCallbackArray.remove(KEY_SET_LED);
                Log.i(TAG, "onSetSwitchLedStatus success");
            }
        }

        @Override
        public void onSetSwitchMemoryStatus() {
            // Same pattern, using the memory slot.
            Action1<Integer> callback = mCallbackArray.get(KEY_SET_MEMORY);
            // 回调
            if (callback != null) {
                runOnMain(observer -> callback.call(0));
                mCallbackArray.remove(KEY_SET_MEMORY);
                Log.i(TAG, "onSetSwitchMemoryStatus success");
            }
        }

        @Override
        public void onSetSwitchStatus() {
            // Same pattern, using the status slot.
            Action1<Integer> callback = mCallbackArray.get(KEY_SET_STATUS);
            // 回调
            if (callback != null) {
                runOnMain(observer -> callback.call(0));
                mCallbackArray.remove(KEY_SET_STATUS);
                Log.i(TAG, "onSetSwitchStatus success");
            }
        }

    };

    /**
     * The callback is stored in the bind slot before the token check, then the call takes the mesh
     * path when connected and the network path otherwise. The stored entry is consumed only by
     * onBindSwitchDeviceStatus; the network path calls the callback directly.
     */
    public static void bindDevice(String deviceId, int key, int mode, String meshDeviceId, Action1<Integer> callback) {
        mCallbackArray.append(KEY_BIND_DEVICE, callback);
        String iotToken = FlymeAccountManager.getSavedToken();
        // With no saved token the callback gets 2 at once, on the calling thread, and nothing is
        // sent.
        if (iotToken == null || iotToken.isEmpty()) {
            Log.w(TAG, "token is null");
            if (callback != null) {
                callback.call(2);
            }
            return;
        }
        if (isGattConnected()) {
            // The target sub-device is found by comparing each cached device's iotDeviceId with
            // meshDeviceId; the first match wins.
            getAllDevices(deviceList -> {
                // bind子设备
                DeviceInfo deviceInfo = null;
                for (DeviceInfo info : deviceList) {
                    if (Objects.equals(info.iotDeviceId, meshDeviceId)) {
                        deviceInfo = info;
                        break;
                    }
                }
                // A default-mode bind with no matching sub-device sends mesh address 0. With any
                // other mode and no match, or a match with null status, nothing is sent and the
                // callback gets 1.
                if (deviceInfo == null && mode == MODE_DEFAULT) {
                    // 未找到子设备时以默认模式绑定
                    MeshConnection.getInstance().bindSwitchDevice(key, mode, 0L);
                } else if (deviceInfo != null && deviceInfo.status != null) {
                    MeshConnection.getInstance().bindSwitchDevice(key, mode, deviceInfo.status.meshAddress);
                } else if (callback != null) {
                    callback.call(1);
                }
            });
        } else {
            // runSingleThreaded resolves deviceId to a DeviceInfo. A missing config leaves iotType
            // null, and it is sent that way.
            runSingleThreaded(deviceId, deviceInfo -> {
                DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                String iotType = null;
                if (configBean != null) {
                    iotType = configBean.iotType;
                }
                // The last request argument is 1 only for iotName "21JD" and 0 for every other
                // name.
                boolean hasWelnoNex = "21JD".equals(deviceInfo.iotName);
                // The request is subscribed on the IO scheduler and observed on IOSingle. A server
                // result is mapped by convertIotErrorCode and a thrown error by
                // errorCodeForException, and the code is handed to the callback through runOnMain.
                NetRequest.iotSwitchBindDevice(iotToken, deviceInfo.iotDeviceId, iotType, key, mode, meshDeviceId, hasWelnoNex ? 1 : 0)
                        .subscribeOn(WorkerScheduler.IO.GET)
                        .observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(result -> {
                            int errorCode = convertIotErrorCode(result);
                            runOnMain(observer -> callback.call(errorCode));
                        }, e -> {
                            Log.e(TAG, "smart switch bind device error: ", e);
                            runOnMain(observer -> callback.call(errorCodeForException(e)));
                        });
            });
        }
    }

    /**
     * Drops every pending callback; later mesh replies then find empty slots and run only their
     * null checks.
     */
    public static void clear() {
        mCallbackArray.clear();
        mStatusCallbackArray.clear();
    }

    /**
     * A null mac returns before anything is stored. Otherwise the status callback is stored first,
     * so a call made while already connected only swaps the callback and returns without scanning.
     */
    public static void connectDevice(Context context, String macAddressToConnect, long meshAddr, Action1<SmartSwitchStatusBean> callback) {
        if (macAddressToConnect == null) {
            return;
        }
        mStatusCallbackArray.append(KEY_GET_STATUS, callback);
        if (MeshConnection.getInstance().isConnected()) {
            return;
        }
        // Each provisioned device the scanner reports is compared by Bluetooth address. On a
        // match, scanning is stopped with realStop and the node is connected with meshAddr and the
        // shared message callback.
        MeshDeviceScanner.getInstance().start(context, new MeshDeviceScanner.OnScanCallback() {

            @Override
            public void onMeshProvisionedDeviceFound(ScanResult result) {
                if (Objects.equals(macAddressToConnect, result.getDevice().getAddress())) {
                    Log.i(TAG, "find test device info : " + macAddressToConnect);
                    MeshDeviceScanner.getInstance().realStop();
                    MeshConnection.getInstance().connectNode(context, result, meshAddr, mMessageCallback);
                }
            }
        });
    }

    /**
     * Stops the scanner before dropping the node connection; the callback arrays are left as they
     * are.
     */
    public static void disconnect(Context context) {
        MeshDeviceScanner.getInstance().stop(context);
        MeshConnection.getInstance().disconnectNode();
    }

    /**
     * Maps icon indexes 1 through 11 to a pair whose first drawable is the plain icon and whose
     * second is the _nor variant; any other index, including 0, returns null.
     */
    public static Pair<Drawable, Drawable> getPanelIconByIndex(int iconIndex) {
        Drawable icon1;
        Drawable icon2;
        Pair<Drawable, Drawable> drawablePair = null;
        switch (iconIndex) {
            case 1:
                // 球泡灯
                icon1 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_bulb_light, null);
                icon2 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_bulb_light_nor, null);
                drawablePair = new Pair<>(icon1, icon2);
                break;
            case 2:
                // 吸顶灯
                icon1 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_ceiling_light, null);
                icon2 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_ceiling_light_nor, null);
                drawablePair = new Pair<>(icon1, icon2);
                break;
            case 3:
                // 筒灯
                icon1 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_down_light, null);
                icon2 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_down_light_nor, null);
                drawablePair = new Pair<>(icon1, icon2);
                break;
            case 4:
                // 射灯
                icon1 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_sport_light, null);
                icon2 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_spot_light_nor, null);
                drawablePair = new Pair<>(icon1, icon2);
                break;
            case 5:
                // 吊灯
                icon1 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_drop_light, null);
                icon2 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_drop_light_nor, null);
                drawablePair = new Pair<>(icon1, icon2);
                break;
            case 6:
                // 灯管
                icon1 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_tube_light, null);
                icon2 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_tube_light_nor, null);
                drawablePair = new Pair<>(icon1, icon2);
                break;
            case 7:
                // 灯条
                icon1 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_strip_light, null);
                icon2 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_strip_light_nor, null);
                drawablePair = new Pair<>(icon1, icon2);
                break;
            case 8:
                // 面板灯
                icon1 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_panel_light, null);
                icon2 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_panel_light_nor, null);
                drawablePair = new Pair<>(icon1, icon2);
                break;
            case 9:
                // 其他灯光
                icon1 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_other_light, null);
                icon2 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_other_light_nor, null);
                drawablePair = new Pair<>(icon1, icon2);
                break;
            case 10:
                // 风扇灯
                icon1 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_fan_light, null);
                icon2 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_fan_light_nor, null);
                drawablePair = new Pair<>(icon1, icon2);
                break;
            case 11:
                // 其他
                icon1 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_other, null);
                icon2 = ResourcesCompat.getDrawable(mAppContext.getResources(), R.drawable.icon_switch_other_nor, null);
                drawablePair = new Pair<>(icon1, icon2);
                break;
        }
        return drawablePair;
    }

    /**
     * Several type names share one index, for example "21Q1" and "22Q1" both give 1, and an
     * unknown name falls back to 8, so only a null name yields null. Indexes 9 and 11 are never
     * chosen here.
     */
    public static Pair<Drawable, Drawable> getPanelIconByIotName(String iotName) {
        if (iotName == null) {
            return null;
        }
        Pair<Drawable, Drawable> drawablePair;
        switch (iotName) {
            case "21Q1":
            case "22Q1":
                // 球泡灯
                drawablePair = getPanelIconByIndex(1);
                break;
            case "20X1":
                // 吸顶灯
                drawablePair = getPanelIconByIndex(2);
                break;
            case "21P1":
            case "21O1":
            case "21O2":
            case "22T2":
                // 筒灯
                drawablePair = getPanelIconByIndex(3);
                break;
            case "21P2":
                // 射灯
                drawablePair = getPanelIconByIndex(4);
                break;
            case "21A1":
                // 吊灯
                drawablePair = getPanelIconByIndex(5);
                break;
            case "21G1":
            case "21G2":
                // 灯管
                drawablePair = getPanelIconByIndex(6);
                break;
            case "21P3":
                // 灯条
                drawablePair = getPanelIconByIndex(7);
                break;
            case "21F1":
                // 风扇灯
                drawablePair = getPanelIconByIndex(10);
                break;
            default:
                // 面板灯
                drawablePair = getPanelIconByIndex(8);
                break;
        }
        return drawablePair;
    }

    /**
     * Key example: deviceId "abc" and keyIndex 1 read "key_icon_visible_abc_1". A key that was
     * never written reads as true, so every flag starts visible.
     */
    public static boolean getPanelIconVisible(String deviceId, int keyIndex) {
        String key = KEY_PANEL_ICON_VISIBLE + "_" + deviceId + "_" + keyIndex;
        return SharedUtil.getBoolean(key, true);
    }

    /**
     * Same key scheme with the name prefix; also defaults to true.
     */
    public static boolean getPanelNameVisible(String deviceId, int keyIndex) {
        String key = KEY_PANEL_NAME_VISIBLE + "_" + deviceId + "_" + keyIndex;
        return SharedUtil.getBoolean(key, true);
    }

    /**
     * Same key scheme with the room prefix; also defaults to true.
     */
    public static boolean getPanelRoomVisible(String deviceId, int keyIndex) {
        String key = KEY_PANEL_ROOM_VISIBLE + "_" + deviceId + "_" + keyIndex;
        return SharedUtil.getBoolean(key, true);
    }

    /**
     * Keyed by device only, with no key index, so one flag covers the whole device.
     */
    public static boolean getSettingTipVisible(String deviceId) {
        String key = KEY_SETTING_TIP_VISIBLE + "_" + deviceId;
        return SharedUtil.getBoolean(key, true);
    }

    /**
     * Returns the key count from the config sku id. Example: "2" gives 2, while "4", "0" or a
     * non-numeric "x" give 0, the last after its parse exception is printed. A null config or sku
     * id also gives 0.
     */
    public static int getSwitchCount(DeviceInfo deviceInfo) {
        DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        if (configBean != null && configBean.skuId != null) {
            try {
                int skuId = Integer.parseInt(configBean.skuId);
                if (skuId >= MIN_SKU_ID && skuId <= MAX_SKU_ID) {
                    return skuId;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Only asks over mesh; without a connection nothing is sent.
     */
    public static void getSwitchPanelStatus() {
        if (isGattConnected()) {
            MeshConnection.getInstance().getSwitchPanelStatus();
        }
    }

    /**
     * The command methods choose between mesh and network with this check on the shared
     * MeshConnection instance.
     */
    public static boolean isGattConnected() {
        return MeshConnection.getInstance().isConnected();
    }

    /**
     * Only these two type names count. Both are also in the supportControl exclusion list, so
     * supportControl returns false for any name accepted here.
     */
    public static boolean isSmartSwitch(String iotName) {
        return "21J8".equals(iotName) || "21JD".equals(iotName);
    }

    /**
     * Works only over mesh; with no connection it silently does nothing.
     */
    public static void resetDevice() {
        if (isGattConnected()) {
            MeshConnection.getInstance().sendResetMessage(false);
        }
    }

    /**
     * Does nothing when connected. Otherwise it reconnects with the shared message callback, so
     * replies still reach the same callback arrays.
     */
    public static void retryConnect() {
        if (isGattConnected()) {
            return;
        }
        MeshConnection.getInstance().retryConnected(mMessageCallback);
    }

    /**
     * Saves one key's mode, icon name, icon index and room over the network only, even when mesh
     * is connected, and stores nothing in the callback arrays. deviceInfo.iotDeviceId is passed
     * twice, in the device id position and again in a later one.
     */
    public static void savePanelInfo(String deviceId, int key, int mode, String iconName, int iconIndex, long roomId, Action1<Integer> callback) {
        String iotToken = FlymeAccountManager.getSavedToken();
        if (iotToken == null || iotToken.isEmpty()) {
            Log.w(TAG, "token is null");
            if (callback != null) {
                callback.call(2);
            }
            return;
        }
        runSingleThreaded(deviceId, deviceInfo -> {
            DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = null;
            if (configBean != null) {
                iotType = configBean.iotType;
            }
            NetRequest.iotSavePanelInfo(iotToken, deviceInfo.iotDeviceId, deviceInfo.deviceName, iotType, deviceInfo.iotDeviceId, key, iconIndex, mode, iconName, roomId)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(result -> {
                        int errorCode = convertIotErrorCode(result);
                        runOnMain(observer -> callback.call(errorCode));
                    }, e -> {
                        Log.e(TAG, "save PanelInfo error: ", e);
                        runOnMain(observer -> callback.call(errorCodeForException(e)));
                    });
        });
    }

    /**
     * Writes under the same key that getPanelIconVisible reads, so the two key formats must stay
     * in step.
     */
    public static void setPanelIconVisible(String deviceId, int keyIndex, boolean visible) {
        String key = KEY_PANEL_ICON_VISIBLE + "_" + deviceId + "_" + keyIndex;
        SharedUtil.editor().putBoolean(key, visible).apply();
    }

    /**
     * Pairs with getPanelNameVisible through the same key format.
     */
    public static void setPanelNameVisible(String deviceId, int keyIndex, boolean visible) {
        String key = KEY_PANEL_NAME_VISIBLE + "_" + deviceId + "_" + keyIndex;
        SharedUtil.editor().putBoolean(key, visible).apply();
    }

    /**
     * Pairs with getPanelRoomVisible through the same key format.
     */
    public static void setPanelRoomVisible(String deviceId, int keyIndex, boolean visible) {
        String key = KEY_PANEL_ROOM_VISIBLE + "_" + deviceId + "_" + keyIndex;
        SharedUtil.editor().putBoolean(key, visible).apply();
    }

    /**
     * Pairs with getSettingTipVisible; the key has no key index.
     */
    public static void setSettingTipVisible(String deviceId, boolean visible) {
        String key = KEY_SETTING_TIP_VISIBLE + "_" + deviceId;
        SharedUtil.editor().putBoolean(key, visible).apply();
    }

    /**
     * The LED slot callback is stored first. Over mesh only the command is sent and the callback
     * waits for onSetSwitchLedStatus; over the network it is called with the converted result
     * code.
     */
    public static void setSwitchLedStatus(String deviceId, boolean on, Action1<Integer> callback) {
        mCallbackArray.append(KEY_SET_LED, callback);
        String iotToken = FlymeAccountManager.getSavedToken();
        if (iotToken == null || iotToken.isEmpty()) {
            Log.w(TAG, "token is null");
            if (callback != null) {
                callback.call(2);
            }
            return;
        }
        if (isGattConnected()) {
            MeshConnection.getInstance().setSwitchLedStatus(on);
        } else {
            runSingleThreaded(deviceId, deviceInfo -> {
                DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                String iotType = null;
                if (configBean != null) {
                    iotType = configBean.iotType;
                }
                boolean hasWelnoNex = "21JD".equals(deviceInfo.iotName);
                NetRequest.iotSetSwitchLedStatus(iotToken, deviceInfo.iotDeviceId, iotType, on, hasWelnoNex ? 1 : 0)
                        .subscribeOn(WorkerScheduler.IO.GET)
                        .observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(result -> {
                            int errorCode = convertIotErrorCode(result);
                            runOnMain(observer -> callback.call(errorCode));
                        }, e -> {
                            Log.e(TAG, "smart switch set led status error: ", e);
                            runOnMain(observer -> callback.call(errorCodeForException(e)));
                        });
            });
        }
    }

    /**
     * Same two paths as setSwitchLedStatus, using the memory slot, the onSetSwitchMemoryStatus
     * reply and the memory request.
     */
    public static void setSwitchMemory(String deviceId, boolean enabled, Action1<Integer> callback) {
        mCallbackArray.append(KEY_SET_MEMORY, callback);
        String iotToken = FlymeAccountManager.getSavedToken();
        if (iotToken == null || iotToken.isEmpty()) {
            Log.w(TAG, "token is null");
            if (callback != null) {
                callback.call(2);
            }
            return;
        }
        if (isGattConnected()) {
            MeshConnection.getInstance().setSwitchMemoryStatus(enabled);
        } else {
            runSingleThreaded(deviceId, deviceInfo -> {
                DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                String iotType = null;
                if (configBean != null) {
                    iotType = configBean.iotType;
                }
                boolean hasWelnoNex = "21JD".equals(deviceInfo.iotName);
                NetRequest.iotSetSwitchMemory(iotToken, deviceInfo.iotDeviceId, iotType, enabled, hasWelnoNex ? 1 : 0)
                        .subscribeOn(WorkerScheduler.IO.GET)
                        .observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(result -> {
                            int errorCode = convertIotErrorCode(result);
                            runOnMain(observer -> callback.call(errorCode));
                        }, e -> {
                            Log.e(TAG, "smart switch set memory error: ", e);
                            runOnMain(observer -> callback.call(errorCodeForException(e)));
                        });
            });
        }
    }

    /**
     * data goes unchanged to both the mesh command and the network request. Over mesh the callback
     * waits for onSetSwitchStatus; over the network it gets the converted code.
     */
    public static void setSwitchStatus(String deviceId, int data, Action1<Integer> callback) {
        mCallbackArray.append(KEY_SET_STATUS, callback);
        String iotToken = FlymeAccountManager.getSavedToken();
        if (iotToken == null || iotToken.isEmpty()) {
            Log.w(TAG, "token is null");
            if (callback != null) {
                callback.call(2);
            }
            return;
        }
        if (isGattConnected()) {
            MeshConnection.getInstance().setSwitchStatus(data);
        } else {
            runSingleThreaded(deviceId, deviceInfo -> {
                DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                String iotType = null;
                if (configBean != null) {
                    iotType = configBean.iotType;
                }
                boolean hasWelnoNex = "21JD".equals(deviceInfo.iotName);
                NetRequest.iotSetSwitchStatus(iotToken, deviceInfo.iotDeviceId, iotType, data, hasWelnoNex ? 1 : 0)
                        .subscribeOn(WorkerScheduler.IO.GET)
                        .observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(result -> {
                            int errorCode = convertIotErrorCode(result);
                            runOnMain(observer -> callback.call(errorCode));
                        }, e -> {
                            Log.e(TAG, "smart switch set status error: ", e);
                            runOnMain(observer -> callback.call(errorCodeForException(e)));
                        });
            });
        }
    }

    /**
     * Null or empty names return false, as do the six listed names; any other name returns true.
     */
    public static boolean supportControl(String iotName) {
        if (TextUtils.isEmpty(iotName)) {
            return false;
        }
        return !Arrays.asList("M2W1", "21J9",
                "22N1", "T2N2",
                "21J8", "21JD" // smart switch
        ).contains(iotName);
    }


}
