/*
 * Draws a row of equal-width tappable tiles, one per key of a multi-key switch, and reports which
 * key the user tapped. The number of tiles comes from keyCount: two gives left and right, three
 * adds a middle tile between them. SwitchFunc keeps no selection state of its own. The caller
 * passes the current choice in selectedItem, and a tap is handed back through onCheckChange. The
 * highlighted border therefore moves only after the caller recomposes the row with a new
 * selectedItem.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.viewmodel.TimingFunctionType

/**
 * 最大跨度
 */
private val MAX_OFFSET = (72 - 56).dp

/**
 * 备注的最大长度
 */
private val REMARK_MAX_LEN = 15

/**
 * 告警项
 */
 private val alarmTypes = listOf(
     TestItem(
        name = R.string.alarm_off,
        type = AlarmOffsetType.ALARM_OFF
    ),
    TestItem(
        name = R.string.one_minous_ago,
        type = AlarmOffsetType.ALARM_ONE_MINOUS
    ),
    TestItem(
        name = R.string.five_minous_ago,
        type = AlarmOffsetType.ALARM_FIVE_MINOUS
    ),
    TestItem(
        name = R.string.thirty_minous_ago,
        type = AlarmOffsetType.ALARM_THIRTY_MINOUS
    ),
    TestItem(
        name = R.string.sixty_minous_ago,
        type = AlarmOffsetType.ALARM_SIXTY_MINOUS
    )
)

/**
 * 功能项
 */
private val funcTypes = listOf(
    TestItem(
        name = R.string.switch_txt,
        type = TimingFunctionType.OPEN_CLOSE_KEY
    ),
)

/**
 * A negative dp value; when it is applied as a y offset it shifts content 4dp upward.
 */
private val tipSubLinearY = (-4).dp

/**
 * 开关按键选择项，支持两键与三键
 */
