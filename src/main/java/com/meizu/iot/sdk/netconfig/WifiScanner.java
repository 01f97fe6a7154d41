/*
 * Scans for Wi-Fi networks and reports them as a list without duplicates. startScan stores the
 * listener, sets wifiManager, registers a receiver for scan-result broadcasts and asks WifiManager
 * to scan. Every broadcast then calls handleScanResults, which marks the connected network, sorts
 * each result by band, signal and security, and merges results that NetInfo.equals treats as one
 * network. The receiver stays registered until release, so later broadcasts also reach the
 * listener. startScan must run before any broadcast arrives, because handleScanResults uses
 * wifiManager and the listener it sets.
 */
package com.meizu.iot.sdk.netconfig;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.meizu.iot.sdk.MLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class WifiScanner {

    private NetInfo connectedInfo;
    private WifiScanResultListener resultListener;
    Activity activity;
    WifiManager wifiManager;

    private BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            final String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> scanResults = mWifiManager.getScanResults();

                handleScanResults(scanResults);

            }
        }
    };

    WifiScanner(Activity activity) {

        this.activity = activity;

    }

    /**
     * A network counts as secured if its capabilities hold any of these tokens; null counts as
     * open.
     */
    private boolean isSecured(String capabilities) {
        if (capabilities == null) {
            return false;
        }
        return capabilities.contains("DPP") || capabilities.contains("SAE") || capabilities.contains("OWE") || capabilities.contains("WEP") || capabilities.contains("PSK") || capabilities.contains("EAP");
    }

    /**
     * Accepts only 2.4 GHz (2401 to 2499 MHz) networks that are secured but use none of DPP, SAE,
     * OWE, WEP or EAP. Examples: 2437 with "[WPA2-PSK-CCMP]" is true, 2437 with "[WPA3-SAE]" is
     * false, 2437 with "[ESS]" is false (open), and 5180 is false. Null capabilities mean only the
     * band is checked.
     */
    private boolean isAvailable(int frequency, String capabilities) {
        if (frequency > 2400 && frequency < 2500) {
            if (capabilities == null) {
                return true;
            }
            if (!isSecured(capabilities)) {
                return false;
            }
            if (capabilities.contains("DPP") || capabilities.contains("SAE") || capabilities.contains("OWE") || capabilities.contains("WEP") || capabilities.contains("EAP")) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void handleScanResults(List<ScanResult> scanResults) {
        connectedInfo = null;
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        MLog.dev("WifiScanner", "onScanComplete(), connectedInfo: " + connectionInfo);
        // Connection info has no capability string, so null is passed and only the frequency
        // decides.
        if (connectionInfo != null && isAvailable(connectionInfo.getFrequency(), null)) {
            connectedInfo = new NetInfo(connectionInfo.getSSID()).initNetKey(wifiManager,connectionInfo.getNetworkId());
        }

        ArrayList<NetInfo> scanNetworkList = new ArrayList<>();
        scanResults.forEach(item -> {

            MLog.dev("onScanComplete: " + item.SSID + " freq=" + item.frequency + " ,hasPwd=" + isSecured(item.capabilities) + " ,signal=" + item.level);

            if (!TextUtils.isEmpty(item.SSID)) {
                // Scan results carry no network id, so -1 is passed here instead of a real id.
                NetInfo wifiNetInfo = new NetInfo(item.SSID).initNetKey(wifiManager,-1);
                wifiNetInfo.setAvailable(isAvailable(item.frequency, item.capabilities));
                boolean is5g = is5G(item.frequency);
                wifiNetInfo.setIs5G(is5g);
                // Maps RSSI to one of three levels, 0 to 2.
                int level = WifiManager.calculateSignalLevel(item.level, 3);
                wifiNetInfo.setSignalLevel(level);
                boolean hasPwd = isSecured(item.capabilities);
                wifiNetInfo.setWithPwd(hasPwd);
                // Objects.equals gives false while connectedInfo is null, so no entry is marked
                // connected in that case.
                boolean isCurrent = Objects.equals(connectedInfo, wifiNetInfo);
                wifiNetInfo.setConnected(isCurrent);
                // Linear search, so merging takes quadratic time in the number of results.
                NetInfo oldItem = scanNetworkList.stream().filter(item2 -> {
                    return item2.equals(wifiNetInfo);
                }).findFirst().orElse(null);
                if (oldItem == null) {
                    scanNetworkList.add(wifiNetInfo);
                } else if (wifiNetInfo.isAvailable()) {
                    oldItem.setAvailable(true);
                    oldItem.setIs5G(is5g);
                    oldItem.setSignalLevel(level);
                    oldItem.setConnected(isCurrent);
                    oldItem.setWithPwd(hasPwd);
                } else {
                    // keep the strongest signal seen for the same network
                    if (oldItem.getSignalLevel() < wifiNetInfo.getSignalLevel()) {
                        oldItem.setSignalLevel(wifiNetInfo.getSignalLevel());
                    }
                }
            }
        });
        // The listener is called even when the list is empty.
        resultListener.onScanComplete(scanNetworkList);
    }


    void release() {
        if (activity != null) {
            // Setting activity to null afterwards stops a second release from unregistering again,
            // which would throw IllegalArgumentException.
            activity.unregisterReceiver(scanResultReceiver);
            activity = null;
        }
    }

    void startScan(WifiScanResultListener onWifiScanResultListener) {
        MLog.d("WifiScanner", "scan()...");
        resultListener = onWifiScanResultListener;
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        activity.registerReceiver(scanResultReceiver, intentFilter);

        if (wifiManager != null) {
            // The return value of startScan is ignored; results arrive only through the broadcast.
            wifiManager.startScan();
        }

    }

    private boolean is5G(int frequency) {
        // Examples: 5180 MHz is true and 2437 MHz is false.
        return frequency >= 5000;
    }


    public interface WifiScanResultListener {
        default void onScanComplete(List<NetInfo> networkList) {

        }

        default void onScanTimeout() {

        }
    }

}
