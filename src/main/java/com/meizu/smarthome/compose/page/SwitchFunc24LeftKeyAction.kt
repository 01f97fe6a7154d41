/*
 * Click handler that always reports TimingFunctionType.LEFT_KEY to onCheckChange, the same value
 * the SwitchFunc19 left-key handler sends.
 */
package com.meizu.smarthome.compose.page

import com.meizu.smarthome.compose.viewmodel.TimingFunctionType

internal class SwitchFunc24LeftKeyAction(
    private val onCheckChange: (type: TimingFunctionType) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCheckChange.invoke(TimingFunctionType.LEFT_KEY)
    }
}
