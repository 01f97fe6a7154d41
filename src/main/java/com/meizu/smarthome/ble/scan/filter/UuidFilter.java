/*
 * Builds a single scan filter that matches advertisements listing the given service UUID.
 */
package com.meizu.smarthome.ble.scan.filter;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import com.meizu.smarthome.ble.common.IFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UuidFilter implements IFilter {
    private UUID uuid;
    public UuidFilter(UUID u) {
        this.uuid = u;
    }

    @Override
    public List<ScanFilter> getFilter() {
        List<ScanFilter> filters = new ArrayList<>();
        // ParcelUuid wraps the UUID for the platform builder, and a new list and filter are made
        // on each call.
        filters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(uuid))
                .build());
        return filters;
    }
}
