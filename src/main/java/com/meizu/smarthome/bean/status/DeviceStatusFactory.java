/*
 * Picks the status parser for a device from its model and, for some models, its iotName string,
 * and returns whatever that parser builds from the mesh report.
 */
package com.meizu.smarthome.bean.status;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotMeshStatusBean;

import java.util.Objects;

public class DeviceStatusFactory {

    public static DeviceStatus get(DeviceInfo info, IotMeshStatusBean property) {
        DeviceStatus status;

        // info and info.deviceModel must be non-null, because switching on a null enum throws
        // NullPointerException.
        switch (info.deviceModel) {
            case SWITCH:
                status = SwitchDeviceStatus.from(property, info);
                break;
            case FAN_LIGHT:
                status = FanLightDeviceStatus.from(property, info);
                break;
            case OUTLET:
                status = OutletDeviceStatus.from(property, info);
                break;
            case DOOR_SENSOR:
                status = DoorSensorStatus.from(property, info);
                break;
            case BODY_SENSOR:
                status = BodySensorStatus.from(property, info);
                break;
            case GATEWAY:
                status = GatewayDeviceStatus.from(property, info);
                break;
            case UP_DOWN_LIGHT:
                // UP_DOWN_LIGHT covers three parsers, chosen by exact, case-sensitive iotName
                // match. Any other name falls through to UpDownLightDeviceStatus.
                if (Objects.equals(info.iotName, "e4z3")) {
                    status = FloorTaskLampDeviceStatus.from(property, info);
                } else if (Objects.equals(info.iotName, "25b1")) {
                    status = NaturalLightDeviceStatus.from(property, info);
                } else {
                    status = UpDownLightDeviceStatus.from(property, info);
                }
                break;
            default:
                // Models without their own case use the base DeviceStatus.from, except the one
                // iotName routed to the bedside-light parser.
                if (Objects.equals(info.iotName, "T25N")) {
                    status = BedsideLightDeviceStatus.from(property, info);
                } else {
                    status = DeviceStatus.from(property, info);
                }
                break;
        }

        return status;
    }
}
