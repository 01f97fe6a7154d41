/*
 * Renders one row of a lazy list of timings. From the row index, it records which arguments
 * changed and skips the row when nothing did. Otherwise it looks up the Timing and draws it
 * through TimingListViewBuildItem, using the shared selection list, select mode and callbacks.
 * Only timings whose funcType is LEFT_KEY produce content; any other type leaves its groups empty.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class TimingItemContent(
  private val items: List<Timing>,
  private val selectedIds: List<Long>,
  private val viewModel: TimingListViewModel,
  private val selectMode: Boolean,
  private val onItemClick: (Timing) -> Unit,
  private val onItemLongClick: (Timing) -> Unit,
  private val onSelectChange: (Long, Boolean) -> Unit,
): Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    LazyItemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    int: Int,
  ) {
    // Mark which arguments changed so the item can be skipped when nothing did.
    var i = int
    // When bits 6 are clear, the caller sent no change information for the scope, so the composer
    // is asked: 4 means changed, 2 means unchanged.
    if ((int and 6) == 0) {
      i = i or (if (composer.changed(LazyItemScope)) 4 else 2)
    }
    // Likewise for the index in bits 48: 32 means changed, 16 means unchanged.
    if ((int and 48) == 0) {
      i = i or (if (composer.changed(index)) 32 else 16)
    }
    // Example: scope unchanged (2), index unchanged (16), the incoming 128 bit set and bit 1 clear
    // give i and 147 equal to 146, so the row is skipped while the composer allows skipping.
    if ((i and 147) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, i, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // The index must lie within items, or this lookup throws.
      val timing = items[index]
      composer.startReplaceGroup(1333985588)
      val funcType = timing.funcType
      composer.startReplaceGroup(2121243108)
      if (funcType == TimingFunctionType.LEFT_KEY) {
        TimingListViewBuildItem(selectedIds, viewModel,
            selectMode, onItemClick, onItemLongClick,
            onSelectChange, timing, composer, 8)
      }
      composer.endReplaceGroup()
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
