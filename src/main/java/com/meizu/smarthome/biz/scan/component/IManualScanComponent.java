/*
 * Contract of the manual-scan page: the host adds found devices singly or as a list and sets scan
 * progress, while device and "more" clicks come back through OnViewListener.
 */
package com.meizu.smarthome.biz.scan.component;

import com.meizu.smarthome.biz.scan.model.ScanDeviceItem;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.iot.scan.MzBleDevice;

import java.util.List;

/**
 * Manual scan.
 */
public interface IManualScanComponent extends IComponent {

    void onOtherDeviceFound(MzBleDevice bleDevice);

    void setFoundDevices(List<ScanDeviceItem> list);

    void setOnViewListener(OnViewListener listener);

    void setScanProgress(int progress);

    interface OnViewListener {
        void onDeviceItemClick(ScanDeviceItem scanDeviceItem);
        void onMoreItemClick(List<ScanDeviceItem> data);
    }
}
