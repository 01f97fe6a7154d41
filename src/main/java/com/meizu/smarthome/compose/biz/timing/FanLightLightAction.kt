/*
 * Click callback that always reports TimingFunctionType.LIGHT to the supplied onCheckChange
 * listener.
 */
package com.meizu.smarthome.compose.biz.timing

class FanLightLightAction(
    private val onCheckChange: (TimingFunctionType) -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        onCheckChange(TimingFunctionType.LIGHT)
    }
}
