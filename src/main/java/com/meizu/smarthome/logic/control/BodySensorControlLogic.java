/*
 * Drives the body sensor control panel. onCreate binds the component and fetches history records;
 * loaded device info sets the name, and loaded status is rendered as state text, active or
 * inactive, and low battery. Each mesh property update is copied into the shared BodySensorStatus
 * and written to the local record. One upload is then scheduled for a second later, after which
 * the cached record list is reloaded. mComponent is assigned in onCreate, and the load and render
 * paths call it without a null check, so they depend on onCreate having run first.
 */
package com.meizu.smarthome.logic.control;

import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.status.BodySensorStatus;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.component.control.bodysensor.IBodySensorControlComponent;
import com.meizu.smarthome.iot.mesh.connect.prop.MeshDeviceProperty;
import com.meizu.smarthome.iot.mesh.connect.prop.SensorDeviceProperty;
import com.meizu.smarthome.logic.control.abs.BaseConnectLogic;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.device.BodySensorManager;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

/*
* 人体感应器业务逻辑，控制面板 上报状态逻辑处理
* */
public class BodySensorControlLogic extends BaseConnectLogic {

    private static final String TAG = "SM_" + BodySensorControlLogic.class.getSimpleName();
    /**
     * Cast from getComponent() in onCreate; its type matches setupComponentType.
     */
    private IBodySensorControlComponent mComponent;

    /**
     * With isRemote true, the cached shown records are read, and only a non-empty list replaces
     * what is displayed, so an empty cache leaves the panel unchanged. With false, the history is
     * fetched through the iot call, and a nonzero errCode shows an error tip instead of records.
     */
    private void loadRecord(boolean isRemote) {
        if (isRemote) {
            BodySensorManager.getShownCacheSensorRecord(deviceId, livedRef.createOneshotAction1((logic, list) -> {
                if (!list.isEmpty()) {
                    mComponent.setBodySensorRecord(list);
                }
            }));
        } else {
            BodySensorManager.iotFetchBodySensorHistoryRecord(getContext(), deviceId, livedRef.createOneshotAction2((logic, errCode, sensorHistoryBeans) -> {
                LogUtil.i(TAG, "sensorHistoryBeans = " + (sensorHistoryBeans.isEmpty() ? "empty" : ArrayUtil.toString(sensorHistoryBeans)));
                if (errCode == 0) {
                    mComponent.setBodySensorRecord(sensorHistoryBeans);
                } else {
                    mComponent.showErrorTip(errCode);
                }
            }));
        }
    }

    /**
     * Does nothing unless deviceStatus is a BodySensorStatus.
     */
    private void updateViewByState() {
        if (!(deviceStatus instanceof BodySensorStatus)) {
            return;
        }
        BodySensorStatus sensorStatus = (BodySensorStatus) deviceStatus;
        boolean resetStatus = sensorStatus.deviceReset;
        boolean connectState = sensorStatus.connectState;
        boolean isActive = sensorStatus.activated;
        boolean needConnect = DeviceManager.isNeedConnect(deviceInfo);
        // Without connection, the first failing check wins: no network, then reset, then offline.
        // For example, network up, not reset and connectState false shows only the offline text.
        // Only when all three pass is "online" shown with active or inactive.
        if (!needConnect) { //1:WiFi状态
            //这里优先级为 网络->重置->离线 顺序
            String deviceStateDesc = "";
            if (!isNetworkAvailable) {
                deviceStateDesc = getString(R.string.mobile_no_network);
            } else if (resetStatus) {
                deviceStateDesc = getString(R.string.device_is_reset);
            } else if (!connectState) {
                deviceStateDesc = getString(R.string.device_is_offline);
            }
            if (!TextUtils.isEmpty(deviceStateDesc)) { //非空，即有状态显示
                mComponent.setDeviceState(deviceStateDesc);
            } else { // 无异常状态显示
                String secondDesc = !isActive ? getString(R.string.txt_inactive) : getString(R.string.txt_active);
                mComponent.setDeviceState(getString(R.string.online), secondDesc);
            }
        } else { //2:MESH蓝牙状态
            // Mesh path: the Bluetooth state text comes from the base class, and active or
            // inactive is added only while connected.
            String notifyState = getBluetoothStateStr();
            boolean isConnected = isConnected();
            if (isConnected) {
                String secondDesc = isActive ? getString(R.string.txt_active) : getString(R.string.txt_inactive);
                mComponent.setDeviceState(notifyState, secondDesc);
            } else {
                mComponent.setDeviceState(notifyState);
            }
        }
        //低电量显示
        boolean isLowPower = sensorStatus.lowBattery;
        // Low battery is shown on both paths, even when the device is offline.
        mComponent.setLowBatteryVisible(isLowPower);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        mComponent = (IBodySensorControlComponent) getComponent();
        loadRecord(false);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        super.onDestroy(owner);
        // Cancels a pending delayed upload so its callback cannot run after destroy.
        if (mUploadRecordSub != null) {
            mUploadRecordSub.unsubscribe();
            mUploadRecordSub = null;
        }
    }

    @Override
    protected void onDeviceInfoLoaded() {
        if (deviceInfo != null) {
            mComponent.setDeviceName(deviceInfo.deviceName);
        }
    }

    @Override
    protected void onDeviceStatusLoaded() {
        updateViewByState();
    }

    /**
     * Non-null while an upload is pending; this keeps to one scheduled upload at a time.
     */
    private Subscription mUploadRecordSub;

    @Override
    protected boolean parseDeviceStatusByMeshProp(MeshDeviceProperty meshDP) {
        // Returns false without touching the status when either object has another type.
        if (deviceStatus instanceof BodySensorStatus && meshDP instanceof SensorDeviceProperty) {
            BodySensorStatus status = (BodySensorStatus) deviceStatus;
            SensorDeviceProperty property = (SensorDeviceProperty) meshDP;
            // Only dark, activated and version are copied; other status fields keep their earlier
            // values.
            status.dark = property.dark;
            status.activated = property.activated;
            status.version = property.version;
            LogUtil.i(TAG, "update status by mesh prop = " + meshDP);
            //刷新本地记录
            BodySensorManager.refreshLocalRecord(status);
            //延时上传记录到云端
            if (mUploadRecordSub == null) {
                // While an upload is pending, later updates only refresh the local record and
                // start no new timer. The timer fires on the Android main scheduler.
                mUploadRecordSub = Observable.timer(1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(aLong -> {
                    BodySensorManager.iotUploadBodySensorRecord(deviceId, livedRef.createOneshotAction1((logic, errorCode) -> {
                        // Reloads from the cache after the upload, whatever the errorCode, and
                        // then clears the subscription so the next update can schedule again.
                        loadRecord(true);
                        mUploadRecordSub = null;
                    }));
                });
            }
            return true;
        }
        return false;
    }

    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IBodySensorControlComponent.class;
    }
}
