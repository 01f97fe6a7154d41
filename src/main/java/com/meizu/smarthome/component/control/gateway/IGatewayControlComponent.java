/*
 * Contract for the gateway control card: it sets IR remote mode, net state text, remote list data
 * and list visibility, and reports remote clicks, chosen IR categories and sub-device clicks
 * through a listener.
 */
package com.meizu.smarthome.component.control.gateway;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.biz.ir.bean.RemoteCategory;
import com.meizu.smarthome.component.base.IControlComponent;

import java.util.List;

public interface IGatewayControlComponent extends IControlComponent {
    void setIrRemoteEnable(boolean enable);

    void setNetState(String netState);

    void setOnViewListener(OnViewListener listener);

    void setRemoteListData(List<DeviceInfo> remotes);

    void setRemoteListVisible(boolean visible);

    interface OnViewListener {
        void onIrRemoteClick(DeviceInfo remote);

        void onIrCategoryClick(RemoteCategory category);

        void onSubDeviceClick();
    }
}
