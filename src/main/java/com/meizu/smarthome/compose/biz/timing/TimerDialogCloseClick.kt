/*
 * Click action that reports CLOSE to the supplied item callback.
 */
package com.meizu.smarthome.compose.biz.timing

class TimerDialogCloseClick(
  private val onItemClick: (TimingActionType) -> Unit,
): Function0<Unit> {
  override fun invoke() {
    onItemClick(TimingActionType.CLOSE)
  }
}
