/*
 * Lists the acknowledgements for control commands such as light brightness, temperature, switch,
 * timer and remote-control unbinding. Every method has an empty default body, so an implementer
 * overrides only the replies it needs. None takes a status argument, so the call itself is the
 * whole signal.
 */
package com.meizu.smarthome.iot.mesh.connect.parser.callback;

public interface IControlCallback extends IParseCallback {
    //control result
    default void onSetLightGearAndTempStatus(){ }

    default void onSetLightBrightnessStatus() { }

    default void onSetLightTemperatureStatus(){ }

    default void onSetLightSwitchGearOnRebootStatus() { }

    default void onSetLightDefaultPowerState() { }

    default void onSetSwitchStatus() { }

    default void onSetSwitchLedStatus() { }
    default void onSetSwitchMemoryStatus() { }

    default void onBindSwitchDeviceStatus() { }

    default void onSetSwitchDeputyPairStatus() { }

    default void onSetChargingLightStatus() { }
    default void onSetLightSleepStatus() { }
    default void onSetLightOnOffStatus() { }
    default void onSetLightFadeStatus() { }

    default void onSetNightLightStatus() { }

    default void onSetTimerStatus() { }
    default void onUnbindRcList() { }
}
