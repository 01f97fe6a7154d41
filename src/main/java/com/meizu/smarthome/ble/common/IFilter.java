package com.meizu.smarthome.ble.common;

import android.bluetooth.le.ScanFilter;

import java.util.List;

/**
 * Supplies the platform scan filters for one scan.
 */
public interface IFilter {
    List<ScanFilter> getFilter();
}
