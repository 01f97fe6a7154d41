/*
 * Same no-indication click modifier as the open and close variants, but each click sends
 * TimingActionType.OPEN_AND_CLOSE to onItemClick.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.meizu.smarthome.compose.viewmodel.TimingActionType

@Composable
fun Modifier.noRippleClickableOpenAndClose(
    onItemClick: (TimingActionType) -> Unit,
): Modifier {
    // Held with remember so recomposition does not replace the interaction source.
    val interactionSource = remember { MutableInteractionSource() }
    return this.clickable(
        interactionSource = interactionSource,
        indication = null
    ) {
        onItemClick(TimingActionType.OPEN_AND_CLOSE)
    }
}
