/*
 * Makes a clickable Modifier without indication whose click calls onCancelClick through
 * SelectionTopCancelAction, with no disabled check.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class SelectionTopClickable(private val onCancelClick: () -> Unit) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // remember keeps one interaction source across recompositions at this call site.
        val interactionSource = remember { MutableInteractionSource() }
        return modifier.clickable(
            interactionSource = interactionSource,
            onClick = SelectionTopCancelAction(onCancelClick),
            indication = null
        )
    }
}
