/*
 * Contract the pairing flow uses to drive its screen: progress and status updates, plus four
 * dialog requests whose results come back only through the listeners passed in.
 */
package com.meizu.smarthome.biz.pair.component;

import androidx.annotation.Nullable;

import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.dialog.ChooseBleGatewayDialog;
import com.meizu.smarthome.dialog.ChooseWifiGatewayDialog;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.iot.wifi.pick.WifiKeyInputHelper;

import java.util.List;

import rx.functions.Action1;

public interface IDevicePairComponent extends IComponent {

    void setDeviceName(String deviceName);

    /**
     * The implementation leaves the text unchanged when status is null.
     */
    void onPairStatusChange(@Nullable String status);

    void onProgressChanged(int progress);

    void showCancelPairDialog(Action1<Boolean> listener);

    void showWifiInputDialog(String title, String hint, WifiKeyInputHelper.OnWifiKeyInputListener listener);

    /**
     * The implementation passes the chooser a copy of the list and ignores the call while the
     * chooser is visible.
     */
    void showChooseBleGatewayDialog(String title, List<GatewayInfo> gatewayInfoList, ChooseBleGatewayDialog.OnChooseGatewayListener listener);

    void showChooseWifiGatewayDialog(String title, List<GatewayInfo> gatewayInfoList, ChooseWifiGatewayDialog.OnChooseGatewayListener listener);
}
