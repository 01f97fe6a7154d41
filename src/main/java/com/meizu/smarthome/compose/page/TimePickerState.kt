/*
 * Builds the Compose form for creating or editing one timing task: a cancel/title/save header,
 * model-specific function options, a weekday selector, an opening/closing time card, and a delete
 * entry for existing timings. TimePicker keeps its own remembered state: selected days, the
 * current time list, the open and close time strings and the alert flag. The function listeners
 * write commands into the view model, set the shared actionType ref and replace the time list. The
 * card rows reset actionType and open the commands dialog. On save, the handler checks for a
 * duplicate, derives actionType from the model, builds a Timing from the selected days and times,
 * and passes it to onSave.
 */
package com.meizu.smarthome.compose.page

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.compose.ui.AppPreference
import com.meizu.smarthome.compose.viewmodel.TimingActionType
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel
import com.meizu.smarthome.compose.viewmodel.TimingModel
import com.meizu.smarthome.manager.TimingTaskManager
import com.meizu.smarthome.util.DateUtil
import kotlin.jvm.internal.Ref

/**
 * Most inputs are read once, at first composition, into remembered state: initialDays, timeList,
 * timeSource and flagRef. Later recompositions with different values for these inputs do not reset
 * what the user has changed. actionType is a caller-owned ref, so every write to it here is
 * visible to the caller.
 */
