/*
 * Builds the Compose pieces of a timing list page: choice rows that report a TimingFunctionType
 * for light/fan or for a two- or three-key switch, slide-in top and bottom bars for selection
 * mode, a bottom-sheet time picker, the grouped list of timing cards and a seven-day bitmask
 * selector. These composables hold no list or selection of their own; callers pass in timings,
 * selectedIds, the select-mode flag and the current type or mask, and get changes back through
 * callbacks. TimingListView picks group headers from the list, then builds cards via
 * TimingListViewBuildItem and TimingItemView, whose switch dispatches
 * TimingEvent.SwitchTimingEvent to the view model.
 */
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
import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import com.meizu.smarthome.compose.ui.AppSwitchButton
import com.meizu.smarthome.compose.ui.CircleCheckbox

/**
 * Two side-by-side choices (light / fan); the selected one gets a highlighted border.
 */
@Composable
internal fun FanLightFunc(type: TimingFunctionType, onCheckChange:(TimingFunctionType)->Unit) {
    // Only the cell matching type gets the accent border; a type that is neither LIGHT nor FAN
    // leaves both cells with a transparent border, so nothing looks selected.
    val isLight = type == TimingFunctionType.LIGHT

    val isFan = type == TimingFunctionType.FAN

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Both cells take weight 1f, so each gets half of the row width left after the 32dp
        // spacer; the 12dp clip is applied before border and background so the tint is cut to the
        // same rounded shape as the border.
        Box(
            modifier = Modifier
                .height(56.dp)
                .weight(1f)
                .clip(shape = RoundedCornerShape(12.dp))
                .border(2.dp, if(isLight)Color(0xFF1BD4A8) else Color.Transparent, shape = RoundedCornerShape(12.dp))
                .background(color = Color(0x05000000))
                .noRippleClickable {
                    // Reports the tapped type even when it is already selected; this composable
                    // keeps no state, so the border moves only when the caller passes a new type
                    // back in.
                    onCheckChange(TimingFunctionType.LIGHT)
                },
            contentAlignment = Alignment.TopStart
        ) {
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
        // The fan cell mirrors the light cell and is bordered only when type is FAN.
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

// Bottom layout of the timing list selection: a dimmed, clickable
// column with a divider, a delete icon and a delete label.
@Composable
fun SelectionBottomLayout(
    visible: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Slides in from, and out to, one full own height below (offset it), so it enters from the
    // bottom edge; while hidden its content is not composed.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(initialOffsetY = { it }),
        exit = slideOutVertically(targetOffsetY = { it })
    ) {
        // When disabled the whole column is drawn at half opacity and taps are swallowed without
        // calling onClick, so the bar can stay on screen but inert.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .alpha(if (enabled) 1f else 0.5f)
                .noRippleClickable { if (enabled) onClick() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            HorizontalDivider(
                thickness = 1.dp,
                color = Color(0x0a000000)
            )
            Image(
                painter = painterResource(id = R.drawable.ic_delete),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 20.dp)
                    .size(20.dp),
                contentScale = ContentScale.Inside
            )
            Text(
                text = stringResource(id = R.string.delete),
                modifier = Modifier.padding(top = 5.dp),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// Selection bar shown above the timing list: cancel, select/unselect-all and a selected-count readout.
@Composable
fun SelectionTopLayout(
    visible: Boolean,
    dimmed: Boolean,
    selectedCount: Int,
    onCancelClick: () -> Unit,
    onSelectClick: (Boolean) -> Unit,
) {
    // Mirrors the bottom bar: offsets of -it slide it in from above and out past the top edge.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(
            initialOffsetY = { -it }
        ),
        exit = slideOutVertically(targetOffsetY = { -it }),
    ) {
        // The toggle flag lives inside the animated content, so it starts again at true each time
        // the bar is composed after being hidden; it is not derived from selectedCount or from the
        // caller.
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

                // The toggle sits in a fixed 120dp box aligned to its end, so swapping between the
                // two labels does not shift its position.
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
                                // When dimmed a tap changes neither the label nor the caller's
                                // state.
                                if (!dimmed) {
                                    selected = !selected
                                    // Passes the value after the flip: the first tap from the
                                    // initial true sends false, the next sends true, and so on.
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

            // Drawn after the Row inside the same Box, so the count is centered over the full
            // width on top of the cancel and toggle texts; selectedCount fills the placeholder of
            // txt_selected_item.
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

// Draws the key switch as a row of two or three selectable key cells;
// any other key count draws nothing.
@Composable
internal fun SwitchFunc(keyCount: Int, selected: TimingFunctionType, onCheckChange: (TimingFunctionType) -> Unit) {
    // Two keys: left and right cells split the row around a 32dp gap, and each reports its own
    // TimingFunctionType on tap.
    if (keyCount == 2) {
        val leftKeyFunc = selected == TimingFunctionType.LEFT_KEY
        val rightKeyFunc = selected == TimingFunctionType.RIGHT_KEY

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
        // Three keys use a 16dp gap between each of the three equal-weight cells; a selected type
        // of any other value, such as FAN, leaves every cell unbordered.
        val leftKeyFunc = selected == TimingFunctionType.LEFT_KEY
        val middleKeyFunc = selected == TimingFunctionType.MIDDLE_KEY
        val rightKeyFunc = selected == TimingFunctionType.RIGHT_KEY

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

/**
 * Shows the time-picker bottom sheet only while visible is true; when visible turns false the
 * ModalBottomSheet leaves composition, and a dismissal by the user is reported through
 * onDismissRequest. The content is built inside DensityFixed from chooseTiming, viewModel,
 * editable, both callbacks and the context read below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("MutableCollectionMutableState", "UnrememberedMutableState")
@Composable
fun TimePicker(
    sheetState: SheetState,
    viewModel: TimingListViewModel,
    visible: Boolean,
    editable: Boolean,
    chooseTiming: Timing,
    onDismissRequest: () -> Unit,
    onSaveRequest: (timing: Timing) -> Unit,
) {
    // Context is read here, outside the sheet, and handed to the content builder as a plain
    // argument.
    val context = LocalContext.current
    if (visible) {
        ModalBottomSheet(
            onDismissRequest = onDismissRequest,
            modifier = Modifier
                .padding(top = 30.dp)
                .fillMaxHeight(),
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            DensityFixed {
                // TimePickerContent returns a composable function that the trailing () invokes at
                // once, so the content is built from the current arguments on each recomposition
                // of this block.
                TimePickerContent(
                    chooseTiming,
                    viewModel,
                    editable,
                    onDismissRequest,
                    onSaveRequest,
                    context
                )()
            }
        }
    }
}

/**
 * Draws one timing as a 150dp card: weekday text on top, open and/or close times below chosen by
 * the action type, and on the end side either a selection checkbox in select mode or an on/off
 * switch. Tap and long press go to the caller with the card's current timing; long press also
 * plays haptic feedback.
 */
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
    // Remembered but overwritten with item on every recomposition, so the parent's value wins
    // after each redraw; the local state gives the gesture handlers and the switch one object to
    // read and update.
    var timingItemState by remember { mutableStateOf(item) }
    timingItemState = item
    // Same pattern for the switch: a toggle shows at once through this state, then the next
    // recomposition resets it from item.active, so the new position stays only if the parent's
    // list comes back with the new active value.
    var timingSwitchCheckedState by remember { mutableStateOf(timingItemState.active) }
    timingSwitchCheckedState = timingItemState.active
    // Read here because the pointerInput block below is not composable and cannot read composition
    // locals itself.
    val hapticFeedback = LocalHapticFeedback.current
    Card(
        modifier = Modifier
            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 10.dp)
            .height(150.dp)
            .fillMaxWidth()
            .pointerInput(Unit) {
                // pointerInput is keyed on Unit, so this detector is set up once per card and not
                // restarted; it reads timingItemState when the gesture fires, so the timing passed
                // on is the latest one stored.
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
        val weekdays = timingItemState.getShowWeekdays()
        var openTime: String? = null
        var closeTime: String? = null
        var isCloseTimeNextDay = false
        // The nullable times decide which columns appear below: OPEN fills only openTime, CLOSE
        // only closeTime, and OPEN_AND_CLOSE fills both and also asks isNextDay so the close time
        // can carry a next-day mark.
        when (timingItemState.action) {
            TimingActionType.OPEN -> {
                openTime = timingItemState.getShowOpenTime()
            }

            TimingActionType.CLOSE -> {
                closeTime = timingItemState.getShowCloseTime()
            }

            TimingActionType.OPEN_AND_CLOSE -> {
                isCloseTimeNextDay = timingItemState.isNextDay()
                openTime = timingItemState.getShowOpenTime()
                closeTime = timingItemState.getShowCloseTime()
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
                    // The 55dp end padding keeps long weekday text, cut with an ellipsis, clear of
                    // the switch or checkbox drawn on the end side.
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
                    // Each present time gets a weight 1f column, so a single time takes the whole
                    // row and two times split it in half.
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
                                // Can only be true for OPEN_AND_CLOSE timings, since the other
                                // branches never set it.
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
            // In select mode the end side is a full-size clickable layer plus a checkbox; both
            // report the opposite of isSelected for this id, and the visible check changes only
            // when the caller's selectedIds does.
            if (isEditState) {
                Box(
                    Modifier
                        .fillMaxSize()
                        // 不需要水波纹
                        .noRippleClickable {
                            onSelectChanged(itemId, !isSelected)
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    // The checkbox sends the same toggle as the layer behind it, so tapping either
                    // gives one result.
                    CircleCheckbox(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 25.dp, bottom = 25.dp),
                        checked = isSelected,
                        onChecked = {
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
                    // Outside select mode the switch updates the local flag and timing copy at
                    // once, then asks the view model to apply the change through SwitchTimingEvent
                    // with this timing's id and the new value.
                    AppSwitchButton(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 25.dp),
                        checked = timingSwitchCheckedState,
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

/**
 * Group header: a small caption over a 1dp divider, padded 20dp on both sides to line up with the
 * cards' 20dp side padding.
 */
@Composable
internal fun TimingListTitle(title: String) {
    return Column(
        modifier = Modifier.padding(start = 20.dp, end = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Shows title exactly as passed; TimingListView passes fixed group names.
        Text(
            text = title,
            modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
            color = Color(1275068416),
            fontSize = 11.sp,
        )
        HorizontalDivider(
            thickness = 1.dp,
            color = Color(167772160)
        )
    }
}

/**
 * Lays out all timings in one LazyColumn grouped by function type in a fixed order: light and
 * outlet, fan, left key, middle key, right key, each group optionally preceded by a
 * TimingListTitle header. The optional warning row sits above the LazyColumn, so it does not
 * scroll with the list.
 */
@Composable
fun TimingListView(
    viewModel: TimingListViewModel,
    timingList: List<Timing>,
    selectedIds: List<Long>,
    isSelectMode: Boolean,
    showWarning: Boolean,
    onItemClick: (Timing) -> Unit,
    onItemLongClick: (Timing) -> Unit,
    onSelectChange: (Long, Boolean) -> Unit
) {
    // 遍历所有定时，看看是否有对应类型的，来确定是否要显示title
    var showLight = false
    var showFan = false
    var showLeftKey = false
    var showMiddleKey = false
    var showRightKey = false

    // The header flags are plain locals recomputed on each composition, and later items overwrite
    // earlier ones: with [LIGHT, OUTLET] showLight ends false, while [OUTLET, LIGHT] on a
    // FAN_LIGHT model ends true.
    timingList.forEach {
        when (it.funcType) {
            TimingFunctionType.LIGHT -> {
                // A LIGHT item turns the light header on only for the FAN_LIGHT model.
                showLight = viewModel.timingPhyModel == TimingPhyModel.FAN_LIGHT
            }

            TimingFunctionType.FAN -> {
                showFan = true
            }

            TimingFunctionType.OUTLET -> {
                // An OUTLET item turns the light header off, even though outlet cards are drawn in
                // the same first group below.
                showLight = false
            }

            TimingFunctionType.LEFT_KEY -> {
                showLeftKey = true
            }

            TimingFunctionType.MIDDLE_KEY -> {
                // With any MIDDLE_KEY item present, the header depends only on the model: shown
                // unless it is SWITCH_ONE_KEY.
                showMiddleKey = viewModel.timingPhyModel != TimingPhyModel.SWITCH_ONE_KEY
            }

            TimingFunctionType.RIGHT_KEY -> {
                showRightKey = true
            }

            else -> {}
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (showWarning){
            WaringText()
        }
        // Each group is an items pass over the whole timingList that composes content only for
        // matching types, so every timing has a slot in each of the five passes with four of them
        // empty; a timing whose funcType is none of the six handled types is drawn by no pass.
        LazyColumn(
            modifier=Modifier.padding(
                bottom = 10.dp
            )
        ) {
            // The header is its own lazy item, placed just before its group's pass.
            if (showLight) {
                item {
                    TimingListTitle("灯")
                }
            }
            items(timingList) {
                // LIGHT and OUTLET timings are drawn alike, in this first pass.
                if (it.funcType == TimingFunctionType.LIGHT || it.funcType == TimingFunctionType.OUTLET) {
                    TimingListViewBuildItem(
                        selectedIds,
                        viewModel,
                        isSelectMode,
                        onItemClick,
                        onItemLongClick,
                        onSelectChange,
                        it
                    )
                }
            }

            if (showFan) {
                item {
                    TimingListTitle("风扇")
                }
            }
            // Fan group; its header shows whenever any FAN timing exists, whatever the model.
            items(timingList) {
                if (it.funcType == TimingFunctionType.FAN) {
                    TimingListViewBuildItem(
                        selectedIds,
                        viewModel,
                        isSelectMode,
                        onItemClick,
                        onItemLongClick,
                        onSelectChange,
                        it
                    )
                }
            }

            if (showLeftKey) {
                item {
                    TimingListTitle("左键")
                }
            }
            // Left-key group; its header shows whenever any LEFT_KEY timing exists.
            items(timingList) {
                if (it.funcType == TimingFunctionType.LEFT_KEY) {
                    TimingListViewBuildItem(
                        selectedIds,
                        viewModel,
                        isSelectMode,
                        onItemClick,
                        onItemLongClick,
                        onSelectChange,
                        it
                    )
                }
            }

            if (showMiddleKey) {
                item {
                    TimingListTitle("中键")
                }
            }
            // Middle-key cards are drawn even when showMiddleKey is false, as on a SWITCH_ONE_KEY
            // model, just without a header.
            items(timingList) {
                if (it.funcType == TimingFunctionType.MIDDLE_KEY) {
                    TimingListViewBuildItem(
                        selectedIds,
                        viewModel,
                        isSelectMode,
                        onItemClick,
                        onItemLongClick,
                        onSelectChange,
                        it
                    )
                }
            }

            if (showRightKey) {
                item {
                    TimingListTitle("右键")
                }
            }
            // Right-key group, last in the list; its header shows whenever any RIGHT_KEY timing
            // exists.
            items(timingList) {
                if (it.funcType == TimingFunctionType.RIGHT_KEY) {
                    TimingListViewBuildItem(
                        selectedIds,
                        viewModel,
                        isSelectMode,
                        onItemClick,
                        onItemLongClick,
                        onSelectChange,
                        it
                    )
                }
            }
        }
    }
}

/**
 * Returns the timing held in state, or null when none is set.
 */
internal fun timingItemViewLambda4(state: MutableState<Timing?>): Timing? {
    return state.value
}

/**
 * Stores timing as the state's value, so any reader of the same MutableState sees it on its next
 * read.
 */
private fun timingItemViewLambda5(
    state: MutableState<Timing?>,
    timing: Timing
): kotlin.Unit {
    state.value = timing
}

/**
 * Returns the flag held in state.
 */
internal fun timingItemViewLambda7(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes it into state, replacing the previous flag.
 */
internal fun timingItemViewLambda8(
    state: MutableState<Boolean>,
    it: Boolean
): kotlin.Unit {
    state.value = it
}

/**
 * Adapts list-level arguments to one card: selection comes from a contains scan of selectedIds by
 * timing id, selectionMode becomes the card's edit state, and onItemEdit is what a long press
 * calls.
 */
@Composable
internal fun TimingListViewBuildItem(
    selectedIds: List<Long>,
    model: TimingListViewModel,
    selectionMode: Boolean,
    onItemClick: (Timing) -> Unit,
    onItemEdit: (Timing) -> Unit,
    onItemSelected: (Long, Boolean) -> Unit,
    timing: Timing,
) {
    TimingItemView(
        viewModel = model,
        item = timing,
        isSelected = selectedIds.contains(timing.id),
        isEditState = selectionMode,
        onItemClick = onItemClick,
        onItemLongPress = onItemEdit,
        onSelectChanged = onItemSelected,
    )
}

/**
 * Warning row: icon followed by the timer sync tip in blue, on a white background.
 */
@Composable
private fun WaringText() {
    Row(
        modifier = Modifier
            .background(Color.White)
            .padding(start = 15.dp, top = 5.dp, end = 25.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_waring_2),
            contentDescription = "",
            modifier = Modifier
                .padding(end = 7.dp)
                .size(26.dp),
        )
        Text(
            text = stringResource(id = R.string.txt_timer_sync_tip),
            color = Color(0xFF1F7FFB),
            fontSize = 13.sp,
        )
    }
}

/**
 * Row of seven day toggles over a bitmask where day n uses bit n-1, so day 1 is 1 and day 7 is 64.
 * With selectedDays 5 (days 1 and 3), checking day 2 sends 5 or 2 = 7, and unchecking day 3 sends
 * 5 and not 4 = 1; bits above the seventh pass through unchanged. Each callback is remembered
 * keyed on selectedDays and bit, so a new mask builds a new lambda and a tap never works from an
 * older mask. The shown days change only when the caller passes the new mask back.
 */
@Composable
fun WeekdaySelector(
    selectedDays: Int,
    onWeekdayFlagChange: (Int) -> Unit,
) {
    // SpaceBetween spreads the seven day items across the full width, with the first and last at
    // the edges.
    Row(
        modifier = Modifier
            .padding(top = 22.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // 从1开始遍历到7
        for (dayIndex in 1..7) {
            // 计算当前天对应的位值（bit）
            val bit = (1 shl (dayIndex - 1))

            // 获取当前天的显示文字
            val text = stringResource(id = getDayStringRes(dayIndex))

            // 检查当前天是否被选中
            val checked = (selectedDays and bit) == bit

            // 创建选中状态改变的回调函数
            val onCheckedChange = remember(onWeekdayFlagChange, selectedDays, bit) {
                { newChecked: Boolean ->
                    // 根据新选中的状态更新位掩码
                    val newWeekdayFlag = if (newChecked) {
                        // 如果新状态为选中，设置对应位
                        selectedDays or bit
                    } else {
                        // 如果新状态为未选中，清除对应位
                        selectedDays and bit.inv()
                    }
                    // 通知父组件状态发生变化
                    onWeekdayFlagChange(newWeekdayFlag)
                }
            }
            // 渲染单个天按钮
            DayText(
                text = text,
                checked = checked,
                onClick = onCheckedChange,
            )
        }
    }
}

/**
 * 根据天索引获取对应的字符串资源ID
 *
 * 这是一个辅助函数，用于将数字索引(1-7)映射到对应的字符串资源ID
 *
 * @param dayIndex 天索引(1-7)
 * @return 对应的字符串资源ID
 */
private fun getDayStringRes(dayIndex: Int): Int {
    // Any index outside 1..7 throws IllegalArgumentException; WeekdaySelector's loop only ever
    // passes 1 through 7.
    return when (dayIndex) {
        1 -> R.string.txt_day1
        2 -> R.string.txt_day2
        3 -> R.string.txt_day3
        4 -> R.string.txt_day4
        5 -> R.string.txt_day5
        6 -> R.string.txt_day6
        7 -> R.string.txt_day7
        else -> throw IllegalArgumentException("Invalid day index")
    }
}
