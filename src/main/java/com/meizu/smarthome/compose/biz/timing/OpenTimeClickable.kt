/*
 * Makes an element open a time picker for the open time when tapped. The picker starts at the open
 * hour and minute held in newTiming, and the listener gets the caller's states.
 */
package com.meizu.smarthome.compose.biz.timing

import android.content.Context
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

fun Modifier.openTimeClickable(
    viewModel: TimingListViewModel,
    context: Context,
    newTiming: MutableState<Timing>,
    actionType: TimingActionType,
    nextDay: MutableState<Boolean>,
    openTimeStr: MutableState<String>
) = composed {
    val interactionSource = remember { MutableInteractionSource() }
    // A null indication means the element draws no ripple or highlight when pressed.
    val indication: Indication? = null
    // The open time is read on each click, so edits made after composition still set the picker's
    // starting time.
    clickable(indication = indication, interactionSource = interactionSource, onClick = {
        viewModel.showTimePickerDialog(
            context,
            newTiming.readTimingOf().openHour,
            newTiming.readTimingOf().openMin,
            TimePickerOpenTimeListener(actionType, newTiming, nextDay, openTimeStr)
        )
    })
}
