/*
 * Draws two settings rows with the same layout: a tappable row with an optional icon, a title, an
 * optional summary and a trailing arrow, and a row that flips a boolean through AppSwitchButton.
 * In both, the whole row is clickable with a gray ripple and fills the width. It is 60dp tall
 * without a summary and 80dp with one, and it fades to half alpha when disabled. Neither
 * composable stores the value it shows, so the caller must feed the new value back in for the row
 * to change.
 */
package com.meizu.smarthome.compose.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R

@Composable
fun AppPreference(
    title: String,
    summary: String? = null,
    @DrawableRes
    icon: Int? = null,
    showArrow: Boolean = true,
    highlight: Boolean = false,
    horizontalPadding: Dp = 25.dp,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Remembered so the same interaction source survives recomposition and the ripple state is not
    // reset on each pass.
    val interactionSource = remember { MutableInteractionSource() }
    // clickable comes before padding, so the touch area and ripple cover the padded edges too;
    // alpha comes last and dims every child, including the icon and arrow.
    Row(modifier = Modifier
        .clickable(
            interactionSource = interactionSource, indication = ripple(
                color = Color.Gray
            ), enabled = enabled, onClick = onClick
        )
        .fillMaxWidth()
        .height(if (summary.isNullOrEmpty()) 60.dp else 80.dp)
        .padding(horizontal = horizontalPadding)
        .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically)
    {
        // A null icon draws nothing and leaves no gap; a given icon gets 16dp of space before the
        // text.
        icon?.let {
            Image(
                painter = painterResource(id = it),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 16.dp)
                    .size(25.dp),
                contentScale = ContentScale.Inside
            )
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start, modifier = Modifier
        ) {
            // highlight only changes the title colour to red; the summary colour stays the same.
            Text(
                text = title,
                color = if (highlight) Color.Red else Color.Black,
                fontSize = 17.sp,
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis
            )
            // Only null skips the summary; an empty string still adds an empty Text, while the
            // height check above treats it like null and keeps the row at 60dp.
            summary?.let {
                Text(
                    it, modifier = Modifier.padding(top = 2.dp),
                    color = Color(0x73000000),
                    fontSize = 14.sp,
                    fontFamily = FontFamily.SansSerif,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The weighted spacer takes all leftover width, pushing the arrow to the end edge whatever
        // the text length.
        Spacer(modifier = Modifier.weight(1f))
        if (showArrow) Image(
            painter = painterResource(id = R.drawable.ic_mz_arrow_next_right_normal),
            contentDescription = null,
            Modifier.wrapContentSize()
        )
    }
}

@Composable
fun AppSwitchPreference(
    title: String,
    summary: String? = null,
    checked: Boolean,
    horizontalPadding: Dp = 25.dp,
    enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // Remembered, but overwritten from enabled on every composition, so it always equals the
    // current parameter.
    var itemEnable by remember { mutableStateOf(enabled) }
    itemEnable = enabled
    val interactionSource = remember { MutableInteractionSource() }
    // A tap reports the opposite of the checked value passed in, so two taps before the caller
    // recomposes both report the same value; haptic feedback follows the callback.
    Row(modifier = Modifier
        .clickable(
            interactionSource = interactionSource, indication = ripple(
                color = Color.Gray
            ), enabled = itemEnable,
            onClick = {
                onCheckedChange(!checked)
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        )
        .fillMaxWidth()
        .height(if (summary.isNullOrEmpty()) 60.dp else 80.dp)
        .padding(horizontal = horizontalPadding)
        .alpha(if (itemEnable) 1f else 0.5f),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically)
    {
        // The fixed 265dp width bounds the text column, and SpaceBetween then places the switch at
        // the far end of the row.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start, modifier = Modifier.width(265.dp)
        ) {
            Text(
                text = title,
                color = Color.Black,
                fontSize = 17.sp,
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis
            )
            summary?.let {
                Text(
                    it, modifier = Modifier.padding(top = 2.dp),
                    color = Color(0x73000000),
                    fontSize = 14.sp,
                    fontFamily = FontFamily.SansSerif,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The switch shares the enabled state with the row, so a disabled row also blocks direct
        // toggling of the switch.
        AppSwitchButton(
            checked = checked,
            enabled = itemEnable
        ) {
            // A change made on the switch itself is passed through unchanged, with no haptic call,
            // unlike a tap on the row.
            onCheckedChange.invoke(it)
        }
    }
}
