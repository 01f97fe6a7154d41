package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableState

class SelectionTopAllSelectAction(
    private val disableAllSelected: Boolean,
    private val onSelectClick: (showAllSelect: Boolean) -> Unit,
    private val showAllSelect: MutableState<Boolean>,
) : () -> Unit {

    // Toggles between "select all" and "deselect all"; selecting all is skipped when disabled.
    override operator fun invoke() {
        if (showAllSelect.value) {
            // When disabled, the flag stays true and onSelectClick is not called.
            if (!disableAllSelected) {
                showAllSelect.value = false
                // The callback gets the flag's value before the toggle.
                onSelectClick(true)
            }
        } else {
            showAllSelect.value = true
            onSelectClick(false)
        }
    }
}
