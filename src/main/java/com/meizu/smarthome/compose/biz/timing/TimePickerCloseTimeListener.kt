/*
 * Writes the picked hour and minute into the shared Timing as its close time, then refreshes the
 * next-day flag and the displayed close-time label.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableState

internal class TimePickerCloseTimeListener(
    private val type: TimingActionType,
    private val timing: MutableState<Timing>,
    private val nextDay: MutableState<Boolean>,
    private val label: MutableState<String>,
) : (Int, Int) -> Unit {

    fun onCloseTimeChanged(hour: Int, min: Int) {
        timing.value.closeHour = hour
        timing.value.closeMin = min
        // Only OPEN_AND_CLOSE recomputes nextDay; other types keep its previous value.
        if (type == TimingActionType.OPEN_AND_CLOSE) {
            nextDay.value = timing.value.isNextDay()
        }
        label.value = timing.value.getShowCloseTime()
    }

    override operator fun invoke(hour: Int, min: Int) {
        onCloseTimeChanged(hour, min)
    }
}
