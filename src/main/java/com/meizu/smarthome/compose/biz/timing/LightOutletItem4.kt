/*
 * Draws one row of a lazy timing list. It takes the Timing at the row index and builds it with
 * TimingListViewBuildItem, passing on the selected ids, view model, select mode and the three
 * callbacks. It does this only when the function type is LIGHT or OUTLET.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class LightOutletItem4(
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
        // The index must be within items, or this throws.
        val item = items[index]
        // Entries of any other type produce an empty row.
        if (item.funcType == TimingFunctionType.LIGHT || item.funcType == TimingFunctionType.OUTLET) {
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
