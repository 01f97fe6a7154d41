/*
 * Draws one timing task as a tappable card. It shows the task's day text, an enable switch, and
 * open and/or close time columns chosen by the action type the view model derives from the
 * schedule's evt. Tap and long press go to caller callbacks. Toggling the switch updates a local
 * state and calls the view model. In select mode, an overlay covers the card and routes every
 * click to onSelectChange with the item's id and its current checked flag.
 */
package com.meizu.smarthome.compose.page

import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.compose.ui.AppSwitchButton
import com.meizu.smarthome.compose.ui.CircleCheckbox
import com.meizu.smarthome.compose.viewmodel.TimingActionType
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel
import com.meizu.smarthome.manager.TimingTaskManager
import com.meizu.smarthome.util.DateUtil

// Card for one timing task: its day text, open and close times, enable switch and,
// in select mode, a selection checkbox.
@Composable
private fun TimingItemView(
    viewModel: TimingListViewModel,
    timing: TimingTaskBean.Timing,
    isChecked: Boolean,
    selectMode: Boolean,
    onTap: (TimingTaskBean.Timing) -> Unit,
    onLongPress: (TimingTaskBean.Timing) -> Unit,
    onSelectChange: (id: Long, oldIsChecked: Boolean) -> Unit
) {
    val itemHeightHigh = 165.dp
    val itemHeightLow = 150.dp
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val is24Hour = DateFormat.is24HourFormat(context)
    // A schedule with exactly six days gets the taller 165dp card. Any other count, such as 0, 5
    // or 7, gets 150dp.
    val high = timing.schedule.days.size == 6
    val height = if (high) itemHeightHigh else itemHeightLow
    // Captured from the timing passed in on this composition and used by both selection callbacks
    // below.
    val id = timing.id

    // The holder is created once and then overwritten on every recomposition. The gesture lambdas
    // inside pointerInput(Unit) are never restarted, so they read timingRemember.value and see the
    // latest timing, not the one captured on first composition.
    val timingRemember = remember { mutableStateOf(timing) }
    timingRemember.value = timing
    // Reset from the bean on each recomposition. A switch toggle shows at once through this state,
    // but the next recomposition replaces it with whatever timing.active then holds.
    val isActive = remember { mutableStateOf(timingRemember.value.active) }
    isActive.value = timingRemember.value.active

    // pointerInput is keyed on Unit, so the tap detector set up here lives for the whole life of
    // the card.
    Card(
        modifier = Modifier
            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 10.dp)
            .height(height)
            .fillMaxWidth()
            .pointerInput(Unit) {
                // A long press first plays the long-press haptic and then reports the timing. A
                // plain tap only reports it.
                detectTapGestures(
                    onLongPress = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onLongPress(timingRemember.value)
                    },
                    onTap = { onTap(timingRemember.value) }
                )
            },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors().copy(containerColor = Color(0x05000000))
    ) {
        val dayTxt = getDayTxt(days = timingRemember.value.schedule.days)
        val evt = timingRemember.value.schedule.evt

        // The action type decides which of the two time columns are built. OPEN shows only the
        // open time, CLOSE only the close time, and OPEN_AND_CLOSE shows both.
        val actionType = viewModel.getActionType(evt)
        // These three values are declared without initializers, so every branch of the when below
        // must assign all of them.
        val openTimeTxt : String?
        val closeTimeTxt : String?
        val showNextDay: Boolean
        when (actionType) {
            TimingActionType.OPEN -> {
                // The open time is picked from schedule.time and evt by TimingTaskManager and
                // formatted with the application context.
                openTimeTxt = DateUtil.getTimeString(
                    SmartHomeApp.getApp(),
                    TimingTaskManager.getOpenTime(
                        timingRemember.value.schedule.time,
                        timingRemember.value.schedule.evt
                    )
                )
                closeTimeTxt = null
                showNextDay = false
            }

            TimingActionType.CLOSE -> {
                openTimeTxt = null
                closeTimeTxt = DateUtil.getTimeString(
                    SmartHomeApp.getApp(),
                    TimingTaskManager.getCloseTime(
                        timingRemember.value.schedule.time,
                        timingRemember.value.schedule.evt
                    )
                )
                showNextDay = false
            }

            TimingActionType.OPEN_AND_CLOSE -> {
                val open = timingRemember.value.schedule.time
                // True only with at least two times where the second exceeds the first and is at
                // least 86400. For example, [79200, 90000] gives true, while [79200, 80000] and
                // [90000, 79200] give false. Only this branch can set it true.
                showNextDay = open.size >= 2 && open[1] > open[0] && open[1] >= 86400
                openTimeTxt = DateUtil.getTimeString(
                    SmartHomeApp.getApp(),
                    TimingTaskManager.getOpenTime(
                        timingRemember.value.schedule.time,
                        timingRemember.value.schedule.evt
                    )
                )
                closeTimeTxt = DateUtil.getTimeString(
                    SmartHomeApp.getApp(),
                    TimingTaskManager.getCloseTime(
                        timingRemember.value.schedule.time,
                        timingRemember.value.schedule.evt
                    )
                )
            }

            else -> {
                // Reached when getActionType returns a value other than the three handled types,
                // so such a timing cannot be drawn.
                throw NoWhenBranchMatchedException()
            }
        }
        // The 24-hour format gets wider side padding (25dp against 20dp), and its time text below
        // uses 37sp instead of 27sp.
        val startPadding = if (is24Hour) 25.dp else 20.dp
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier
                        .padding(start = startPadding, top = 20.dp, end = startPadding).fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The 55dp end padding keeps the day text clear of the switch aligned at the
                    // end of the same Box, so long text ellipsizes instead of running under it.
                    Text(
                        text = dayTxt,
                        modifier = Modifier
                            .padding(end = 55.dp)
                            .align(Alignment.CenterStart),
                        color = Color(0xFF1BD4A8),
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Disabled in select mode, so that mode cannot change a task's active state. A
                    // change sets the local state first and then asks the view model to persist it
                    // under the current timing's id.
                    AppSwitchButton(
                        modifier = Modifier.align(Alignment.CenterEnd),
                        checked = isActive.value,
                        enabled = !selectMode,
                        onCheckedChange = { selected ->
                            isActive.value = selected
                            viewModel.setTimingActive(timingRemember.value.id, selected)
                        }
                    )
                }
                // Each present column takes weight 1f. With both columns they split the width
                // evenly; with only one it fills the row.
                Row(
                    modifier = Modifier
                        .padding(start = startPadding, top = 20.dp, end = startPadding)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom
                ) {
                    // Built only when the branch above produced an open time, that is, for OPEN
                    // and OPEN_AND_CLOSE.
                    openTimeTxt?.let { openTime ->
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = stringResource(id = R.string.txt_open_curtain_time),
                                color = Color(0x4C000000),
                                fontSize = 13.sp
                            )
                            Spacer(modifier = Modifier.height(5.dp))
                            Text(
                                text = openTime,
                                color = Color(0xFF000000),
                                fontSize = if (is24Hour) 37.sp else 27.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    // Built only for CLOSE and OPEN_AND_CLOSE, where a close time was formatted.
                    closeTimeTxt?.let { closeTime ->
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = stringResource(id = R.string.txt_close_curtain_time),
                                color = Color(0x4C000000),
                                fontSize = 13.sp
                            )
                            Spacer(modifier = Modifier.height(5.dp))
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Bottom
                            ) {
                                Text(
                                    text = closeTime,
                                    color = Color(0xFF000000),
                                    fontSize = if (is24Hour) 37.sp else 27.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // The label sits beside the close time, bottom-aligned in the Row
                                // and lifted by 5dp of bottom padding.
                                if (showNextDay) {
                                    Text(
                                        modifier = Modifier.padding(start = 3.dp, bottom = 5.dp),
                                        text = stringResource(id = R.string.txt_next_day),
                                        color = Color.Gray,
                                        fontSize = if (is24Hour) 13.sp else 11.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }

                        }
                    }
                }
            }
            // Drawn after the Column inside the same Box, so it lies on top and takes clicks meant
            // for the content beneath it.
            if (selectMode) {
                // Whole card toggles selection, without a ripple
                Box(modifier = Modifier
                    .fillMaxSize()
                    .composed {
                        // Wrapped in composed so the MutableInteractionSource can be remembered
                        // inside the modifier chain. The callback gets the old checked value, and
                        // the caller works out the new one.
                        clickable(
                            indication = null,
                            interactionSource = remember { MutableInteractionSource() }
                        ) { onSelectChange(id, isChecked) }
                    }, contentAlignment = Alignment.TopStart) {
                    // The checkbox's own click calls the same callback as the overlay, so tapping
                    // the box or anywhere on the card toggles selection the same way.
                    CircleCheckbox(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 25.dp, bottom = 25.dp), checked = isChecked) { onSelectChange(id, isChecked) }
                }
            }
        }
    }
}
