/*
 * Turns a tap on a timing item into the select callback.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * 定时单项选择，触发选择回调
 */
private class TimingItemSelectLambda(
    private val onTimingSelect: (Timing) -> Unit,
    private val state: MutableState<Timing>,
) : (Offset) -> Unit {
    /**
     * The offset is ignored, and the timing is read from state at tap time.
     */
    override fun invoke(offset: Offset) {
        onTimingSelect(state.value)
    }
}
