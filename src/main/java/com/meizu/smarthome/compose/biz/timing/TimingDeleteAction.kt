/*
 * Deletes one timing by passing a single-element id list to the view model, then runs the onDone
 * callback.
 */
package com.meizu.smarthome.compose.biz.timing

/**
 * 删除确认回调：先通过 [model] 删除该定时，再执行 [onDone] 收尾。
 */
internal class TimingDeleteAction(
    private val model: TimingListViewModel,
    private val timing: Timing,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        model.onTimingDelete(listOf(timing.id))
        onDone()
    }
}