@Composable
private fun SwitchFunc(
    keyCount: Int,
    selectedItem: TimingFunctionType,
    onCheckChange: (TimingFunctionType?) -> Unit,
) {
    // Only 2 and 3 are handled. Any other keyCount, such as 0, 1 or 4, draws nothing, and
    // onCheckChange can never be called.
    if (keyCount == 2) {

        // At most one flag can be true because selectedItem holds a single value. A value such as
        // MIDDLE_KEY or OPEN_CLOSE_KEY in two-key mode leaves both borders transparent.
        val leftSelected = selectedItem == TimingFunctionType.LEFT_KEY
        val rightSelected = selectedItem == TimingFunctionType.RIGHT_KEY

        // Both tiles carry weight(1f), so they share whatever width is left after the spacer. In a
        // 360dp-wide row each tile gets (360 - 32) / 2 = 164dp.
        Row(
            modifier = Modifier, horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Modifier order matters here. clip comes first so that everything after it stays
            // inside the 12dp rounded corners. The border draws over the faint 0x05000000 fill,
            // which is black at an alpha of 5 out of 255. Selection is shown only by swapping the
            // border between the opaque accent color and transparent, so unselected tiles keep the
            // same size and layout.
            Box(
                modifier = Modifier
                    .height(56.dp)
                    .weight(1f)
                    .clip(shape = RoundedCornerShape(12.dp))
                    .border(
                        width = 2.dp, color = if (leftSelected) Color(0xFF1BD4A8)
                        else Color.Transparent, shape = RoundedCornerShape(12.dp)
                    )
                    .background(Color(0x05000000))
                    .composed {
                        // Remembering the source inside composed gives each tile its own
                        // interaction source, and it survives recomposition. Passing indication =
                        // null removes the press ripple, which leaves the border as the only
                        // visual feedback.
                        val interactionSource = remember { MutableInteractionSource() }
                        // A tap always reports its key, even when that key is already selected, so
                        // tapping cannot clear the selection. The callback type accepts null, but
                        // these tiles never pass null.
                        this.clickable(
                            onClick = {
                                onCheckChange(TimingFunctionType.LEFT_KEY)
                            }, interactionSource = interactionSource, indication = null,
                        )

                    }, contentAlignment = Alignment.TopStart
            ) {

                // align(Alignment.Center) on the text overrides the Box's TopStart
                // contentAlignment, which keeps the label centered in the 56dp tile.
                Text(
                    text = stringResource(id = R.string.txt_left_key),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif
                )
            }

            // The two-key layout uses a 32dp gap, twice the 16dp gap used between tiles in the
            // three-key layout.
            Spacer(modifier = Modifier.width(32.dp))

            Box(
                modifier = Modifier
                    .height(56.dp)
                    .weight(1f)
                    .clip(shape = RoundedCornerShape(12.dp))
                    .border(
                        width = 2.dp, color = if (rightSelected) Color(0xFF1BD4A8)
                        else Color.Transparent, shape = RoundedCornerShape(12.dp)
                    )
                    .background(Color(0x05000000))
                    .composed {
                        val interactionSource = remember { MutableInteractionSource() }
                        this.clickable(
                            onClick = {
                                onCheckChange(TimingFunctionType.RIGHT_KEY)
                            }, interactionSource = interactionSource, indication = null,
                        )

                    }, contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = stringResource(id = R.string.txt_right_key),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif
                )
            }
        }
    } else if (keyCount == 3) {

        // The same single-selection rule applies here. Any selectedItem other than these three
        // keys leaves every border transparent.
        val leftSelected = selectedItem == TimingFunctionType.LEFT_KEY
        val middleSelected = selectedItem == TimingFunctionType.MIDDLE_KEY
        val rightSelected = selectedItem == TimingFunctionType.RIGHT_KEY

        // Three weighted tiles share the width left after two 16dp spacers. In a 360dp row each
        // tile gets (360 - 32) / 3, about 109.3dp.
        Row(
            modifier = Modifier, horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .height(56.dp)
                    .weight(1f)
                    .clip(shape = RoundedCornerShape(12.dp))
                    .border(
                        width = 2.dp, color = if (leftSelected) Color(0xFF1BD4A8)
                        else Color.Transparent, shape = RoundedCornerShape(12.dp)
                    )
                    .background(Color(0x05000000))
                    .composed {
                        // Each tile remembers its own interaction source, so a press on one tile
                        // does not affect the others.
                        val interactionSource = remember { MutableInteractionSource() }
                        this.clickable(
                            onClick = {
                                onCheckChange(TimingFunctionType.LEFT_KEY)
                            }, interactionSource = interactionSource, indication = null,
                        )

                    }, contentAlignment = Alignment.TopStart
            ) {

                Text(
                    text = stringResource(id = R.string.txt_left_key),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif
                )
            }
            // The two 16dp spacers add up to the same 32dp total gap as the two-key layout, so the
            // outer tiles start and end at the same row edges in both modes.
            Spacer(modifier = Modifier.width(16.dp))
            // The middle tile is built only in three-key mode, so MIDDLE_KEY can only come back
            // through onCheckChange when keyCount is 3.
            Box(
                modifier = Modifier
                    .height(56.dp)
                    .weight(1f)
                    .clip(shape = RoundedCornerShape(12.dp))
                    .border(
                        width = 2.dp, color = if (middleSelected) Color(0xFF1BD4A8)
                        else Color.Transparent, shape = RoundedCornerShape(12.dp)
                    )
                    .background(Color(0x05000000))
                    .composed {
                        // This is a separate remembered source for the middle tile, following the
                        // same pattern as the outer tiles.
                        val interactionSource = remember { MutableInteractionSource() }
                        // Taps report MIDDLE_KEY. The caller must send it back as selectedItem for
                        // middleSelected to turn true and show the border.
                        this.clickable(
                            onClick = {
                                onCheckChange(TimingFunctionType.MIDDLE_KEY)
                            }, interactionSource = interactionSource, indication = null,
                        )

                    }, contentAlignment = Alignment.TopStart
            ) {

                Text(
                    text = stringResource(id = R.string.txt_middle_key),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif
                )
            }

            // The second 16dp spacer matches the first, so all three tiles receive equal weighted
            // widths.
            Spacer(modifier = Modifier.width(16.dp))

            Box(
                modifier = Modifier
                    .height(56.dp)
                    .weight(1f)
                    .clip(shape = RoundedCornerShape(12.dp))
                    .border(
                        width = 2.dp, color = if (rightSelected) Color(0xFF1BD4A8)
                        else Color.Transparent, shape = RoundedCornerShape(12.dp)
                    )
                    .background(Color(0x05000000))
                    .composed {
                        // The right tile's own interaction source, again with no ripple
                        // indication.
                        val interactionSource = remember { MutableInteractionSource() }
                        // Reports RIGHT_KEY, the same value the two-key layout uses, so the caller
                        // sees one value for the right key in both modes.
                        this.clickable(
                            onClick = {
                                onCheckChange(TimingFunctionType.RIGHT_KEY)
                            }, interactionSource = interactionSource, indication = null,
                        )

                    }, contentAlignment = Alignment.TopStart
            ) {
                // Label comes from txt_right_key, the same resource as the two-key right tile,
                // centered by align as in the other tiles.
                Text(
                    text = stringResource(id = R.string.txt_right_key),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif
                )
            }
        }
    }
}
