package com.meizu.smarthome.compose.page

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.meizu.smarthome.bean.TimingTaskBean

/**
 * Tap handler for a timing item: passes the item currently held in [state] to [onClick].
 */
internal class TimingItemTapHandler(
    private val onClick: (TimingTaskBean.Timing) -> Unit,
    private val state: MutableState<TimingTaskBean.Timing>
) : (Offset) -> Unit {
    override fun invoke(unused: Offset) {
        // state.value is read on each tap, so later updates to the item are seen; the offset is
        // unused.
        onClick(state.value)
    }
}
