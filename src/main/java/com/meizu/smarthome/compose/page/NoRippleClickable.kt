/*
 * Modifier extension that makes an element clickable with no press indication, calling
 * onDismissRequest on each click.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
private fun Modifier.noRippleClickable(
    onDismissRequest: () -> Unit
): Modifier {
    // Remembered so the same interaction source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    return this.clickable(
        interactionSource = interactionSource,
        indication = null
    ) {
        onDismissRequest()
    }
}
