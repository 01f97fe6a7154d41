/*
 * Switch handler for one timing: each call flips the active flag while ignoring its argument,
 * copies the result into the current Timing, and passes that Timing to onTimingChange with false.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableState

private class SwitchCallback(
  private val model: TimingListViewModel,
  private val activeState: MutableState<Boolean>,
  private val timingState: MutableState<Timing>,
): Function1<Boolean, Unit> {
  fun onChecked(isChecked: Boolean) {
    activeState.value =
        !activeState.value
    timingState.value.active =
        activeState.value
    model.onTimingChange(timingState.value,
        false)
  }

  override fun invoke(isChecked: Boolean) {
    onChecked(isChecked)
  }
}
