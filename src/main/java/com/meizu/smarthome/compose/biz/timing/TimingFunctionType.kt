/*
 * Six serializable timing function kinds, encoded by constant name; reordering is harmless,
 * renaming isn't.
 */
package com.meizu.smarthome.compose.biz.timing

import kotlinx.serialization.Serializable

@Serializable
enum class TimingFunctionType {
    LIGHT,
    FAN,
    OUTLET,
    LEFT_KEY,
    MIDDLE_KEY,
    RIGHT_KEY
}
