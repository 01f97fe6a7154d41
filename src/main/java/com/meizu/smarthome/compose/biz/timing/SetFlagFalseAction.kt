/*
 * Click action that clears the delete flag by writing false into its state through
 * TimePickerHelpers.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableState

/**
 * 设置删除标志为 false 的 action
 */
internal class SetFlagFalseAction(
    private val deleteFlag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        TimePickerHelpers.writeDeleteFlag(deleteFlag, false)
    }
}
