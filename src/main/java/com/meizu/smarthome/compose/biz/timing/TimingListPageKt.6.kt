package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ui.AppSwitchButton
import com.meizu.smarthome.compose.ui.CircleCheckbox

@Composable
private fun TimingItemView(
    viewModel: TimingListViewModel,
    item: Timing,
    isSelected: Boolean,
    isEditState: Boolean,
    onItemClick: (Timing) -> Unit,
    onItemLongPress: (Timing) -> Unit,
    onSelectChanged: (Long, Boolean) -> Unit
) {
    // 定时开启状态
    val itemId = item.id
    // Overwritten with the incoming item on every recomposition. A local change made by the switch
    // lasts only until the parent recomposes this item again.
    var timingItemState by remember { mutableStateOf(item) }
    timingItemState = item
    // Follows item.active on every recomposition, so the switch shows the toggled value right away
    // and then whatever the next item reports.
    var timingSwitchCheckedState by remember { mutableStateOf(timingItemState.active) }
    timingSwitchCheckedState = timingItemState.active
    val hapticFeedback = LocalHapticFeedback.current
    Card(
        modifier = Modifier
            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 10.dp)
            .height(150.dp)
            .fillMaxWidth()
            .pointerInput(Unit) {
                // Keyed on Unit, so this gesture block is not restarted when the item changes. It
                // reads timingItemState at tap time so the current item is passed, not the one
                // from first composition.
                detectTapGestures(
                    onLongPress = {
                        hapticFeedback.performHapticFeedback(
                            HapticFeedbackType.LongPress
                        )
                        onItemLongPress(timingItemState)
                    },
                    onTap = {
                        onItemClick(timingItemState)
                    }
                )
            },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors().copy(containerColor = Color(0x05000000))
    ) {
        val weekdays = timingItemState.showWeekdays
        var openTime: String? = null
        var closeTime: String? = null
        var isCloseTimeNextDay = false
        // This decides which columns appear. OPEN shows only the open time, CLOSE only the close
        // time, and only OPEN_AND_CLOSE shows both and reads isNextDay.
        when (timingItemState.action) {
            TimingActionType.OPEN -> {
                openTime = timingItemState.showOpenTime
            }

            TimingActionType.CLOSE -> {
                closeTime = timingItemState.showCloseTime
            }

            TimingActionType.OPEN_AND_CLOSE -> {
                isCloseTimeNextDay = timingItemState.isNextDay
                openTime = timingItemState.showOpenTime
                closeTime = timingItemState.showCloseTime
            }
        }
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 第一排星期的内容
                Box(
                    modifier = Modifier
                        .padding(start = 25.dp, top = 20.dp, end = 10.dp)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The 55dp end padding keeps long weekday text clear of the switch or checkbox
                    // on the right. Overflow is ellipsized.
                    Text(
                        weekdays,
                        modifier = Modifier
                            .padding(end = 55.dp) // 距离右边距55dp
                            .align(Alignment.CenterStart),
                        color = Color(0xFF1BD4A8),
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // 第一排星期以下的场景
                Row(
                    modifier = Modifier
                        .padding(start = 25.dp, top = 20.dp, end = 55.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    // Each time column has weight 1f. With both present they split the row evenly,
                    // and with one present it takes the whole row.
                    openTime?.let { it ->
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                stringResource(R.string.txt_open_curtain_time),
                                color = Color(0x4C000000),
                                fontSize = 13.sp
                            )
                            Spacer(modifier = Modifier.height(5.dp))
                            Text(
                                it,
                                color = Color.Black,
                                fontSize = 37.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    closeTime?.let { it ->
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                stringResource(R.string.txt_close_curtain_time),
                                color = Color(0x4C000000),
                                fontSize = 13.sp
                            )
                            Spacer(modifier = Modifier.height(5.dp))
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Bottom
                            ) {
                                Text(
                                    it,
                                    color = Color.Black,
                                    fontSize = 37.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // This is true only for OPEN_AND_CLOSE, where the close time falls
                                // on the day after the open time.
                                if (isCloseTimeNextDay) {
                                    Text(
                                        stringResource(R.string.txt_next_day),
                                        modifier = Modifier.padding(start = 3.dp, bottom = 5.dp),
                                        color = Color.Gray,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                    }
                }
            }
            if (isEditState) {
                // In edit mode this full-size layer replaces the switch, and a tap anywhere on the
                // card toggles selection.
                Box(
                    Modifier
                        .fillMaxSize()
                        // 不需要水波纹
                        .noRippleClickable {
                            // The new value is the inverse of the isSelected passed in. The
                            // overlay and the checkbox send the same toggle, and the caller owns
                            // the selection set.
                            onSelectChanged(itemId, !isSelected)
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    CircleCheckbox(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 25.dp, bottom = 25.dp),
                        isChecked = isSelected,
                        onCheckedChange = {
                            onSelectChanged(itemId, !isSelected)
                        }
                    )
                }
            } else {
                Box(
                    Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // This is shown only outside edit mode. It is centred vertically at the end,
                    // over the time row.
                    AppSwitchButton(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 25.dp),
                        isChecked = timingSwitchCheckedState,
                        onCheckedChange = { checked ->
                            timingSwitchCheckedState = checked
                            timingItemState = timingItemState.copy(
                                active = checked
                            )
                            viewModel.dispatchAction(
                                TimingEvent.SwitchTimingEvent(
                                    timingItemState.id,
                                    checked
                                )
                            )
                        }
                    )
                }
            }
        }
    }
}
