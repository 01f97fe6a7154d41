/*
 * Contract that a body sensor control view offers beyond the base control component: a battery
 * tip, one- or two-part state text, and history records.
 */
package com.meizu.smarthome.component.control.bodysensor;

import com.meizu.smarthome.bean.SensorHistoryBean;
import com.meizu.smarthome.component.base.IControlComponent;

import java.util.List;

public interface IBodySensorControlComponent extends IControlComponent {

    void setLowBatteryVisible(boolean visible);

    void setDeviceState(String state1, String state2);

    void setBodySensorRecord(List<SensorHistoryBean> list);
}
