/*
 * Turns a long press on a timing item into long-press haptic feedback, then calls the long-press
 * callback with the current timing.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * 长按项，触发长按逻辑
 */
private class TimingItemLongPressLambda(
    private val feedback: HapticFeedback,
    private val onTimingLongPress: (Timing) -> Unit,
    private val state: MutableState<Timing>
) : (Offset) -> Unit {
    /**
     * The press offset is ignored, and state.value is read on each press, so the latest timing is
     * reported.
     */
    override fun invoke(offset: Offset) {
        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
        onTimingLongPress(state.value)
    }
}
