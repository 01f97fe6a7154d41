/*
 * Lays out a full-size column of three tappable preference rows for one device, stacked from the
 * top and aligned to the start. Each row only starts another screen on click and passes the same
 * deviceId along: one goes to the timing list activity, and the other two open the generic compose
 * activity with a different page type.
 */
package com.meizu.smarthome.compose.biz.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ComposeActivity
import com.meizu.smarthome.compose.ComposePageType
import com.meizu.smarthome.compose.biz.timing.TimingListActivity
import com.meizu.smarthome.compose.ui.AppPreference

@Composable
fun AiSleepCompanionPage(
    deviceId: String,
) {
    // Captured during composition because the click lambdas run outside it and need a context to
    // start activities.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppPreference(
            title = stringResource(id = R.string.txt_timing_open_or_close),
            onClick = {
                TimingListActivity.start(context, deviceId)
            }
        )
        // This row and the next open the same activity and differ only in the ComposePageType they
        // pass.
        AppPreference(
            title = stringResource(id = R.string.txt_sleep_aid),
            onClick = {
                ComposeActivity.startWithDeviceId(context, ComposePageType.LIGHT_SLEEP, deviceId)
            }
        )
        AppPreference(
            title = stringResource(id = R.string.txt_night_light),
            onClick = {
                ComposeActivity.startWithDeviceId(context, ComposePageType.NIGHT_LIGHT, deviceId)
            }
        )
    }
}
