package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R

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
        model = model,
        timing = timing,
        selected = selectedIds.contains(timing.id),
        selectionMode = selectionMode,
        onClick = onItemClick,
        onEdit = onItemEdit,
        onItemSelected = onItemSelected,
    )
}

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
 * Each day maps to one bit of selectedDays: day 1 is bit 0 (value 1) and day 7 is bit 6 (value
 * 64). Higher bits are never read or changed here, so they pass through unchanged in every
 * reported value.
 */
@Composable
fun WeekdaySelector(
    selectedDays: Int,
    onWeekdayFlagChange: (Int) -> Unit,
) {
    // Each callback is keyed on selectedDays so it builds the new mask from the current one; a
    // stale capture would undo other days' changes. Example: with selectedDays = 5 (days 1 and 3),
    // unchecking day 3 reports 5 and inv(4) = 1, and checking day 2 reports 5 or 2 = 7.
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
                onCheckedChange = onCheckedChange,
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
    // Only indices 1..7 are valid; any other index throws IllegalArgumentException.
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
