/*
 * Loads a gateway device's Matter fabrics, labels them by vendor and lets the user delete them.
 * initData fetches the device and takes its fabric list only when the status is a
 * GatewayDeviceStatus. It resolves vendor names for those vids and hands the list to the
 * component. A confirmed removal comes back through the component listener to onDeleteFabric,
 * which asks MatterManager to delete the fabric. Callbacks are built through mLivedRef, which
 * onDestroy clears before the base teardown.
 */
package com.meizu.smarthome.biz.matter.unbind.logic;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.MatterFabric;
import com.meizu.smarthome.bean.MatterVendorInfo;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.biz.matter.unbind.component.IMatterUnbindComponent;
import com.meizu.smarthome.biz.matter.unbind.component.MatterUnbindComponent;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.logic.base.BaseModuleLogic;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.matter.MatterManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.ToastUtils;

import java.util.List;
import java.util.stream.Collectors;

public class MatterUnbindLogic extends BaseModuleLogic {
    private final LivedRef<MatterUnbindLogic> mLivedRef = new LivedRef<>(this);

    private MatterUnbindComponent mComponent;
    private final String mDeviceId;

    public MatterUnbindLogic(String deviceId) {
        mDeviceId = deviceId;
    }

    private void fetchVendorNamesAndShow(List<MatterFabric> result) {
        // Sends one vid per fabric in list order, so repeated vids are sent repeatedly.
        MatterManager.fetchVendorNames(result.stream().map(e -> e.vid).collect(Collectors.toList()),
                mLivedRef.createOneshotAction2((logic, resultCode, vendorInfos) -> {
                    // Fabrics without a matching vendor entry keep their current name. For
                    // example, vids 5, 5, 7 with info only for 5 rename the first two and leave
                    // the third.
                    if (vendorInfos != null && !vendorInfos.isEmpty()) {
                        for (MatterVendorInfo vendorInfo : vendorInfos) {
                            int vendorId = vendorInfo.vid;
                            String vendorName = vendorInfo.vendorName;
                            // Every fabric with a matching vid gets the vendor name.
                            result.stream().filter(e -> e.vid == vendorId).forEach(
                                    fabricInfo -> fabricInfo.setName(vendorName)
                            );
                        }
                    }

                    // Runs even when no vendor info came back, so the list is still shown.
                    mComponent.setMatterFabrics(result);
                })
        );
    }

    private void initData() {
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((logic, deviceInfo) -> {
            if (deviceInfo != null) {
                DeviceStatus status = deviceInfo.status;
                // A null device or any other status type leaves the list empty.
                if (status instanceof GatewayDeviceStatus) {
                    GatewayDeviceStatus gatewayDeviceStatus = (GatewayDeviceStatus) status;
                    fetchVendorNamesAndShow(gatewayDeviceStatus.fabricList);
                }
            }
        }));
    }

    private void onDeleteFabric(int idx) {
        MatterManager.deleteFabric(mDeviceId, idx, mLivedRef.createOneshotAction1((logic, resultCode) -> {
            // Only code 0 counts as success. Any other code is shown as an error tip and the row
            // stays.
            if (resultCode.intValue() == 0) {
                mComponent.removeFabric(idx);
            } else {
                ToastUtils.showErrorTip(getContext(), resultCode);
            }
        }));
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        // The cast requires getComponent to return a MatterUnbindComponent; any other
        // IMatterUnbindComponent implementation would throw ClassCastException here.
        mComponent = (MatterUnbindComponent) getComponent();
        mComponent.setOnViewListener(idx -> {
            onDeleteFabric(idx);
        });
        initData();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        mLivedRef.clear();
        super.onDestroy(owner);
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IMatterUnbindComponent.class;
    }
}
