/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirSleep {
    SLEEP_OFF(0),
    SLEEP_ON(1);

    private final int value;

    AirSleep(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirSleep getState(int value) {
        return value == 1 ? SLEEP_ON : SLEEP_OFF;
    }
}
