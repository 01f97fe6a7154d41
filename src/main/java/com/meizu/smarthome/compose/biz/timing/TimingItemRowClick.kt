/*
 * Click action that sends timingId and the inverse of the selected flag captured at construction
 * to onSelectChange.
 */
package com.meizu.smarthome.compose.biz.timing

class TimingItemRowClick(
  private val onSelectChange: (Long, Boolean) -> Unit,
  private val timingId: Long,
  private val selected: Boolean,
): Function0<Unit> {
  override fun invoke() {
    onSelectChange(timingId, !selected)
  }
}
