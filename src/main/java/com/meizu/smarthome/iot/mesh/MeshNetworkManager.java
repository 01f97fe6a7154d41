/*
 * Holds the single App and Network pair that the mesh code uses, built from keys and a sequence
 * number kept in KvUtil storage. init() must run before getApp() or getNetwork() return anything.
 * clear() wipes the stored values and drops both objects, so a later init() builds them again.
 */
package com.meizu.smarthome.iot.mesh;

import androidx.annotation.Nullable;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Network;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LogUtil;

public class MeshNetworkManager {
    private static final String TAG = "IOT_" + MeshNetworkManager.class.getSimpleName();

    private static App sApp;
    private static Network sNetwork;

    public static void init() {
        // Repeated calls keep the existing objects, so keys saved after init() take effect only
        // after clear() and another init().
        if (sApp != null && sNetwork != null) {
            return;
        }

        byte[] appKey = MeshUtils.generateKeyByte(getAppKey());
        sApp = new App(appKey, 1L);
        // 初始化 APP 地址
        sApp.setUnicastAddr(1L);

        byte[] networkKey = MeshUtils.generateKeyByte(getNetKey());
        // 读取已保存的 seq 初始化网络
        int seq = getSeq();
        LogUtil.i(TAG, "init mesh seq = " + seq);

        sNetwork = new Network(networkKey, 1L,
                "Default Network", 0L, seq);
    }

    public static void clear() {
        // 重置 Seq 初始值
        saveSeq(0);
        // The seq reset above has to come before the net key is blanked, because saveSeq() builds
        // its storage key from the current net key.
        saveNetKey("");
        saveAppKey("");
        sApp = null;
        sNetwork = null;
    }

    private static String getNetKey() {
        return KvUtil.decodeString("net_key");
    }

    public static void saveNetKey(String netKey) {
        KvUtil.encode("net_key", netKey);
    }

    private static String getAppKey() {
        return KvUtil.decodeString("app_key");
    }

    public static void saveAppKey(String appKey) {
        KvUtil.encode("app_key", appKey);
    }

    public static int getSeq() {
        // The counter is stored per net key: key "abc" uses the entry "abc_network_seq". When
        // nothing is stored, the result is 0.
        return KvUtil.decodeInt(getNetKey() + "_network_seq", 0);
    }

    public static void saveSeq(int seq) {
        KvUtil.encode(getNetKey() + "_network_seq", seq);

        if (sNetwork != null) {
            sNetwork.initSeq(seq);
        }
    }

    @Nullable
    public static App getApp() {
        return sApp;
    }

    @Nullable
    public static Network getNetwork() {
        return sNetwork;
    }
}
