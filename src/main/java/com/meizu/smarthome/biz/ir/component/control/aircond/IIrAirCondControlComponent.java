/*
 * Contract for the air-conditioner control panel component: a caller pushes the device id, power
 * state, temperature, wind amount, swing, mute, power-saving and timing flags into it. User
 * temperature changes come back through the registered OnTempChangeListener.
 */
package com.meizu.smarthome.biz.ir.component.control.aircond;

import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;

public interface IIrAirCondControlComponent extends IIrControlComponent {
    void setDeviceId(String deviceId);

    void setMute(boolean mute);

    void setPowerSaving(boolean powerSaving);

    void setState(String power, int value);

    void setTemp(int temp);

    void setTempChangeListener(OnTempChangeListener temperatureListener);

    void setTempEnable(boolean tempEnable);

    void setTempSeekEnable(boolean tempSeekEnable);

    void setTiming(boolean timing);

    void setWindAmount(int windLevel, int windLevelCount);

    void setWindHor(boolean windHor);

    void setWindVer(boolean windVer);

    interface OnTempChangeListener {
        void onTempChange(int temp);
    }
}
