// Stand-in for com.meizu.iot.sdk.netconfig.PasswordEditor of the embedded IoT pairing SDK, which
// the tree holds only in part: the box around the Wi-Fi password field, the same view as the app's
// copy in com.meizu.smarthome.iot.wifi.pick.
package com.meizu.iot.sdk.netconfig;

import android.content.Context;
import android.util.AttributeSet;

public class PasswordEditor extends com.meizu.smarthome.iot.wifi.pick.PasswordEditor {

    public PasswordEditor(Context context) {
        super(context);
    }

    public PasswordEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
