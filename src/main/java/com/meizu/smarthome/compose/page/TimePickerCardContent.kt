/*
 * Renders a timing card's time row, showing an open-time column, a close-time column or both,
 * chosen from the current action type. Each column is made tappable through noRippleClickable,
 * which receives the view model, context, both picked-time states and the flag. The close column
 * also checks the flag through TimePickerState.readFlag to decide whether to add the txt_next_day
 * marker.
 */
package com.meizu.smarthome.compose.page

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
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
import com.meizu.smarthome.compose.viewmodel.TimingActionType
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel

import kotlin.jvm.internal.Ref

/**
 * All state is supplied by the caller and is only read while composing. time1 must be non-null
 * whenever the open column is shown, and time2 whenever the close column is shown, because each is
 * read with !!.
 */
internal class TimePickerCardContent(
    private val actionType: Ref.ObjectRef<TimingActionType>,
    private val model: TimingListViewModel,
    private val context: Context,
    private val pickedTime: MutableState<String>,
    private val pickedTime2: MutableState<String>,
    private val flag: MutableState<Boolean>,
    private val time1: String?,
    private val isShowSecond: Boolean,
    private val time2: String?,
) {
    /**
     * Declared on ColumnScope so the Row below can use the column-only align modifier, while the
     * Boxes inside use weight from the Row's own scope.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // actionType is a plain Ref, not Compose state, so its element is read once per
            // composition. A new value shows only when something else recomposes this content, and
            // any other value leaves the row empty.
            if (actionType.element == TimingActionType.OPEN || actionType.element == TimingActionType.OPEN_AND_CLOSE) {
                // This 15 dp gap leads the row, and in OPEN_AND_CLOSE it is the only one drawn, so
                // the close column follows the open one directly.
                Spacer(modifier = Modifier.size(15.dp, 1.dp))
                // weight(1f) gives each shown column an equal share, so in OPEN_AND_CLOSE each
                // gets half the width left after the 15 dp gap.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .noRippleClickable(
                            model, context, pickedTime, actionType, pickedTime2, flag
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.CenterStart),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The label colour 0x4C000000 is black at alpha 0x4C, which is 76 of 255
                        // or about 30 percent opacity.
                        Text(
                            text = stringResource(R.string.txt_open_curtain_time),
                            color = Color(0x4C000000),
                            fontSize = 13.sp
                        )
                        Spacer(modifier = Modifier.height(5.dp))
                        Text(
                            text = time1!!,
                            color = Color.Black,
                            fontSize = if (isShowSecond) 40.sp else 30.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
            if (actionType.element == TimingActionType.CLOSE || actionType.element == TimingActionType.OPEN_AND_CLOSE) {
                // The gap is added here only when the close column comes first, because the open
                // branch has already drawn it for OPEN_AND_CLOSE.
                if (actionType.element == TimingActionType.CLOSE) {
                    Spacer(modifier = Modifier.size(15.dp, 1.dp))
                }
                // The click arguments are in the opposite order to the open column's: pickedTime2
                // takes the slot where the open column passes pickedTime, and pickedTime takes the
                // other.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .noRippleClickable(
                            model, context, pickedTime2, actionType, pickedTime, flag
                        ),
                    contentAlignment = Alignment.TopStart,

                    ) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.CenterStart),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = stringResource(R.string.txt_close_curtain_time),
                            color = Color(0x4C000000),
                            fontSize = 13.sp
                        )
                        Spacer(modifier = Modifier.height(5.dp))
                        // Bottom alignment keeps the marker's bottom edge level with the time
                        // text's, and the marker's 5 dp bottom padding raises it above that edge.
                        Row(
                            Modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Bottom
                        ) {
                            Text(
                                text = time2!!,
                                color = Color.Black,
                                fontSize = if (isShowSecond) 40.sp else 30.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            // Marker shown next to the close time when the flag is set
                            if (TimePickerState.readFlag(flag)) {
                                // The marker scales with the time beside it: 13 sp next to the 40
                                // sp time and 11 sp next to the 30 sp time.
                                Text(
                                    text = stringResource(R.string.txt_next_day),
                                    modifier = Modifier.padding(
                                        start = 3.dp, top = 0.dp, end = 7.dp, bottom = 5.dp
                                    ),
                                    color = Color.Gray,
                                    fontSize = if (isShowSecond) 13.sp else 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}
