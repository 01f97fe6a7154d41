/*
 * Static helpers for a multi-key switch panel. They send bind, LED, memory, deputy-pairing and
 * on/off commands either over SwitchMeshChannel or as a network request, and they keep per-key
 * display preferences in KvUtil. Every method that takes a callback first checks for a saved
 * account token and reports 2 when there is none. The network paths then resolve the panel's
 * DeviceInfo through runSingleThreaded and look up the iotType from DeviceConfigLoader. They send
 * the request on the IO scheduler, turn the result into an error code with convertIotErrorCode,
 * and deliver that code through runOnMain. The icon helpers map a light-type index or an iotName
 * to a pair of on and off drawables.
 */
package com.meizu.smarthome.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.res.ResourcesCompat;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.SwitchPanelInfo;
import com.meizu.smarthome.bean.status.SwitchDeviceStatus;
import com.meizu.smarthome.event.custom.SwitchKeyLabelUpdateEvent;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.mesh.connect.channel.SwitchMeshChannel;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.VersionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.List;
import java.util.Objects;

import rx.functions.Action1;

/**
 * Every member is static and shares only the constants below. Cached device state is changed by
 * writing into the DeviceInfo.status objects that the callers' lookups hand back.
 */
public class SwitchManager extends DeviceManager {
    /**
     * Key binding modes written into SwitchPanelInfo: bindDevice sets MODE_DEFAULT after a mesh
     * unbind and MODE_MESH after a mesh bind.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_WELNONEX = 1;
    public static final int MODE_MESH = 2;
    /**
     * Preference key prefixes. The full key is prefix + "_" + panelDeviceId + "_" + keyIndex, for
     * example "key_icon_visible_abc_0". The setting-tip key omits the key index.
     */
    private static final String KEY_PANEL_ICON_VISIBLE = "key_icon_visible";
    private static final String KEY_PANEL_NAME_VISIBLE = "key_name_visible";
    private static final String KEY_PANEL_ROOM_VISIBLE = "key_room_visible";
    private static final String KEY_SETTING_TIP_VISIBLE = "key_setting_tip_visible";
    /**
     * Inclusive bounds on a parsed skuId. getSwitchCount returns 0 for any value outside 1..3.
     */
    private static final int MAX_SKU_ID = 3;
    /**
     * Application context, used only to resolve drawables in getPanelIconByIndex.
     */
    private static final Context sAppContext = SmartHomeApp.getApp();
    private static final String TAG = "SM_SmartSwitchManager";
    private static final int MIN_SKU_ID = 1;

