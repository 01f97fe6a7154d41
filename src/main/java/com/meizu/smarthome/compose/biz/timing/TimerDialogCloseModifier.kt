/*
 * Builds a clickable modifier with no ripple for the CLOSE choice. Inside a replace group, it gets
 * an interaction source kept across recompositions and attaches clickable with no indication. Taps
 * go through TimerDialogCloseClick, so onItemClick receives CLOSE. Trace events wrap the body only
 * while tracing is running.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

class TimerDialogCloseModifier(
  private val onItemClick: (TimingActionType) -> Unit,
): Function3<Modifier, Composer, Int, Modifier> {
  override fun invoke(
    thisComposed: Modifier,
    composer: Composer,
    i: Int,
  ): Modifier {
    // This outer group must be closed by the endReplaceGroup just before the return, and the inner
    // group by the one after the cast, so the composer's groups stay nested.
    composer.startReplaceGroup(310024244)
    if (isTraceInProgress()) {
      traceEventStart(
          310024244, i, -1,
          "com.meizu.smarthome.compose.page.noRippleClickable.<anonymous> (FabricBindPage.kt:203)"
      )
    }
    // Reuse the remembered interaction source, creating it on first composition.
    composer.startReplaceGroup(891537961)
    var remembered = composer.rememberedValue()
    if (remembered == Composer.Empty) {
      remembered = MutableInteractionSource()
      composer.updateRememberedValue(remembered)
    }
    val interactionSource =
        remembered as MutableInteractionSource
    composer.endReplaceGroup()
    // A null indication removes the visual press feedback, while the remembered interaction source
    // stays the same object across recompositions.
    val modifier =
        thisComposed.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = TimerDialogCloseClick(onItemClick),
        )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
    // This closes the outer group after the trace ends, which keeps the trace and the group
    // properly nested.
    composer.endReplaceGroup()
    return modifier
  }
}
