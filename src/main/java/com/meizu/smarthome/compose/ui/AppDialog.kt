/*
 * Shows a bottom-anchored alert dialog with a title, an optional message, optional custom content
 * and two buttons. The buttons sit side by side or stacked, depending on how wide their labels
 * are. AppAlertDialog builds the card and passes both labels, colours and click wrappers to
 * AdaptiveButtonLayout. That layout first measures each label on its own, then picks an
 * arrangement and subcomposes either a row or a column for the final measure. The dialog's
 * negative label and callback go into the layout's first slot, and the positive ones into the
 * second.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.meizu.smarthome.compose.ui.theme.AppTheme

@Composable
fun AppAlertDialog(
    visible: Boolean,
    title: String,
    message: String? = null,
    posStr: String,
    navStr: String,
    emphasized: Boolean = true,
    onDismissRequest: () -> Unit,
    onPosClick: (() -> Unit)? = null,
    onNavClick: (() -> Unit)? = null,
    content: (@Composable () -> Unit)? = null
) {
    // Nothing is composed while hidden, so the Dialog window exists only while visible is true.
    // The caller closes it by setting visible to false, typically from onDismissRequest.
    if (!visible) return

    // Platform default width is turned off so the full-size Box below can span the whole window,
    // and tapping outside still requests dismissal.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = true,
        )
    ) {
        (LocalView.current.parent as DialogWindowProvider).window.setDimAmount(0.15f)
        // A transparent layer fills the window and pins the card to its bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The empty tap detector consumes taps that land on the card. The 20dp padding comes
            // before the clip and background, so it leaves a margin around the rounded surface.
            Box(
                modifier = Modifier
                    .pointerInput(Unit) { detectTapGestures(onTap = { }) }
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
                        text = title,
                        modifier = Modifier.padding(bottom = 25.dp),
                        color = Color.Black,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // A null message is left out entirely, which also shrinks the gap above the
                    // buttons from 35dp to 15dp.
                    if (message != null) {
                        Text(
                            text = message,
                            modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                            color = Color(0xFF8C8C8C),
                            fontSize = 15.sp
                        )
                    }
                    // Custom content sits between the message and the buttons.
                    if (content != null) {
                        content()
                    }

                    // Both label colours switch together: AppTheme when emphasized, a fixed blue
                    // otherwise. Only the positive button's background also changes, to a tint
                    // when emphasized and a nearly transparent black otherwise.
                    val cancelTextColor = if (emphasized) AppTheme else Color(0xFF1F7FFB)
                    val okTextColor = if (emphasized) AppTheme else Color(0xFF1F7FFB)
                    val okBackgroundColor = if (emphasized) Color(0xFFE6FAF8) else Color(0x05000000)

                    // The negative label fills slot 1 and the positive label fills slot 2, each
                    // with onDismissRequest handed to its click wrapper. Only slot 2 receives a
                    // custom background, so slot 1 keeps the default color3.
                    AdaptiveButtonLayout(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = if (message == null) 15.dp else 35.dp),
                        text1 = navStr,
                        color1 = cancelTextColor,
                        onClick1 = DualActionRunner(onDismissRequest, onNavClick),
                        text2 = posStr,
                        color2 = okTextColor,
                        onClick2 = SecondDualActionRunner(onDismissRequest, onPosClick),
                        color4 = okBackgroundColor
                    )
                }
            }
        }
    }
}

/**
 * Two buttons share this layout: slot 1 uses text1, color1 and color3, and slot 2 uses text2,
 * color2 and color4. When stacked, buttonSpacing is used as the button height. A null shape
 * becomes square corners in the stacked layout but is passed unchanged to the row.
 */
@Composable
fun AdaptiveButtonLayout(
    modifier: Modifier = Modifier,
    text1: String,
    color1: Color = Color(0xFF1F7FFB),
    onClick1: () -> Unit,
    text2: String,
    color2: Color = Color(0xFF1F7FFB),
    onClick2: () -> Unit,
    horizontalSpacing: Dp = 15.dp,
    verticalSpacing: Dp = 15.dp,
    buttonSpacing: Dp = 48.dp,
    shape: RoundedCornerShape? = RoundedCornerShape(8.dp),
    color3: Color = Color(0x05000000),
    color4: Color = Color(0x05000000)
) {
    val density = LocalDensity.current
    // The arrangement chosen in the latest measure pass is stored here. It is rewritten on every
    // pass before it is read, so a pass never acts on an earlier decision.
    val isThreeLines = remember { mutableStateOf(false) }

    // Each label is subcomposed alone and measured with all bounds removed, which gives its
    // unconstrained width no matter how much space is available.
    SubcomposeLayout(modifier = modifier) { constraints ->
        val text1Measure = subcompose("text1_single") {
            TextLabel1(text1)
        }.first().measure(constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity, minHeight = 0, maxHeight = Constraints.Infinity))

        val text2Measure = subcompose("text2_single") {
            TextLabel2(text2)
        }.first().measure(constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity, minHeight = 0, maxHeight = Constraints.Infinity))

        val text1Width = text1Measure.width
        val text2Width = text2Measure.width

        // Stack the buttons vertically when either label doesn't fit into half of the available width
        val minButtonWidth = with(density) { 48.dp.roundToPx() }
        // This threshold is half the width left after one horizontal gap, minus 48dp. With density
        // 1, maxWidth 300px and 15dp spacing, (300 - 15) / 2 is 142 in integer division, and 142 -
        // 48 leaves 94px.
        val singleButtonWidth = (constraints.maxWidth - with(density) { horizontalSpacing.roundToPx() }) / 2 - minButtonWidth

        // Either label alone is enough to force stacking. A label exactly at the threshold keeps
        // the row.
        if (text1Width > singleButtonWidth || text2Width > singleButtonWidth) {
            isThreeLines.value = true
        } else {
            isThreeLines.value = false
        }

        if (isThreeLines.value) {
            // The stacked order puts slot 2, the positive action, first with its colours, and slot
            // 1 second.
            val verticalPlaceable = subcompose("vertical") {
                ButtonColumnContent(
                    spacing = verticalSpacing,
                    onFirstClick = onClick2,
                    buttonHeight = buttonSpacing,
                    shape = shape ?: RoundedCornerShape(0.dp),
                    firstContainerColor = color4,
                    onSecondClick = onClick1,
                    secondContainerColor = color3,
                    firstText = text2,
                    firstTextColor = color2,
                    secondText = text1,
                    secondTextColor = color1
                )
            }.first().measure(constraints)

            // The layout takes the size of the single measured column, which was measured against
            // the incoming constraints.
            layout(verticalPlaceable.width, verticalPlaceable.height) {
                PlaceColumn(verticalPlaceable)
            }
        } else {
            // Here the row receives both slots in their original order, and shape is passed as is,
            // including null.
            val horizontalPlaceable = subcompose("horizontal") {
                ButtonRowContent(
                    onClick1 = onClick1,
                    buttonSpacing = buttonSpacing,
                    shape = shape,
                    color3 = color3,
                    horizontalSpacing = horizontalSpacing,
                    onClick2 = onClick2,
                    color4 = color4,
                    text1 = text1,
                    color1 = color1,
                    text2 = text2,
                    color2 = color2
                )
            }.first().measure(constraints)

            // The layout takes the size of the measured row.
            layout(horizontalPlaceable.width, horizontalPlaceable.height) {
                PlaceRow(horizontalPlaceable)
            }
        }
    }
}
