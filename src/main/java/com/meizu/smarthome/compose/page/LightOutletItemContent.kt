/*
 * Draws one row of a lazy list of timing tasks only when the view model classifies the task's
 * schedule event as a light or an outlet function, and draws nothing otherwise. Items, selection
 * state and callbacks come from the constructor and are passed straight to the shared row builder.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.compose.viewmodel.TimingFunctionType
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel

class LightOutletItemContent(
    private val items: List<TimingTaskBean.Timing>,
    private val viewModel: TimingListViewModel,
    private val selectedIds: List<Int>,
    private val selectMode: Boolean,
    private val onItemClick: (Int) -> Unit,
    private val onItemLongClick: (Int) -> Unit,
    private val onSelectChange: (Int, Boolean) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, otherwise this lookup throws.
        val item = items[index]
        val evt = item.schedule.evt
        val functionType = viewModel.getFunctionType(evt)
        // Light and outlet tasks share one builder; a FAN result, for example, fails both checks
        // and draws nothing.
        if (functionType == TimingFunctionType.LIGHT ||
            functionType == TimingFunctionType.OUTLET) {
            timingListViewBuildItem(
                selectedIds = selectedIds,
                viewModel = viewModel,
                selectMode = selectMode,
                onItemClick = onItemClick,
                onItemLongClick = onItemLongClick,
                onSelectChange = onSelectChange,
                item = item
            )
        }
    }
}
