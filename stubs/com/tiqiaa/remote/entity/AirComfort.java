/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirComfort {
    COMFORT_OFF(0),
    COMFORT_ON(1);

    private final int value;

    AirComfort(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirComfort getState(int value) {
        return value == 1 ? COMFORT_ON : COMFORT_OFF;
    }
}
