/*
 * Makes an element open a time picker for the close time when tapped. The picker starts at the
 * close hour and minute held in newTiming, and no press feedback is shown.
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

fun Modifier.closeTimeClickable(
    viewModel: TimingListViewModel,
    context: Context,
    newTiming: MutableState<Timing>,
    actionType: TimingActionType,
    nextDay: MutableState<Boolean>,
    closeTimeStr: MutableState<String>
) = composed {
    // composed gives each element that uses this modifier its own remembered interaction source,
    // kept across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val indication: Indication? = null
    // newTiming is read when the click happens, so the picker opens on the latest close time
    // rather than the value at composition.
    clickable(indication = indication, interactionSource = interactionSource, onClick = {
        viewModel.showTimePickerDialog(
            context,
            newTiming.readTimingOf().closeHour,
            newTiming.readTimingOf().closeMin,
            TimePickerCloseTimeListener(actionType, newTiming, nextDay, closeTimeStr)
        )
    })
}
