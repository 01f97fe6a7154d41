/*
 * Extends a modifier so tapping a timing editor's save control validates the picked timing and
 * then commits it. A tap does nothing unless canSave is true. Otherwise it scans existTimingList
 * for an entry with the same days, time key and event list, then checks the open-and-close
 * equal-time case and the view model's key-mode rule, showing a toast for the first check that
 * fails. Only when all pass is the shared timing bean filled from the picker states, passed to
 * onSaveRequest and the dialog dismissed.
 */
package com.meizu.smarthome.compose.page

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.meizu.smarthome.R
import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.compose.viewmodel.TimingActionType
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel
import com.meizu.smarthome.manager.TimingTaskManager
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils
import kotlin.jvm.internal.Ref

class SaveTimingClickableModifier(
    private val canSave: Boolean,
    private val existTimingList: List<TimingTaskBean.Timing>,
    private val context: Context,
    private val actionType: Ref.ObjectRef<TimingActionType>,
    private val openTimeStr: String,
    private val closeTimeStr: String,
    private val viewModel: TimingListViewModel,
    private val timing: TimingTaskBean.Timing,
    private val checkedDays: SnapshotStateList<Int>,
    private val onSaveRequest: (TimingTaskBean.Timing) -> Unit,
    private val onDismissRequest: () -> Unit,
    private val openTime: MutableState<String>,
    private val closeTime: MutableState<String>,
    private val nextDay: MutableState<Boolean>,
    private val checkEvt: MutableState<List<Int>>
) {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // Remembered across recompositions, and with indication set to null the save tap shows no
        // ripple.
        val interactionSource = remember { MutableInteractionSource() }
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = {
                if (canSave) {
                    // Detect an existing timing with the same days, time and event
                    var isRepeatTiming = false
                    // Every entry is visited with no early exit, and any single match sets the
                    // flag, so later entries cannot clear it.
                    existTimingList.forEach { item ->
                        val time = when (actionType.element) {
                            // The time key depends on the action: OPEN passes only the open text,
                            // CLOSE only the close text, and OPEN_AND_CLOSE passes both plus the
                            // next-day flag.
                            TimingActionType.OPEN -> TimingTaskManager.getCheckTime(
                                TimePickerState.readTextState(openTime),
                                null
                            )

                            TimingActionType.CLOSE -> TimingTaskManager.getCheckTime(
                                null,
                                TimePickerState.fetchText(closeTime)
                            )

                            TimingActionType.OPEN_AND_CLOSE -> TimingTaskManager.getCheckTime(
                                TimePickerState.readTextState(openTime),
                                TimePickerState.fetchText(closeTime),
                                TimePickerState.readFlag(nextDay)
                            )
                        }
                        // Days are compared as a sorted copy, so checking 3 then 1 gives [1, 3];
                        // list equality is order-sensitive, so it matches only a stored list in
                        // that same order, and evt must equal the whole event list.
                        if (
                            item.schedule.days == checkedDays.toList().sorted() &&
                            item.schedule.time == time &&
                            item.schedule.evt == TimePickerState.readIntList(checkEvt)
                        ) {
                            isRepeatTiming = true
                        }
                    }

                    when {
                        // The order of branches sets which toast wins: a duplicate is reported
                        // first, and later conditions, including the view model call, are not
                        // evaluated.
                        isRepeatTiming -> {
                            ToastUtils.showToast(context, StringUtil.getString(R.string.txt_exist_timing_tip))
                        }

                        // Compares the openTimeStr and closeTimeStr given at construction, so
                        // equal strings block an open-and-close timing.
                        actionType.element == TimingActionType.OPEN_AND_CLOSE && openTimeStr == closeTimeStr -> {
                            ToastUtils.showToast(context, StringUtil.getString(R.string.txr_timing_period_tip))
                        }

                        // Reached only when the first two checks pass; a true result from the view
                        // model blocks saving and shows the fixed message literal.
                        viewModel.onCheckSwitchKeyMode(TimePickerState.readIntList(checkEvt)) -> {
                            ToastUtils.showToast(context, "该模式下无法执行定时功能，请在设置->按键设置->选择通过电线连接或无线连接")
                        }

                        else -> {
                            // Rebuilds the time key the same way as the duplicate scan, from the
                            // current picker states.
                            val time = when (actionType.element) {
                                TimingActionType.OPEN -> TimingTaskManager.getCheckTime(
                                    TimePickerState.readTextState(openTime),
                                    null
                                )

                                TimingActionType.CLOSE -> TimingTaskManager.getCheckTime(
                                    null,
                                    TimePickerState.fetchText(closeTime)
                                )

                                TimingActionType.OPEN_AND_CLOSE -> TimingTaskManager.getCheckTime(
                                    TimePickerState.readTextState(openTime),
                                    TimePickerState.fetchText(closeTime),
                                    TimePickerState.readFlag(nextDay)
                                )
                            }
                            // Mutates the passed-in timing bean in place; days are stored as a
                            // sorted copy, so later edits to checkedDays do not change it.
                            timing.schedule.apply {
                                this.time = time
                                this.days = checkedDays.toList().sorted()
                            }
                            timing.schedule.evt = TimePickerState.readIntList(checkEvt)
                            // The save callback runs before onDismissRequest, so it receives the
                            // fully filled bean first.
                            onSaveRequest(timing)
                            onDismissRequest()
                        }
                    }
                }
            }
        )
    }
}
