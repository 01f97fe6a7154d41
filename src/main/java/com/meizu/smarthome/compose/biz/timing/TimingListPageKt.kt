package com.meizu.smarthome.compose.biz.timing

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
import com.meizu.smarthome.compose.page.noRippleClickable

/**
 * Two side-by-side choices (light / fan); the selected one gets a highlighted border.
 */
@Composable
private fun FanLightFunc(type: TimingFunctionType, onCheckChange:(TimingFunctionType)->Unit) {
    // Each flag is compared on its own, so a type other than LIGHT or FAN highlights neither box.
    val isLight = type == TimingFunctionType.LIGHT

    val isFan = type == TimingFunctionType.FAN

    // Both boxes take weight 1f, so they split equally whatever width is left after the 32dp
    // spacer.
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // clip comes before border and background so the tinted fill follows the same 12dp rounded
        // corners; background alone would draw a square.
        Box(
            modifier = Modifier
                .height(56.dp)
                .weight(1f)
                .clip(shape = RoundedCornerShape(12.dp))
                .border(2.dp, if(isLight)Color(0xFF1BD4A8) else Color.Transparent, shape = RoundedCornerShape(12.dp))
                .background(color = Color(0x05000000))
                .noRippleClickable {
                    // Fires on every tap, even on the box already selected; the caller decides
                    // whether the state changes.
                    onCheckChange(TimingFunctionType.LIGHT)
                },
            contentAlignment = Alignment.TopStart
        ) {
            // align(Center) overrides the box's TopStart alignment for this child.
            Text(
                stringResource(R.string.txt_light),
                modifier = Modifier
                    .align(Alignment.Center),
                fontSize = 17.sp,
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(modifier = Modifier.width(32.dp))
        Box(
            modifier = Modifier
                .height(56.dp)
                .weight(1f)
                .clip(shape = RoundedCornerShape(12.dp))
                .border(2.dp, if(isFan)Color(0xFF1BD4A8) else Color.Transparent, shape = RoundedCornerShape(12.dp))
                .background(color = Color(0x05000000))
                .noRippleClickable {
                    onCheckChange(TimingFunctionType.FAN)
                },
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                stringResource(R.string.txt_fan),
                modifier = Modifier
                    .align(Alignment.Center),
                fontSize = 17.sp,
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
