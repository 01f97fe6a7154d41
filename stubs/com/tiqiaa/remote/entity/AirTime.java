/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirTime {
    TIME_OFF(0),
    TIME_ON(1);

    private final int value;

    AirTime(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirTime getState(int value) {
        return value == 1 ? TIME_ON : TIME_OFF;
    }
}
