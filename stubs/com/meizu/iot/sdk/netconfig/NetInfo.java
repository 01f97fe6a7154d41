// Stand-in for com.meizu.iot.sdk.netconfig.NetInfo of the embedded IoT pairing SDK, which the tree
// holds only in part. The app carries its own copy of that SDK's Wi-Fi picker
// (com.meizu.smarthome.iot.wifi.pick), so this is that NetInfo under the SDK's name.
package com.meizu.iot.sdk.netconfig;

import android.net.wifi.WifiManager;

public class NetInfo extends com.meizu.smarthome.iot.wifi.pick.NetInfo {

    public NetInfo(String ssid) {
        super(ssid);
    }

    public NetInfo(String name, String key) {
        super(name, key);
    }

    @Override
    public NetInfo initNetKey(WifiManager wifiManager, int networkId) {
        super.initNetKey(wifiManager, networkId);
        return this;
    }
}
