/*
 * Click handler that always reports TimingFunctionType.MIDDLE_KEY to onCheckChange and keeps no
 * state besides that callback.
 */
package com.meizu.smarthome.compose.page

import com.meizu.smarthome.compose.viewmodel.TimingFunctionType

internal class SwitchFunc19MiddleKeyAction(
    private val onCheckChange: (type: TimingFunctionType) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCheckChange.invoke(TimingFunctionType.MIDDLE_KEY)
    }
}
