/*
 * Makes a ripple-free clickable Modifier whose click runs SelectionTopAllSelectAction, toggling
 * the caller-owned showAllSelect state and reporting the choice to onSelectClick.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class SelectionTopAllSelectClickable(
    private val disableAllSelected: Boolean,
    private val onSelectClick: (showAllSelect: Boolean) -> Unit,
    private val showAllSelect: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // remember keeps one interaction source across recompositions at this call site.
        val interactionSource = remember { MutableInteractionSource() }
        // The action is rebuilt on each composition with the current arguments.
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = SelectionTopAllSelectAction(disableAllSelected, onSelectClick, showAllSelect)
        )
    }
}
