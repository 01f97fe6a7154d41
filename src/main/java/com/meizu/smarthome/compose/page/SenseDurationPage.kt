/*
 * Shows a grey tip line above four tappable rows for durations 1 through 4, and only one row is
 * selected at a time, tracked in local state. Tapping a row selects it and posts a
 * NoBodyTimeChangeEvent with that duration on the "no_body_time_change" LiveEventBus channel. Each
 * row gets its label from FloorTaskLampDeviceManager.getNoBodyTime, fades its text colour and
 * shows a checkmark when selected.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jeremyliao.liveeventbus.LiveEventBus
import com.meizu.smarthome.R
import com.meizu.smarthome.event.custom.NoBodyTimeChangeEvent
import com.meizu.smarthome.manager.device.FloorTaskLampDeviceManager

/**
 * initDuration only seeds the selection, and a value outside 1..4 leaves every row unhighlighted.
 */
@Composable
fun SenseDurationPage(initDuration: Int = 1) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.txt_seat_duration_tip),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 33.dp, top = 10.dp, bottom = 20.dp),
            color = Color(0xFF999999),
            fontSize = 13.sp,
            textAlign = TextAlign.Left
        )

        
        // remember has no key, so a later change to initDuration does not reset a selection that
        // already exists.
        var selected by remember { mutableIntStateOf(initDuration) }

        // The range fixes exactly four choices, and each row's duration equals its loop index.
        for (i in 1..4) {
            DurationItem(
                duration = i,
                isSelected = selected == i
            ) {
                // The click handler ignores the Int that DurationItem passes in and uses the
                // captured i, which holds the same value.
                selected = i
                // The event is posted on every tap, even if the row was already selected. Tapping
                // the third row sets selected to 3 first and then posts NoBodyTimeChangeEvent(3).
                LiveEventBus.get<NoBodyTimeChangeEvent>("no_body_time_change")
                    .post(NoBodyTimeChangeEvent(selected))
            }
        }
    }
}

@Composable
private fun DurationItem(duration: Int, isSelected: Boolean, onClick: (Int) -> Unit) {
    // The colour animates between green and black whenever isSelected flips.
    val color = animateColorAsState(
        targetValue = if (isSelected) Color(0xFF1BD4A8) else Color.Black,
        label = "button"
    )

    // Remembering the interaction source keeps the press state across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val rippleIndication =
        ripple(color = Color.Gray)

    // clickable comes before padding, so the ripple and the tap area cover the full row width,
    // including the 30dp side insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = rippleIndication,
                onClick = { onClick(duration) }
            )
            .padding(start = 30.dp, end = 30.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val text = FloorTaskLampDeviceManager.getNoBodyTime(duration)
        Text(
            text = text,
            color = color.value,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif
        )
        // Hiding the checkmark with alpha 0 keeps its 18dp slot, so the row layout does not shift
        // between states.
        Image(
            painter = painterResource(R.drawable.ic_checkmark),
            contentDescription = "",
            modifier = Modifier
                .size(18.dp)
                .alpha(if (isSelected) 1.0f else 0.0f)
        )
    }
}
