/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirAidHot {
    AIDHOT_OFF(0),
    AIDHOT_ON(1);

    private final int value;

    AirAidHot(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirAidHot getState(int value) {
        return value == 1 ? AIDHOT_ON : AIDHOT_OFF;
    }
}
