/*
 * Callback that requests the opposite of the captured selected state for timingId, so repeated
 * calls send the same value.
 */
package com.meizu.smarthome.compose.biz.timing

private class ToggleCallback(
  private val onSelectChange: (Long, Boolean) -> Unit,
  private val timingId: Long,
  private val selected: Boolean,
): Function0<Unit> {
  override fun invoke() {
    onSelectChange(timingId, !selected)
  }
}
