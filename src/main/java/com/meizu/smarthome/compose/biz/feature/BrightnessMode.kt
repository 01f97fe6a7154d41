/*
 * Closed set of two singleton modes, Continuous and Stepped, for exhaustive matching.
 */
package com.meizu.smarthome.compose.biz.feature

sealed class BrightnessMode {
    data object Continuous : BrightnessMode()

    data object Stepped : BrightnessMode()
}
