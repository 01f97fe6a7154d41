/*
 * Draws three tappable rows for modes 1, 2 and 3. A row is highlighted and shows its checkmark
 * when its number equals selectedMode, and tapping a row passes its number to onModeSelected. The
 * list holds no state of its own, so the highlight changes only when the caller passes a new
 * selectedMode.
 */
@file:JvmName("AutoLedModeDialogKt")

package com.meizu.smarthome.compose.dialog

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R

@Composable
internal fun AutoLedModeList(
    selectedMode: Int,
    onModeSelected: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.padding(top = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row compares against and reports the same number. For example, selectedMode 2
        // highlights only the second row, and a value outside 1 to 3 highlights none.
        Item(stringResource(R.string.txt_auto_led_mode1), selectedMode == 1) { onModeSelected(1) }
        Item(stringResource(R.string.txt_auto_led_mode2), selectedMode == 2) { onModeSelected(2) }
        Item(stringResource(R.string.txt_auto_led_mode3), selectedMode == 3) { onModeSelected(3) }
    }
}

@Composable
private fun Item(text: String, selected: Boolean, onItemClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            // click handling without ripple indication
            .composed {
                // composed lets remember keep one interaction source per row across
                // recompositions. Setting indication to null gives the click no visual feedback.
                clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() }
                ) { onItemClick() }
            }
            .padding(start = 30.dp, end = 30.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = if (selected) Color(0xFF1BD4A8) else Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif,
        )

        // The checkmark is hidden with alpha 0 instead of being left out, so it still takes its
        // 18dp in every row and all rows lay out the same whether selected or not.
        Image(
            painterResource(R.drawable.ic_checkmark),
            contentDescription = "",
            modifier = Modifier
                .size(18.dp)
                .alpha(if (selected) 1f else 0f))
    }
}
