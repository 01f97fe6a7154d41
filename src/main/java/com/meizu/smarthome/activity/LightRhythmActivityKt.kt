/*
 * Shows a settings row whose switch turns off at once but turns on only after the user
 * acknowledges a tip dialog. AppSwitchPreference holds two pieces of local state: the shown switch
 * position and whether the dialog is visible. Clicks on the row and on the switch both go through
 * onCheckClick. Switching off reports false to setValue immediately. Switching on opens
 * RhythmDialog, and only its dismiss callback sets the switch on, reports true and plays haptic
 * feedback.
 */
package com.meizu.smarthome.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ui.AppSwitchButton

@Composable
internal fun AppSwitchPreference(
    title: String,
    value: Boolean,
    setValue: (Boolean) -> Unit
) {
    // remember has no key, so this copies value only on first composition; a later change to value
    // from the caller does not move the switch.
    val checked = remember { mutableStateOf(value) }
    // Controls whether RhythmDialog is composed; it starts hidden.
    val shouldShowDialog = remember { mutableStateOf(false) }
    val hapticFeedback = LocalHapticFeedback.current

    // The row click and the switch's onCheckedChange both call this, so the switch's own proposed
    // value is ignored. From on, it goes off at once. From off, checked stays false and only the
    // dialog flag flips; the switch turns on later, in the dialog's dismiss callback.
    fun onCheckClick() {
        if (checked.value) {
            shouldShowDialog.value = false
            checked.value = false
            setValue(false)
            // Haptic feedback plays only after the value has been changed and reported.
            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        } else {
            // This toggles rather than sets the flag, so a second call while the switch is still
            // off hides the dialog again.
            shouldShowDialog.value = !shouldShowDialog.value
        }
    }

    // clickable comes before padding, so the gray ripple and the click area cover the full
    // 60dp-high row, including the 20dp side insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(
                    color = Color.Gray
                ),
                onClick = { onCheckClick() }
            )
            .padding(start = 20.dp, end = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Title
        Text(
            text = title,
            fontSize = 17.sp,
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Medium,
            color = Color(0xff000000),
            overflow = TextOverflow.Ellipsis
        )

        // Switch Button, need vertical align center
        AppSwitchButton(
            checked = checked.value,
            enabled = true,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(start = 10.dp),
            onCheckedChange = { _ ->
                onCheckClick()
            })
    }

    // Any call of onDismissRequest counts as acceptance, whether it comes from the button or from
    // the Dialog's own dismissal. It hides the dialog, sets the switch on, reports true and plays
    // haptic feedback.
    RhythmDialog(
        visible = shouldShowDialog.value,
        onDismissRequest = {
            shouldShowDialog.value = false
            checked.value = true
            setValue(true)
            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    )
}

@Composable
fun RhythmDialog(
    visible: Boolean,
    onDismissRequest: () -> Unit
) {
    // When visible is false, no Dialog is composed at all, so hiding it just means recomposing
    // with the flag false.
    if (visible) {
        // usePlatformDefaultWidth = false lets the content use the whole window width, so the
        // card's size comes from its own padding and fill modifiers.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // A full-window box that places the card at the bottom center.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.BottomCenter
            ) {
                Box(
                    modifier = Modifier
                        .pointerInput(
                            Unit,
                            {
                                // The empty tap handler takes taps on the card and does nothing
                                // with them. Because pointerInput comes before padding(20.dp), the
                                // 20dp margin around the visible card is covered too.
                                detectTapGestures(
                                    onTap = {
                                        //nothing to do
                                    }
                                )
                            }
                        )
                        .padding(20.dp)
                        .fillMaxWidth()
                        .defaultMinSize(minWidth = 60.dp, minHeight = 70.dp)
                        .clip(shape = RoundedCornerShape(15.dp))
                        .background(MaterialTheme.colorScheme.surface),
                    contentAlignment = Alignment.Center
                ) {
                    // Lays out the tip text with the button below it, centered horizontally; the
                    // top padding of 40dp is larger than the bottom padding of 30dp.
                    Column(
                        modifier = Modifier.padding(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 30.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stringResource(R.string.txt_light_rhythm_open_tip),
                            fontSize = 15.sp
                        )
                        // Calls the same onDismissRequest as the Dialog, so pressing this button
                        // is what turns the switch on.
                        Button(
                            onClick = { onDismissRequest() },
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors().copy(
                                containerColor = Color(0xFF1BD4A8)
                            ),
                            modifier = Modifier
                                .padding(top = 30.dp)
                                .defaultMinSize(minWidth = 148.dp, minHeight = 48.dp)
                                .fillMaxWidth()
                        ) {
                            Text(
                                text = stringResource(R.string.i_know),
                                fontSize = 16.sp,
                                fontFamily = FontFamily.SansSerif,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                                color = Color.White,
                                modifier = Modifier.padding(horizontal = 18.dp)
                            )
                        }
                    }
                }
            }
        }

    }
}
