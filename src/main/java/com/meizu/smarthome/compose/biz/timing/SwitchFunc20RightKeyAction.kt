/*
 * Click callback for the right key that always reports TimingFunctionType.RIGHT_KEY to
 * onCheckChange.
 */
package com.meizu.smarthome.compose.biz.timing

class SwitchFunc20RightKeyAction(
    private val onCheckChange: (TimingFunctionType) -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        onCheckChange(TimingFunctionType.RIGHT_KEY)
    }
}
