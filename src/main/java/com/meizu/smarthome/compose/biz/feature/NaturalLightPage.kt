/*
 * Builds two Compose settings screens for a light's timed wake-up and sleep-aid modes, plus the
 * dialogs and converters they share. Each page collects five values (enabled flag, finish time,
 * repeat days, duration, brightness) from NaturalLightViewModel flows and shows them as preference
 * rows. Finish time, duration and brightness are edited through view-model dialog methods, while
 * repeat days are edited in dialogs owned by this file. Repeat days travel as a 7-bit mask: 0
 * means run once, 127 means every day, and any other value marks individual days. The repeat row
 * opens a three-choice dialog, and its third choice hands over to a per-day dialog; the private
 * extensions convert between the mask, the choice index and the day indices.
 */
package com.meizu.smarthome.compose.biz.feature

import android.annotation.SuppressLint
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.noRippleClickable
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.AppPreference
import com.meizu.smarthome.compose.ui.AppSwitchPreference
import com.meizu.smarthome.util.StringUtil

/**
 * Wake-up screen. The default viewModel argument obtains NaturalLightViewModel and calls
 * load(deviceId) on it before any flow is read; a caller passing its own view model gets no load
 * call from this function.
 */
@Composable
fun LightWakeUpPage(
    deviceId: String,
    viewModel: NaturalLightViewModel = viewModel<NaturalLightViewModel>().also { it.load(deviceId) }
) {
    val context = LocalContext.current
    // The two dialog flags are remembered across recompositions and are the only state this page
    // holds; the repeat mask itself stays in the view model.
    var openRepeatModeDialog by remember { mutableStateOf(false) }
    var openCustomRepeatModeDialog by remember { mutableStateOf(false) }

    // Each collectAsState recomposes the page when its flow emits, so the summaries and dialog
    // seeds below follow the latest values.
    val enable by viewModel.wakeUpEnableFlow.collectAsState()
    val duration by viewModel.wakeUpDurationFlow.collectAsState()
    val finishTime by viewModel.wakeUpFinishTimeFlow.collectAsState()
    val targetBrightness by viewModel.wakeUpTargetBrightnessFlow.collectAsState()
    val repeatDay by viewModel.wakeUpRepeatDayFlow.collectAsState()

    Column(
        Modifier
            .fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.txt_wake_up_desc),
            modifier = Modifier
                .padding(start = 25.dp, end = 25.dp, top = 10.dp, bottom = 10.dp),
            color = Color(0x73000000),
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Medium
        )
        AppSwitchPreference(
            title = stringResource(id = R.string.txt_wake_up),
            summary = stringResource(id = R.string.txt_wake_up_tip),
            checked = enable,
            onCheckedChange = {
                viewModel.onClickWakeUpEnable()
            })
        // This row and the three below it take enabled = enable, so they follow the switch above.
        AppPreference(
            title = stringResource(R.string.txt_wake_up_finish_time),
            summary = finishTime.parseFinishTime(),
            enabled = enable,
            onClick = {
                viewModel.showWakeUpFinishTimeDialog(context)
            }
        )
        // Unlike the other rows, this one opens a dialog held by this page instead of calling the
        // view model. Its summary is the parsed mask text.
        AppPreference(
            title = stringResource(R.string.txt_repeat),
            summary = repeatDay.parseRepeatDay(),
            enabled = enable,
            onClick = {
                openRepeatModeDialog = true
            }
        )
        AppPreference(
            title = stringResource(R.string.txt_wake_up_duration),
            summary = duration.toString() + stringResource(R.string.txt_minutes),
            enabled = enable,
            onClick = {
                viewModel.showWakeUpDurationDialog(context)
            }
        )
        AppPreference(
            title = stringResource(R.string.txt_wake_up_target_brightness),
            summary = targetBrightness.toString() + "%",
            enabled = enable,
            onClick = {
                viewModel.showWakeUpBrightnessDialog(context)
            }
        )
        // The initial choice comes from the current mask: 0 gives choice 0, 127 gives choice 1,
        // and any other mask gives choice 2.
        RepeatModeDialog(
            visible = openRepeatModeDialog,
            index = repeatDay.getRepeatDayIndex(),
            onDismiss = {
                openRepeatModeDialog = false
            },
            onCheckedChangeListener = {
                openRepeatModeDialog = false
                if (it == 2) {
                    // Choice 2 writes nothing here; it only switches to the day dialog, which is
                    // seeded from the current mask.
                    openCustomRepeatModeDialog = true
                } else {
                    // Choices 0 and 1 become mask 0 or 127 before reaching the view model.
                    viewModel.onChangeWakeUpRepeatDay(context, it.getRepeatDayByIndex())
                }
            })

        // Seeded with day indices only for a custom mask; for 0 or 127 it opens with nothing
        // selected. Cancel reopens the three-choice dialog through onBack. Confirm converts the
        // indices back into a mask.
        CustomRepeatModeDialog(
            visible = openCustomRepeatModeDialog,
            list = repeatDay.getShowRepeatDay(),
            onDismiss = {
                openCustomRepeatModeDialog = false
            },
            onBack = {
                openRepeatModeDialog = true
            },
            onConfirm = {
                viewModel.onChangeWakeUpRepeatDay(context, it.getRepeatDayValueByIndex())
            })
    }
}

