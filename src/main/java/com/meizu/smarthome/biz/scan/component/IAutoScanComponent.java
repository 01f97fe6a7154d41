/*
 * Contract of the auto-scan page: the host pushes found devices, a timeout and config updates in
 * and can read the found devices back; user actions come out through OnViewListener.
 */
package com.meizu.smarthome.biz.scan.component;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.scan.model.ScanDeviceItem;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.iot.scan.MzBleDevice;

import java.util.List;

/**
 * Auto scan with adding devices manually at the same time.
 */
public interface IAutoScanComponent extends IComponent {

    List<ScanDeviceItem> getFoundDevices();

    void onScanDeviceFound(MzBleDevice bleDevice);

    void onScanTimeout();

    void setActionBar(String title);

    void setOnViewListener(OnViewListener listener);

    void updateConfig(List<DeviceConfigBean> list);

    /**
     * Reports device, "more", manual-type and rescan clicks, and asks to show or hide a menu item.
     */
    interface OnViewListener {
        void onItemClick(ScanDeviceItem scanDeviceItem);
        void onMoreItemClick(List<ScanDeviceItem> data);
        void onManualItemClick(DeviceConfigBean bean);
        void onRescanClick();
        void showMenuItem(boolean isShow);
    }
}
