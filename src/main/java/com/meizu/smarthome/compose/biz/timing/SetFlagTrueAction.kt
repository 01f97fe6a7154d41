/*
 * Click action that sets the delete flag by writing true into its state through TimePickerHelpers.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableState

/**
 * 设置删除标志为 true 的 action
 */
internal class SetFlagTrueAction(
    private val deleteFlag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        TimePickerHelpers.writeDeleteFlag(deleteFlag, true)
    }
}
