/*
 * Click action that reports OPEN_AND_CLOSE to the supplied item callback.
 */
package com.meizu.smarthome.compose.biz.timing

class TimerDialogOpenAndCloseClick(
  private val onItemClick: (TimingActionType) -> Unit,
): Function0<Unit> {
  override fun invoke() {
    onItemClick(TimingActionType.OPEN_AND_CLOSE)
  }
}
