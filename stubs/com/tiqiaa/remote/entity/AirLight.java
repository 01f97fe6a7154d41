/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirLight {
    LIGHT_OFF(0),
    LIGHT_ON(1);

    private final int value;

    AirLight(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirLight getState(int value) {
        return value == 1 ? LIGHT_ON : LIGHT_OFF;
    }
}
