package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TimingListTitle(title: String) {
    return Column(
        modifier = Modifier.padding(start = 20.dp, end = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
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

    // showLight and showMiddleKey are assigned rather than OR-ed, so the last LIGHT, OUTLET or
    // MIDDLE_KEY entry in the list decides them; the other flags only ever turn on.
    timingList.forEach {
        when (it.funcType) {
            TimingFunctionType.LIGHT -> {
                showLight = viewModel.timingPhyModel == TimingPhyModel.FAN_LIGHT
            }

            TimingFunctionType.FAN -> {
                showFan = true
            }

            TimingFunctionType.OUTLET -> {
                showLight = false
            }

            TimingFunctionType.LEFT_KEY -> {
                showLeftKey = true
            }

            TimingFunctionType.MIDDLE_KEY -> {
                // With SWITCH_ONE_KEY the middle-key header is suppressed, while its items are
                // still drawn below.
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
        // The warning sits outside the LazyColumn, so it stays fixed while the list scrolls.
        if (showWarning){
            WaringText()
        }
        LazyColumn(
            modifier=Modifier.padding(
                bottom = 10.dp
            )
        ) {
            // The header depends on the flag, but LIGHT timings below are drawn either way, so
            // outside FAN_LIGHT they appear without a "灯" header.
            if (showLight) {
                item {
                    TimingListTitle("灯")
                }
            }
            // Each pass registers every timing as a lazy item and draws only the matching type.
            // The five passes therefore group the list by function type, keeping list order within
            // each group. Non-matching entries become empty items.
            items(timingList) {
                if (it.funcType == TimingFunctionType.LIGHT) {
                    TimingItemView(
                        it,
                        selectedIds,
                        viewModel,
                        isSelectMode,
                        onItemClick,
                        onItemLongClick,
                        onSelectChange
                    )
                }
            }

            if (showFan) {
                item {
                    TimingListTitle("风扇")
                }
            }
            items(timingList) {
                if (it.funcType == TimingFunctionType.FAN) {
                    TimingItemView(
                        it,
                        selectedIds,
                        viewModel,
                        isSelectMode,
                        onItemClick,
                        onItemLongClick,
                        onSelectChange
                    )
                }
            }

            if (showLeftKey) {
                item {
                    TimingListTitle("左键")
                }
            }
            items(timingList) {
                if (it.funcType == TimingFunctionType.LEFT_KEY) {
                    TimingItemView(
                        it,
                        selectedIds,
                        viewModel,
                        isSelectMode,
                        onItemClick,
                        onItemLongClick,
                        onSelectChange
                    )
                }
            }

            if (showMiddleKey) {
                item {
                    TimingListTitle("中键")
                }
            }
            items(timingList) {
                if (it.funcType == TimingFunctionType.MIDDLE_KEY) {
                    TimingItemView(
                        it,
                        selectedIds,
                        viewModel,
                        isSelectMode,
                        onItemClick,
                        onItemLongClick,
                        onSelectChange
                    )
                }
            }

            if (showRightKey) {
                item {
                    TimingListTitle("右键")
                }
            }
            items(timingList) {
                if (it.funcType == TimingFunctionType.RIGHT_KEY) {
                    TimingItemView(
                        it,
                        selectedIds,
                        viewModel,
                        isSelectMode,
                        onItemClick,
                        onItemLongClick,
                        onSelectChange
                    )
                }
            }
        }
    }
}

/**
 * Reads the Timing held in the state; null when none has been stored.
 */
internal fun timingItemViewLambda4(state: MutableState<Timing?>): Timing? {
    return state.value
}

/**
 * Stores the given timing, replacing any previous value.
 */
private fun timingItemViewLambda5(
    state: MutableState<Timing?>,
    timing: Timing
): kotlin.Unit {
    state.value = timing
}

/**
 * Reads the flag held in the boolean state.
 */
internal fun timingItemViewLambda7(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the flag, replacing the previous value.
 */
internal fun timingItemViewLambda8(
    state: MutableState<Boolean>,
    it: Boolean
): kotlin.Unit {
    state.value = it
}
