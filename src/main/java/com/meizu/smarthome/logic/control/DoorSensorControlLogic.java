/*
 * Drives the door sensor control panel. onCreate binds the component and wires its view listener
 * to open the history page; unlike the body sensor, no records are fetched up front. Each status
 * load renders state text, open or closed, low battery, darkness and last record time. It also
 * tracks the previous door state across renders in mLastDoorOpen and mFirstUpdate. Mesh updates
 * map the property's activated flag to doorOpen, stamp the change time, refresh the local record
 * and schedule a single delayed upload, with no record reload afterwards.
 */
package com.meizu.smarthome.logic.control;

import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.sensor.DoorSensorHistoryActivity;
import com.meizu.smarthome.bean.status.DoorSensorStatus;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.component.control.doorsensor.IDoorSensorControlComponent;
import com.meizu.smarthome.iot.mesh.connect.prop.MeshDeviceProperty;
import com.meizu.smarthome.iot.mesh.connect.prop.SensorDeviceProperty;
import com.meizu.smarthome.logic.control.abs.BaseConnectLogic;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.DoorSensorManager;
import com.meizu.smarthome.util.DateUtils;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

/*
 * 门磁设备 控制逻辑处理类
 * */
public class DoorSensorControlLogic extends BaseConnectLogic {

    private static final String TAG = "SM_" + DoorSensorControlLogic.class.getSimpleName();
    private IDoorSensorControlComponent mComponent;
    /**
     * Door state from the previous render, used to flag a change on the next one.
     */
    private boolean mLastDoorOpen;
    /**
     * True until the first render, so that render never reports a change.
     */
    private boolean mFirstUpdate = true;

    private void updateDeviceState() {
        if (!(deviceStatus instanceof DoorSensorStatus)) {
            return;
        }
        DoorSensorStatus sensorStatus = (DoorSensorStatus) deviceStatus;
        boolean resetStatus = sensorStatus.deviceReset;
        boolean connectState = sensorStatus.connectState;
        boolean doorOpen = sensorStatus.doorOpen; //true-open，false-close
        boolean needConnect = DeviceManager.isNeedConnect(deviceInfo);
        // Without connection the priority is no network, then reset, then offline. Open or closed
        // is shown beside "online" only when none of these apply.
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
			} else { // 无异常状态显示 open
				String openStatusDesc = doorOpen ? getString(R.string.sensor_door_state_open) : getString(R.string.sensor_door_state_close);
				mComponent.setDeviceState(getString(R.string.online), openStatusDesc);
			}
        } else { //2:MESH蓝牙状态
            // Mesh path: the Bluetooth state text is shown, and open or closed is added only while
            // connected.
            String notifyState = getBluetoothStateStr();
            boolean isConnected = isConnected();
            if (isConnected) {
                String openStatusDesc = doorOpen ? getString(R.string.sensor_door_state_open) : getString(R.string.sensor_door_state_close);
                mComponent.setDeviceState(notifyState, openStatusDesc);
            } else {
                mComponent.setDeviceState(notifyState);
            }
        }
        //低电量显示
        boolean lowBattery = sensorStatus.lowBattery;
        //开关显示
        boolean lastDoorOpen = !mFirstUpdate && mLastDoorOpen != sensorStatus.doorOpen;
        //明暗显示
        boolean isDarkLight = sensorStatus.dark;
        //上次记录时间显示
        String lastRecordTime = DateUtils.formatTimeStampString(getContext(), sensorStatus.getCurrentChangeMillSecondTime(),
                2);
        //update local record
        mLastDoorOpen = sensorStatus.doorOpen;
        // The change flag is computed above, before mLastDoorOpen is overwritten; reversing that
        // order would always yield false.
        mFirstUpdate = false;
        //更新UI
        mComponent.setLowBatteryVisible(lowBattery);
        // The second argument is true only when the state differs from the previous render. For
        // example, the first render with open gives false; a later render with closed compares
        // true against false and gives true.
        mComponent.setDoorOpen(doorOpen, lastDoorOpen);
        mComponent.setLightDark(isDarkLight);
        mComponent.setLastRecordTime(lastRecordTime);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        mComponent = (IDoorSensorControlComponent) getComponent();
        mComponent.setOnViewListener(() -> DoorSensorHistoryActivity.jumpToPage(getContext(), deviceId)); //跳转记录页面
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Cancels the pending upload before the base destroy runs.
        if (mUploadRecordSub != null) {
            mUploadRecordSub.unsubscribe();
            mUploadRecordSub = null;
        }
        super.onDestroy(owner);
    }

    @Override
    protected void onDeviceInfoLoaded() {
        if (deviceInfo != null) {
            mComponent.setDeviceName(deviceInfo.deviceName);
        }
    }

    @Override
    protected void onDeviceStatusLoaded() {
        updateDeviceState();
    }

    private Subscription mUploadRecordSub;

    @Override
    protected boolean parseDeviceStatusByMeshProp(MeshDeviceProperty meshDP) {
        if (deviceStatus instanceof DoorSensorStatus && meshDP instanceof SensorDeviceProperty) {
            DoorSensorStatus status = (DoorSensorStatus) deviceStatus;
            SensorDeviceProperty property = (SensorDeviceProperty) meshDP;
            status.dark = property.dark;
            // The property's activated flag carries the door state: true means open.
            status.doorOpen = property.activated;
            //补充当前数据
            status.version = property.version;
            // Stored in seconds, e.g. 12345678 ms becomes 12345.
            status.changeTime = System.currentTimeMillis() / 1000;
            LogUtil.i(TAG, "update status by mesh prop = " + meshDP);
            //刷新本地记录
            DoorSensorManager.refreshLocalRecord(status);
            //延时上传记录到云端
            if (mUploadRecordSub == null) {
                // Only one upload is pending at a time; later updates within the second only
                // refresh the local record.
                mUploadRecordSub = Observable.timer(1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(aLong -> {
                    DoorSensorManager.iotUploadDoorSensorRecord(deviceId, livedRef.createOneshotAction1((logic, errorCode) -> {
                        // Cleared whatever the errorCode, so the next update can schedule another
                        // upload.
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
        return IDoorSensorControlComponent.class;
    }
}
