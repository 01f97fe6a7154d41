/*
 * Modifier extension that makes an element clickable without a ripple or other indication and
 * reports TimingActionType.CLOSE through onItemClick on each click.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.meizu.smarthome.compose.viewmodel.TimingActionType

@Composable
fun Modifier.noRippleClickableClose(
    onItemClick: (TimingActionType) -> Unit,
): Modifier {
    // Remembered so one interaction source is kept across recompositions of the caller.
    val interactionSource = remember { MutableInteractionSource() }
    return this.clickable(
        interactionSource = interactionSource,
        indication = null
    ) {
        onItemClick(TimingActionType.CLOSE)
    }
}
