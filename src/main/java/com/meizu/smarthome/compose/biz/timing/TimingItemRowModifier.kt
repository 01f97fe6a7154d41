/*
 * Builds a clickable row modifier with no ripple for selecting a timing. Inside a replace group,
 * it takes an interaction source remembered in the composition and attaches clickable with no
 * indication. A tap calls TimingItemRowClick, which asks onSelectChange to flip this timing's
 * selection. Because selected is captured when the modifier is built, every tap sends the same
 * requested value until the modifier is recreated with a new state.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

class TimingItemRowModifier(
  private val onSelectChange: (Long, Boolean) -> Unit,
  private val timingId: Long,
  private val selected: Boolean,
): Function3<Modifier, Composer, Int, Modifier> {
  override fun invoke(
    thisComposed: Modifier,
    composer: Composer,
    i: Int,
  ): Modifier {
    // This outer group must be closed by the endReplaceGroup before the return, and the inner one
    // by the call after the cast, so the composer's groups stay balanced.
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
    // Press feedback is turned off by the null indication, while the interaction source stays the
    // same object between recompositions.
    val modifier =
        thisComposed.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = TimingItemRowClick(onSelectChange, timingId,
                selected),
        )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
    composer.endReplaceGroup()
    return modifier
  }
}
