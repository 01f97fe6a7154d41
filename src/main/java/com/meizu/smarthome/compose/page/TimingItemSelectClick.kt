/*
 * Calls onSelectChange with the timing id and selection flipped, so false sends true.
 */
package com.meizu.smarthome.compose.page

class TimingItemSelectClick(
    private val onSelectChange: (Long, Boolean) -> Unit,
    private val timingId: Long,
    private val selected: Boolean,
) : () -> Unit {
    override fun invoke() {
        onSelectChange(timingId, !selected)
    }
}
