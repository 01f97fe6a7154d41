/*
 * Handles a newly picked hour and minute. Only for the OPEN_AND_CLOSE action type, it recomputes
 * flagState against a value derived from timeText. It always writes the zero-padded time into
 * displayState.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.runtime.MutableState
import com.meizu.smarthome.compose.viewmodel.TimingActionType
import com.meizu.smarthome.manager.TimingTaskManager
import kotlin.jvm.internal.Ref

internal class OpenTimeChangeListener(
    private val actionType: Ref.ObjectRef<TimingActionType>,
    private val timeText: MutableState<String>,
    private val flagState: MutableState<Boolean>,
    private val displayState: MutableState<String>,
) : (Int, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int) {
        onTimeChanged(p1, p2)
    }

    fun onTimeChanged(hour: Int, min: Int) {
        if (actionType.element == TimingActionType.OPEN_AND_CLOSE) {
            val closeTimeState = timeText.value
            // Here timeText goes in as the second argument and null as the first, the reverse of
            // the close-time listener.
            val checkTime = TimingTaskManager.getCheckTime(null, closeTimeState)
            // The flag is true when the first check value is below the picked seconds; 22:00 gives
            // 79200.
            flagState.value = checkTime[0] < hour * 3600 + min * 60
        }
        // Zero padded: 9 and 5 give "09:05".
        val time = String.format("%02d:%02d", hour, min)
        displayState.value = time
    }
}
