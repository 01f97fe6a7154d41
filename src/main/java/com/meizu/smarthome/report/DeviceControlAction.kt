/*
 * Defines the device control actions, each carrying the string code that is reported.
 */
package com.meizu.smarthome.report

enum class DeviceControlAction(val type: String) {
    OPEN_LIGHT("1"),
    CLOSE_LIGHT("2"),
    BRIGHTNESS("3"),
    TEMPERATURE("4");
}
