/*
 * Contract for the door sensor control card: a two-part state, door open or closed with optional
 * animation, last record time, light status, a low-battery tip and a history-click listener.
 */
package com.meizu.smarthome.component.control.doorsensor;

import com.meizu.smarthome.component.base.IControlComponent;

public interface IDoorSensorControlComponent extends IControlComponent {
    void setDeviceState(String firstState,String secondState);
    void setDoorOpen(boolean open, boolean playAnim);
    void setLastRecordTime(String time);
    void setLightDark(boolean status);
    void setLowBatteryVisible(boolean visible);
    void setOnViewListener(OnViewListener listener);

    interface OnViewListener {
        void onHistoryClick();
    }
}
