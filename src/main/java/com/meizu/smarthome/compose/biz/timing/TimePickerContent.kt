/*
 * Builds the Compose UI for creating or editing one Timing inside a dialog. The UI has a cancel,
 * title and save bar, a function or key picker chosen by the view model's physical model, a
 * weekday selector, a card with the open and close times, an optional AI sleep-time tip, and a
 * delete entry for existing timings. invoke() keeps every edit in remembered local state: a copy
 * of the incoming timing, the weekday flag, the open and close time texts and the next-day flag.
 * It hands these states to the child components and handler objects, which read and write them.
 * The incoming timing supplies the starting values and the action type, and it is the object given
 * to the delete action.
 */
package com.meizu.smarthome.compose.biz.timing

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.meizu.smarthome.compose.noRippleClickable
import com.meizu.smarthome.compose.ui.AppPreference
import com.meizu.smarthome.R

/**
 * 定时详情对话框内容（时间选择器）- 编辑/新建定时的完整UI
 * 包含：星期选择、功能选择（开关/风扇灯）、时间选择、保存/删除操作
 */
class TimePickerContent(
    private val timing: Timing,
    private val model: TimingListViewModel,
    private val isNew: Boolean,
    private val onDismiss: () -> Unit,
    private val onSave: (Timing) -> Unit,
    private val context: Context
) {

    /**
     * None of the remember calls here have keys, so the starting values are read from timing once,
     * when this content enters composition, and later recompositions keep the edits.
     */
    @Composable
    operator fun invoke() {
        // This is read from the incoming timing, not the edited copy, and it alone decides whether
        // the AI tip can appear; it is also the type given to the time card.
        val action = timing.action

        // ★ 本地编辑状态
        val editTiming = remember { mutableStateOf(timing.copy()) }
        // The weekday choice is kept apart from editTiming; it drives the Save colour and is
        // passed separately to the save modifier.
        val weekdayFlag = remember { mutableIntStateOf(timing.weekdayFlag) }

        // 开/关时间显示文本及次日标记
        val showOpenTimeDialog = remember { mutableStateOf(editTiming.value.getShowOpenTime()) }
        // The formatted time texts are held as their own state so that a new close time can be
        // shown by setting this text, as the AI tip handler does.
        val showCloseTimeDialog = remember { mutableStateOf(editTiming.value.getShowCloseTime()) }
        // The next-day mark is computed once here and set again only where a close time is
        // written; the time card receives it as enabledState, with the open and close texts as
        // labelState and nameState.
        val isNextDayState = remember { mutableStateOf(editTiming.value.isNextDay()) }

        // ★ 主容器
        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            // 顶部操作栏（取消 / 标题 / 保存）
            Row(
                Modifier.padding(top = 22.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only calls onDismiss and never onSave, so whatever was changed in
                // editTiming is dropped.
                Text(
                    text = stringResource(id = R.string.txt_cancel),
                    modifier = Modifier.noRippleClickable { onDismiss() },
                    color = Color(0xFF1BD4A8),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif
                )
                Text(
                    text = stringResource(id = R.string.btn_create_timing),
                    color = Color(0xCC000000),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif
                )
                // Any positive flag counts as a picked weekday; 0 means none and turns the Save
                // text to the faint grey.
                val hasWeekdaySelected = weekdayFlag.value > 0
                Text(
                    text = stringResource(id = R.string.txt_save),
                    // Saves only with a weekday picked (grey otherwise) and checkSaveCondition passed.
                    modifier = NoRippleSaveModifier(hasWeekdaySelected, model, onSave, onDismiss, editTiming, weekdayFlag)(Modifier),
                    color = if (hasWeekdaySelected) Color(0xFF1BD4A8) else Color(0x1A000000),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif
                )
            }

            // ★ 设备类型分发：根据物理型号显示不同功能选择 UI
            val phyModel = model.timingPhyModel
            // The picker depends only on model.timingPhyModel; any other model gets no function
            // section at all.
            when(phyModel) {
                TimingPhyModel.FAN_LIGHT -> {
                    // Inside this branch phyModel is FAN_LIGHT, so hasMultiLights is false and
                    // FuncTile shows the function prompt rather than the key prompt.
                    val hasMultiLights = phyModel == TimingPhyModel.SWITCH_THREE_KEY
                            || phyModel == TimingPhyModel.SWITCH_TWO_KEY
                    // The choice starts from the edited copy's funcType; the handler gets both
                    // this state and editTiming.
                    val typeChoice = mutableStateOf(editTiming.value.funcType)
                    FuncTile(hasMultiLights)
                    FanLightFunc(
                        type = typeChoice.value,
                        onCheckChange = remember(typeChoice) {
                            FuncTypeSelectHandlerOne(typeChoice, editTiming)
                        }
                    )
                }
                TimingPhyModel.SWITCH_THREE_KEY -> {
                    // Here hasMultiLights is true, so the title asks for a key, and the switch
                    // picker shows three keys.
                    val hasMultiLights = phyModel == TimingPhyModel.SWITCH_THREE_KEY
                            || phyModel == TimingPhyModel.SWITCH_TWO_KEY
                    val typeChoice = mutableStateOf(editTiming.value.funcType)
                    FuncTile(hasMultiLights)
                    SwitchFunc(
                        keyCount = 3,
                        selected = typeChoice.value,
                        onCheckChange = remember(typeChoice) {
                            FuncTypeSelectHandlerTwo(typeChoice, editTiming)
                        }
                    )
                }
                TimingPhyModel.SWITCH_TWO_KEY -> {
                    // Same as the three-key branch, with two keys and its own handler object.
                    val hasMultiLights = phyModel == TimingPhyModel.SWITCH_THREE_KEY
                            || phyModel == TimingPhyModel.SWITCH_TWO_KEY
                    val typeChoice = mutableStateOf(editTiming.value.funcType)
                    FuncTile(hasMultiLights)
                    SwitchFunc(
                        keyCount = 2,
                        selected = typeChoice.value,
                        onCheckChange = remember(typeChoice) {
                            FuncTypeSelectHandlerThree(typeChoice, editTiming)
                        }
                    )
                }
                else -> {}
            }

            // ★ 星期选择器区域
            Text(
                text = stringResource(id = R.string.txt_week),
                modifier = Modifier.padding(top = 56.dp, bottom = 6.dp),
                color = Color(0x4C000000),
                fontSize = 11.sp
            )
            HorizontalDivider(thickness = 1.dp, color = Color(0x0A000000))
            // The listener gets the weekdayFlag state, which feeds hasWeekdaySelected, so picking
            // a day lets Save turn active on the next recomposition.
            WeekdaySelector(weekdayFlag.value, remember { HourSelectListener(weekdayFlag) })

            // ★ 时间卡片区域（开关时间 + 次日标记）
            Card(
                modifier = Modifier.padding(top = 20.dp, bottom = 20.dp)
                    .height(120.dp).fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors().copy(containerColor = Color(0x05000000))
            ) {
                // large is fixed to true, so the dialog shows the times in the larger size.
                with(TimingCardContent(
                    type = action,
                    model = model,
                    context = context,
                    timingState = editTiming,
                    enabledState = isNextDayState,
                    labelState = showOpenTimeDialog,
                    large = true,
                    nameState = showCloseTimeDialog
                )) { buildTimingCardContent() }
            }

            // ★ AI 睡眠建议时间展示（仅关灯或开+关时显示）
            val aiSleepTime = model.aiSleepTime
            // aiSleepTime counts minutes from midnight, so 0..1439 covers 00:00 to 23:59, and a
            // value outside it, such as -1, hides the tip. The original action must also include a
            // close step.
            val shouldShowAiTip = aiSleepTime in 0..1439
                    && (action == TimingActionType.CLOSE || action == TimingActionType.OPEN_AND_CLOSE)

            if (shouldShowAiTip) {
                Row(Modifier.padding(bottom = 20.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .border(1.2.dp, Color(0xFF0078FF), RoundedCornerShape(5.dp))
                            .size(22.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The badge is a 22 dp box with a blue rounded border and the label
                        // centred in it.
                        Text("AI", modifier = Modifier.align(Alignment.Center),
                            color = Color(0xFF0078FF), fontSize = 15.sp)
                    }

                    val aiTimePrefix = stringArrayResource(id = R.array.txt_ai_sleep_time)
                    // The text is prefix[0], then the formatted time, then the styled prefix[1],
                    // so the array resource needs at least two entries or the indexing throws.
                    val annotatedText = buildAnnotatedString {
                        append(aiTimePrefix[0])

                        // Example: 1410 gives h = 23 and m = 30.
                        val h = aiSleepTime / 60
                        val m = aiSleepTime % 60
                        // %02d pads single digits, so 23 h 30 min shows as 23:30 and 7 h 5 min as
                        // 07:05.
                        append(String.format("%02d:%02d", h, m))
                        // Only the blue prefix[1] lies between this push and pop, so only that
                        // span carries the useTime tag; taps on the prefix or the time find no
                        // annotation and do nothing.
                        pushStringAnnotation("useTime", "useTime")
                        withStyle(SpanStyle(color = Color(0xFF0078FF))) { append(aiTimePrefix[1]) }
                        pop()
                    }

                    // The remember keys rebuild the click lambda whenever the text, the suggested
                    // minute or the action changes, so it never applies a stale time.
                    ClickableText(
                        annotatedText,
                        modifier = Modifier.padding(start = 20.dp, end = 10.dp),
                        style = TextStyle.Default.copy(color = Color.Black, fontSize = 15.sp),
                        onClick = remember(annotatedText, aiSleepTime, action) {
                            { offset: Int ->
                                annotatedText.getStringAnnotations("useTime", offset, offset)
                                    .firstOrNull()
                                    ?.let {
                                        // 采用 AI 建议时间作为关闭时间
                                        val closeHour = aiSleepTime / 60
                                        val closeMinute = aiSleepTime % 60
                                        // editTiming.value keeps the same object and only its
                                        // close fields are overwritten; the shown close text and
                                        // next-day mark are then set by hand below.
                                        val current = editTiming.value
                                        current.closeHour = closeHour
                                        current.closeMin = closeMinute
                                        // Uses the same two-digit format as the tip, so taking
                                        // 1410 shows 23:30 in the card.
                                        showCloseTimeDialog.value = String.format("%02d:%02d", closeHour, closeMinute)
                                        // Recomputed after the close fields change, so the mark
                                        // follows the newly chosen close time.
                                        isNextDayState.value = current.isNextDay()
                                    }
                            }
                        }
                    )
                }
            }

            // ★ 删除按钮 + 删除确认弹窗（编辑已有定时时才显示）
            if (!isNew) {
                // This state exists only in this branch, so a new timing never shows the delete
                // entry or its dialog.
                val showDeleteDialog = remember { mutableStateOf(false) }
                // Clicking the entry only sets showDeleteDialog, and the dialog below reads that
                // value to decide whether it shows.
                AppPreference(
                    title = stringResource(id = R.string.btn_delete_timing),
                    highlight = false,
                    showArrow = false,
                    onClick = remember { SetFlagTrueAction(showDeleteDialog) }
                )

                // Cancelling clears the flag. Confirming passes the original timing, not
                // editTiming, so the stored entry is deleted whatever was edited, and onDismiss
                // goes along to TimingDeleteAction.
                DeleteConfirmDialog(
                    showDeleteDialog.value,
                    stringResource(id = R.string.delete_this_timing),
                    remember { SetFlagFalseAction(showDeleteDialog) },
                    TimingDeleteAction(model, timing, onDismiss)
                )
            }
        }
    }

    // 功能选择标题：开关类设备提示选择按键，其余提示选择功能
    @Composable
    private fun FuncTile(isSwitch: Boolean) {
        // isSwitch picks between the key prompt and the function prompt; invoke passes
        // hasMultiLights, which is true only for the two-key and three-key switch models.
        Text(
            text = stringResource(
                id = if (isSwitch) R.string.txt_select_timing_key else R.string.txt_select_timing_function
            ),
            modifier = Modifier.padding(top = 56.dp, bottom = 6.dp),
            color = Color(0x4C000000),
            fontSize = 11.sp
        )
        // The bottom padding leaves 20 dp between the divider and the picker that follows it.
        HorizontalDivider(
            modifier = Modifier.padding(bottom = 20.dp),
            thickness = 1.dp,
            color = Color(0x0A000000)
        )
    }
}
