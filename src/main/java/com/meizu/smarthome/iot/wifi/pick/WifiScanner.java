/*
 * Scans for Wi-Fi and turns the results into a merged NetInfo list for the picker. scan stores the
 * listener, registers a receiver for scan-result broadcasts and starts a scan. Each broadcast runs
 * onScanResults, which records the current 2.4 GHz connection, merges equal results and passes the
 * list to the listener. unregisterScan ends the cycle.
 */
package com.meizu.smarthome.iot.wifi.pick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.meizu.smarthome.iot.wifi.util.SecurityUtil;
import com.meizu.smarthome.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class WifiScanner {
    Activity activity;
    private NetInfo connectedInfo; // 当前连接wifi
    /**
     * Set in scan before the receiver is registered, so every broadcast finds it.
     */
    WifiManager wifiManager;

    WifiScanner(Activity activity) {
        this.activity = activity;
    }

    // capabilities中是否包含加密方式（即需要密码）
    private boolean isSecureCapabilities(String result) {
        // Matches substrings of the capabilities string. Example: "[WPA2-PSK-CCMP][ESS]" counts as
        // secured, while "[ESS]" alone and null count as open.
        if (result == null) {
            return false;
        }
        return result.contains("DPP")
                || result.contains("SAE")
                || result.contains("OWE")
                || result.contains("WEP")
                || result.contains("PSK")
                || result.contains("EAP");
    }

    /**
     * Any frequency of 5000 MHz or more counts as 5G. Such networks always fail the 2.4 GHz check
     * and end up unavailable.
     */
    private boolean is5GHz(int frequency) {
        return frequency >= 5000;
    }

    /**
     * Needs a frequency strictly between 2400 and 2500 MHz. Null capabilities pass, which the
     * connected-network check relies on. Otherwise the network must be secured and use none of
     * DPP, OWE, WEP or EAP, which leaves PSK or SAE. Example: "[WPA2-PSK-CCMP]" at 2437 passes, at
     * 5180 fails, and "[ESS]" at 2437 fails as open.
     */
    private boolean isSupported24GHz(int frequency, String capabilities) {
        // 1. 频率必须在2.4G范围内
        if (frequency <= 2400 || frequency >= 2500) {
            return false;
        }

        // 2. 如果capabilities为空，默认为支持
        if (capabilities == null) {
            return true;
        }

        // 3. capabilities不支持的类型，默认为不支持
        if (!isSecureCapabilities(capabilities)) {
            return false;
        }
        return !capabilities.contains("DPP") && !capabilities.contains("OWE")
                && !capabilities.contains("WEP") && !capabilities.contains("EAP");
    }


    @SuppressLint("MissingPermission")
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> results = wifiManager.getScanResults();
                onScanResults(results);
            }
        }
    };
    private WifiScanResultListener listener;

    private static boolean isSameNet(NetInfo net, NetInfo net2) {
        return net2.equals(net);
    }

    // 这里的网络质量是通过信号强度来评估的
    private void addScanResult(ArrayList<NetInfo> netInfos, ScanResult result) {
        LogUtil.d("WifiScanner", "onScanComplete: " + result.SSID + " freq=" + result.frequency + " ,hasPwd=" + isSecureCapabilities(result.capabilities)
                + " ,signal=" + result.level + " ,security=" + SecurityUtil.getSecurityType(result) + " ,capabilities=" + result.capabilities);
        if (TextUtils.isEmpty(result.SSID)) {
            return;
        }

        NetInfo newNet = new NetInfo(result.SSID)
                .initNetKey(wifiManager, -1);
        newNet.setAvailable(isSupported24GHz(result.frequency, result.capabilities));
        boolean is5G = is5GHz(result.frequency);
        newNet.setIs5G(is5G);
        // Buckets the RSSI into 3 levels, 0 to 2, which the adapter's level drawable displays.
        int level = WifiManager.calculateSignalLevel(result.level, 3);
        newNet.setSignalLevel(level);
        boolean withPwd = isSecureCapabilities(result.capabilities);
        newNet.setWithPwd(withPwd);
        // Compares by NetInfo equality with the entry built in onScanResults; when that entry is
        // null, every result stays unconnected.
        boolean connected = Objects.equals(connectedInfo, newNet);
        newNet.setConnected(connected);

        // Results that are equal under NetInfo.equals, such as repeated scan entries, merge into
        // the first one listed.
        NetInfo exists = netInfos.stream().filter(n -> isSameNet(newNet, n)).findFirst().orElse(null);
        if (exists == null) {
            netInfos.add(newNet);
        } else {// 本网络已经存在
            // An available result overwrites the entry's fields, so with two available results the
            // later one's level wins, not the higher one. An unavailable result only raises the
            // level, even on an available entry. Example: 2437 MHz at level 1, then 5180 MHz at
            // level 2, gives one available, non-5G entry at level 2.
            if (newNet.isAvailable()) {
                // 如果本网络存在不可用，新wifi是可用的，则用新wifi记录覆盖
                exists.setAvailable(true);
                exists.setIs5G(is5G);
                exists.setSignalLevel(level);
                exists.setConnected(connected);
                exists.setWithPwd(withPwd);
            } else {// 都是不可用，取信号强度最大值
                if (exists.getSignalLevel() < newNet.getSignalLevel()) {
                    exists.setSignalLevel(newNet.getSignalLevel());
                }
            }
        }
    }

    private void onScanResults(List<ScanResult> results) {
        // Reset every round, so a network from an earlier connection is not marked after a
        // disconnect.
        connectedInfo = null;
        WifiInfo info = wifiManager.getConnectionInfo();
        LogUtil.d("WifiScanner", "onScanComplete(), connectedInfo: " + info);
        if (info != null && isSupported24GHz(info.getFrequency(), null)) {
            connectedInfo = new NetInfo(info.getSSID()).initNetKey(wifiManager, info.getNetworkId());
        }

        ArrayList<NetInfo> netInfos = new ArrayList<>();
        results.forEach(r -> addScanResult(netInfos, r)); // 筛选同一网络最大的信号

        // listener is set by scan before the receiver is registered.
        listener.onScanComplete(netInfos);
    }

    void unregisterScan() {
        // Guarded so a second call does not unregister twice. scan needs the activity, so it
        // cannot run after this.
        if (activity != null) {
            activity.unregisterReceiver(scanReceiver);
            activity = null;
        }
    }

    void scan(WifiScanResultListener listener) {
        LogUtil.d("WifiScanner", "scan()...");
        this.listener = listener;
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        activity.registerReceiver(scanReceiver, intentFilter);

        if (wifiManager != null) {
            // The scan request's return value is ignored; results arrive only through the receiver
            // registered above.
            wifiManager.startScan();
        }
    }

    public interface WifiScanResultListener {
        default void onScanComplete(List<NetInfo> res) {
        }

        default void onScanTimeout() {
        }
    }
}
