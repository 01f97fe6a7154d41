// Stand-in for com.meizu.iot.sdk.netconfig.NetPickerActivity of the embedded IoT pairing SDK, which
// the tree holds only in part. The app carries its own copy of that SDK's Wi-Fi picker, so this is
// that picker under the SDK's name: it returns the picked network as the "name" and "key" extras.
package com.meizu.iot.sdk.netconfig;

public class NetPickerActivity extends com.meizu.smarthome.iot.wifi.pick.NetPickerActivity {
}
