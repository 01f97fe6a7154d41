/*
 * Composable that makes a given modifier clickable with no visual indication. Each click runs a
 * SelectAllClickAction built from the current constructor values, which toggles showAllSelect.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class SelectAllClickModifier(
    private val disableAllSelected: Boolean,
    private val onSelectClick: (isSelect: Boolean) -> Unit,
    private val showAllSelect: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(composed: Modifier): Modifier {
        // remember keeps one interaction source across recompositions of this call instead of
        // creating a new one each time.
        val interactionSource = remember { MutableInteractionSource() }
        return composed.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = SelectAllClickAction(disableAllSelected, onSelectClick, showAllSelect)
        )
    }
}