/**
 * Three-choice picker (once, every day, custom). Taps inside the content change checkedIndex and
 * move the highlight. OK reports the choice only when it differs from index, so confirming an
 * unchanged choice sends nothing to the page.
 */
@SuppressLint("UnrememberedMutableState")
@Composable
private fun RepeatModeDialog(
    visible: Boolean,
    index: Int,
    onDismiss: () -> Unit,
    onCheckedChangeListener: (Int) -> Unit
) {
    // Created without remember (hence the lint suppression), so it is seeded again from index
    // whenever this function itself recomposes.
    var checkedIndex by mutableIntStateOf(index)
    AppAlertDialog(visible = visible,
        title = stringResource(R.string.txt_repeat_options),
        posStr = stringResource(id = R.string.btn_ok),
        navStr = stringResource(R.string.txt_cancel),
        onDismissRequest = onDismiss,
        onPosClick = {
            if (index != checkedIndex) {
                // For example, with index 1 and checkedIndex 0, the listener gets 0 and the page
                // sends mask 0.
                onCheckedChangeListener.invoke(checkedIndex)
            }
        },
        content = {
            for (i in 0..2) {
                // Row order must match getRepeatDayIndex and getRepeatDayByIndex: 0 is once, 1 is
                // every day, 2 is custom.
                val title = when (i) {
                    0 -> stringResource(id = R.string.txt_execute_once)
                    1 -> stringResource(R.string.txt_everyday)
                    2 -> stringResource(R.string.txt_custom)
                    else -> ""
                }
                val selected = i == checkedIndex
                // Each row animates its own label color between the accent color and black as the
                // selection moves.
                val textColor by animateColorAsState(
                    if (selected) Color(0xFF1BD4A8) else Color.Black,
                    label = "button"
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(55.dp)
                        .padding(start = 10.dp, end = 20.dp)
                        .noRippleClickable {
                            // Choosing custom does not wait for OK. It reports 2 at once, so the
                            // page can close this dialog and open the day dialog.
                            checkedIndex = i
                            if (i == 2) {
                                onCheckedChangeListener(2)
                            }
                        },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        modifier = Modifier,
                        color = textColor,
                        text = title,
                        fontFamily = FontFamily.SansSerif,
                        fontWeight = FontWeight.Medium,
                        fontSize = 18.sp,
                    )
                    // The checkmark is always laid out and only hidden with alpha 0, so every row
                    // keeps the same layout.
                    Image(
                        modifier = Modifier
                            .size(18.dp)
                            .alpha(if (selected) 1f else 0f),
                        painter = painterResource(id = R.drawable.ic_checkmark),
                        contentDescription = null
                    )
                }
            }
        })
}

