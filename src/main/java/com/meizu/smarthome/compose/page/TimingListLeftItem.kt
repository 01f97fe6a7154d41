/*
 * Renders one lazy-list row from a timing list that mixes key types, building it only for timings
 * whose function type is LEFT_KEY. The selection, mode and callbacks are passed unchanged to
 * timingListViewModelBuildItem.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.compose.viewmodel.TimingFunctionType
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel

internal class TimingListLeftItem(
    private val items: List<TimingTaskBean.Timing>,
    private val viewModel: TimingListViewModel,
    private val selectedIds: List<Long>,
    private val selectMode: Boolean,
    private val onItemClick: (TimingTaskBean.Timing) -> Unit,
    private val onItemLongClick: (TimingTaskBean.Timing) -> Unit,
    private val onSelectChange: (Long, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the list lookup throws.
        val timing = items[index]
        val functionType = viewModel.getFunctionType(timing.schedule.evt)
        // A timing of any other function type renders nothing here, so no row appears for that
        // index.
        if (functionType == TimingFunctionType.LEFT_KEY) {
            timingListViewModelBuildItem(
                selectedIds,
                viewModel,
                selectMode,
                onItemClick,
                onItemLongClick,
                onSelectChange,
                timing
            )
        }
    }
}
