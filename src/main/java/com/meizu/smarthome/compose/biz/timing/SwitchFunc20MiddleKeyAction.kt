/*
 * Click callback for the middle key that always reports TimingFunctionType.MIDDLE_KEY to
 * onCheckChange.
 */
package com.meizu.smarthome.compose.biz.timing

class SwitchFunc20MiddleKeyAction(
    private val onCheckChange: (TimingFunctionType) -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        onCheckChange(TimingFunctionType.MIDDLE_KEY)
    }
}
