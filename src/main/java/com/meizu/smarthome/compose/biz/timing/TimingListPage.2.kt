package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.meizu.smarthome.R

// Timer dialog: a panel at the bottom with the select-type caption and the open, close and
// on-and-off choices; a tap outside the panel dismisses it, a tap on a choice reports it.
@Composable
fun TimerDialog(
    show: Boolean,
    onItemClick: (TimingActionType) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Hiding the dialog is up to the caller. It stays open until show becomes false, even after a
    // choice is reported.
    if (show) {
        // Without the platform default width the dialog spans the screen, so the full-size box
        // below can catch taps outside the panel and the panel fills the width less its 20dp
        // margin.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // Inside Dialog content the view's parent is the dialog window, so this cast only
            // holds while composed in a Dialog and throws anywhere else. The dim is reapplied on
            // each recomposition.
            val window = (LocalView.current.parent as DialogWindowProvider).window
            window.setDimAmount(0.15f)

            // This transparent layer covers the whole window. A tap on it outside the panel is
            // treated as a dismiss.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(color = Color.Transparent)
                    .noRippleClickable {
                        onDismissRequest()
                    },
                contentAlignment = Alignment.BottomCenter
            ) {
                // pointerInput comes before padding, so the 20dp margin around the visible panel
                // also swallows taps and does not dismiss the dialog.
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

                        // The fixed 200x60dp box is the tap target for this choice. The text is
                        // centered with align, so the TopStart content alignment has no effect on
                        // it.
                        Box(
                            modifier = Modifier
                                .size(width = 200.dp, height = 60.dp)
                                .noRippleClickable {
                                    // Reports the choice only. It does not call onDismissRequest,
                                    // so the caller must close the dialog itself.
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
                                    onItemClick.invoke(TimingActionType.ON_AND_OFF)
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
