/*
 * Composable that makes a given modifier clickable with no indication. Each click runs
 * onCancelClick through SelectionTopCancelClickAction.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class SelectionTopCancelClickModifier(
    private val onCancelClick: () -> Unit,
) {
    @Composable
    operator fun invoke(composed: Modifier): Modifier {
        // remember reuses one interaction source across recompositions of this call.
        val interactionSource = remember { MutableInteractionSource() }
        return composed.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = SelectionTopCancelClickAction(onCancelClick)
        )
    }
}
