/*
 * Manages home-screen shortcuts that open an infrared remote directly through MainActivity's IR
 * quick intent. Add, exists-check and rename all address a shortcut by the same id: the prefix,
 * then the device id, then the app remote id parsed from iotDeviceId. Delete instead rebuilds the
 * intent and passes only the prefix. The icon id comes from the caller, typically from
 * IrResourceManager.getIrShortcutResId.
 */
package com.meizu.smarthome.biz.ir;

import android.content.Context;

import androidx.core.content.pm.ShortcutInfoCompat;

import com.meizu.smarthome.MainActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.ShortcutUtils;

import java.util.Collections;
import java.util.List;

public class IrShortcutManager {

    private static final String TAG = "SM_IrShortcutManager";
    private static final String ID_PREFIX = "ir_remote_";

    public static void addShortcut(Context context, int irShortcutResId, DeviceInfo deviceInfo) {
        // -1, which IrResourceManager returns for unknown types, stops the add here with only a
        // warning.
        if (irShortcutResId <= 0) {
            LogUtil.w(TAG, "addShortcut icon is null.");
            return;
        }
        int deviceType = deviceInfo.getDeviceType();
        String mac = deviceInfo.deviceId;
        // The app remote id, the real remote id and the gateway id are all parsed from the single
        // iotDeviceId. They travel in the intent so that the shortcut can reopen this exact
        // remote.
        String appRemoteId = IrRemoteManager.parseAppRemoteId(deviceInfo.iotDeviceId);
        String realRemoteId = IrRemoteManager.parseRealRemoteId(deviceInfo.iotDeviceId);
        String gatewayMac = IrRemoteManager.parseGatewayDeviceId(deviceInfo.iotDeviceId);
        String deviceName = deviceInfo.deviceName;
        String shortcutId = getShortcutId(mac, appRemoteId);
        // The device name serves as both the short and the long label. The last argument is the
        // text shown when the shortcut is disabled.
        ShortcutUtils.addShortcut(context,
                MainActivity.makeIrQuickIntent(context, deviceType, appRemoteId, mac, realRemoteId, gatewayMac),
                shortcutId, deviceName, deviceName,
                irShortcutResId, null, "快捷方式已禁用"
        );
    }

    /**
     * Besides reporting existence, this re-enables a found shortcut, so calling it has a side
     * effect.
     */
    public static boolean checkShortcutExist(Context context, String mac, String appRemoteId) {
        ShortcutInfoCompat shortcutInfoCompat = ShortcutUtils.getShortcutInfoById(context, getShortcutId(mac, appRemoteId));
        if (shortcutInfoCompat != null) {
            // 尝试先激活
            ShortcutUtils.enableShortcut(context, Collections.singletonList(shortcutInfoCompat.getId()));
        }
        return shortcutInfoCompat != null;
    }

    public static void deleteShortcuts(Context context, List<DeviceInfo> toDeleteDeviceInfos) {
        for (DeviceInfo deviceInfo : toDeleteDeviceInfos) {
            String mac = deviceInfo.deviceId;
            LogUtil.i(TAG, "start deleteShortcuts: " + mac);
            int deviceType = deviceInfo.getDeviceType();
            String appRemoteId = IrRemoteManager.parseAppRemoteId(deviceInfo.iotDeviceId);
            String realRemoteId = IrRemoteManager.parseRealRemoteId(deviceInfo.iotDeviceId);
            String gatewayMac = IrRemoteManager.parseGatewayDeviceId(deviceInfo.iotDeviceId);
            String deviceName = deviceInfo.deviceName;
            // Rebuilds the same intent that addShortcut used: only the shortcut opening it goes.
            ShortcutUtils.deleteShortcut(context,
                    MainActivity.makeIrQuickIntent(context, deviceType, appRemoteId, mac, realRemoteId, gatewayMac),
                    ID_PREFIX, deviceName);
        }
    }

    private static String getShortcutId(String mac, String appRemoteId) {
        // Plain concatenation: mac "m1" and appRemoteId "r2" give "ir_remote_m1r2". A null part
        // becomes the text "null".
        return ID_PREFIX + mac + appRemoteId;
    }

    /**
     * deviceId must be the same value addShortcut took from deviceInfo.deviceId, or the id will
     * not match.
     */
    public static void updateShortcutName(Context context, String deviceId, String appRemoteId, String deviceName) {
        String shortcutId = getShortcutId(deviceId, appRemoteId);
        ShortcutUtils.updateShortcutName(context, shortcutId, deviceName);
    }
}
