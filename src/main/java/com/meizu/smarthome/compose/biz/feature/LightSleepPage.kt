/*
 * Composable settings page for light sleep that shows description text, an illustration, a
 * sleep-aid switch and a duration row, all driven by a LightSleepViewModel. Enable and duration
 * come from the model's flows through collectAsState, so each emission recomposes the parts that
 * read them. User actions go straight back to the model. The switch calls onClickLightSleepEnable,
 * and the duration row opens the model's duration dialog only while sleep aid is off. While it is
 * on, that row just shows a toast.
 */
package com.meizu.smarthome.compose.biz.feature

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ui.AppPreference
import com.meizu.smarthome.compose.ui.AppSwitchPreference
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils

@Composable
fun LightSleepPage(
    deviceId: String,
    model: LightSleepViewModel = viewModel<LightSleepViewModel>().also {
        // The default is evaluated on every call that supplies no model, so load runs on each such
        // composition, not only the first; viewModel returns the same instance each time.
        it.load(deviceId)
    }
) {
    val context = LocalContext.current
    // Reading .value inside the layout subscribes this composable, so a new value from the model's
    // flow recomposes the switch and duration row.
    val enable = model.getEnableFlow().collectAsState()
    val duration = model.getDurationFlow().collectAsState()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.txt_light_sleep_desc),
            color = Color(0x73000000),
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            modifier = Modifier.padding(start = 25.dp, top = 10.dp, end = 25.dp)
        )
        Text(
            text = stringResource(id = R.string.txt_select_method),
            color = Color(0x73000000),
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            modifier = Modifier.padding(start = 25.dp, top = 40.dp, end = 25.dp)
        )
        Text(
            text = stringResource(id = R.string.txt_method_1),
            color = Color(0x73000000),
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            modifier = Modifier.padding(start = 25.dp, top = 20.dp, end = 25.dp)
        )
        Image(
            painterResource(id = R.drawable.img_light_sleep),
            contentDescription = "",
            modifier = Modifier.padding(start = 25.dp, top = 20.dp, end = 25.dp, bottom = 20.dp)
        )
        HorizontalDivider(
            thickness = 1.dp,
            color = Color(0x0A000000),
            modifier = Modifier.padding(horizontal = 25.dp)
        )
        Text(
            text = stringResource(id = R.string.txt_method_2),
            color = Color(0x73000000),
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            modifier = Modifier.padding(start = 25.dp, top = 10.dp, end = 25.dp)
        )

        // The new checked value handed to onCheckedChange is ignored; the switch shows only
        // enable.value, so it moves once the model updates its flow.
        AppSwitchPreference(
            title = stringResource(id = R.string.txt_sleep_aid),
            checked = enable.value,
            onCheckedChange = {
                model.onClickLightSleepEnable()
            }
        )

        // The plural unit is used only above 1: duration 5 shows "5" with txt_minutes, while 1 or
        // 0 use txt_minute.
        AppPreference(
            stringResource(id = R.string.txt_duration),
            if (duration.value > 1) "${duration.value} ${stringResource(id = R.string.txt_minutes)}" else
                "${duration.value} ${stringResource(id = R.string.txt_minute)}",
            onClick = {
                if (enable.value) {
                    // While sleep aid is enabled the duration cannot be changed; the toast
                    // replaces the dialog.
                    ToastUtils.showToast(
                        context,
                        StringUtil.getString(
                            R.string.txt_sleep_aid_toast
                        )
                    )
                } else {
                    // Passes the context captured from LocalContext when the page was composed.
                    model.showSleepAidDurationDialog(context)
                }
            }
        )
    }
}
