/*
 * Click handler that always reports TimingFunctionType.FAN to onCheckChange and holds no state
 * besides that callback.
 */
package com.meizu.smarthome.compose.page

import com.meizu.smarthome.compose.viewmodel.TimingFunctionType

internal class FanLight12FanAction(
    private val onCheckChange: (type: TimingFunctionType) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCheckChange.invoke(TimingFunctionType.FAN)
    }
}
