/*
 * Extends a given modifier so a tap calls onDismissRequest with no ripple or press indication
 * shown.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class NoRippleClickableModifier(
    private val onDismissRequest: () -> Unit
) {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // Remembered so one interaction source persists across recompositions instead of being
        // recreated each time.
        val interactionSource = remember { MutableInteractionSource() }
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onDismissRequest
        )
    }
}
