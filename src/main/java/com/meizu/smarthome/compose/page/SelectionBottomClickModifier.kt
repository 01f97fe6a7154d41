/*
 * Composable that makes a given modifier clickable without ripple or other indication. Clicks go
 * through SelectionBottomClickAction, which ignores them while disable is true.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class SelectionBottomClickModifier(
    private val disable: Boolean,
    private val onClick: () -> Unit,
) {
    @Composable
    operator fun invoke(composed: Modifier): Modifier {
        // remember keeps the same interaction source across recompositions of this call.
        val interactionSource = remember { MutableInteractionSource() }
        return composed.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = SelectionBottomClickAction(disable, onClick)
        )
    }
}
