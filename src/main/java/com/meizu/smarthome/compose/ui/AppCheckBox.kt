/*
 * Shows a checkbox image that switches between on and off drawables by the checked flag, inside a
 * tappable box 8 dp larger than the image. Taps call onChecked only while enabled, so the caller
 * must flip checked itself.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meizu.smarthome.R

@Composable
fun CircleCheckbox(
    modifier: Modifier = Modifier,
    checked: Boolean,
    size: Dp = 25.4.dp,
    enabled: Boolean = true,
    onChecked: () -> Unit
) {
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier
            .size(size + 8.dp)
            .composed {
                // The remember inside composed keeps one interaction source per use site across
                // recompositions; with indication set to null, a tap shows no ripple.
                val source = remember { MutableInteractionSource() }
                clickable(
                    interactionSource = source,
                    indication = null, onClick = {
                        if (enabled) {
                            // When disabled, the box still takes the click but does nothing, and
                            // the image does not change.
                            onChecked()
                        }
                    }
                )
            }
    ) {
        // With the default size, the 25.4 dp image sits centred in a 33.4 dp box, leaving 4 dp of
        // extra touch area on each side.
        Image(
            modifier = Modifier.size(size).align(Alignment.Center),
            painter = painterResource(id = if (checked) R.drawable.ic_app_check_box_on else R.drawable.ic_app_check_box_off),
            contentDescription = "checkbox",
        )
    }
}
