/*
 * Captures one device row's adapter, enabled flag, position, id and info at construction, and on
 * every check change passes them, with the toggled button and its new state, to
 * DevicesAdapter.dispatchCheckedChange.
 */
package com.meizu.smarthome.adapter;

import android.widget.CompoundButton;

import com.meizu.smarthome.bean.DeviceInfo;

public final class DeviceCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final DevicesAdapter adapter;
    public final boolean enabled;
    public final int position;
    public final String deviceId;
    public final DeviceInfo deviceInfo;

    public DeviceCheckedListener(DevicesAdapter adapter, boolean enabled, int position, String deviceId, DeviceInfo deviceInfo) {
        this.adapter = adapter;
        this.enabled = enabled;
        this.position = position;
        this.deviceId = deviceId;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The fields are final, so a recycled row needs a new listener to report its current
        // position and device.
        DevicesAdapter.dispatchCheckedChange(adapter, enabled, position, deviceId, deviceInfo, compoundButton, checked);
    }
}
