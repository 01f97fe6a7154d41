/*
 * Renders a selection header whose visibility follows visible, with a cancel label on the left, a
 * select-all toggle on the right and the selected count centred over both. The toggle keeps its
 * own remembered flag, inverts it on each enabled tap and reports the new value to onSelectClick,
 * while the count comes entirely from selectedCount.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R

// Top selection bar: a cancel action, a select-all toggle with its state, and the
// count of selected items. It is shown with an animated slide.
@Composable
fun SelectionTopLayout(
    visible: Boolean,
    disabled: Boolean,
    selectedCount: Int,
    onCancelClick: () -> Unit,
    onSelectClick: (Boolean) -> Unit
) {
    // Both offset lambdas return 0 whatever the bar's height, so the bar enters and exits at its
    // resting position instead of moving in from an edge.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(initialOffsetY = { 0 }),
        exit = slideOutVertically(targetOffsetY = { 0 })
    ) {
        // Because this state is remembered inside the animated content, it is dropped once the
        // exit finishes and the bar leaves composition, so every new showing starts again at true;
        // changes to selectedCount never update it.
        val isAllSelected = remember {
            mutableStateOf(true)
        }
        // Padding comes before background, so the 20dp margin stays transparent and only the inner
        // area is painted white.
        Box(
            modifier = Modifier
                .padding(20.dp)
                .background(Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = stringResource(id = R.string.txt_cancel),
                    modifier = Modifier
                        .noRippleClickable {
                            onCancelClick()
                        },
                    color = Color(0xFF1BD4A8),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif
                )
                Box(
                    modifier = Modifier
                        .width(120.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // While the flag is true the label reads txt_select_all; the first enabled tap
                    // sets it false, calls onSelectClick(false) and switches the label to
                    // txt_unselect_all.
                    Text(
                        text = stringResource(
                            id = if (isAllSelected.value)
                                R.string.txt_select_all
                            else
                                R.string.txt_unselect_all
                        ),
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .alpha(if (disabled) 0.5f else 1.0f)
                            .noRippleClickable {
                                // When disabled the text is only dimmed to half alpha and still
                                // receives taps, so this check is what ignores them.
                                if (!disabled) {
                                    isAllSelected.value = !isAllSelected.value
                                    onSelectClick(isAllSelected.value)
                                }
                            },
                        color = Color(0xFF1BD4A8),
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.SansSerif
                    )
                }
            }
            // As the Box's second child this text is drawn over the Row and centred in the whole
            // bar, with selectedCount filling the resource's format argument.
            Text(
                text = stringResource(id = R.string.txt_selected_item, selectedCount),
                modifier = Modifier
                    .align(Alignment.Center),
                color = Color(0xCC000000),
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif
            )
        }
    }
}
