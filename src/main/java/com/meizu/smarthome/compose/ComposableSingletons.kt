/*
 * Holds one shared composable lambda that renders BackArrowIcon.
 */
package com.meizu.smarthome.compose

import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val backArrowIcon: @Composable () -> Unit = {
        BackArrowIcon()
    }
}
