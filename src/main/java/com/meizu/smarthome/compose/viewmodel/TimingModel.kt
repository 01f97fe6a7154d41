/*
 * Declares six constants naming device kinds, with no fields or behaviour.
 */
package com.meizu.smarthome.compose.viewmodel

enum class TimingModel {
    LIGHT,
    OUTLET,
    FAN_LIGHT,
    SWITCH_THREE_KEY,
    SWITCH_TWO_KEY,
    SWITCH_ONE_KEY
}
