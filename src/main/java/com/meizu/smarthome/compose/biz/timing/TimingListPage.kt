/*
 * Builds the Compose pieces of the timing list page: a round toggle chip for one day, a delete
 * confirmation built on AppAlertDialog, a wrapper that derives density from the screen width, and
 * a dialog anchored at the bottom for picking a TimingActionType. None of them keeps state of its
 * own. Checked, show and the chosen action all arrive as parameters and leave through callbacks,
 * so the caller must update its state before the UI changes. TimerDialog's choice callback does
 * not close the dialog, so the caller decides whether to hide it after a pick.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.page.noRippleClickable
import com.meizu.smarthome.compose.ui.AppAlertDialog
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

// Top-level functions of the timing list page: the day toggle chip, the delete
// confirmation dialog and the wrapper that fixes the density of its content.
@Composable
internal fun DayText(
    text: String,
    checked: Boolean,
    onClick: (checked: Boolean) -> Unit
) {
    // Both colors follow checked alone, so the chip always shows exactly what the caller passes
    // in.
    val textColor = if (checked) Color.White else Color(0x6D000000)
    val bg = if (checked) Color(0xFF1BD4A8) else Color.Transparent
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(bg)
            .noRippleClickable {
                // Reports the requested new state, the inverse of the current one, so tapping a
                // checked chip sends false. The chip only changes its look once the caller
                // recomposes it with the new checked value.
                onClick.invoke(!checked)
            },
    ) {
        Text(
            text = text,
            modifier = Modifier.align(Alignment.Center),
            color = textColor,
            fontSize = 15.sp,
        )
    }
}

@Composable
fun DeleteConfirmDialog(
    show: Boolean,
    title: String,
    onDismissRequest: () -> Unit,
    onPositiveCallback: () -> Unit
) {
    // The positive button gets the delete label and the cancel label goes to navStr. Which
    // callback fires on which button is decided inside AppAlertDialog.
    val negative = stringResource(id = R.string.delete)
    val txtCancel = stringResource(id = R.string.txt_cancel)
    AppAlertDialog(
        visible = show,
        title = title,
        posStr = negative,
        navStr = txtCancel,
        onDismissRequest = onDismissRequest,
        onPosClick = onPositiveCallback,
    )
}

@Composable
fun DensityFixed(
    content: @Composable () -> Unit
) {
    // Reads the current physical width in pixels, so the factor differs between devices and
    // between portrait and landscape.
    val displayMetrics = LocalContext.current.resources.displayMetrics
    val actualWidth = displayMetrics.widthPixels
    // Scale so that the screen width always spans 392 dp
    val f = actualWidth / 392f
    // Worked example: on a 1080 px wide screen, f = 1080 / 392 ≈ 2.755, so the 34.dp DayText chip
    // draws about 94 px wide. fontScale is fixed at 1, so sp values ignore the system font size
    // setting and scale exactly like dp.
    val alterDensity = Density(f, 1f)
    CompositionLocalProvider(
        LocalDensity provides alterDensity
    ) {
        // Everything composed inside, including nested composables, reads the replaced density
        // through LocalDensity.
        content.invoke()
    }
}

// Timer dialog: a panel at the bottom with the select-type caption and the open, close and
// on-and-off choices; a tap outside the panel dismisses it, a tap on a choice reports it.
@Composable
fun TimerDialog(
    show: Boolean,
    onItemClick: (TimingActionType) -> Unit,
    onDismissRequest: () -> Unit
) {
    // When show is false nothing is composed, so the dialog window is removed rather than hidden.
    if (show) {
        // usePlatformDefaultWidth = false lets the dialog window span the full screen width, which
        // the full-size dismiss layer below relies on.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // Inside a Compose Dialog, the content view's parent implements DialogWindowProvider,
            // and the cast reaches the real window to lighten the dim behind it. This runs again
            // on every recomposition of the dialog content.
            val window = (LocalView.current.parent as DialogWindowProvider).window
            window.setDimAmount(0.15f)

            // Full-size transparent layer. Any tap that reaches it, meaning one outside the panel,
            // calls onDismissRequest, and BottomCenter places the panel at the screen's bottom
            // edge.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(color = Color.Transparent)
                    .noRippleClickable {
                        onDismissRequest()
                    },
                contentAlignment = Alignment.BottomCenter
            ) {
                // pointerInput comes before padding, so its touch area includes the 20.dp margin,
                // and a tap in that margin is also swallowed instead of dismissing. The clip and
                // background come after the padding, so the visible rounded panel is inset by
                // 20.dp on every side.
                Box(
                    modifier = Modifier
                        // Consumes taps on the panel so they do not dismiss the dialog
                        .pointerInput(Unit) {
                            detectTapGestures { }
                        }
                        .padding(20.dp)
                        .fillMaxWidth()
                        .defaultMinSize(minWidth = 60.dp, minHeight = 70.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(MaterialTheme.colorScheme.surface),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier
                            .padding(start = 20.dp, end = 20.dp, top = 35.dp, bottom = 25.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stringResource(R.string.txt_select_timing_type),
                            modifier = Modifier
                                .padding(bottom = 25.dp),
                            color = Color.Black,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold
                        )

                        // Each choice is a fixed 200 by 60 dp tap target. The Text inside
                        // overrides the box's TopStart alignment by aligning itself to the center.
                        Box(
                            modifier = Modifier
                                .size(width = 200.dp, height = 60.dp)
                                .noRippleClickable {
                                    // Only reports the choice; the dialog stays shown until the
                                    // caller changes show or onDismissRequest runs.
                                    onItemClick.invoke(TimingActionType.OPEN)
                                },
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                modifier = Modifier
                                    .align(Alignment.Center),
                                text = stringResource(id = R.string.txt_timing_open),
                                color = Color(0xFF1368FB),
                                fontSize = 17.sp,
                                style = MaterialTheme.typography.labelLarge
                            )
                        }

                        Box(
                            modifier = Modifier
                                .size(width = 200.dp, height = 60.dp)
                                .noRippleClickable {
                                    onItemClick.invoke(TimingActionType.CLOSE)
                                },
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                modifier = Modifier
                                    .align(Alignment.Center),
                                text = stringResource(id = R.string.txt_timing_close),
                                color = Color(0xFF1368FB),
                                fontSize = 17.sp,
                                style = MaterialTheme.typography.labelLarge
                            )
                        }

                        Box(
                            modifier = Modifier
                                .size(width = 200.dp, height = 60.dp)
                                .noRippleClickable {
                                    // The third row follows the same pattern and reports
                                    // OPEN_AND_CLOSE, paired with the on-and-off label.
                                    onItemClick.invoke(TimingActionType.OPEN_AND_CLOSE)
                                },
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                modifier = Modifier
                                    .align(Alignment.Center),
                                text = stringResource(id = R.string.txt_timing_on_and_off),
                                color = Color(0xFF1368FB),
                                fontSize = 17.sp,
                                style = MaterialTheme.typography.labelLarge
                            )
                        }

                    }
                }
            }
        }
    }
}
