/*
 * Draws one row of a lazy timing list: it reads the Timing at the row index and builds its view
 * through TimingListViewBuildItem with the shared selection state and callbacks, but only when
 * that entry's function type is FAN.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class FanItem8(
    val items: List<Timing>,
    val selectedIds: MutableList<Long>,
    val viewModel: TimingListViewModel,
    val selectMode: Boolean,
    val onItemClick: (Timing) -> Unit,
    val onItemLongClick: (Timing) -> Unit,
    val onSelectChange: (Timing, Boolean) -> Unit,
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer?, changed: Int) {
        // The index must lie inside items, otherwise this lookup throws.
        val item = items[index]
        // Any other function type leaves this row empty instead of failing.
        if (item.funcType == TimingFunctionType.FAN) {
            TimingListViewBuildItem(
                selectedIds,
                viewModel,
                selectMode,
                onItemClick,
                onItemLongClick,
                onSelectChange,
                item,
            )
        }
    }
}
