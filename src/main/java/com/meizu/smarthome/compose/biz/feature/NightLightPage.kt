/*
 * Renders the night-light settings of one device from a view model's flows and sends every tap
 * back to that model. NightLightPage gets the model from the current ViewModelStoreOwner and calls
 * load(deviceId) on it. It then collects the enable, brightness, start and end time, and warning
 * flows as Compose state, so the page recomposes whenever any of them emits. Taps on the
 * brightness and time rows open the model's dialogs with the current context. parseTime turns the
 * hour and minute values into the row summaries.
 */
package com.meizu.smarthome.compose.biz.feature

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ui.AppPreference
import com.meizu.smarthome.compose.ui.AppSwitchPreference
import com.meizu.smarthome.util.StringUtil

/**
 * The default model must come from a provided ViewModelStoreOwner, or checkNotNull throws with the
 * given message; load(deviceId) runs on it before the body reads any flow.
 */
@Composable
fun NightLightPage(deviceId: String,model: NightLightViewModel = viewModel<NightLightViewModel>(
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        },
    ).also { it.load(deviceId) }) {
    val context = LocalContext.current
    // Each collected value is read through .value below, so an emission from that flow recomposes
    // the rows that use it.
    val enable = model.enableFlow.collectAsState()
    val brightness = model.brightnessFlow.collectAsState()

    val startTimeHour = model.startHourFlow.collectAsState()
    val startTimeMin = model.startMinFlow.collectAsState()
    val endTimeHour = model.endHourFlow.collectAsState()
    val endTimeMin = model.endMinFlow.collectAsState()
    val showWaring = model.showWaringFlow.collectAsState()

    Column(
        modifier = Modifier .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            modifier = Modifier.padding(start = 25.dp, end = 25.dp, top = 10.dp, bottom = 10.dp),
            text =  stringResource(R.string.txt_night_light_desc),
            color = Color(0x73000000),
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif,
        )
        // The new checked state passed to the callback is ignored; the switch only shows what
        // enableFlow emits after onClickNightLightEnable runs.
        AppSwitchPreference(stringResource(R.string.txt_night_light_mode2), stringResource(R.string.txt_night_light_summary), enable.value, onCheckedChange = {
            model.onClickNightLightEnable()
        })

        // Brightness is shown as a bare number with a percent sign appended, such as 40 becoming
        // "40%".
        AppPreference(title = stringResource(R.string.txt_night_light_brightness), summary = "${brightness.value}%", onClick = {
            model.showSleepAidBrightnessDialog(context)
        })

        AppPreference(title = stringResource(R.string.txt_enable_time), summary = parseTime(startTimeHour.value, startTimeMin.value), onClick ={
            model.showStartTimeDialog(context)
        })

        // An end time earlier than the start time falls on the next day
        val showEndNextDay = startTimeHour.value * 60 + startTimeMin.value > endTimeHour.value * 60 + endTimeMin.value
        // Times are compared in minutes since midnight. For example, 22:30 is 1350 and 06:00 is
        // 360; since 1350 > 360, the end reads as next day. Equal times get no label.
        AppPreference(title = stringResource(R.string.txt_disable_time), summary = parseTime(endTimeHour.value, endTimeMin.value, showEndNextDay), onClick ={
            model.showEndTimeDialog(context)
        })

        // The sync tip appears only while night light is enabled and the model flags a warning.
        val alarmVisible = showWaring.value && enable.value
        if(alarmVisible) {
            Row(modifier = Modifier.padding(start = 15.dp, end = 25.dp, top = 20.dp), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.ic_waring_2),
                    contentDescription = "",
                    modifier = Modifier.padding(end = 7.dp).size(26.dp)
                )

                Text(
                    text =  stringResource(R.string.txt_night_light_sync_tip),
                    color = Color(0xFF1F7FFB),
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * Single digits are zero-padded, so hour 7 and minute 5 give "07:05". With showNextDay set, the
 * next-day string and a space come before the time.
 */
private fun parseTime(hour:Int, minute:Int, showNextDay: Boolean = false):String {
    val hourText =  if(hour >=10) {
        hour.toString()
    }else {
        "0$hour"
    }

    val minuteText =  if(minute >=10) {
        minute.toString()
    }else {
        "0$minute"
    }
    if(showNextDay) {
        return "${StringUtil.getString(R.string.txt_next_day2)} ${hourText}:${minuteText}"
    }
    return "${hourText}:${minuteText}"
}
