/*
 * Turns device addresses into scan filters, one per address, so a scan matches any listed device.
 */
package com.meizu.smarthome.ble.scan.filter;

import android.bluetooth.le.ScanFilter;

import com.meizu.smarthome.ble.common.IFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddressFilter implements IFilter {

    private final List<String> addresses = new ArrayList<>();

    /**
     * A null or empty argument leaves the list empty, and getFilter then returns an empty list;
     * null elements are kept as given.
     */
    public AddressFilter(String... address) {
        if (address != null && address.length > 0) {
            addresses.addAll(Arrays.asList(address));
        }
    }

    @Override
    public List<ScanFilter> getFilter() {
        // A new list is built on each call, so callers may change it without touching this filter.
        List<ScanFilter> filters = new ArrayList<>();
        for (String address : addresses) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
        }
        return filters;
    }
}
