/*
 * Adds the save-button click handler to a modifier with no click indication. Each click runs a
 * NoRippleSaveAction, which writes the weekday flag into the timing, checks it with the view
 * model, then saves and dismisses.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * 无涟漪点击修饰符（保存按钮）
 */
internal class NoRippleSaveModifier(
    private val canSave: Boolean,
    private val viewModel: TimingListViewModel,
    private val onSaveRequest: (Timing) -> Unit,
    private val onDismissRequest: () -> Unit,
    private val newTiming: MutableState<Timing>,
    private val weekdayFlag: MutableIntState,
) {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // remember keeps one interaction source across recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        // canSave is a plain Boolean read when this object is built, so the action sees the value
        // from that moment and not later changes.
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = NoRippleSaveAction(
                canSave = canSave,
                viewModel = viewModel,
                onSaveRequest = onSaveRequest,
                onDismissRequest = onDismissRequest,
                newTiming = newTiming,
                weekdayFlag = weekdayFlag,
            ),
        )
    }
}
