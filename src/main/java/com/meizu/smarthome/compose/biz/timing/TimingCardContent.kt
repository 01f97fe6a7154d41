/*
 * Draws the body of a timing card as one row holding an open-time block, a close-time block, or
 * both, chosen by the TimingActionType. Each block is a weighted Box whose click handling comes
 * from openTimeClickable or closeTimeClickable. Both receive the view model, context, timing
 * state, type and enabled state, plus labelState for the open block or nameState for the close
 * block. The open block shows the value read from labelState and the close block the value read
 * from nameState. enabledState decides whether a next-day marker follows the close time, and the
 * large flag picks bigger font sizes throughout.
 */
package com.meizu.smarthome.compose.biz.timing

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R

/**
 * 定时卡片内容：按动作类型显示开帘时间和/或关帘时间，关帘时间可带“次日”标记。
 */
internal class TimingCardContent(
    private val type: TimingActionType,
    private val model: TimingListViewModel,
    private val context: Context,
    private val timingState: MutableState<Timing>,
    private val enabledState: MutableState<Boolean>,
    private val labelState: MutableState<String>,
    private val large: Boolean,
    private val nameState: MutableState<String>,
) {
    /**
     * This must run inside a Column, because it is a ColumnScope extension and uses that scope's
     * align on the row. For any type that matches neither branch, the row stays empty.
     */
    @Composable
    fun ColumnScope.buildTimingCardContent() {
            Row(
                modifier = Modifier.fillMaxSize()
                    .align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (type == TimingActionType.OPEN || type == TimingActionType.OPEN_AND_CLOSE) {
                    // This adds a 15 dp leading gap before the first block. In OPEN_AND_CLOSE only
                    // this branch adds it, so the close block follows with no gap of its own.
                    Spacer(
                        modifier = Modifier.size(15.dp, 1.dp)
                    )
                    // weight(1f) on both boxes splits the row width equally when both are shown,
                    // so each gets half. A single box takes all the width left after the spacer.
                    Box(
                        modifier = Modifier.weight(1f)
                            .openTimeClickable(model, context, timingState, type, enabledState, labelState),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Column(
                            modifier = Modifier.align(Alignment.CenterStart),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // The caption colour 0x4C000000 is black with alpha 0x4C, about 30%
                            // opacity.
                            Text(
                                stringResource(R.string.txt_open_curtain_time),
                                fontSize = 13.sp,
                                color = Color(0x4C000000)
                            )

                            Spacer(
                                modifier = Modifier.height(5.dp)
                            )

                            // The time text is 40 sp when large and 30 sp otherwise.
                            Text(readLabel(labelState), fontSize = if (large) { 40.sp }else {30.sp}, fontWeight = FontWeight.SemiBold, color = Color.Black)
                        }
                    }
                }
                if (type == TimingActionType.CLOSE || type == TimingActionType.OPEN_AND_CLOSE) {
                    // Only the close-only layout needs its own leading gap, matching the spacer in
                    // the open branch.
                    if (type == TimingActionType.CLOSE) {
                        Spacer(
                            modifier = Modifier.size(15.dp, 1.dp)
                        )
                    }
                    // The close block's clickable gets nameState, the same state shown below,
                    // where the open block's clickable gets labelState.
                    Box(
                        modifier = Modifier.weight(1f)
                            .closeTimeClickable(model, context, timingState, type, enabledState, nameState),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Column(
                            modifier = Modifier.align(Alignment.CenterStart),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Text(
                                stringResource(R.string.txt_close_curtain_time),
                                fontSize = 13.sp,
                                color = Color(0x4C000000)
                            )

                            Spacer(
                                modifier = Modifier.height(5.dp)
                            )

                            // Bottom alignment lines the marker's bottom up with the time text's
                            // bottom, and the marker's 5 dp bottom padding then lifts it.
                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Bottom
                            ) {
                                Text(readName(nameState), fontSize = if (large) { 40.sp }else {30.sp}, fontWeight = FontWeight.SemiBold, color = Color.Black)

                                // The next-day marker appears only when enabledState reads true,
                                // at 13 sp when large and 11 sp otherwise.
                                if (readEnabled(enabledState)) {
                                    Text(
                                        stringResource(R.string.txt_next_day),
                                        modifier = Modifier
                                            .padding(start = 3.dp, end = 7.dp, bottom = 5.dp),
                                        fontSize = if (large) { 13.sp } else {11.sp},
                                        fontWeight = FontWeight.SemiBold,
                                        color = Color.Gray
                                    )
                                }
                            }
                        }
                    }
                }
            }
    }
}
