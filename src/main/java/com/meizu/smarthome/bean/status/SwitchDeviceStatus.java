/*
 * Builds a wall switch's status from a mesh bean. The base fields come from DeviceStatus.from,
 * followed by the LED, memory, panel list and two flags. Each panel then gets its relay state from
 * the bean's relay bitmask.
 */
package com.meizu.smarthome.bean.status;

import androidx.annotation.WorkerThread;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotMeshStatusBean;
import com.meizu.smarthome.bean.SwitchPanelInfo;

import java.util.List;

public class SwitchDeviceStatus extends DeviceStatus {

    public boolean led;
    public boolean memory;
    public List<SwitchPanelInfo> panelInfo;
    public boolean deputy;
    public boolean pairKeyFull;

    @WorkerThread
    public static DeviceStatus from(IotMeshStatusBean statusBean, DeviceInfo deviceInfo) {
        if (statusBean == null) {
            return null;
        }
        SwitchDeviceStatus deviceStatus = DeviceStatus.from(statusBean, deviceInfo, new SwitchDeviceStatus());
        deviceStatus.led = statusBean.getLed();
        deviceStatus.memory = statusBean.getMemory();
        deviceStatus.panelInfo = statusBean.getPanelInfo();
        deviceStatus.deputy = deviceStatus.parseDeputy(statusBean);
        deviceStatus.pairKeyFull = deviceStatus.parsePairKeyFull(statusBean);

        if (deviceStatus.panelInfo != null) {
            for (int pos = 0; pos < deviceStatus.panelInfo.size(); pos++) {
                SwitchPanelInfo panelInfo = deviceStatus.panelInfo.get(pos);
                // The panel at index pos takes bit pos of the relay mask, so relay 0b101 turns
                // panels 0 and 2 on and panel 1 off. The loop is skipped when the bean has no
                // panel list.
                panelInfo.setRelay(((statusBean.getRelay() >>> pos) & 0x1) == 1);
            }
        }

        return deviceStatus;
    }

    public boolean parseDeputy(IotMeshStatusBean statusBean) {
        // deputy and pairKeyFull use findPropertyValue rather than the device-info lookup, and are
        // true only for the exact string "1".
        return "1".equals(statusBean.findPropertyValue("deputy"));
    }

    public boolean parsePairKeyFull(IotMeshStatusBean statusBean) {
        return "1".equals(statusBean.findPropertyValue("pairKeyFull"));
    }
}
