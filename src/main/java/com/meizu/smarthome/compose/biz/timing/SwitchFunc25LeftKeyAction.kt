/*
 * Click callback that, like SwitchFunc20LeftKeyAction, always reports TimingFunctionType.LEFT_KEY
 * to onCheckChange.
 */
package com.meizu.smarthome.compose.biz.timing

class SwitchFunc25LeftKeyAction(
    private val onCheckChange: (TimingFunctionType) -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        onCheckChange(TimingFunctionType.LEFT_KEY)
    }
}
