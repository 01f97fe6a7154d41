/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirPowerSaving {
    POWER_SAVING_OFF(0),
    POWER_SAVING_ON(1);

    private final int value;

    AirPowerSaving(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirPowerSaving getState(int value) {
        return value == 1 ? POWER_SAVING_ON : POWER_SAVING_OFF;
    }
}
