/*
 * Converts between the Companion model and the SDK's MLinkDevice by copying the id, BR address,
 * name and type across in either direction.
 */
package com.meizu.mlink.companion.util;

import android.text.TextUtils;

import com.meizu.mlink.companion.Companion;
import com.meizu.mlink.sdk.MLinkDevice;

public class CompanionUtil {
    public static Companion fromDevice(MLinkDevice device) {
        Companion companion = new Companion(device.getId());
        companion.setBrAddress(device.getBrAddress());
        companion.setCompanionName(device.getName());
        companion.setCompanionType(device.getType());
        return companion;
    }

    public static MLinkDevice toDevice(Companion companion) {
        String name = companion.getCompanionName();
        // A null or empty name falls back to the companion id, so the device built from such a
        // companion shows its id as its name.
        if (TextUtils.isEmpty(name)) {
            name = companion.getCompanionId();
        }
        return new MLinkDevice(
            companion.getCompanionId(),
            companion.getCompanionType(),
            companion.getBrAddress(),
            name
        );
    }
}
