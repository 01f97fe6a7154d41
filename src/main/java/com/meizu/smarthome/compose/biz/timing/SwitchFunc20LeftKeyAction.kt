/*
 * Click callback for the left key that always reports TimingFunctionType.LEFT_KEY to
 * onCheckChange.
 */
package com.meizu.smarthome.compose.biz.timing

class SwitchFunc20LeftKeyAction(
    private val onCheckChange: (TimingFunctionType) -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        onCheckChange(TimingFunctionType.LEFT_KEY)
    }
}
