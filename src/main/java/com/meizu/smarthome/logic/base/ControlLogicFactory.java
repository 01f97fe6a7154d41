/*
 * Picks the control logic class for a device model and binds it to a device id.
 */
package com.meizu.smarthome.logic.base;

import androidx.annotation.Nullable;

import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.logic.control.BodySensorControlLogic;
import com.meizu.smarthome.logic.control.DoorSensorControlLogic;
import com.meizu.smarthome.logic.control.GatewayControlLogic;
import com.meizu.smarthome.logic.control.LightControlLogic;
import com.meizu.smarthome.logic.control.SwitchControlLogic;
import com.meizu.smarthome.logic.control.UpDownLightControlLogic;
import com.meizu.smarthome.logic.control.abs.BaseControlLogic;

public class ControlLogicFactory {
    @Nullable
    public static BaseControlLogic get(DeviceModel model, String deviceId) {
        BaseControlLogic logic;
        // A null model throws NullPointerException at this switch, as Java does for a null enum;
        // models not listed below get LightControlLogic.
        switch (model) {
            case GATEWAY:
                logic = new GatewayControlLogic();
                break;
            case SWITCH:
                logic = new SwitchControlLogic();
                break;
            case UP_DOWN_LIGHT:
                logic = new UpDownLightControlLogic();
                break;
            case BODY_SENSOR:
                logic = new BodySensorControlLogic();
                break;
            case DOOR_SENSOR:
                logic = new DoorSensorControlLogic();
                break;
            // These four models have no control logic here, so callers get null and must check for
            // it.
            case HEATER:
            case OUTLET:
            case FAN_LIGHT:
            case CURTAIN:
                logic = null;
                break;
            default:
                logic = new LightControlLogic();
                break;
        }

        // The device id is set only on a logic that was created.
        if (logic != null) {
            logic.setDeviceId(deviceId);
        }

        return logic;
    }
}
