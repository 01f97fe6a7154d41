/*
 * Inherits from DoorSensorSettingComponent and overrides both methods with the same results:
 * getPrefItem returns null and onPreferenceChange always returns false.
 */
package com.meizu.smarthome.component.setting;

import android.preference.Preference;
import android.util.SparseArray;

import java.util.List;

/**
 * 人体传感器设置项
 */

public class BodySensorSettingComponent extends DoorSensorSettingComponent {
    @Override
    public SparseArray<List<Preference>> getPrefItem() {
        return null;
    }

    @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }
}
