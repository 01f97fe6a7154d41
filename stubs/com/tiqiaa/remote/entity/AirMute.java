/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirMute {
    MUTE_OFF(0),
    MUTE_ON(1);

    private final int value;

    AirMute(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirMute getState(int value) {
        return value == 1 ? MUTE_ON : MUTE_OFF;
    }
}
