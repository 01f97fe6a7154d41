/*
 * Makes an element clickable with no visual indication; each click passes TimingActionType.OPEN to
 * onItemClick.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.meizu.smarthome.compose.viewmodel.TimingActionType

@Composable
fun Modifier.noRippleClickableOpen(
    onItemClick: (TimingActionType) -> Unit,
): Modifier {
    // remember keeps this interaction source across recompositions instead of creating a new one
    // each time.
    val interactionSource = remember { MutableInteractionSource() }
    return this.clickable(
        interactionSource = interactionSource,
        indication = null
    ) {
        onItemClick(TimingActionType.OPEN)
    }
}
