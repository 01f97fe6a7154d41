/*
 * Enumerates six timing function kinds as plain constants, each ordinal following declaration
 * order.
 */
package com.meizu.smarthome.compose.viewmodel

enum class TimingFunctionType {
    LIGHT,
    FAN,
    OUTLET,
    LEFT_KEY,
    MIDDLE_KEY,
    RIGHT_KEY
}
