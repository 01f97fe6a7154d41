/*
 * Supplies no setting items: getPrefItem returns null and onPreferenceChange returns false for
 * every preference, so Android does not apply any change; BodySensorSettingComponent inherits
 * this.
 */
package com.meizu.smarthome.component.setting;

import android.preference.Preference;
import android.util.SparseArray;

import com.meizu.smarthome.component.base.BaseDeviceSettingComponent;

import java.util.List;

/**
 * 门磁传感器设置项
 */

public class DoorSensorSettingComponent extends BaseDeviceSettingComponent {

    @Override
    public SparseArray<List<Preference>> getPrefItem() {
        return null;
    }

    @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }
}
