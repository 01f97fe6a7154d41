/*
 * Renders the focus-mode screen for one device: a circular countdown ring, three tip lines and a
 * button that turns focus mode on or off. FocusModePage reads the on/off state and the remaining
 * seconds from FocusModeViewModel flows and passes them to Timer. Leaving focus mode always goes
 * through a confirmation dialog, which switches the mode off and then finishes the hosting
 * Activity. Timer turns the remaining seconds into a number of green tick arcs over a grey ring,
 * and shows the preset duration, a live countdown or an end message.
 */
package com.meizu.smarthome.compose.page

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.compose.viewmodel.FocusModeViewModel
import com.meizu.smarthome.util.TimeUtil

/**
 * 专注模式
 */
@Composable
fun FocusModePage(
    deviceId: String,
    model: FocusModeViewModel = viewModel(),
) {
    val context = LocalContext.current
    // load gets the context and device id before the state flows below are collected, so both
    // values come from the model for this deviceId.
    model.load(context, deviceId)
    /**
     * 专注模式开关状态
     */
    val focusMode by model.focusModeFlow.collectAsState()
    /**
     * 专注剩余时间，单位秒
     */
    val remain by model.focusRemainTimeFlow.collectAsState()
    /**
     * 是否显示退出专注模式弹窗的状态
     */
    var showExitDialog by remember { mutableStateOf(false) }
    // Back is intercepted only while focus mode is on, and it opens the exit dialog instead of
    // leaving. When the mode is off, back behaves normally.
    BackHandler(enabled = focusMode) {
        showExitDialog = true
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Weights 1 and 2 split the spare height, so the space below the tips is twice the space
        // above the timer.
        Spacer(modifier = Modifier.weight(1f))
        // 计时器
        Box(modifier = Modifier.size(280.dp)) {
            // total is 3300 seconds, which is 55 minutes and matches the "55" label in the prepare
            // phase. The phase follows focusMode only, not remain.
            Timer(
                Modifier.align(Alignment.Center),
                remain,
                3300,
                if (focusMode) RunPhase.RUNNING else RunPhase.PREPARE,
            )
        }
        Spacer(modifier = Modifier.height(30.dp))
        // 提示文本
        Column(modifier = Modifier.padding(start = 30.dp, end = 30.dp)) {
            Text(
                text = stringResource(R.string.txt_focus_mode_tip1),
                color = Color(0x66000000),
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = stringResource(R.string.txt_focus_mode_tip2),
                color = Color(0x66000000),
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = stringResource(R.string.txt_focus_mode_tip3),
                color = Color(0x66000000),
                fontSize = 13.sp,
            )
        }
        Spacer(modifier = Modifier.weight(2f))
        //  进入/退出专注模式按钮
        val enterOrExitText = if (focusMode) stringResource(R.string.txt_exit_focus_mode) else stringResource(R.string.txt_enter_focus_mode)
        // While the mode is on, the button only opens the confirmation dialog. While it is off,
        // the button switches the mode on at once, with no prompt.
        LargeButton(text = enterOrExitText, onClick = {
            if (focusMode) {
                showExitDialog = true
            } else {
                model.onFocusModeChange(true)
            }
        })
    }
    // 是否退出专注模式的弹窗
    AppAlertDialog(
        visible = showExitDialog,
        title = stringResource(R.string.txt_exit_focus_mode) + "?",
        posStr = stringResource(R.string.btn_ok),
        navStr = stringResource(R.string.txt_cancel),
        onDismissRequest = {
            showExitDialog = false
        },
        onPosClick = {
            model.onFocusModeChange(false)
            if (context is Activity) {
                // Confirming turns focus mode off before closing the screen. If the context is not
                // an Activity, the page stays open. Dismiss only hides the dialog.
                context.finish()
            }
        },
    )
}

/**
 * Draws the ring and the center content for one phase. remain and total are in the same unit, and
 * total must be non-zero for the RUNNING ratio.
 */
@Composable
private fun Timer(
    modifier: Modifier,
    remain: Int,
    total: Int,
    phase: RunPhase,
) {
    // Converts the time left into a number of ticks out of 190. For example, remain 1650 of total
    // 3300 gives 95. A negative remain gives a negative count, so no ticks are drawn.
    val arcCount = when (phase) {
        RunPhase.PREPARE -> {
            190
        }

        RunPhase.RUNNING -> {
            (190 * (remain.toFloat() / total)).toInt()
        }
    }
    Box(
        modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(
            modifier = Modifier
                .size(240.dp)
                .align(Alignment.Center),
        ) {
            // The grey base ring has a 120dp radius on a 240dp canvas. The stroke is centered on
            // that radius.
            drawCircle(
                color = Color(0xFFF9F9F9),
                radius = 120.dp.toPx(),
                style = Stroke(width = 12.dp.toPx()),
            )
            if (arcCount > 0) {
                // Each tick step covers 360/190 ≈ 1.895°: a 1.3° arc plus a 0.595° gap. The two
                // changes per loop cancel out, so every tick starts at i × 1.895° − 90°, which
                // means clockwise from 12 o'clock.
                var firstSweepAngle = 1.3f
                var secondSweepAngle = (360f / 190f - firstSweepAngle)
                var alpha = 255f
                // The range is inclusive, so arcCount + 1 ticks are drawn. In PREPARE, tick 190
                // starts at 270° and meets the first tick.
                for (i in 0..arcCount) {
                    drawArc(
                        color = Color(0xFF1BD4A8),
                        startAngle = (firstSweepAngle + secondSweepAngle) * i - 90f,
                        sweepAngle = firstSweepAngle,
                        useCenter = false,
                        alpha = alpha / 255f,
                        style = Stroke(width = 12.dp.toPx()),
                    )
                    // Later ticks get thinner and fainter. By i = 190 the arc is 1.3 − 0.95 =
                    // 0.35° wide and its alpha is (255 − 190)/255 ≈ 0.25.
                    firstSweepAngle -= 0.005f
                    secondSweepAngle += 0.005f
                    alpha -= 1
                }
            }
        }
        when (phase) {
            RunPhase.PREPARE -> {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_alarm),
                        contentDescription = "",
                        modifier = Modifier.size(72.dp),
                    )
                    // The fixed 55 matches the 3300-second total passed in by FocusModePage.
                    Text(
                        text = "55 ${stringResource(R.string.txt_minutes)}",
                        Modifier.padding(top = 15.dp),
                        fontSize = 20.sp,
                        fontFamily = FontFamily.SansSerif,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            RunPhase.RUNNING -> {
                // A remain of zero still shows the formatted time. Only a negative value switches
                // to the alarm icon and the timer-end text.
                if (remain >= 0) {
                    Text(
                        text = TimeUtil.formatTime(remain),
                        Modifier
                            .padding(top = 15.dp)
                            .align(Alignment.Center),
                        fontSize = 40.sp,
                        fontFamily = FontFamily.SansSerif,
                        fontWeight = FontWeight.Medium,
                    )
                } else {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_alarm),
                            contentDescription = "",
                            modifier = Modifier.size(72.dp),
                        )
                        Text(
                            text = stringResource(R.string.txt_timer_end),
                            Modifier.padding(top = 15.dp),
                            fontSize = 20.sp,
                            fontFamily = FontFamily.SansSerif,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}
