/*
 * Writes each value it receives into the weekday flag state through
 * TimePickerHelpers.writeWeekdayFlag.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableIntState

internal class HourSelectListener(
    private val weekdayFlag: MutableIntState,
) : (Int) -> Unit {
    fun setHour(currentHour: Int) {
        TimePickerHelpers.writeWeekdayFlag(weekdayFlag, currentHour)
    }

    override fun invoke(hour: Int) {
        setHour(hour)
    }
}
