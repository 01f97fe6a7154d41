/*
 * Save-button click: copies the selected weekday flag into the edited timing, then saves and
 * closes only when saving is allowed and the view model accepts the timing.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 无涟漪点击 action（保存按钮）
 */
internal class NoRippleSaveAction(
    private val canSave: Boolean,
    private val viewModel: TimingListViewModel,
    private val onSaveRequest: (Timing) -> Unit,
    private val onDismissRequest: () -> Unit,
    private val newTiming: MutableState<Timing>,
    private val weekdayFlag: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The flag is written first, so checkSaveCondition and the save callback both see the
        // latest weekday choice.
        TimePickerHelpers.readTimingOf(newTiming).weekdayFlag =
            TimePickerHelpers.readWeekdayFlag(weekdayFlag)
        if (canSave && viewModel.checkSaveCondition(TimePickerHelpers.readTimingOf(newTiming))) {
            onSaveRequest(TimePickerHelpers.readTimingOf(newTiming))
            onDismissRequest()
        }
    }
}
