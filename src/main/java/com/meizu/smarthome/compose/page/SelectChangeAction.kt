/*
 * Reports the timing id with its selection inverted, e.g. selected true sends false.
 */
package com.meizu.smarthome.compose.page

private class SelectChangeAction(
    private val onSelectChange: (Long, Boolean) -> Unit,
    private val timingId: Long,
    private val selected: Boolean,
) : () -> Unit {
    override fun invoke() {
        onSelectChange(timingId, !selected)
    }
}
