/*
 * Composable pieces for a list of timed tasks: a text summary of one timing, a blank placeholder,
 * and a bottom-sheet time picker. TimingItemText asks TimingListViewModel to turn an event list
 * and days into a pair of values, then prints its minute counts as H:MM labels. TimePicker builds
 * a new Timing or takes the given one, works out its days, events, times and a cross-day flag, and
 * passes them to TimePickerContent. TimePickerContent runs inside a ModalBottomSheet under
 * DensityFixed. Saving and closing go back to the caller through the two callbacks.
 */
package com.meizu.smarthome.compose.page

import android.annotation.SuppressLint
import android.text.format.DateFormat
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.compose.viewmodel.TimingActionType
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel

@SuppressLint("MutableCollectionMutableState")
@Composable
fun TimingItemText(time: Long, evt: List<String>?, days: List<Int>?, viewModel: TimingListViewModel) {
    // The view model returns a pair: first is optional caption text, and second, when present,
    // drives both the time line and the clock icon below.
    val evts = viewModel.resolverEvent(evt, days)
    Column(verticalArrangement = Arrangement.SpaceAround, modifier = Modifier.fillMaxHeight()) {
        evts.second?.let {
            val paraTime = viewModel.timing.paraTimeAfterScSunTime(it)
            // Equal first and second values show one time, taken from the third value, with the
            // close label; otherwise a start/end range is shown. The values are minutes, so 545
            // becomes 9:05.
            val paraAction = if (paraTime[0] == paraTime[1]) {
                val hour = paraTime[2].toInt() / 60
                val minute = paraTime[2].toInt() % 60
                "$hour:${minute.toString().padStart(2, '0')} 关闭"
            } else {
                // The range is written as start/ then end, each as hour and zero-padded minute;
                // 480 and 1050 give 8:00 and 17:30.
                val hour = paraTime[0].toInt() / 60
                val minute = paraTime[0].toInt() % 60
                val startText = "$hour:${minute.toString().padStart(2, '0')} 开始/"
                val endHour = paraTime[1].toInt() / 60
                val endMinute = paraTime[1].toInt() % 60
                "$startText$endHour:${endMinute.toString().padStart(2, '0')} 结束/停止"
            }
            Text(
                text = paraAction,
                modifier = Modifier,
                color = Color(0xFF333333),
                fontSize = 15.sp,
                fontFamily = fontFamilyCustom,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }

        // The time text is always shown, whether or not the pair's parts are present.
        val timeText = viewModel.getTimeSpanString(time, null, false)
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon appears only when the pair's second part exists, matching the top line.
            evts.second?.let {
                Image(
                    painter = painterResource(R.mipmap.icon_clock),
                    contentDescription = "",
                    modifier = Modifier.size(16.dp)
                )
            }
            evts.first?.let {
                Text(
                    text = it,
                    modifier = Modifier,
                    color = Color(0xFF999999),
                    fontSize = 13.sp,
                    fontFamily = fontFamilyCustom,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            }
            Text(
                text = timeText,
                modifier = Modifier,
                color = Color(0xFF999999),
                fontSize = 13.sp,
                fontFamily = fontFamilyCustom,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun EmptyView() {
    // Nothing visible is drawn; the box only fills the space with a 24dp spacer centred in it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Spacer(modifier = Modifier.height(24.dp))
    }
}

@SuppressLint("MutableCollectionMutableState")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePicker(
    sheetState: SheetState,
    viewModel: TimingListViewModel,
    show: Boolean,
    createActionType: TimingActionType,
    timing: TimingTaskBean.Timing? = null,
    existTimingList: List<TimingTaskBean.Timing>,
    onDismissRequest: () -> Unit,
    onSaveRequest: (TimingTaskBean.Timing) -> Unit,
) {
    val context = LocalContext.current
    val is24Hour = DateFormat.is24HourFormat(context)
    // Nothing is composed while show is false, so the sheet and its state setup exist only while
    // it is open.
    if (show) {
        var actionType = createActionType
        // A new timing starts from the default command and repeats on weekdays
        val editTiming = if (timing == null) {
            val defaultCmd = viewModel.getDefaultCmd(createActionType)
            // A new timing gets id -1 and the command from the default action type.
            TimingTaskBean.Timing(-1L, defaultCmd.cmd).apply {
                schedule.days = mutableListOf(1, 2, 3, 4, 5)
            }
        } else {
            // For an existing timing, the action type comes from its event list instead of
            // createActionType.
            actionType = viewModel.getActionType(timing.schedule.evt!!)
            timing
        }
        // Missing days or events become empty lists, so the content never has to handle null
        // there.
        val days = editTiming.schedule.days ?: emptyList()
        val evts = editTiming.schedule.evt ?: emptyList()
        val time = editTiming.schedule.time
        // The end time lies on the next day when it is past 24 hours (in seconds)
        var crossDay = false
        if (time != null && time.size >= 2) {
            val start = time[0]
            val end = time[1]
            // For example, start 79200 and end 93600 gives true, while an end below 86400 or not
            // after start gives false.
            crossDay = end > start && end >= 86400
        }
        ModalBottomSheet(
            onDismissRequest = onDismissRequest,
            modifier = Modifier.padding(top = 30.dp).fillMaxHeight(),
            sheetState = sheetState,
            containerColor = Color.White,
            dragHandle = null,
        ) {
            // The sheet content is laid out at a fixed density, so its dp sizes do not change with
            // the screen's density.
            DensityFixed {
                TimePickerContent(
                    context = context,
                    days = days,
                    evts = evts,
                    time = time,
                    crossDay = crossDay,
                    viewModel = viewModel,
                    timing = timing,
                    onDismissRequest = onDismissRequest,
                    existTimingList = existTimingList,
                    actionType = actionType,
                    editTiming = editTiming,
                    onSaveRequest = onSaveRequest,
                    is24Hour = is24Hour,
                )
            }
        }
    }
}

@Composable
fun DensityFixed(content: @Composable () -> Unit) {
    // A density of 1 makes one dp equal one pixel, while the user's font scale is still kept for
    // sp text.
    val newDensity = Density(1f, LocalDensity.current.fontScale)
    // Only content inside this provider sees the changed density; the sheet itself keeps the real
    // one.
    CompositionLocalProvider(
        LocalDensity provides newDensity,
        content = content,
    )
}