/**
 * Day picker whose list holds indices 0 to 6. OK passes a copy of the current selection to
 * onConfirm, and the negative button calls onBack. An empty selection converts to mask 0 and a
 * full one to 127, so this dialog can also produce the once or every-day values.
 */
@SuppressLint("UnrememberedMutableState")
@Composable
private fun CustomRepeatModeDialog(
    visible: Boolean,
    list: List<Int>,
    onDismiss: () -> Unit,
    onBack: () -> Unit,
    onConfirm: (List<Int>) -> Unit,
) {
    // Created without remember (hence the lint suppression), so the selection is seeded again from
    // list whenever this function recomposes. Because it is a state list, add and remove recompose
    // the circles that read it.
    val checkedIndexList = mutableStateListOf<Int>().apply { addAll(list) }
    AppAlertDialog(visible = visible,
        title = stringResource(R.string.txt_custom),
        posStr = stringResource(id = R.string.btn_ok),
        navStr = stringResource(R.string.txt_cancel),
        onNavClick = onBack,
        onPosClick = {
            onConfirm.invoke(checkedIndexList.toList())
        },
        onDismissRequest = onDismiss,
        content = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 15.dp, bottom = 30.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Index i uses the txt_day(i+1) label. Through getRepeatDayValueByIndex, indices 0
                // to 5 map to bits 0x02 through 0x40, and index 6 maps to 0x01.
                for (i in 0..6) {
                    val title = when (i) {
                        0 -> StringUtil.getString(R.string.txt_day1)
                        1 -> StringUtil.getString(R.string.txt_day2)
                        2 -> StringUtil.getString(R.string.txt_day3)
                        3 -> StringUtil.getString(R.string.txt_day4)
                        4 -> StringUtil.getString(R.string.txt_day5)
                        5 -> StringUtil.getString(R.string.txt_day6)
                        6 -> StringUtil.getString(R.string.txt_day7)
                        else -> ""
                    }
                    // Reading contains here subscribes this circle to the state list, so a toggle
                    // redraws it.
                    val selected = checkedIndexList.contains(i)
                    // Clip comes before background so the fill is circular. The border's 17dp
                    // corner radius is half of the 34dp size, so the border also traces a full
                    // circle.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(if (selected) Color(0xFF1BD4A8) else Color.Transparent)
                            .border(
                                1.dp,
                                if (selected) Color(0xFF1BD4A8) else Color.Gray,
                                RoundedCornerShape(17.dp)
                            )
                            .noRippleClickable {
                                // This is a toggle. On a MutableList<Int>, Kotlin's remove takes
                                // an element rather than a position, so remove(i) drops the value
                                // i. Duplicates cannot arise because add runs only when i is
                                // absent.
                                if (checkedIndexList.contains(i)) {
                                    checkedIndexList.remove(i)
                                } else {
                                    checkedIndexList.add(i)
                                }
                            },
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            modifier = Modifier.align(Alignment.Center),
                            text = title,
                            color = if (selected) Color.White else Color.Gray,
                            fontSize = 18.sp,
                            fontFamily = FontFamily.SansSerif,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        })
}


/**
 * Sleep-aid counterpart of LightWakeUpPage with the same layout and dialog flow. It reads the
 * sleepAid flows, shows a start brightness instead of a target brightness, and writes repeat days
 * through onChangeSleepAidRepeatDay.
 */
