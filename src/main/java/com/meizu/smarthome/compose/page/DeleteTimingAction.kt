/*
 * Delete callback for one timing: it asks the view model to delete it by id as a one-element list,
 * then runs onDone.
 */
package com.meizu.smarthome.compose.page

import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel

private class DeleteTimingAction(
    private val viewModel: TimingListViewModel,
    private val timing: TimingTaskBean.Timing,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.onTimingDelete(listOf(timing.id))
        onDone()
    }
}
