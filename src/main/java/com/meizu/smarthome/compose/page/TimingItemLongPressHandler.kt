package com.meizu.smarthome.compose.page

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.meizu.smarthome.bean.TimingTaskBean

/**
 * Long-press handler for a timing item: gives haptic feedback and passes
 * the item currently held in [state] to [callback].
 */
internal class TimingItemLongPressHandler(
    private val haptic: HapticFeedback,
    private val callback: (TimingTaskBean.Timing) -> Unit,
    private val state: MutableState<TimingTaskBean.Timing>
) : (Offset) -> Unit {
    override fun invoke(unused: Offset) {
        // Feedback fires before the callback runs; the press offset is ignored.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Read at press time, so the latest item held in state is passed.
        callback(state.value)
    }
}