@Composable
fun LightSleepAid(
    deviceId: String,
    viewModel: NaturalLightViewModel = viewModel<NaturalLightViewModel>().also { it.load(deviceId) }
) {
    val context = LocalContext.current
    var openRepeatModeDialog by remember { mutableStateOf(false) }
    var openCustomRepeatModeDialog by remember { mutableStateOf(false) }
    val enable by viewModel.sleepAidEnableFlow.collectAsState()
    val duration by viewModel.sleepAidDurationFlow.collectAsState()
    val finishTime by viewModel.sleepAidFinishTimeFlow.collectAsState()
    val startBrightness by viewModel.sleepAidStartBrightnessFlow.collectAsState()
    val repeatDay by viewModel.sleepAidRepeatDayFlow.collectAsState()

    Column(
        Modifier
            .fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.txt_sleep_aid_desc),
            modifier = Modifier
                .padding(start = 25.dp, end = 25.dp, top = 10.dp, bottom = 10.dp),
            color = Color(0x73000000),
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Medium
        )
        AppSwitchPreference(
            title = stringResource(id = R.string.txt_sleep_aid),
            summary = stringResource(id = R.string.txt_sleep_aid_tip),
            checked = enable,
            onCheckedChange = {
                viewModel.onClickSleepAidEnable()
            })
        AppPreference(
            title = stringResource(R.string.txt_sleep_aid_finish_time),
            summary = finishTime.parseFinishTime(),
            enabled = enable,
            onClick = {
                viewModel.showSleepAidFinishTimeDialog(context)
            }
        )
        AppPreference(
            title = stringResource(R.string.txt_repeat),
            summary = repeatDay.parseRepeatDay(),
            enabled = enable,
            onClick = {
                openRepeatModeDialog = true
            }
        )
        AppPreference(
            title = stringResource(R.string.txt_sleep_aid_duration),
            summary = duration.toString() + stringResource(R.string.txt_minutes),
            enabled = enable,
            onClick = {
                viewModel.showSleepAidDurationDialog(context)
            }
        )
        AppPreference(
            title = stringResource(R.string.txt_sleep_aid_start_brightness),
            summary = startBrightness.toString() + "%",
            enabled = enable,
            onClick = {
                viewModel.showSleepAidBrightnessDialog(context)
            }
        )
        RepeatModeDialog(
            visible = openRepeatModeDialog,
            index = repeatDay.getRepeatDayIndex(),
            onDismiss = {
                openRepeatModeDialog = false
            },
            onCheckedChangeListener = {
                openRepeatModeDialog = false
                if (it == 2) {
                    // As on the wake-up page, choice 2 only opens the day dialog.
                    openCustomRepeatModeDialog = true
                } else {
                    // Choices 0 and 1 are sent as mask 0 or 127.
                    viewModel.onChangeSleepAidRepeatDay(context, it.getRepeatDayByIndex())
                }
            })

        CustomRepeatModeDialog(
            visible = openCustomRepeatModeDialog,
            list = repeatDay.getShowRepeatDay(),
            onDismiss = {
                openCustomRepeatModeDialog = false
            },
            onBack = {
                openRepeatModeDialog = true
            },
            onConfirm = {
                viewModel.onChangeSleepAidRepeatDay(context, it.getRepeatDayValueByIndex())
            })
    }
}

/**
 * Maps a three-choice index to a mask: 0 gives 0 (once), and any other index gives 127 (every
 * day). Both pages divert index 2 to the day dialog before this function is called.
 */
private fun Int.getRepeatDayByIndex(): Int {
    return when (this) {
        0 -> 0
        1 -> 127
        else -> 127
    }
}

/**
 * Inverse of getRepeatDayByIndex. Any mask other than 0 or 127 counts as custom, for example 34
 * gives 2.
 */
private fun Int.getRepeatDayIndex(): Int {
    if (this == 0) return 0
    if (this == 127) return 1
    return 2
}

/**
 * Builds a mask from day indices: 6 sets 0x01, and 0 through 5 set 0x02 through 0x40. Order and
 * repeats in the list do not change the result. For example, [0, 4] gives 2 or 0x20, which is 34;
 * an empty list gives 0.
 */
