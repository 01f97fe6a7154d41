/*
 * Click callback that, like SwitchFunc20RightKeyAction, always reports
 * TimingFunctionType.RIGHT_KEY to onCheckChange.
 */
package com.meizu.smarthome.compose.biz.timing

class SwitchFunc25RightKeyAction(
    private val onCheckChange: (TimingFunctionType) -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        onCheckChange(TimingFunctionType.RIGHT_KEY)
    }
}