    /**
     * Binds key keyIndex of the panel to a peer device, or unbinds it. Callback codes are 2 for no
     * token, 0 for mesh success and 1 when the mesh path finds no usable case; on the network path
     * the code comes from convertIotErrorCode or errorCodeForException. The network path calls
     * callback without a null check, so it needs a non-null callback there.
     */
    public static void bindDevice(String panelDeviceId, int keyIndex, int channel, String peerDeviceId, boolean isMesh, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "token is null");
            if (callback != null) callback.call(2);
            return;
        }

        if (isMesh) {
            // The peer is matched by iotDeviceId, while the local panel is matched by deviceId.
            // The two id spaces differ, so peerDeviceId and panelDeviceId are not interchangeable.
            getAllDevices(deviceInfos -> {
                DeviceInfo panelInfo = null;
                for (DeviceInfo info : deviceInfos) {
                    if (Objects.equals(info.iotDeviceId, peerDeviceId)) {
                        panelInfo = info;
                        break;
                    }
                }
                // The panel must be present in the device list: findFirst().get() throws
                // NoSuchElementException when no deviceId equals panelDeviceId.
                DeviceInfo localInfo = deviceInfos.stream().filter(info -> Objects.equals(panelDeviceId, info.deviceId)).findFirst().get();
                // Only two cases send a mesh command: no device matches peerDeviceId and channel
                // is 0 (unbind), or a match exists with a non-null status (bind). Any other
                // combination sends nothing, and the callback receives 1.
                if (panelInfo == null && channel == 0) {
                    // unbind device
                    SwitchMeshChannel.bindSwitchDevice(keyIndex, channel, 0L, new IControlCallback() {
                        @Override
                        public void onBindSwitchDeviceStatus() {
                            try {
                                // The cast, the list lookup and any null status all fall into the
                                // catch, which only logs. The callback still receives 0 even when
                                // the cached key info was not updated.
                                SwitchDeviceStatus status = (SwitchDeviceStatus) localInfo.status;
                                SwitchPanelInfo panelInfo = status.panelInfo.get(keyIndex);
                                // Address 0 with MODE_DEFAULT marks the key as unbound in the
                                // cached status, matching the 0L address sent in the unbind
                                // command.
                                panelInfo.setAddr(0L);
                                panelInfo.setMode(MODE_DEFAULT);
                            } catch (Exception e) {
                                LogUtil.w(TAG, "update panel info error: " + e.getMessage());
                            }

                            if (callback != null) callback.call(0);
                        }
                    });
                } else if (panelInfo != null && panelInfo.status != null) {
                    // The peer's mesh address becomes both the target sent to the panel and the
                    // address written into the key's cached SwitchPanelInfo.
                    long meshAddr = panelInfo.status.meshAddress;
                    SwitchMeshChannel.bindSwitchDevice(keyIndex, channel, meshAddr, new IControlCallback() {
                        @Override
                        public void onBindSwitchDeviceStatus() {
                            try {
                                SwitchDeviceStatus status = (SwitchDeviceStatus) localInfo.status;
                                // Indexes status.panelInfo directly by keyIndex, so keyIndex is
                                // zero-based here. An index past the list end throws and is only
                                // logged.
                                SwitchPanelInfo panelInfo = status.panelInfo.get(keyIndex);
                                panelInfo.setAddr(meshAddr);
                                panelInfo.setMode(MODE_MESH);
                            } catch (Exception e) {
                                LogUtil.w(TAG, "update panel info error: " + e.getMessage());
                            }

                            if (callback != null) callback.call(0);
                        }
                    });
                } else {
                    // Reached when a peer matched but has no status, or when no peer matched and
                    // channel is nonzero, for example channel 1 with an unknown peerDeviceId.
                    if (callback != null) callback.call(1);
                }
            });
        } else {
            // Non-mesh binds go through the server. runSingleThreaded supplies the panel's
            // DeviceInfo, and the config lookup may yield null, in which case the iotType sent is
            // null.
            DeviceManager.runSingleThreaded(panelDeviceId, info -> {
                DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
                String panelIotType = config != null ? config.iotType : null;
                // Only iotName "21JD" yields 1. Every other name, including null (equals is called
                // on the literal), yields 0. The same rule appears in each network command below.
                final int deviceRoomId = "21JD".equals(info.iotName) ? 1 : 0;
                // The request runs on the IO scheduler and its result is observed on the IOSingle
                // scheduler. runOnMain then moves the callback onto the main thread.
                NetRequest.iotSwitchBindDevice(token, info.iotDeviceId, panelIotType, keyIndex, channel, peerDeviceId, deviceRoomId)
                        .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(iotCommandResult -> {
                            int errorCode = convertIotErrorCode(iotCommandResult);
                            runOnMain(aBoolean -> callback.call(errorCode));
                        }, throwable -> {
                            LogUtil.e(TAG, "smart switch bind device error: ", throwable);
                            // Network and other failures are mapped to an integer code by
                            // errorCodeForException instead of reaching the caller as a Throwable.
                            runOnMain(aBoolean -> callback.call(DeviceManager.errorCodeForException(throwable)));
                        });
            });
        }
    }

    /**
     * Returns the (on, off) drawables for light-type index 1 through 11. Any other index,
     * including 0 and negatives, returns null, so callers must handle a null pair.
     */
    public static Pair<Drawable, Drawable> getPanelIconByIndex(int index) {
        Drawable drawableOn;
        Drawable drawableOff;
        switch (index) {
            case 1:
                //球泡灯
                drawableOn = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_bulb_light, null);
                drawableOff = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_bulb_light_nor, null);

                return new Pair<>(drawableOn, drawableOff);

            case 2:
                //吸顶灯
                drawableOn = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_ceiling_light, null);
                drawableOff = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_ceiling_light_nor, null);

                return new Pair<>(drawableOn, drawableOff);

            case 3:
                //筒射灯
                drawableOn = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_down_light, null);
                drawableOff = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_down_light_nor, null);

                return new Pair<>(drawableOn, drawableOff);

            case 4:
                //射灯
                drawableOn = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_sport_light, null);
                // The on and off resources here carry different base names, unlike the other
                // cases, which differ only by the "_nor" suffix.
                drawableOff = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_spot_light_nor, null);

                return new Pair<>(drawableOn, drawableOff);

            case 5:
                //吊灯
                drawableOn = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_drop_light, null);
                drawableOff = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_drop_light_nor, null);

                return new Pair<>(drawableOn, drawableOff);

            case 6:
                //灯管
                drawableOn = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_tube_light, null);
                drawableOff = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_tube_light_nor, null);

                return new Pair<>(drawableOn, drawableOff);

            case 7:
                //灯带
                drawableOn = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_strip_light, null);
                drawableOff = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_strip_light_nor, null);

                return new Pair<>(drawableOn, drawableOff);

            case 8:
                //面板灯
                drawableOn = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_panel_light, null);
                drawableOff = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_panel_light_nor, null);

                return new Pair<>(drawableOn, drawableOff);

            case 9:
                //其他灯
                drawableOn = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_other_light, null);
                drawableOff = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_other_light_nor, null);

                return new Pair<>(drawableOn, drawableOff);

            case 10:
                //风扇灯
                drawableOn = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_fan_light, null);
                drawableOff = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_fan_light_nor, null);

                return new Pair<>(drawableOn, drawableOff);

            // Index 11 is the generic icon. getPanelIconByIotName falls back to it for any
            // unlisted iotName.
            case 11:
                //其他
                drawableOn = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_other, null);
                drawableOff = ResourcesCompat.getDrawable(sAppContext.getResources(), R.drawable.icon_switch_other_nor, null);

                return new Pair<>(drawableOn, drawableOff);

            default:
                break;
        }

        return null;
    }

    /**
     * Maps a device's iotName to its light-type icon pair. A null name returns null, and any other
     * unknown name returns the index 11 pair. Matching is case-sensitive, so "23x1" maps to the
     * ceiling-light pair while "23X1" falls to the default.
     */
    public static Pair<Drawable, Drawable> getPanelIconByIotName(String iotName) {
        Pair<Drawable, Drawable> iconPair;
        if (iotName == null) {
            return null;
        }

        switch (iotName) {
            //灯管
            case "21G1":
            case "21G2":
                iconPair = getPanelIconByIndex(6);
                break;

            //吸顶灯
            case "20X1":
            // These lowercase variants are distinct case labels. They do not alias the uppercase
            // forms.
            case "23x1":
            case "23x2":
            case "23x3":
                iconPair = getPanelIconByIndex(2);
                break;

            //筒射灯
            case "21O1":
            case "21O2":
            case "21P1":
            case "22T2":
            case "23T2":
            case "T2P3":
            case "T2P4":
            case "T2PA":
            case "T2PC":
            case "T2T2":
            case "T2T3":
                iconPair = getPanelIconByIndex(3);
                break;

            //射灯
            case "21P2":
            case "T2P5":
            case "T2P6":
            case "T2PB":
            case "T2PD":
                iconPair = getPanelIconByIndex(4);
                break;

            //灯带
            case "21P3":
                iconPair = getPanelIconByIndex(7);
                break;

            //球泡灯
            case "21Q1":
            case "22Q1":
                iconPair = getPanelIconByIndex(1);
                break;

            //吊灯
            case "21A1":
                iconPair = getPanelIconByIndex(5);
                break;

            //风扇灯
            case "21F1":
            // "23f4" is lowercase as written, so "23F4" gets the generic icon.
            case "23f4":
                iconPair = getPanelIconByIndex(10);
                break;

            //面板灯
            case "E3B1":
                iconPair = getPanelIconByIndex(8);
                break;

            default:
                iconPair = getPanelIconByIndex(11);
                break;
        }

        return iconPair;
    }

    /**
     * Reads the per-key icon visibility flag. It defaults to true when nothing has been stored, so
     * a new panel shows all icons.
     */
    public static boolean getPanelIconVisible(String panelDeviceId, int keyIndex) {
        return KvUtil.decodeBoolean(KEY_PANEL_ICON_VISIBLE + "_" + panelDeviceId + "_" + keyIndex, true);
    }

    /**
     * The per-key name flag also defaults to true until setPanelNameVisible stores a value.
     */
    public static boolean getPanelNameVisible(String panelDeviceId, int keyIndex) {
        return KvUtil.decodeBoolean(KEY_PANEL_NAME_VISIBLE + "_" + panelDeviceId + "_" + keyIndex, true);
    }

    /**
     * The per-key room flag also defaults to true until setPanelRoomVisible stores a value.
     */
    public static boolean getPanelRoomVisible(String panelDeviceId, int keyIndex) {
        return KvUtil.decodeBoolean(KEY_PANEL_ROOM_VISIBLE + "_" + panelDeviceId + "_" + keyIndex, true);
    }

    /**
     * The setting-tip flag is stored per panel rather than per key, and it defaults to true.
     */
    public static boolean getSettingTipVisible(String panelDeviceId) {
        return KvUtil.decodeBoolean(KEY_SETTING_TIP_VISIBLE + "_" + panelDeviceId, true);
    }

    /**
     * Derives the number of switch keys from the config's skuId. "2" gives 2, "4" gives 0, a null
     * config or skuId gives 0, and "abc" throws NumberFormatException, which is caught and yields
     * 0.
     */
    public static int getSwitchCount(DeviceInfo deviceInfo) {
        DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        if (config != null && config.skuId != null) {
            try {
                int skuId = Integer.parseInt(config.skuId);
                if (skuId < MIN_SKU_ID || skuId > MAX_SKU_ID) {
                    return 0;
                }
                return skuId;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Decides deputy-switch support from the firmware version. "21J8" needs at least "5.8.12" and
     * every other model needs at least "2.2.11". The method returns true when VersionUtil.compare
     * is non-negative. A null or empty name or version returns false.
     */
    public static boolean isSupportDeputy(String iotName, String version) {
        if (!TextUtils.isEmpty(iotName) && !TextUtils.isEmpty(version)) {
            String miniVersion = "21J8".equals(iotName) ? "5.8.12" : "2.2.11";
            return VersionUtil.compare(version, miniVersion) >= 0;
        }
        return false;
    }

    /**
     * Delegates to MzIot.resetDevice with false. No token check and no callback are involved.
     */
    public static void resetDevice() {
        MzIot.resetDevice(false);
    }

    /**
     * Saves a key's name, icon index and room to the server. The callback gets 2 when there is no
     * token and 1 when the DeviceInfo or its status is missing; otherwise it gets the converted
     * result code. On success the cached key info is updated and a label-update event is posted.
     */
    public static void savePanelInfo(String panelDeviceId, int mode, int keyIndex, String keyName, int iconIndex, long roomId, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "token is null");
            if (callback != null) callback.call(2);
            return;
        }

        DeviceManager.runSingleThreaded(panelDeviceId, info -> {
            if (info == null || info.status == null) {
                if (callback != null) callback.call(1);
                return;
            }

            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            String iotType = config != null ? config.iotType : null;
            // info.iotDeviceId fills two argument positions, and mode is sent to the server but
            // never written into the cached status.
            NetRequest.iotSavePanelInfo(token, info.iotDeviceId, info.deviceName, iotType,
                            info.iotDeviceId, mode, iconIndex, keyIndex, keyName, roomId)
                    .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(iotCommandResult -> {
                        int errorCode = convertIotErrorCode(iotCommandResult);
                        // The callback is queued on the main thread before the cache update below
                        // runs on the IOSingle thread. A callback that reads the cached
                        // SwitchPanelInfo may therefore still see the old values.
                        runOnMain(aBoolean -> callback.call(errorCode));
                        if (errorCode == 0) {
                            if (info.status instanceof SwitchDeviceStatus) {
                                SwitchDeviceStatus status = (SwitchDeviceStatus) info.status;
                                List<SwitchPanelInfo> panelInfos = status.panelInfo;
                                // Only the entry at keyIndex changes. When keyIndex is outside the
                                // list nothing is updated, yet the event below is still posted.
                                for (int i = 0; i < panelInfos.size(); i++) {

                                    if (i == keyIndex) {
                                        SwitchPanelInfo switchPanelInfo = panelInfos.get(i);
                                        switchPanelInfo.setKeyName(keyName);
                                        switchPanelInfo.setIconIndex(iconIndex);
                                        switchPanelInfo.setRoomId(roomId);
                                        info.status = status;
                                    }
                                }
                            }

                            // Posted only when errorCode is 0, so listeners of
                            // "switch_key_label_update" refresh only after a confirmed save.
                            LiveEventBus.get("switch_key_label_update").post(new SwitchKeyLabelUpdateEvent());
                        }

                    }, throwable -> {
                        LogUtil.e(TAG, "save PanelInfo error: ", throwable);
                        runOnMain(aBoolean -> callback.call(DeviceManager.errorCodeForException(throwable)));
                    });
        });
    }


    /**
     * Writes the flag read by getPanelIconVisible, using the identical key layout, so both must
     * change together.
     */
    public static void setPanelIconVisible(String panelDeviceId, int keyIndex, boolean visible) {
        KvUtil.encode(KEY_PANEL_ICON_VISIBLE + "_" + panelDeviceId + "_" + keyIndex, visible);
    }

    public static void setPanelNameVisible(String panelDeviceId, int keyIndex, boolean visible) {
        KvUtil.encode(KEY_PANEL_NAME_VISIBLE + "_" + panelDeviceId + "_" + keyIndex, visible);
    }

    public static void setPanelRoomVisible(String panelDeviceId, int keyIndex, boolean visible) {
        KvUtil.encode(KEY_PANEL_ROOM_VISIBLE + "_" + panelDeviceId + "_" + keyIndex, visible);
    }

    /**
     * Pairs with getSettingTipVisible, and like it uses a key with no key index.
     */
    public static void setSettingTipVisible(String panelDeviceId, boolean visible) {
        KvUtil.encode(KEY_SETTING_TIP_VISIBLE + "_" + panelDeviceId, visible);
    }

    /**
     * Sets the deputy-pairing state. The mesh path ignores panelDeviceId and reports 0 once the
     * mesh callback fires. Unlike the other network paths, the network path here null-checks the
     * callback.
     */
    public static void setSwitchDeputyPairingState(String panelDeviceId, boolean isWelnonex, int state, boolean isMesh, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "token is null");
            if (callback != null) callback.call(2);
            return;
        }

        if (isMesh) {
            // The mesh command runs directly, outside runSingleThreaded, so no DeviceInfo lookup
            // happens for it.
            SwitchMeshChannel.setSwitchDeputyPairingStatus(isWelnonex, state, new IControlCallback() {
                @Override
                public void onSetSwitchDeputyPairStatus() {
                    if (callback != null) callback.call(0);
                }
            });
        } else {
            DeviceManager.runSingleThreaded(panelDeviceId, info -> {
                DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
                String iotType = config != null ? config.iotType : null;
                final int deviceRoomId = "21JD".equals(info.iotName) ? 1 : 0;
                NetRequest.iotSetSwitchDeputyParingStatus(token, info.iotDeviceId, iotType, isWelnonex, state, deviceRoomId)
                        .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(iotCommandResult -> {
                            int errorCode = convertIotErrorCode(iotCommandResult);
                            runOnMain(aBoolean -> {
                                if (callback != null) callback.call(errorCode);
                            });
                        }, throwable -> {
                            Log.e(TAG, "smart switch set switch deputy paring status error: ", throwable);
                            runOnMain(aBoolean -> {
                                if (callback != null) callback.call(DeviceManager.errorCodeForException(throwable));
                            });
                        });
            });
        }
    }

    /**
     * Turns the panel LED on or off. Both branches run inside runSingleThreaded, because the mesh
     * branch needs info to update its cached state.
     */
    public static void setSwitchLedStatus(String panelDeviceId, boolean isOn, boolean isMesh, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "token is null");
            if (callback != null) callback.call(2);
            return;
        }

        DeviceManager.runSingleThreaded(panelDeviceId, info -> {
            if (isMesh) {
                SwitchMeshChannel.setSwitchLedStatus(isOn, new IControlCallback() {
                    @Override
                    public void onSetSwitchLedStatus() {
                        // The callback runs before status.led is assigned, so a callback that
                        // reads the cached status sees the previous LED value. The cache is
                        // written only when status is a SwitchDeviceStatus.
                        if (callback != null) callback.call(0);
                        if (info.status instanceof SwitchDeviceStatus) {
                            SwitchDeviceStatus status = (SwitchDeviceStatus) info.status;
                            status.led = isOn;
                        }
                    }
                });
            } else {
                DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
                String iotType = config != null ? config.iotType : null;
                final int deviceRoomId = "21JD".equals(info.iotName) ? 1 : 0;
                // Network path. The cached led flag is left untouched here even on success.
                NetRequest.iotSetSwitchLedStatus(token, info.iotDeviceId, iotType, isOn, deviceRoomId)
                        .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(iotCommandResult -> {
                            int errorCode = convertIotErrorCode(iotCommandResult);
                            runOnMain(aBoolean -> callback.call(errorCode));
                        }, throwable -> {
                            LogUtil.e(TAG, "smart switch set led status error: ", throwable);
                            runOnMain(aBoolean -> callback.call(DeviceManager.errorCodeForException(throwable)));
                        });
            }

        });
    }

    /**
     * Sets power-off memory. This mirrors setSwitchLedStatus: the mesh success updates
     * status.memory after the callback, and the network path leaves the cache alone.
     */
    public static void setSwitchMemory(String panelDeviceId, boolean isMemory, boolean isMesh, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "token is null");
            if (callback != null) callback.call(2);
            return;
        }

        DeviceManager.runSingleThreaded(panelDeviceId, info -> {
            if (isMesh) {
                SwitchMeshChannel.setSwitchMemoryStatus(isMemory, new IControlCallback() {
                    @Override
                    public void onSetSwitchMemoryStatus() {
                        // This callback also precedes the cache write, so any reader still sees
                        // the old memory flag at this point.
                        if (callback != null) callback.call(0);
                        if (info.status instanceof SwitchDeviceStatus) {
                            SwitchDeviceStatus status = (SwitchDeviceStatus) info.status;
                            status.memory = isMemory;
                        }
                    }
                });
            } else {
                DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
                String iotType = config != null ? config.iotType : null;
                final int deviceRoomId = "21JD".equals(info.iotName) ? 1 : 0;
                NetRequest.iotSetSwitchMemory(token, info.iotDeviceId, iotType, isMemory, deviceRoomId)
                        .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(iotCommandResult -> {
                            int errorCode = convertIotErrorCode(iotCommandResult);
                            runOnMain(aBoolean -> callback.call(errorCode));
                        }, throwable -> {
                            LogUtil.e(TAG, "smart switch set memory error: ", throwable);
                            runOnMain(aBoolean -> callback.call(DeviceManager.errorCodeForException(throwable)));
                        });
            }

        });
    }

    /**
     * Sends an on/off status value to the panel. The mesh path runs without runSingleThreaded and
     * changes no cached state. The network path resolves the panel's DeviceInfo first, like the
     * other network commands.
     */
    public static void setSwitchStatus(String panelDeviceId, int status, boolean isMesh, Action1<Integer> callback) {
        String token = FlymeAccountManager.getSavedToken();
        if (token == null || token.isEmpty()) {
            LogUtil.w(TAG, "token is null");
            if (callback != null) callback.call(2);
            return;
        }

        if (isMesh) {
            SwitchMeshChannel.setSwitchStatus(status, new IControlCallback() {
                @Override
                public void onSetSwitchStatus() {
                    // Mesh success always reports 0. Failures on the mesh side reach this method
                    // only if SwitchMeshChannel invokes this callback.
                    if (callback != null) callback.call(0);
                }
            });
        } else {
            DeviceManager.runSingleThreaded(panelDeviceId, info -> {
                DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
                String iotType = config != null ? config.iotType : null;
                final int deviceRoomId = "21JD".equals(info.iotName) ? 1 : 0;
                // Sends status as given; no range check is done here.
                NetRequest.iotSetSwitchStatus(token, info.iotDeviceId, iotType, status, deviceRoomId)
                        .subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.IOSingle.GET)
                        .subscribe(iotCommandResult -> {
                            int errorCode = convertIotErrorCode(iotCommandResult);
                            runOnMain(aBoolean -> callback.call(errorCode));
                        }, throwable -> {
                            LogUtil.e(TAG, "smart switch set status error: ", throwable);
                            runOnMain(aBoolean -> callback.call(DeviceManager.errorCodeForException(throwable)));
                        });
            });
        }
    }
}
