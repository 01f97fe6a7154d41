package com.meizu.smarthome.compose.page

import androidx.compose.runtime.MutableState

/**
 * Callable that sets the given boolean state to false through TimePickerState.updateFlagState.
 */
internal class SetStateFalseAction(
    private val flag: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        TimePickerState.updateFlagState(flag, false)
    }
}
