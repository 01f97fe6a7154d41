/*
 * Switch callback that flips the checked state, copies it into the timing and reports that timing
 * to the view model.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.runtime.MutableState
import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel

private class ActiveToggleHandler(
    private val viewModel: TimingListViewModel,
    private val checked: MutableState<Boolean>,
    private val timingState: MutableState<TimingTaskBean.Timing>,
) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        // Flips from the current state, e.g. true becomes false.
        checked.value = !checked.value
        timingState.value.active = checked.value
        viewModel.onTimingChange(timingState.value)
    }
}
