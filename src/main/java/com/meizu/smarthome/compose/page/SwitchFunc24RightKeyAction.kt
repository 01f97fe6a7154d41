/*
 * Click handler that always reports TimingFunctionType.RIGHT_KEY to onCheckChange, the same value
 * the SwitchFunc19 right-key handler sends.
 */
package com.meizu.smarthome.compose.page

import com.meizu.smarthome.compose.viewmodel.TimingFunctionType

internal class SwitchFunc24RightKeyAction(
    private val onCheckChange: (type: TimingFunctionType) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCheckChange.invoke(TimingFunctionType.RIGHT_KEY)
    }
}
