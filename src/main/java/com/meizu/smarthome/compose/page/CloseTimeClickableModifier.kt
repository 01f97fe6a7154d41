/*
 * Returns the modifier that makes the closing-time field tappable. A tap parses the current
 * closing-time text, opens the view model's time picker starting at that time, and attaches a
 * CloseTimeChangeListener. The listener gets the shared action type, opening-time, next-day and
 * closing-time states, so a picked time can update the related fields too.
 */
package com.meizu.smarthome.compose.page

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.ui.Modifier
import com.meizu.smarthome.compose.viewmodel.TimingActionType
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel
import com.meizu.smarthome.manager.TimingTaskManager
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Ref

// Click without ripple that opens the time picker for the closing time.
class CloseTimeClickableModifier(private val viewModel: TimingListViewModel,
                                 private val context: Context,
                                 private val closeTimeDelegate: MutableState<String>,
                                 private val actionType: Ref.ObjectRef<TimingActionType>,
                                 private val openTimeDelegate: MutableState<String>,
                                 private val nextDayDelegate: MutableState<Boolean>) :
    Function3<Modifier, Composer, Int, Modifier> {

    override fun invoke(p1: Modifier, p2: Composer, p3: Int): Modifier {
        // cache(false) keeps a single interaction source in the composition across recompositions.
        // indication = null means the tap draws no ripple or other feedback.
        return p1.clickable(interactionSource = p2.cache(false) { MutableInteractionSource() }, indication = null){
            val closeTime = TimingTaskManager.getTime(closeTimeDelegate.fetchText())
            // Only the first two elements of the parsed time are used, as the picker's initial
            // values.
            viewModel.showTimePickerDialog(context, closeTime[0], closeTime[1],
                                CloseTimeChangeListener(actionType, openTimeDelegate, nextDayDelegate, closeTimeDelegate))
        }
    }
}
