package com.meizu.smarthome.compose.page

import androidx.compose.runtime.MutableState

/**
 * Callable that sets the given boolean state to true through TimePickerState.updateFlagState.
 */
internal class SetStateTrueAction(
    private val flag: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        TimePickerState.updateFlagState(flag, true)
    }
}
