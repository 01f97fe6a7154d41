/*
 * Draws a two-option picker for a timing function, with a light tile and a fan tile sharing one
 * row. The tile whose type equals the passed type gets a colored border and the other gets a
 * transparent one, so both tiles keep the same size. The composable keeps no selection state. A
 * tap only reports the tapped type through onCheckChange, and the border moves only after the
 * caller recomposes it with the new type.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.viewmodel.TimingFunctionType

@Composable
private fun FanLightFunc(
    type: TimingFunctionType,
    onCheckChange: (TimingFunctionType) -> Unit
) {
    // Any type other than LIGHT or FAN leaves both tiles unbordered.
    val isLightSelected = type == TimingFunctionType.LIGHT
    val isFanSelected = type == TimingFunctionType.FAN
    Row (
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Both tiles take weight 1f, so they split the width the 32dp spacer leaves. A 392dp row
        // gives each tile 180dp.
        Box(
            Modifier
                .height(56.dp)
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .border(2.dp,if (isLightSelected) Color(0xFF1BD4A8) else Color.Transparent, shape = RoundedCornerShape(12.dp))
                .background(Color(0x05000000))
                .noRippleClickable {
                    // This fires even when LIGHT is already selected, so the caller also receives
                    // repeat taps.
                    onCheckChange(TimingFunctionType.LIGHT)
                }
        ) {
            Text(
                text = stringResource(R.string.txt_light),
                modifier = Modifier.align(Alignment.Center),
                fontSize = 17.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif,
            )
        }
        Spacer(Modifier.width(32.dp))
        Box(
            Modifier
                .height(56.dp)
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .border(2.dp, if (isFanSelected) Color(0xFF1BD4A8) else Color.Transparent, shape = RoundedCornerShape(12.dp))
                .background(Color(0x05000000))
                .noRippleClickable {
                    // This tile mirrors the light tile, so any change to its size, shape or colors
                    // must be made in both blocks to keep them matched.
                    onCheckChange(TimingFunctionType.FAN)
                }
        ) {
            Text(
                text = stringResource(R.string.txt_fan),
                modifier = Modifier.align(Alignment.Center),
                fontSize = 17.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif,
            )
        }
    }
}
