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

// Draws the key switch as a row of two or three selectable key cells;
// any other key count draws nothing.
@Composable
private fun SwitchFunc(keyCount: Int, selected: TimingFunctionType, onCheckChange: (TimingFunctionType) -> Unit) {
    if (keyCount == 2) {
        // Selection is plain equality, so a selected value that matches no cell shown here, such
        // as MIDDLE_KEY with two keys, leaves every cell unbordered.
        val leftKeyFunc = selected == TimingFunctionType.LEFT_KEY
        val rightKeyFunc = selected == TimingFunctionType.RIGHT_KEY

        // Both cells take weight(1f), so they split whatever width the 32dp gap leaves. On a 360dp
        // row each cell is (360 - 32) / 2 = 164dp wide.
        Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Clicking only reports this cell's type, even if it is already selected. The border
            // moves only when the caller passes the new value back as selected.
            Box(
                modifier = Modifier.height(56.dp).weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .border(2.dp, if (leftKeyFunc) Color(0xFF1BD4A8) else Color.Transparent, RoundedCornerShape(12.dp))
                    .background(Color(0x05000000))
                    .noRippleClickable { onCheckChange.invoke(TimingFunctionType.LEFT_KEY) },
                contentAlignment = Alignment.TopStart,
            ) {
                // The Text's own align(Center) overrides the Box's TopStart, so the label sits
                // centred.
                Text(
                    stringResource(id = R.string.txt_left_key),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif,
                )
            }
            // The two-key gap is 32dp, while the three-key layout uses two 16dp gaps.
            Spacer(modifier = Modifier.width(32.dp))
            Box(
                modifier = Modifier.height(56.dp).weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .border(2.dp, if (rightKeyFunc) Color(0xFF1BD4A8) else Color.Transparent, RoundedCornerShape(12.dp))
                    .background(Color(0x05000000))
                    .noRippleClickable { onCheckChange.invoke(TimingFunctionType.RIGHT_KEY) },
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    stringResource(id = R.string.txt_right_key),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif,
                )
            }
        }
    } else if (keyCount == 3) {
        val leftKeyFunc = selected == TimingFunctionType.LEFT_KEY
        val middleKeyFunc = selected == TimingFunctionType.MIDDLE_KEY
        val rightKeyFunc = selected == TimingFunctionType.RIGHT_KEY

        // Three equal weights share the width left after two 16dp gaps. On a 360dp row that is
        // (360 - 32) / 3, about 109.3dp per cell.
        Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.height(56.dp).weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .border(2.dp, if (leftKeyFunc) Color(0xFF1BD4A8) else Color.Transparent, RoundedCornerShape(12.dp))
                    .background(Color(0x05000000))
                    .noRippleClickable { onCheckChange.invoke(TimingFunctionType.LEFT_KEY) },
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    stringResource(id = R.string.txt_left_key),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif,
                )
            }
            Spacer(modifier = Modifier.width(16.dp))
            // An unselected cell still gets a 2dp border, only transparent, so the modifier chain
            // is the same for every cell. The clip uses the same 12dp shape, which keeps the
            // background inside the border's rounded corners.
            Box(
                modifier = Modifier.height(56.dp).weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .border(2.dp, if (middleKeyFunc) Color(0xFF1BD4A8) else Color.Transparent, RoundedCornerShape(12.dp))
                    .background(Color(0x05000000))
                    .noRippleClickable { onCheckChange.invoke(TimingFunctionType.MIDDLE_KEY) },
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    stringResource(id = R.string.txt_middle_key),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif,
                )
            }
            Spacer(modifier = Modifier.width(16.dp))
            Box(
                modifier = Modifier.height(56.dp).weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .border(2.dp, if (rightKeyFunc) Color(0xFF1BD4A8) else Color.Transparent, RoundedCornerShape(12.dp))
                    .background(Color(0x05000000))
                    .noRippleClickable { onCheckChange.invoke(TimingFunctionType.RIGHT_KEY) },
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    stringResource(id = R.string.txt_right_key),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif,
                )
            }
        }
    }
}
