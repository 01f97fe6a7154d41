/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirFlashAir {
    FLASH_OFF(0),
    FLASH_ON(1);

    private final int value;

    AirFlashAir(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirFlashAir getState(int value) {
        return value == 1 ? FLASH_ON : FLASH_OFF;
    }
}
