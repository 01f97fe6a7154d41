/*
 * Renders a body-sensing settings screen for the device given by deviceId. Four StateFlows from
 * BodyReactiveViewModel are collected as Compose state, so each new value recomposes the switches
 * and rows that read it. User actions go back through the model's on... callbacks. The main
 * sensing switch gates the other three entries: while bodyReactive is false, the light switch and
 * both navigation rows are shown disabled.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ui.AppPreference
import com.meizu.smarthome.compose.ui.AppSwitchPreference
import com.meizu.smarthome.compose.viewmodel.BodyReactiveViewModel
import com.meizu.smarthome.manager.device.FloorTaskLampDeviceManager

/**
 * 人体感应
 */
@Composable
fun BodyReactivePage(deviceId:String,model: BodyReactiveViewModel = viewModel()) {
    val context = LocalContext.current
    // Runs on every composition of this page, handing the model the current context and deviceId
    // before its flows are read.
    model.load(context,deviceId)
    // collectAsState stays subscribed while this composable is in composition; each emitted value
    // replaces the local state and triggers recomposition.
    val bodyReactive by model.bodyReactiveFlow.collectAsState()
    val bodyReactiveLed by model.bodyReactiveLedFlow.collectAsState()
    val bodyReactiveDistance by model.bodyReactiveDistanceFlow.collectAsState()
    val noBodyTime by model.noBodyTimeFlow.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative illustration scaled to the full width; its empty contentDescription gives
        // accessibility services no label.
        Image(
            painter = painterResource(id = R.drawable.light_sense_distance),
            contentDescription = "",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 25.dp, top = 10.dp, end = 25.dp, bottom = 20.dp),
            contentScale = ContentScale.FillWidth,
        )
        // Master toggle: the switch shows only what bodyReactiveFlow holds, so it changes once the
        // model updates that flow.
        AppSwitchPreference(
            title = stringResource(id = R.string.txt_seat_sense),
            summary = stringResource(id = R.string.txt_seat_sense_tip),
            checked = bodyReactive,
            onCheckedChange = {
                model.onBodyReactiveChange(it)
            },
        )
        AppSwitchPreference(
            enabled = bodyReactive,
            title = stringResource(id = R.string.txt_back_light),
            summary = stringResource(id = R.string.txt_back_light_tip),
            checked = bodyReactiveLed,
            onCheckedChange = {
                model.onBodyReactiveLedChange(it)
            },
        )
        // The summary turns the raw distance value into display text through
        // FloorTaskLampDeviceManager; a tap asks the model to open a separate page, passing the
        // composition's context.
        AppPreference(
            enabled = bodyReactive,
            title = stringResource(id = R.string.txt_seat_distance),
            summary = FloorTaskLampDeviceManager.getBodyReactiveDistance(bodyReactiveDistance),
            onClick = {
                model.onJumpToBodyReactiveDistancePage(context)
            },
        )
        // Same pattern as the distance row, using noBodyTime and its own page.
        AppPreference(
            enabled = bodyReactive,
            title = stringResource(id = R.string.txt_seat_duration),
            summary = FloorTaskLampDeviceManager.getNoBodyTime(noBodyTime),
            onClick = {
                model.onJumpToNoBodyTimePage(context)
            },
        )
    }
}
