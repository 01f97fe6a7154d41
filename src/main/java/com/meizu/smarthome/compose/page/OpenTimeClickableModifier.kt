/*
 * Returns the modifier that makes the opening-time field tappable, mirroring the closing-time
 * modifier. A tap parses the current opening-time text, opens the view model's time picker
 * starting at that time, and attaches an OpenTimeChangeListener. The listener takes the
 * closing-time state before the opening-time state, the reverse of the closing variant, so in both
 * cases the edited field comes last.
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

// Click without ripple that opens the time picker for the opening time.
class OpenTimeClickableModifier(private val viewModel: TimingListViewModel,
                                private val context: Context,
                                private val openTimeDelegate: MutableState<String>,
                                private val actionType: Ref.ObjectRef<TimingActionType>,
                                private val closeTimeDelegate: MutableState<String>,
                                private val nextDayDelegate: MutableState<Boolean>) : Function3<Modifier, Composer, Int, Modifier> {

    override fun invoke(p1: Modifier, p2: Composer, p3: Int): Modifier {
        // The interaction source is stored in the composer instead of being rebuilt on each
        // recomposition, and no visual indication is drawn.
        return p1.clickable(interactionSource = p2.cache(false) { MutableInteractionSource() }, indication = null){
            // Reads the text through readTextState, where the closing variant uses fetchText.
            val openTime = TimingTaskManager.getTime(openTimeDelegate.readTextState())
            viewModel.showTimePickerDialog(context, openTime[0], openTime[1],
                     OpenTimeChangeListener(actionType, closeTimeDelegate, nextDayDelegate, openTimeDelegate))
        }
    }
}
