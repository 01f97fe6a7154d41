/*
 * Shows a bottom-anchored card in a full-width dialog where the user picks one of three timing
 * actions. The caller owns visibility: nothing is drawn unless visible is true, and neither an
 * outside tap nor a choice hides the dialog by itself. Taps on the transparent full-screen
 * backdrop go to onDismissRequest, and taps on a choice go to onItemClick with the matching
 * TimingActionType. The card absorbs its own taps, so touching it between the choices does not
 * reach the backdrop.
 */
package com.meizu.smarthome.compose.page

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
import com.meizu.smarthome.compose.viewmodel.TimingActionType

@Composable
fun TimerDialog(visible: Boolean, onItemClick: (TimingActionType) -> Unit, onDismissRequest: () -> Unit) {
    // When visible turns false the Dialog leaves composition and its window closes, so the caller
    // closes the dialog by flipping this flag.
    if (visible) {
        // Turning off the platform default width lets the content fill the whole window, which the
        // full-screen backdrop and the full-width card rely on.
        Dialog(onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            (LocalView.current.parent as DialogWindowProvider).window.setDimAmount(0.15f)
            // Covers the whole window so that any tap outside the card dismisses, and BottomCenter
            // pins the card to the bottom edge.
            Box(modifier = Modifier.fillMaxSize().background(Color.Transparent).noRippleClickable {
                onDismissRequest()
            }, contentAlignment = Alignment.BottomCenter) {
                // Modifier order matters: pointerInput comes before padding, so the 20dp margin
                // around the card also absorbs taps, and clip follows padding, so the rounded
                // surface background is drawn only inside that margin.
                Box(
                    modifier = Modifier
                        .pointerInput(Unit) {
                            // consume taps so clicks on the card do not dismiss the dialog
                            detectTapGestures {
                            }
                        }
                        .padding(20.dp)
                        .fillMaxWidth()
                        .defaultMinSize(minWidth = 60.dp, minHeight = 70.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(MaterialTheme.colorScheme.surface),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier.padding(start = 20.dp, top = 35.dp, end = 20.dp, bottom = 25.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The title colour is fixed black rather than taken from the theme.
                        Text(
                            text = stringResource(id = R.string.txt_select_timing_type),
                            modifier = Modifier.padding(bottom = 25.dp),
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color.Black
                        )
                        //单个平铺项
                        Box(modifier = Modifier.size(200.dp, 60.dp).noRippleClickable {
                            // Only reports the choice; the dialog stays open until the caller
                            // hides it.
                            onItemClick(TimingActionType.TYPE_OPEN)
                        }, contentAlignment = Alignment.TopStart) {
                            Text(
                                text = stringResource(R.string.txt_timing_open),
                                color = Color(0xFF1368FB),
                                fontSize = 17.sp,
                                modifier = Modifier.align(Alignment.Center),
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
                        Box(modifier = Modifier.size(200.dp, 60.dp).noRippleClickable {
                            // Uses the same 200 by 60 dp tap target as the other choices and
                            // reports TYPE_CLOSE.
                            onItemClick(TimingActionType.TYPE_CLOSE)
                        }, contentAlignment = Alignment.TopStart) {
                            Text(
                                text = stringResource(R.string.txt_timing_close),
                                color = Color(0xFF1368FB),
                                fontSize = 17.sp,
                                modifier = Modifier.align(Alignment.Center),
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
                        Box(modifier = Modifier.size(200.dp, 60.dp).noRippleClickable {
                            // The third choice sends TYPE_CLOSE_AND_OPEN for the on-and-off label.
                            onItemClick(TimingActionType.TYPE_CLOSE_AND_OPEN)
                        }, contentAlignment = Alignment.TopStart) {
                            Text(
                                text = stringResource(R.string.txt_timing_on_and_off),
                                color = Color(0xFF1368FB),
                                fontSize = 17.sp,
                                modifier = Modifier.align(Alignment.Center),
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
                    }
                }
            }
        }
    }
}
