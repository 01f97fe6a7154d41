package com.meizu.smarthome.compose.biz.timing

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import com.meizu.smarthome.R

// Selection bar shown above the timing list: cancel, select/unselect-all and a selected-count readout.
@Composable
fun SelectionTopLayout(
    visible: Boolean,
    dimmed: Boolean,
    selectedCount: Int,
    onCancelClick: () -> Unit,
    onSelectClick: (Boolean) -> Unit,
) {
    // The offsets are minus the bar's own height, so the bar slides in from above its slot and
    // leaves upward.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(
            initialOffsetY = { -it }
        ),
        exit = slideOutVertically(targetOffsetY = { -it }),
    ) {
        // This state is remembered inside the animated content, so it starts again at true
        // whenever the bar is shown after hiding. It is kept locally and never derived from
        // selectedCount.
        var selected by remember { mutableStateOf(true) }
        Box(
            modifier = Modifier
                .padding(20.dp)
                .background(Color.White),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(R.string.txt_cancel),
                    modifier = Modifier.noRippleClickable(onCancelClick),
                    color = Color(0xFF1BD4A8),
                    fontSize = 19.sp,
                    fontFamily = FontFamily.SansSerif,
                    fontWeight = FontWeight.Medium,
                )

                // With a fixed width, the right-hand slot keeps the same size whichever label is
                // shown.
                Box(
                    modifier = Modifier.width(120.dp),
                ) {
                    Text(
                        text = stringResource(
                            if (selected) {
                                R.string.txt_select_all
                            } else {
                                R.string.txt_unselect_all
                            },
                        ),
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .alpha(if (dimmed) 0.5f else 1f)
                            .noRippleClickable {
                                // While dimmed, the label is drawn at half alpha and taps neither
                                // flip the flag nor call onSelectClick.
                                if (!dimmed) {
                                    selected = !selected
                                    // The callback receives the flag after flipping, so the first
                                    // tap passes false.
                                    onSelectClick(selected)
                                }
                            },
                        color = Color(0xFF1BD4A8),
                        fontSize = 19.sp,
                        fontFamily = FontFamily.SansSerif,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            // This count is a sibling of the Row in the same Box, centred over it, so it sits
            // between cancel and the toggle.
            Text(
                text = stringResource(R.string.txt_selected_item, selectedCount),
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xCC000000),
                fontSize = 19.sp,
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
