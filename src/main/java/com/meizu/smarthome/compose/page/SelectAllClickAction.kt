/*
 * Toggles showAllSelect on each click and tells onSelectClick the direction. Going from shown to
 * hidden reports true, and going from hidden to shown reports false.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.runtime.MutableState

internal class SelectAllClickAction(
    private val disableAllSelected: Boolean,
    private val onSelectClick: (isSelect: Boolean) -> Unit,
    private val showAllSelect: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (showAllSelect.value) {
            // With disableAllSelected set, a click while shown changes nothing and calls nothing.
            if (!disableAllSelected) {
                showAllSelect.value = false
                onSelectClick.invoke(true)
            }
        } else {
            showAllSelect.value = true
            onSelectClick.invoke(false)
        }
    }
}
