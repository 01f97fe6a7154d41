/*
 * Builds a click modifier for a timing row that shows no press indication and hands each click to
 * a TimingItemClickHandler built from the row's id and selection state.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class TimingItemNoRippleClickable(
    private val onSelectChange: (Long, Boolean) -> Unit,
    private val timingId: Long,
    private val selected: Boolean
) : @Composable Modifier.() -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        // remember keeps the same interaction source across recompositions at this call site.
        val interactionSource = remember { MutableInteractionSource() }
        // The selected value is captured when this modifier is built, so a later change takes
        // effect only when it is built again.
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,  // 去掉水波纹
            onClick = TimingItemClickHandler(onSelectChange, timingId, selected)
        )
    }
}
