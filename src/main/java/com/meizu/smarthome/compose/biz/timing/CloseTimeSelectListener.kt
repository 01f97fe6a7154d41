/*
 * Stores a picked close time in the edited timing when a click in annotated text lands on a span
 * tagged "useTime", then refreshes the next-day flag and the shown close-time text from that
 * timing. As an (Int) -> Unit, it can be passed straight in as a text-offset click handler.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString

/**
 * 关闭时间选择监听器
 */
internal class CloseTimeSelectListener(
    private val annotatedText: AnnotatedString,
    private val totalMinutes: Int,
    private val actionType: TimingActionType,
    private val timing: MutableState<Timing>,
    private val nextDayEnabled: MutableState<Boolean>,
    private val closeTimeText: MutableState<String>,
) : (Int) -> Unit {
    fun onTimeSelected(offset: Int) {
        // A zero-width range at the clicked offset matches only spans covering that character; a
        // click anywhere else changes nothing.
        annotatedText.getStringAnnotations("useTime", offset, offset)
            .firstOrNull()?.let {
                // For example, totalMinutes 90 gives closeHour 1 and closeMin 30.
                TimePickerHelpers.readTimingOf(timing).closeHour = totalMinutes / 60
                TimePickerHelpers.readTimingOf(timing).closeMin = totalMinutes % 60
                // Only OPEN_AND_CLOSE timings update the next-day flag.
                if (actionType == TimingActionType.OPEN_AND_CLOSE) {
                    TimePickerHelpers.writeEnabled(
                        nextDayEnabled,
                        TimePickerHelpers.readTimingOf(timing).isNextDay()
                    )
                }
                TimePickerHelpers.writeText(
                    closeTimeText,
                    TimePickerHelpers.readTimingOf(timing).getShowCloseTime()
                )
            }
    }

    override fun invoke(offset: Int) {
        onTimeSelected(offset)
    }
}
