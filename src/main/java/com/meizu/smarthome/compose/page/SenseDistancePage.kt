/*
 * Shows a picker with four distance options, 2 through 5, marks the selected one and announces
 * each selection. SenseDistancePage owns the selected value and builds one DistanceItem per
 * option. It gives each row a callback that updates the selection and posts a
 * BodyReactiveDistanceChangeEvent on the "body_reactive_distance_change" LiveEventBus channel.
 * DistanceItem only draws a row and forwards taps with its own distance; it never changes the
 * selection itself.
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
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
import com.meizu.smarthome.event.custom.BodyReactiveDistanceChangeEvent
import com.meizu.smarthome.manager.device.FloorTaskLampDeviceManager

@Composable
fun SenseDistancePage(
    defaultDistance: Int = 2
) {

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 33.dp, top = 10.dp, bottom = 20.dp),
            text = stringResource(R.string.txt_seat_distance_tip),
            color = Color(0xFF999999),
            fontSize = 13.sp,
            textAlign = TextAlign.Left,
        )

        // The state is remembered without keys, so a new defaultDistance after the first
        // composition does not reset the selection. A default outside 2..5 leaves every row
        // unmarked until the user taps one.
        val distanceState = remember {
            mutableIntStateOf(defaultDistance)
        }

        // The range is inclusive, so it gives four rows. Each recomposition rebuilds all of them
        // and works out isCurrent from the shared state.
        for (i in 2..5) {
            val isCurrent = distanceState.intValue == i
            // Keyed on i, so each row keeps the same lambda across recompositions. The Int
            // argument is ignored and the captured i is used instead. The post reads the state
            // after the assignment, so tapping the third row sets 4 and posts 4. Tapping the row
            // that is already selected still posts again.
            val onClick = remember(i) {
                { _: Int ->
                    distanceState.intValue = i
                    LiveEventBus.get<BodyReactiveDistanceChangeEvent>("body_reactive_distance_change")
                        .post(
                            BodyReactiveDistanceChangeEvent(
                                distanceState.intValue
                            )
                        )
                }
            }
            DistanceItem(i, isCurrent, onClick)
        }
    }
}

@Composable
private fun DistanceItem(distance: Int, isCurrent: Boolean, onClick: (Int) -> Unit) {

    // The label colour fades between the accent and black whenever isCurrent flips, rather than
    // changing at once.
    val foreground = animateColorAsState(
        targetValue = if (isCurrent) Color(0xFF1BD4A8) else Color.Black,
        label = "button"
    )
    val interactionSource = remember { MutableInteractionSource() }
    val indication = ripple(color = Color.Gray)

    // Turns the parent's (Int) callback into the no-argument lambda that clickable needs. It is
    // rebuilt only when distance or onClick changes.
    val onClick = remember(
        distance, onClick
    ) {
        { onClick(distance) }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                onClick = onClick,
            )
            .padding(start = 30.dp, end = 30.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label text comes from the manager's mapping of the distance value, not from the
        // number itself.
        Text(
            text = FloorTaskLampDeviceManager.getBodyReactiveDistance(distance),
            color = foreground.value,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif
        )
        // The checkmark is hidden with zero alpha instead of being left out, so it keeps its 18dp
        // and the row layout does not shift when the selection moves.
        Image(
            modifier = Modifier
                .size(18.dp)
                .alpha(if (isCurrent) 1f else 0f),
            painter = painterResource(R.drawable.ic_checkmark),
            contentDescription = ""
        )
    }
}