private fun List<Int>.getRepeatDayValueByIndex(): Int {
    var value = 0
    if (this.contains(6)) {
        value = value or 1
    }
    if (this.contains(0)) {
        value = value or 2
    }
    if (this.contains(1)) {
        value = value or 4
    }
    if (this.contains(2)) {
        value = value or 8
    }
    if (this.contains(3)) {
        value = value or 0x10
    }
    if (this.contains(4)) {
        value = value or 0x20
    }
    if (this.contains(5)) {
        value = value or 0x40
    }
    return value
}

/**
 * Inverse of getRepeatDayValueByIndex. It returns indices 0 to 5 in ascending order, with 6 added
 * last and bits above 0x40 ignored. For example, 34 gives [0, 4] and 0x41 gives [5, 6]. Masks 0
 * and 127 return an empty list, so the preset choices open the day dialog blank.
 */
private fun Int.getShowRepeatDay(): List<Int> {
    val list = ArrayList<Int>()
    if (this == 0 || this == 127) return list
    if (this and 0x02 == 2) {
        list.add(0)
    }
    if (this and 0x04 == 4) {
        list.add(1)
    }
    if (this and 0x08 == 8) {
        list.add(2)
    }
    if (this and 0x10 == 16) {
        list.add(3)
    }
    if (this and 0x20 == 32) {
        list.add(4)
    }
    if (this and 0x40 == 64) {
        list.add(5)
    }
    if (this and 0x01 == 1) {
        list.add(6)
    }
    return list
}

/**
 * Formats minutes after midnight as zero-padded hours and minutes joined by a colon. A value above
 * 1440 is reduced modulo 1440 and prefixed with the next-day string and a space. For example, 545
 * gives 09:05, and 1530 gives the next-day text followed by 01:30.
 */
private fun Int.parseFinishTime(): String {
    var value = this
    var nextDay = false
    if (value > 1440) {
        value %= 1440
        nextDay = true
    }
    val hourValue = value / 60
    val hour = if (hourValue >= 10) {
        hourValue.toString()
    } else {
        "0" + hourValue.toString()
    }
    // Equals value % 60, because hour holds the padded form of value / 60 and toInt parses it
    // back.
    val minuteValue = value - (hour.toInt() * 60)
    val minute = if (minuteValue >= 10) {
        minuteValue.toString()
    } else {
        "0" + minuteValue.toString()
    }
    val nextDayText = if (nextDay) {
        StringUtil.getString(R.string.txt_next_day2) + " "
    } else ""
    return nextDayText + hour + ":" + minute
}

/**
 * Turns a mask into display text. Bits 0x01 through 0x40 pick the Sunday to Saturday strings in
 * that order. All seven bits return the every-day string, no bits return the execute-once string,
 * and otherwise the names are joined with U+3001, the ideographic comma. For example, 0x22 gives
 * the Monday and Friday strings joined.
 */
private fun Int.parseRepeatDay(): String {
    val list = ArrayList<String>()
    if (this and 0x01 == 1) {
        list.add(StringUtil.getString(R.string.txt_Sunday))
    }
    if (this and 0x02 == 2) {
        list.add(StringUtil.getString(R.string.txt_monday))
    }
    if (this and 0x04 == 4) {
        list.add(StringUtil.getString(R.string.txt_Tuesday))
    }
    if (this and 0x08 == 8) {
        list.add(StringUtil.getString(R.string.txt_Wendnesday))
    }
    if (this and 0x10 == 16) {
        list.add(StringUtil.getString(R.string.txt_Thursday))
    }
    if (this and 0x20 == 32) {
        list.add(StringUtil.getString(R.string.txt_Friday))
    }
    if (this and 0x40 == 64) {
        list.add(StringUtil.getString(R.string.txt_Saturday))
    }
    if (list.size == 7) {
        return StringUtil.getString(R.string.txt_everyday)
    }
    return if (list.isEmpty()) {
        StringUtil.getString(R.string.txt_execute_once)
    } else
        list.joinToString("\u3001")
}
