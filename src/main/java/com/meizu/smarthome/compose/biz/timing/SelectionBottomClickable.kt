/*
 * Makes a ripple-free clickable Modifier whose click goes through SelectionBottomClickAction, so
 * the disable flag captured at construction decides whether onClick runs.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class SelectionBottomClickable(
    private val disable: Boolean,
    private val onClick: () -> Unit,
) {

    // Clickable without ripple: no indication is drawn.
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // remember keeps one interaction source across recompositions at this call site.
        val interactionSource = remember { MutableInteractionSource() }
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = SelectionBottomClickAction(disable, onClick)
        )
    }
}
