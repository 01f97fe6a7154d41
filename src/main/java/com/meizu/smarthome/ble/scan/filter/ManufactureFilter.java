/*
 * Builds a single scan filter that matches advertisements carrying manufacturer-specific data
 * under the given manufacturer id.
 */
package com.meizu.smarthome.ble.scan.filter;

import android.bluetooth.le.ScanFilter;

import com.meizu.smarthome.ble.common.IFilter;

import java.util.ArrayList;
import java.util.List;

public class ManufactureFilter implements IFilter {
    private int manufacture;
    public ManufactureFilter(int mf) {
        manufacture = mf;
    }

    @Override
    public List<ScanFilter> getFilter() {
        // The list and filter are built fresh from the stored id on each call.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder()
                .setManufacturerData(manufacture,null)
                .build());
        return filters;
    }
}
