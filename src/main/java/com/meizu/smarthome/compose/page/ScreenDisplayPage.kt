/*
 * Renders the screen-display settings page and converts between the view model's "start,end"
 * string and what the user sees. The string holds two counts of minutes from midnight. The page
 * loads the device's settings and collects three flows as state. It shows two switches and two
 * time rows, whose enabled flags follow the switches. Tapping a time row opens a picker seeded
 * from the stored minutes. The picked time goes through a selection listener into
 * onSelectedStartTime or onSelectedEndTime, which rebuild the string. An end on the next day is
 * stored plus 1440.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ui.AppPreference
import com.meizu.smarthome.compose.ui.AppSwitchPreference
import com.meizu.smarthome.compose.viewmodel.ScreenDisplayViewModel
import com.meizu.smarthome.util.StringUtil
import kotlin.math.floor

@Composable
fun ScreenDisplayPage(deviceId: String, model: ScreenDisplayViewModel = viewModel()) {
    val context = LocalContext.current
    // This runs on every recomposition of this function, not once.
    model.load(context, deviceId)

    val screenCloseState = model.screenCloseFlow.collectAsState()
    val timerScreenOffState = model.timerScreenOffFlow.collectAsState()
    val screenOffTimeState = model.screenOffTimeFlow.collectAsState()

    // Reads screenOffTimeState.value at call time, so the dialog opens at the currently stored
    // start; for example, "480,1380" opens at 08:00.
    fun showStartTimerDialog() {
        model.showTimerDialog(
            context,
            getShowHour(getScreenOffStartTime(screenOffTimeState.value)),
            getShowMinute(getScreenOffStartTime(screenOffTimeState.value)),
            StartTimeSelectionListener(context, model, screenOffTimeState)
        )
    }

    fun showEndTimerDialog() {
        model.showTimerDialog(
            context,
            getShowHour(getScreenOffEndTime(screenOffTimeState.value)),
            getShowMinute(getScreenOffEndTime(screenOffTimeState.value)),
            EndTimeSelectionListener(context, model, screenOffTimeState)
        )
    }

    // 创建外层容器
    Column(
        modifier = Modifier.fillMaxSize().padding(top = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 屏幕显示设置项
        AppSwitchPreference(
            title = stringResource(R.string.txt_screen_display),
            summary = stringResource(R.string.txt_screen_display_tip),
            checked = screenCloseState.value,
            onCheckedChange = {
                model.onScreenCloseChange(it)
            }
        )
        // 是否定时关闭屏幕设置项
        AppSwitchPreference(
            title = stringResource(R.string.txt_screen_display_off_timer),
            summary = stringResource(R.string.txt_screen_display_off_timer_tip),
            checked = timerScreenOffState.value,
            enabled = screenCloseState.value,
            onCheckedChange = {
                model.onTimerScreenOffChange(it)
            }
        )
        // 点亮屏幕时间设置项
        AppPreference(
            title = stringResource(R.string.txt_screen_display_on_time),
            summary = getShowTime(getScreenOffStartTime(screenOffTimeState.value)),
            enabled = timerScreenOffState.value && screenCloseState.value,
            onClick = { showStartTimerDialog() }
        )
        // 熄灭屏幕时间设置项
        AppPreference(
            title = stringResource(R.string.txt_screen_display_off_time),
            summary = getShowTime(getScreenOffEndTime(screenOffTimeState.value)),
            enabled = timerScreenOffState.value && screenCloseState.value,
            onClick = { showEndTimerDialog() }
        )
    }
}
/**
 * Takes the second field in minutes; it may exceed 1440 for a next-day end. A missing field throws
 * and is caught, and a non-number gives null; both fall back to 1380.
 */
private fun getScreenOffEndTime(screenOffTime: String): Int {
    return try {
        val splitTimes: List<String> = screenOffTime.split(",")
        val startTime: Int = splitTimes[1].toIntOrNull() ?: 1380
        startTime
    } catch (exception: Exception) {
        1380
    }
}
/**
 * Takes the first field; a missing or non-numeric field falls back to 480, as above.
 */
private fun getScreenOffStartTime(screenOffTime: String): Int{
    return try {
        val splitTimes: List<String> = screenOffTime.split(",")
        val startTime: Int = splitTimes[0].toIntOrNull() ?: 480
        startTime
    }catch (exception: Exception) {
        480
    }
}
/**
 * Modulo 24 lets a next-day value open the picker on the right clock hour: 1500 / 60 = 25, and 25
 * % 24 = 1.
 */
private fun getShowHour(minutes: Int): Int {
    return (minutes / 60) % 24
}

private fun getShowMinute(minutes: Int): Int {
    return minutes % 60
}

/**
 * Formats minutes as HH:mm and prefixes the next-day label when the value is above 1440; for
 * example, 1500 becomes 60, shown as "01:00" after the label.
 */
private fun getShowTime(curTime: Int): String {
    var curTime = curTime
    var isNextDay = false
    if (curTime > 1440) {
        curTime %= 1440
        isNextDay = true
    }

    var hour = ""
    if (floor(curTime / 60f) >= 10) {
        hour += (curTime / 60).toString()
    } else {
        hour += "0" + curTime / 60
    }

    var minute = ""
    // hour.toInt() drops the zero padding, so this difference is curTime modulo 60.
    if ((curTime - hour.toInt() * 60) >= 10) {
        minute = (curTime - hour.toInt() * 60).toString()
    } else {
        minute = "0" + (curTime - hour.toInt() * 60)
    }

    var nextDayString = ""
    if (isNextDay) {
        nextDayString = StringUtil.getString(R.string.txt_next_day2)
        nextDayString += " "
    }

    return nextDayString + "$hour:$minute"
}
/**
 * Keeps the stored start and returns "start,end", or an empty string when both are equal. An end
 * earlier than the start gets 1440 added: start 1320 with a pick of 06:30 gives "1320,1830".
 */
internal fun onSelectedEndTime(screenOffTime: String, newHourOfDay: Int, newMinute: Int): String {
    val startTime = getScreenOffStartTime(screenOffTime)
    val endTime: Int = newHourOfDay * 60 + newMinute
    if (startTime == endTime) {
        return ""
    }

    return StringBuilder().apply {
        append(startTime)
        append(",")
        append(if (startTime > endTime) (endTime + 1440) else endTime)
    }.toString()
}
/**
 * Keeps the stored end, which may already include the +1440 next-day offset.
 */
internal fun onSelectedStartTime(screenOffTime: String, newHourOfDay: Int, newMinute: Int): String {
    var endTime = getScreenOffEndTime(screenOffTime)
    val startTime = newHourOfDay * 60 + newMinute
    if (startTime == endTime) {
        return ""
    }

    // A start later than the end moves the end to the next day: start 1380 with end 360 gives end
    // 1800.
    if (startTime > endTime) {
        endTime += 1440
    } else {
        // If the end is already next-day but the new start comes before its clock time, the end
        // moves back to the same day: "1320,1830" with a new start of 300 gives "300,390".
        val wrappedEndTime = endTime % 1440
        if (endTime > 1440 && startTime < wrappedEndTime) {
            endTime = wrappedEndTime
        }
    }

    return StringBuilder().apply {
        append(startTime)
        append(",")
        append(endTime)
    }.toString()
}
