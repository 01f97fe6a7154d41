/*
 * Adds device-facing setters to that contract: state, name, enabled flag and error tips.
 */
package com.meizu.smarthome.component.base;

public interface IControlComponent extends IComponent {

    void setDeviceState(String state);

    void setDeviceName(String name);

    void setEnable(boolean enable);

    void showErrorTip(int code);

}