@Composable
fun TimePicker(
    context: Context,
    initialDays: List<Int>,
    timeList: List<Int>,
    timeSource: List<Int>,
    flagRef: Ref.BooleanRef,
    model: TimingListViewModel,
    timing: TimingTaskBean.Timing?,
    onCancel: () ->Unit,
    timings: List<TimingTaskBean.Timing>,
    actionType: Ref.ObjectRef<TimingActionType?>,
    editTiming: TimingTaskBean.Timing,
    onSave: (TimingTaskBean.Timing) -> Unit,
    isNew: Boolean,
) {
    // Copied once because remember has no keys. The list is a snapshot list, so adding or removing
    // a day recomposes the save colour and the day checkmarks. Entries are day numbers 1 to 7,
    // matching the seven derived checks below.
    val days = remember {
        mutableStateListOf<Int>().apply { addAll(initialDays) }
    }
    // Starts from timeList and is replaced whenever a function listener receives new commands; it
    // drives getFunctionType, and on save it is only logged.
    val timeListState = remember { mutableStateOf(timeList) }
    // The open and close strings are computed from timeSource and timeList only on first
    // composition; after that they change only through the MutableState passed to CardContent.
    val timerOpen = remember { mutableStateOf(TimingTaskManager.getOpenTime(timeSource, timeList)) }
    val timerClose = remember { mutableStateOf(TimingTaskManager.getCloseTime(timeSource, timeList)) }
    // A snapshot of flagRef.element, taken once and handed to the commands dialog through
    // CardContent.
    val alertFlag = remember { mutableStateOf(flagRef.element) }
    // Reformatted on every recomposition. The same strings are shown in the card and compared
    // against other timings in the duplicate check, so display and comparison always agree.
    val openTimeStr = DateUtil.getTimeString(context, timerOpen.value)
    val closeTimeStr = DateUtil.getTimeString(context, timerClose.value)
    Column(
        modifier = Modifier.padding(start = 20.dp, end = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .padding(top = 22.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = stringResource(R.string.txt_cancel),
                modifier = Modifier.noRippleClickable { onCancel() },
                color = Color(0xFF1BD4A8),
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif
            )
            Text(
                text = stringResource(R.string.btn_create_timing),
                color = Color(0xCC000000),
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif
            )
            // Read during composition and captured by both the click lambda and the text colour;
            // toggling a day recomposes this row, so the value stays current.
            val hasDaySelected = days.isNotEmpty()
            Text(
                text = stringResource(R.string.txt_save),
                modifier = Modifier.noRippleClickable(
                    onClick = {
                        if (hasDaySelected) {
                            // A duplicate is another timing (different id) whose open and close
                            // strings both equal this form's. For example, editing id 5 at
                            // 07:00/22:00 while id 8 already has 07:00/22:00 triggers the dialog;
                            // id 5 never matches itself.
                            if (timings.any {
                                    it.id != editTiming.id && it.getOpenTime() == openTimeStr && it.getCloseTime() == closeTimeStr
                                }) {
                                // On confirmation this deletes the task with editTiming's id
                                // through TimingTaskManager and closes the picker; declining does
                                // nothing further. In both cases the save below is not run.
                                fun alertDialogTips(b: Boolean) {
                                    if (b) {
                                        TimingTaskManager.delTask(context, editTiming.id)
                                        onCancel.invoke()
                                    }
                                }
                                AlertDialog(
                                    context,
                                    "",
                                    context.getString(R.string.delete_timing_for_the_same_time)
                                ) { confirmed: Boolean -> alertDialogTips(confirmed) }.show()
                                // Leaves the click before any timing is built, so nothing reaches
                                // onSave while a duplicate exists.
                                return@noRippleClickable
                            }
                            val openTime = timerOpen.value
                            val closeTime = timerClose.value
                            val timingModel = model.getTimingModel()
                            // Overwrites any value a function listener or card row stored: two-
                            // and three-key switches get the single-switch type, and every other
                            // model gets the model-commands type.
                            actionType.element =
                                if (timingModel == TimingModel.SWITCH_THREE_KEY || timingModel == TimingModel.SWITCH_TWO_KEY) {
                                    TimingActionType.TYPE_SINGLE_TIMING_SWITCH
                                } else {
                                    TimingActionType.TYPE_MODEL_CMDS_AVAILABLE
                                }
                            // With id -100, editTiming itself is mutated and saved. Any other id
                            // gets a new Timing built from only that id, so editTiming's other
                            // fields are not passed to the setters below.
                            val timing = if (editTiming.id == -100) {
                                editTiming
                            } else {
                                TimingTaskBean.Timing(editTiming.id)
                            }
                            timing.topicSetData()
                            // Both time fields come from model.updateTimingData, which combines
                            // each time string with the currently selected days.
                            timing.setOpenTime(model.updateTimingData(openTime, days))
                            timing.setCloseTime(model.updateTimingData(closeTime, days))
                            val metadata = model.getMetadata()
                            // Clears both metadata codes before the timing is handed on, whenever
                            // the view model has metadata.
                            if (metadata != null) {
                                metadata.codeOpen = null
                                metadata.codeClose = null
                            }
                            // actionType was just set, so this branch runs only for SWITCH_TWO_KEY
                            // and SWITCH_THREE_KEY, emptying the view model's command list before
                            // saving.
                            if (actionType.element != TimingActionType.TYPE_MODEL_CMDS_AVAILABLE) {
                                val cmds = model.getCmds()
                                if (cmds != null) {
                                    cmds.clear()
                                }
                                val cmds2 = model.getCmds()
                                if (cmds2 != null) {
                                    cmds2.clear()
                                }
                            }
                            context.logI(timeListState.value.toString())
                            // Persistence is left to the caller; this form only assembles the
                            // timing.
                            onSave.invoke(timing)
                        } else {
                            // With no day selected the click is ignored, and the save text is also
                            // drawn in the faded colour.
                            return@noRippleClickable
                        }
                    }
                ),
                color = if (hasDaySelected) Color(0xFF1BD4A8) else Color(0x1A000000),
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif
            )
        }
        // 功能选项 UI
        val timingModel = model.getTimingModel()
        // Only SWITCH_TWO_KEY, SWITCH_THREE_KEY and FAN_LIGHT draw a function section; LIGHT and
        // any other model skip both the title and the options.
        if (timingModel != TimingModel.LIGHT) {
            val twoOrThree=timingModel == TimingModel.SWITCH_THREE_KEY || timingModel == TimingModel.SWITCH_TWO_KEY
            // Recomputed from timeListState on each recomposition, so the highlighted option
            // follows the latest commands a listener stored.
            val functionType = model.getFunctionType(timeListState.value)
            when (timingModel) {
                TimingModel.SWITCH_TWO_KEY -> {
                    drawFuncTile(twoOrThree)
                    // Two keys; the listener copies the chosen commands into the view model and
                    // refreshes timeListState.
                    SwitchFunc(
                        2,
                        functionType,
                        TimingFunctionCmdListener3  (
                            model = model,
                            actionType = actionType,
                            timeListState = timeListState
                        )
                    )
                }

                TimingModel.SWITCH_THREE_KEY -> {
                    drawFuncTile(twoOrThree)
                    // Three keys, with the same listener behaviour as the two-key case.
                    SwitchFunc(
                        3,
                        functionType,
                        TimingFunctionCmdListener2  (
                            model = model,
                            actionType = actionType,
                            timeListState = timeListState
                        )
                    )
                }

                TimingModel.FAN_LIGHT -> {
                    drawFuncTile(twoOrThree)
                    // The fan-light options report their commands through the same kind of
                    // listener.
                    FanLightFunc(
                        functionType,
                        TimingFunctionCmdListener(
                            model = model,
                            actionType = actionType,
                            timeListState = timeListState
                        )
                    )
                }

                else -> {}
            }
        }
        Text(
            text = stringResource(R.string.txt_week),
            modifier = Modifier.padding(top = 56.dp, bottom = 6.dp),
            color = Color(0x4C000000),
            fontSize = 11.sp,
        )
        HorizontalDivider(
            thickness = 1.dp,
            color = Color(0x0A000000),
        )
        Row(
            modifier = Modifier
                .padding(top = 22.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // derivedStateOf makes each day's check recompose only when that day's membership
            // flips, not on every change to the list.
            val day1Checked by remember { derivedStateOf { 1 in days } }
            val day2Checked by remember { derivedStateOf { 2 in days } }
            val day3Checked by remember { derivedStateOf { 3 in days } }
            val day4Checked by remember { derivedStateOf { 4 in days } }
            val day5Checked by remember { derivedStateOf { 5 in days } }
            val day6Checked by remember { derivedStateOf { 6 in days } }
            val day7Checked by remember { derivedStateOf { 7 in days } }
            val dayTexts = listOf(
                stringResource(R.string.txt_day1),
                stringResource(R.string.txt_day2),
                stringResource(R.string.txt_day3),
                stringResource(R.string.txt_day4),
                stringResource(R.string.txt_day5),
                stringResource(R.string.txt_day6),
                stringResource(R.string.txt_day7)
            )
            // Index 0 holds day 1, so dayTexts[i] and dayStates[i] both describe day number i + 1.
            val dayStates = listOf(
                day1Checked,
                day2Checked,
                day3Checked,
                day4Checked,
                day5Checked,
                day6Checked,
                day7Checked
            )
            dayTexts.forEachIndexed { index, text ->
                val checked = dayStates[index]
                // The toggle lambda is remembered per index and flips whatever day number it
                // receives. For example, days [1, 3] becomes [1] for day 3 and [1, 3, 5] for day
                // 5.
                DayText(
                    text = text,
                    checked = checked,
                    onAddDay = remember(index) {
                        {day: Int ->
                            val currentDays = days
                            if (day in currentDays) {
                                currentDays.remove(day)
                            } else {
                                currentDays.add(day)
                            }
                        }
                    }
                )
            }

        }
        // A fixed-height card holding the opening and closing rows.
        Card(
            modifier = Modifier
                .padding(top = 20.dp, bottom = 20.dp)
                .height(120.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors().copy(containerColor = Color(0x05000000))
        ) {
            CardContent(actionType,model,context,timerOpen,timerClose,alertFlag,openTimeStr,isNew,closeTimeStr)
        }

        // A non-null timing means an existing task is being edited, so only then is the delete
        // entry offered.
        if (timing != null) {
            // Controls whether the delete dialog is visible; the two remembered actions below set
            // it to true and false.
            val showDeleteDialog = remember { mutableStateOf(false) }
            AppPreference(
                text = stringResource(R.string.btn_delete_timing),
                isSwitch = false,
                isDelete = true,
                textPadding = 0.dp,
                onClick = remember { SetStateTrueAction(showDeleteDialog) }
            )
            // On confirm, DeleteTimingAction removes the timing through the view model and then
            // calls onCancel to close the picker.
            DeleteConfirmDialog(
                showDelete = showDeleteDialog.value,
                desc = stringResource(R.string.delete_this_timing),
                onDismissRequest = remember { SetStateFalseAction(showDeleteDialog) },
                onConfirmRequest = DeleteTimingAction(
                    model = model,
                    timing = timing,
                    onConfirm = onCancel
                )
            )
        }
    }
}

// Section title and divider above the function options; switch models show the key title
@Composable
private fun drawFuncTile(isSwitch: Boolean) {
    Text(
        text = stringResource(if (isSwitch) R.string.txt_select_timing_key else R.string.txt_select_timing_function),
        modifier = Modifier.padding(top = 56.dp, bottom = 6.dp),
        color = Color(0x4C000000),
        fontSize = 11.sp,
    )
    HorizontalDivider(
        modifier = Modifier.padding(bottom = 20.dp),
        thickness = 1.dp,
        color = Color(0x0A000000),
    )
}

/**
 * Shows the opening row and the closing row. Each click first clears actionType; for LIGHT it also
 * resets the view model's commands to a single Cmd(0). It then asks showTimingCommandsDialog, when
 * set, to open with the row's formatted time and index 0 for opening or 1 for closing.
 */
@Composable
private fun ColumnScope.CardContent(
    actionType: Ref.ObjectRef<TimingActionType?>,
    model: TimingListViewModel,
    context: Context,
    timerOpen: MutableState<String>,
    timerClose: MutableState<String>,
    alertFlag: MutableState<Boolean>,
    openTimeStr: String,
    isNew: Boolean,
    closeTimeStr: String
) {
    AppPreference(
        text = stringResource(R.string.opening_time),
        detailText = openTimeStr,
        checked = false,
        onChanged = {},
        isSwitch = false,
        textPadding = 0.dp,
        onClick = {
            actionType.element=null
            if (model.getTimingModel()==TimingModel.LIGHT){
                // The two calls fetch the list twice; the reset applies to whatever list getCmds
                // returns, and both steps are skipped when it is null.
                model.getCmds()?.clear()
                model.getCmds()?.add(Cmd(0))
            }
            showTimingCommandsDialog?.onTimingCommandsDialogShow(context,alertFlag,openTimeStr,isNew, 0)
        }
    )
    HorizontalDivider(color = Color(0x0A1A1A00),
        modifier = Modifier.padding(horizontal = 20.dp),
        thickness = 1.dp
    )
    AppPreference(
        text = stringResource(R.string.closing_time),
        detailText = closeTimeStr,
        checked = false,
        onChanged = {},
        isSwitch = false,
        textPadding = 0.dp,
        onClick = {
            actionType.element=null
            if (model.getTimingModel()==TimingModel.LIGHT){
                model.getCmds()?.clear()
                model.getCmds()?.add(Cmd(0))
            }
            showTimingCommandsDialog?.onTimingCommandsDialogShow(context,alertFlag,closeTimeStr,isNew, 1)
        }
    )
}

/**
 * A function object rather than a lambda so the remembered instance keeps one identity across
 * recompositions; it only shows the delete dialog.
 */
private class SetStateTrueAction(
    private val showDeleteDialog: MutableState<Boolean>
):()->Unit{

    override fun invoke() {
        showDeleteDialog.value=true
    }
}

/**
 * The counterpart that hides the delete dialog when it is dismissed.
 */
private class SetStateFalseAction(
    private val showDeleteDialog: MutableState<Boolean>
):()->Unit{

    override fun invoke() {
        showDeleteDialog.value=false
    }
}

/**
 * Acts only on a true confirmation: it deletes through the view model, then runs onConfirm. A
 * false value does nothing.
 */
private class DeleteTimingAction(
    private val model: TimingListViewModel,
    private val timing: TimingTaskBean.Timing,
    private val onConfirm: ()->Unit
):(Boolean)->Unit{

    override fun invoke(confirm: Boolean) {
        if(confirm){
            model.delTiming(timing)
            onConfirm.invoke()
        }
    }
}

/**
 * Replaces the view model's commands with the given list and marks actionType as model commands.
 * It then derives the new time list from a copy of those commands; the !! requires getCmds to
 * return a list at that point.
 */
private class TimingFunctionCmdListener(
    private val model: TimingListViewModel,
    private val actionType: Ref.ObjectRef<TimingActionType?>,
    private val timeListState: MutableState<List<Int>>
):(List<Cmd>)->Unit{

    override fun invoke(cmds: List<Cmd>) {
        model.getCmds()?.clear()
        model.getCmds()?.addAll(cmds)
        actionType.element = TimingActionType.TYPE_MODEL_CMDS_AVAILABLE
        timeListState.value=model.getTimeList(model.getCmds()!!.toList())
    }
}

/**
 * Same steps as the fan-light listener, used for the three-key switch; on save, actionType for
 * that model is overwritten and the commands are cleared.
 */
private class TimingFunctionCmdListener2(
    private val model: TimingListViewModel,
    private val actionType: Ref.ObjectRef<TimingActionType?>,
    private val timeListState: MutableState<List<Int>>
):(List<Cmd>)->Unit{

    override fun invoke(cmds: List<Cmd>) {
        model.getCmds()?.clear()
        model.getCmds()?.addAll(cmds)
        actionType.element = TimingActionType.TYPE_MODEL_CMDS_AVAILABLE
        timeListState.value=model.getTimeList(model.getCmds()!!.toList())
    }
}

/**
 * Same steps again, used for the two-key switch, with the same later override on save.
 */
private class TimingFunctionCmdListener3(
    private val model: TimingListViewModel,
    private val actionType: Ref.ObjectRef<TimingActionType?>,
    private val timeListState: MutableState<List<Int>>
):(List<Cmd>)->Unit{

    override fun invoke(cmds: List<Cmd>) {
        model.getCmds()?.clear()
        model.getCmds()?.addAll(cmds)
        actionType.element = TimingActionType.TYPE_MODEL_CMDS_AVAILABLE
        timeListState.value=model.getTimeList(model.getCmds()!!.toList())
    }
}
