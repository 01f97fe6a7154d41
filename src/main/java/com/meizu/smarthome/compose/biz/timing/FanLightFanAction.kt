/*
 * Click callback that always reports TimingFunctionType.FAN to the supplied onCheckChange
 * listener.
 */
package com.meizu.smarthome.compose.biz.timing

class FanLightFanAction(
    private val onCheckChange: (TimingFunctionType) -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        onCheckChange(TimingFunctionType.FAN)
    }
}
